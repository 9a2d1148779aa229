/*
 * Opens help from MainActivity's help button, runs HelpActivity under its own controller and then
 * returns. The button is disabled once tapped and enabled again only after MainActivity restarts
 * and resumes. texts flattens every TextView under the help scroll view into one string, so each
 * section title can be searched for.
 */
package com.ak2.pikamber;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "?" button opens the help, which closes back to the scan tab. */
@RunWith(RobolectricTestRunner.class)
public final class HelpTest {
    @Test
    public void helpOpensWithItsSectionsAndVersionAndClosesBack() {
        AppDriver driver = AppDriver.start();
        driver.activity.findViewById(R.id.help_button).performClick();
        // The tap disables the button at once, before HelpActivity is even built.
        assertFalse(driver.activity.findViewById(R.id.help_button).isEnabled());
        Intent opened = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), opened.getComponent().getClassName());
        // Mirrors Android stopping the main screen while help covers it.
        driver.controller.pause().stop();

        ActivityController<HelpActivity> help =
                Robolectric.buildActivity(HelpActivity.class, opened).setup();
        HelpActivity screen = help.get();
        assertTrue(screen.findViewById(R.id.help_scroll).isShown());
        assertEquals("Verzija 1.0",
                ((TextView) screen.findViewById(R.id.help_footer_version)).getText().toString());
        String text = texts(screen.findViewById(R.id.help_scroll));
        // Six section titles, each read from resources and looked for in the collected text.
        for (int title : new int[]{R.string.help_scan_title, R.string.help_quantity_title,
                R.string.help_entries_title, R.string.help_finish_title,
                R.string.help_archive_title, R.string.help_settings_title}) {
            assertTrue(text.contains(screen.getString(title)));
        }
        screen.findViewById(R.id.help_close).performClick();
        assertTrue(screen.isFinishing());

        // The button is enabled again only after restart and resume, and the scan tab is then
        // showing.
        driver.controller.restart().resume();
        assertTrue(driver.activity.findViewById(R.id.help_button).isEnabled());
        assertTrue(driver.shows("Evidentirano stavki: 0"));
    }

    private static String texts(android.view.View view) {
        // TextView subclasses such as Button count too; each text ends with a newline so that
        // neighbouring texts do not run together.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        // Views that are neither text nor groups add nothing; groups are walked depth-first in
        // child order.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }
}

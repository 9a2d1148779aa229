package com.ak2.pikamber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ak2.pikamber.start.StandIns;
import com.ak2.pikamber.stubs.LocalDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user would: taps by label, types into fields, reads the screen. */
final class AppDriver {
    static final String CATALOG = "sifra;naziv;barcode;kat_broj;stanje;dodatno_polje;roba_id;"
            + "krobe_id;mpc;siframt;sifragr\r\n"
            + "A1;Mlijeko 1L;3850000000011;K1;5;;101;1;1,29;kom;10\r\n"
            + "B2;Kruh bijeli;3850000000028;K2;3;;102;1;2,10;kom;11\r\n";

    final PikamberApp app;
    final LocalDocumentsProvider documents;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    private AppDriver(LocalDocumentsProvider documents) {
        this.documents = documents;
        this.app = (PikamberApp) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Registers the stand-ins and starts the launcher activity. */
    static AppDriver start() {
        AppDriver driver = new AppDriver(StandIns.documents());
        driver.launch();
        return driver;
    }

    /** A new activity, as after the app was closed and opened again. */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets queued background work and the main looper run until both are quiet. */
    void settle() {
        StandIns.settle(app);
    }

    /** Chooses the archive folder as the system folder picker would answer. */
    File chooseFolder() {
        app.archiveStorage.setTree(StandIns.documentsTree(documents));
        return new File(documents.root(), "Documents");
    }

    void importCatalog(String csv) throws IOException {
        app.repository.importCatalog(new java.io.ByteArrayInputStream(
                csv.getBytes(StandardCharsets.UTF_8)));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    void tab(String title) {
        click(title);
    }

    void click(String label) {
        View view = view(View.class, candidate -> candidate instanceof TextView
                && label.equals(((TextView) candidate).getText().toString()));
        view.performClick();
        settle();
    }

    /** The first shown view of the type that matches, in the activity or a showing dialog. */
    <T extends View> T view(Class<T> type, Predicate<T> match) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            T found = find(root, type, match);
            if (found != null) return found;
        }
        throw new AssertionError("No such view on screen");
    }

    boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), TextView.class,
                view -> view.isShown() && view.getText().toString().contains(text)) != null;
    }

    android.widget.EditText field(String hint) {
        return view(android.widget.EditText.class,
                edit -> edit.getHint() != null && hint.equals(edit.getHint().toString()));
    }

    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return (AlertDialog) dialog;
    }

    String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /** The two lines of the shown list's row at a position, joined by "|". */
    String row(int position) {
        ListView list = view(ListView.class, view -> true);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return ((TextView) row.getChildAt(0)).getText() + "|"
                + ((TextView) row.getChildAt(1)).getText();
    }

    /** Taps the shown list's row at a position. */
    void tapRow(int position) {
        ListView list = view(ListView.class, view -> true);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Opens an archive of the archive tab and picks an action: 0 share, 1 send. */
    void archiveAction(int position, int action) {
        tapRow(position);
        shadowOf(dialog()).clickOnItem(action);
        settle();
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }
}

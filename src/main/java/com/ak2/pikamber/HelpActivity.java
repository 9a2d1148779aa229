package com.ak2.pikamber;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The help screen that the "?" button opens: one section per screen of the app. */
public final class HelpActivity extends Activity {
    private static final int INK = Color.rgb(28, 36, 34);
    private static final int MUTED = Color.rgb(93, 104, 100);

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        int accent = getColor(R.color.ak2_red);
        ScrollView scroll = new ScrollView(this);
        scroll.setId(R.id.help_scroll);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(16), dp(16), dp(24));
        scroll.addView(body);

        TextView title = text(getString(R.string.help_title), 24, accent);
        body.addView(title);
        int[][] sections = {
                {R.string.help_scan_title, R.string.help_scan_text},
                {R.string.help_quantity_title, R.string.help_quantity_text},
                {R.string.help_entries_title, R.string.help_entries_text},
                {R.string.help_finish_title, R.string.help_finish_text},
                {R.string.help_archive_title, R.string.help_archive_text},
                {R.string.help_settings_title, R.string.help_settings_text}
        };
        for (int[] section : sections) {
            TextView heading = text(getString(section[0]), 18, INK);
            heading.setTypeface(null, Typeface.BOLD);
            heading.setPadding(0, dp(16), 0, dp(4));
            body.addView(heading);
            body.addView(text(getString(section[1]), 16, INK));
        }

        View line = new View(this);
        line.setId(R.id.help_footer_line);
        line.setBackgroundColor(accent);
        LinearLayout.LayoutParams lineLayout = new LinearLayout.LayoutParams(-1, dp(1));
        lineLayout.topMargin = dp(24);
        lineLayout.bottomMargin = dp(12);
        body.addView(line, lineLayout);
        ImageView logo = new ImageView(this);
        logo.setId(R.id.help_footer_logo);
        logo.setImageResource(R.drawable.ak2_logo);
        logo.setContentDescription(getString(R.string.help_footer_brand));
        body.addView(logo, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView brand = text(getString(R.string.help_footer_brand), 16, accent);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        body.addView(brand);
        TextView version = text(getString(R.string.help_version, versionName()), 14, MUTED);
        version.setId(R.id.help_footer_version);
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        body.addView(version);

        Button close = new Button(this);
        close.setId(R.id.help_close);
        close.setText(R.string.help_close);
        close.setAllCaps(false);
        close.setTextColor(accent);
        close.setOnClickListener(view -> finish());
        LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(-1, -2);
        closeLayout.topMargin = dp(16);
        body.addView(close, closeLayout);
        setContentView(scroll);
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

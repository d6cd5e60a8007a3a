/*
 * Runs the app under Robolectric with native graphics and prints what the dashboard shows. It
 * brings up StandInServers and Host, switches the simulated meter on, and starts DashboardActivity
 * through a launcher intent. After letting Host run, it reads the action bar title, the visible
 * tracker rows (through describe), the drawer items, a showing dialog and a snackbar into one text
 * block. It then draws the decor view into a bitmap and writes it as a PNG under target.
 */
package com.zalletro.sensitivusgauge;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.UI.DashboardActivity;
import com.zalletro.sensitivusgauge.standin.Host;
import com.zalletro.sensitivusgauge.standin.StandInServers;
import com.zalletro.sensitivusgauge.trackers.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, under Robolectric: PowerMeterApp, then the launcher
 * DashboardActivity, with the simulated power meter on and in range (not yet found by a scan) and
 * the server stand-ins running. Prints what the dashboard shows and saves a PNG of the screen.
 * Run it with the README's start command; the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The servers and Host are set up before the activity is built, so they exist from the
        // app's first step.
        StandInServers.ensureRunning();
        Host.setUp();
        // Unlike AppRun.connected, no meter address is written to the preferences, so the
        // dashboard starts with no saved meter.
        Host.switchOn("C0:FF:EE:00:00:01", "SG71-12345");
        // An explicit class on a MAIN/LAUNCHER intent gives the activity the same intent a phone's
        // launcher would send.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out before they are read.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, launcher).setup().get();
        // Host runs for 3000 before anything is read, so the dashboard has time to react to the
        // meter and the servers.
        Host.run(3000);

        StringBuilder shown = new StringBuilder("Dashboard\n");
        // The title sits in the action bar's custom view, not in the activity's layout, so
        // findViewById on the activity would not reach it.
        TextView title = dashboard.getSupportActionBar().getCustomView().findViewById(R.id.titleTextView);
        shown.append("  title: ").append(title.getText()).append('\n');
        describe(dashboard.findViewById(R.id.tracker_layout), shown);
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        shown.append("  drawer:");
        // Each drawer item is printed through the adapter item's toString, in list order.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            shown.append(" [").append(drawer.getAdapter().getItem(i)).append(']');
        }
        shown.append('\n');
        // Only the latest dialog is looked at, and only while it still shows; a dismissed one adds
        // no line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shown.append("  dialog: ").append(((TextView) dialog.findViewById(android.R.id.message)).getText()).append('\n');
        }
        View root = dashboard.getWindow().getDecorView();
        // The snackbar text view is only in the view tree while a snackbar is attached, so null
        // means none is shown.
        TextView snackbar = root.findViewById(R.id.snackbar_text);
        if (snackbar != null) {
            shown.append("  snackbar: ").append(snackbar.getText()).append('\n');
        }

        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
        // what lets draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and made absolute so that the printed
        // line gives the full location.
        File png = new File("target/dashboard.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shown.append("Screen saved as ").append(png);
        System.out.println(shown);
    }

    /**
     * Looks only at the layout's direct children and prints one line per visible Tracker as "name:
     * value unit"; other views and hidden trackers are skipped, and a layout that is not a
     * ViewGroup fails the cast.
     */
    private static void describe(View layout, StringBuilder shown) {
        ViewGroup group = (ViewGroup) layout;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Tracker && child.getVisibility() == View.VISIBLE) {
                TextView name = child.findViewById(R.id.tracker_name);
                TextView value = child.findViewById(R.id.tracker_value);
                TextView unit = child.findViewById(R.id.tracker_unit);
                shown.append("  ").append(name.getText()).append(": ").append(value.getText()).append(' ').append(unit.getText()).append('\n');
            }
        }
    }

}

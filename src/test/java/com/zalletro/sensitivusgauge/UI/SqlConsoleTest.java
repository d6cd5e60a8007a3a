/*
 * Checks the SQL console behind the backdoor, typing statements into its command field and reading
 * the output view. A query prints a tab-separated header row and then one line per row. A write
 * prints "OK" and can be read back, and a failing statement prints the database error.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SQL console behind the backdoor: a query shows its rows, a write
 * stays, a wrong statement shows its error. */
@RunWith(RobolectricTestRunner.class)
public class SqlConsoleTest {
    @Test
    public void showsRowsAndErrors() {
        // The backdoor must be on before the app starts, because only then does drawer item 210
        // open the console.
        PowerMeterApp.enableBackdoor();
        AppRun app = AppRun.fresh();
        app.tapDrawer(210);
        SQLActivity console = app.open(SQLActivity.class);
        EditText command = console.findViewById(R.id.sql_command);
        // The run button has no id in use here; it is found as the third child of the command
        // field's parent, so a change in that layout moves it.
        android.view.View run = ((android.view.ViewGroup) command.getParent()).getChildAt(2);

        command.setText("SELECT name, type FROM sqlite_master WHERE name = 'UpdateInfo'");
        run.performClick();
        // Columns are separated by tabs and rows by newlines, with the column names first.
        assertEquals("name\ttype\nUpdateInfo\ttable", AppRun.text(console, R.id.sql_output));

        command.setText("INSERT INTO Rides (localUploadId, durationSeconds, connects, ftp20, maxPower, averagePower)"
                + " VALUES ('console-a', 60, 1, 0, 200, 150)");
        run.performClick();
        assertEquals("OK", AppRun.text(console, R.id.sql_output));
        command.setText("SELECT localUploadId FROM Rides");
        run.performClick();
        assertEquals("localUploadId\nconsole-a", AppRun.text(console, R.id.sql_output));

        command.setText("SELECT * FROM NoSuchTable");
        run.performClick();
        // Only part of the text is checked, because the error message may carry more text around
        // the SQLite reason.
        assertTrue(AppRun.text(console, R.id.sql_output).contains("no such table: NoSuchTable"));
    }
}

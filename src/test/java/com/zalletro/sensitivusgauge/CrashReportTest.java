/*
 * Reports an exception with a unique message through PowerMeterApp.reportException, then polls the
 * crashreports database on the CouchDB server until a document's STACK_TRACE contains that
 * message. The found report must carry the app's package name, version name 1.98, and a trace that
 * starts with the exception's class and message.
 */
package com.zalletro.sensitivusgauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** An exception that the app reports goes through ACRA to the crash report database. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Reads every document with its body and returns the first whose STACK_TRACE contains the
     * message, or null; the random UUID in the message keeps reports from other runs from
     * matching.
     */
    static JSONObject report(String message) throws Exception {
        JSONArray rows = new JSONObject(AppRun.couchdb("/crashreports/_all_docs?include_docs=true")).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject doc = rows.getJSONObject(i).getJSONObject("doc");
            if (doc.optString("STACK_TRACE").contains(message)) {
                return doc;
            }
        }
        return null;
    }

    @Test
    public void aReportedExceptionReachesTheCrashReportDatabase() throws Exception {
        AppRun run = AppRun.fresh();
        String message = "gauge drift " + UUID.randomUUID();
        PowerMeterApp.reportException(new IllegalStateException(message));
        // The supplier cannot throw checked exceptions, so a failed read becomes an
        // AssertionError.
        run.waitFor(() -> {
            try {
                return report(message) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject report = report(message);
        assertEquals("com.zalletro.sensitivusgauge", report.getString("PACKAGE_NAME"));
        assertEquals("1.98", report.getString("APP_VERSION_NAME"));
        assertTrue(report.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: " + message));
    }
}

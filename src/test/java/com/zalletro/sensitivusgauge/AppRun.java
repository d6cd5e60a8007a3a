package com.zalletro.sensitivusgauge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.UI.DashboardActivity;
import com.zalletro.sensitivusgauge.UI.SettingsActivity;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.standin.Host;
import com.zalletro.sensitivusgauge.standin.SimulatedPowerMeter;
import com.zalletro.sensitivusgauge.standin.StandInServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app on a phone with the simulated meter in range, driven as a user would. */
public final class AppRun {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "SG71-12345";

    public final SimulatedPowerMeter meter;
    public final DashboardActivity dashboard;
    private final org.robolectric.android.controller.ActivityController<DashboardActivity> controller;

    private AppRun(boolean meterSaved, java.util.function.Consumer<SimulatedPowerMeter> meterSetup) {
        StandInServers.ensureRunning();
        Host.setUp();
        meter = Host.switchOn(ADDRESS, NAME);
        meterSetup.accept(meter);
        if (meterSaved) {
            prefs().edit().putString("BluetoothDeviceAddress", ADDRESS).putString("BluetoothDeviceName", NAME).commit();
        }
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard = controller.get();
    }

    /** A fresh install: no meter saved yet. */
    public static AppRun fresh() {
        return new AppRun(false, meter -> { });
    }

    /** The meter was connected before, so the service connects to it at start. */
    public static AppRun connected() {
        return connected(meter -> { });
    }

    /** As connected(), with the meter in the state that the setup gives it before the app starts. */
    public static AppRun connected(java.util.function.Consumer<SimulatedPowerMeter> meterSetup) {
        AppRun run = new AppRun(true, meterSetup);
        run.waitFor(() -> BLEService.getInstance() != null && BLEService.getInstance().isConnected());
        Host.run(500);
        return run;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue("timed out", Host.runUntil(condition, 20000));
    }

    /** The drawer's list position of the item with this id, or -1 while the item is hidden. */
    private int drawerPosition(int id) {
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
            if (drawer.getAdapter().getItemId(position) == id) {
                return position;
            }
        }
        return -1;
    }

    /** The view of the drawer item with this id, as the drawer shows it. */
    private View drawerItem(int id) {
        int position = drawerPosition(id);
        if (position < 0) {
            throw new AssertionError("No drawer item " + id);
        }
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        return drawer.getAdapter().getView(position, null, drawer);
    }

    /** Taps the drawer item with this id, as the user does. */
    public void tapDrawer(int id) {
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawerItem(id), drawerPosition(id), id);
        Host.run(100);
    }

    public boolean drawerShows(int id) {
        return drawerPosition(id) >= 0;
    }

    /** The activity that the given one started last, brought up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent() != null ? intent.getComponent().getClassName() : null)) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("No " + type.getSimpleName() + " was started");
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the snackbars the activity shows. */
    public static java.util.List<String> snackbars(Activity activity) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        if (view.getId() == R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A GET on the CouchDB stand-in: the body, as text. */
    public static String couchdb(String path) {
        return couchdb("GET", path, null);
    }

    /** A request to the CouchDB stand-in, with a JSON body or none: the reply's body, as text. */
    public static String couchdb(String method, String path, String json) {
        StandInServers.ensureRunning();
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(StandInServers.couchdb() + path).openConnection();
            connection.setRequestMethod(method);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the drawer item with this id shows its dot. */
    public boolean drawerDot(int id) {
        return drawerItem(id).findViewById(R.id.left_drawer_item_dot).getVisibility() == View.VISIBLE;
    }

    public static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** The message of the dialog shown last, or its title when it has none. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null && message.getText().length() > 0) {
            return message.getText().toString();
        }
        return String.valueOf(((TextView) dialog.findViewById(R.id.alertTitle)).getText());
    }

    /** Taps a button of the dialog shown last: DialogInterface.BUTTON_POSITIVE and the like. */
    public static void tapDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog.findViewById(which == Dialog.BUTTON_POSITIVE ? android.R.id.button1
                : which == Dialog.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3);
        button.performClick();
        Host.run(100);
    }

    /** The dashboard is paused and resumed, as when the screen goes off and on. */
    public void resume() {
        controller.pause().resume();
        Host.run(200);
    }

    /** The screen the dashboard opened last comes up over it, which stops the dashboard. */
    public <T extends Activity> T open(Class<T> type) {
        controller.pause().stop();
        return next(dashboard, type);
    }

    /** Back on the dashboard from a screen it opened, with that screen's result if it gave one. */
    public void back(Activity finished) {
        controller.restart();
        if (shadowOf(finished).getResultCode() != 0 || shadowOf(finished).getResultIntent() != null) {
            returnResult(dashboard, finished);
        }
        controller.resume();
        Host.run(100);
    }

    /** Hands a finished activity's result back to the activity that started it for one. */
    private static void returnResult(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Host.run(100);
    }

    /** Types the address on the sign-in screen that LoginActivity opened, and signs in. */
    public static void signInAs(Activity login, String email) {
        Activity screen = next(login, com.auth0.android.lock.SignInScreen.class);
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText(email);
        form.getChildAt(1).performClick();
        Host.run(300);
    }

    /**
     * Taps the sign-in prompt's button, signs in on the sign-in screen, and hands the result back
     * to the screen that asked: the dashboard comes back to the front, another screen gets it as
     * its activity result.
     */
    public void signInFromThePrompt(Activity screen) {
        tapDialog(Dialog.BUTTON_POSITIVE);
        Activity login = screen == dashboard ? open(com.zalletro.sensitivusgauge.auth.LoginActivity.class)
                : next(screen, com.zalletro.sensitivusgauge.auth.LoginActivity.class);
        signInAs(login, "rider@example.com");
        waitFor(login::isFinishing);
        if (screen == dashboard) {
            back(login);
        } else {
            returnResult(screen, login);
        }
    }

    /** A preference of the settings screen. */
    public static Preference preference(SettingsActivity settings, String key) {
        return ((android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Taps a preference of the settings screen, as the user does. */
    public static void tapPreference(SettingsActivity settings, String key) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No preference " + key + " shown");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Base activity that binds to BLEService while started and gives subclasses snackbar and
 * activity-launch helpers. onStart binds using the connection object made in the constructor, and
 * onStop unbinds it, so the binding exists only between those two callbacks. bleService is read by
 * isBleConnected and by subclasses, and this class never assigns it itself.
 */
package com.zalletro.sensitivusgauge.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SnackbarHelper;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

@SuppressLint("Registered")
public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * One instance lasts for the activity's whole life, so unbindService receives the same object
     * that bindService was given.
     */
    private ServiceConnection serviceConnection;

    protected BLEService bleService;

    public BaseActivity() {
        serviceConnection = new PowerMeterServiceConnection(this);
    }

    protected void onContentReady() {
    }

    /**
     * Uses the first child of the content frame, which is the activity's own layout root. If the
     * frame or its child is missing, it falls back to the decor view's root.
     */
    private View getContentView() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        View contentView = rootView != null ? rootView.getChildAt(0) : null;

        if (contentView == null)
            contentView = getWindow().getDecorView().getRootView();

        return contentView;
    }

    /**
     * The indefinite snackbar stays until its OK action is pressed, and nothing is shown when no
     * view is found.
     */
    protected void showSnackbar(String message) {
        View v = getContentView();

        if (v != null) {
            Snackbar sb = SnackbarHelper.makeSnackbar(v, message, Snackbar.LENGTH_INDEFINITE);
            sb.setAction(R.string.ok, new SnackbarCloseListener(this, sb));
            sb.show();
        }
    }

    protected void showSnackbarResource(int resId) {
        View v = getContentView();

        if (v != null) {
            Snackbar sb = SnackbarHelper.makeSnackbar(v, resId, Snackbar.LENGTH_INDEFINITE);
            sb.setAction(R.string.ok, new SnackbarDismissListener(this, sb));
            sb.show();
        }
    }

    /**
     * False both while bleService is null and when the service reports no connection.
     */
    protected boolean isBleConnected() {
        return bleService != null && bleService.isConnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(this, BLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    protected void showInfoSnackbar(int messageId) {
        View v = getContentView();

        if (v != null) {
            Snackbar sb = SnackbarHelper.makeSnackbar(v, messageId, Snackbar.LENGTH_LONG);
            sb.getView().setBackgroundColor(getResources().getColor(R.color.themeBackGround));
            sb.show();
        }
    }

    /**
     * An unknown class name is only logged, so no activity starts and no exception reaches the
     * caller.
     */
    public void startActivityByName(String className) {
        try {
            Class<?> activityClass = Class.forName(className);
            Intent intent = new Intent(this, activityClass);
            startActivity(intent);
        }
        catch(ClassNotFoundException e) {
            Log.d("BaseActivity", "Can't start activity: " + className);
        }

    }
}

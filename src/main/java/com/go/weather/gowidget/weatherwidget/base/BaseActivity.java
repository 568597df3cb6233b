/*
 * Common activity base that wraps its context through AppContextHelper and creates a dialog at
 * start. It subscribes the activity to four WeatherRegistry sources from onCreate until onDestroy.
 * It also hides the soft keyboard on taps outside a focused text field and forwards activity
 * results to every attached fragment. The unit-change callbacks and onInit are empty defaults for
 * subclasses to override.
 */
package com.go.weather.gowidget.weatherwidget.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.weather.WeatherRegistry;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.dataload.OnDataLoadedListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.refresh.OnRefreshListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.state.OnStateChangeListener;
import com.go.weather.gowidget.weatherwidget.weather.notifiers.tick.OnTickListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements ActivityView, OnRefreshListener,
        OnDataLoadedListener, OnStateChangeListener, OnTickListener {
    /**
     * Created in onCreate by WeatherFormatter and released in onDestroy.
     */
    private MaterialDialog dialog;
    private ProgressDialog progressDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppContextHelper.wrap(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before the activity uses any resources, makes every lookup go through the
        // context returned by AppContextHelper.
        super.attachBaseContext(AppContextHelper.wrap(newBase));
    }

    // Hides the soft keyboard when a touch ends outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, so the check runs only when an EditText held focus as the
        // touch arrived.
        View v = getCurrentFocus();
        // The event is dispatched first so child views handle it normally; the keyboard logic only
        // reacts afterwards.
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            // Focus is read again after dispatch, because the touch may have moved it to another
            // view.
            View w = getCurrentFocus();
            int scrCoords[] = new int[2];
            w.getLocationOnScreen(scrCoords);
            // Converts the raw screen point into the focused view's parent coordinates.
            // Subtracting the view's screen x gives an offset inside the view, and adding getLeft
            // shifts it into the space of getLeft and getRight. Example: raw x 300, view at screen
            // x 100 and left 40 gives x 240.
            float x = ev.getRawX() + w.getLeft() - scrCoords[0];
            float y = ev.getRawY() + w.getTop() - scrCoords[1];
            // Only a finished touch (ACTION_UP) outside those bounds hides the keyboard, so
            // touches that end inside the field keep it open.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
                    .getBottom())) {
                // Failures here are swallowed so they do not break touch handling.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ignored) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDialog();
        // These registrations are balanced by the unregister calls in onDestroy.
        WeatherRegistry.ForecastSource.register(this);
        WeatherRegistry.HourlySource.register(this);
        WeatherRegistry.AlertSource.register(this);
        WeatherRegistry.AirQualitySource.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Null entries are skipped; each fragment sees the result before the activity's own
        // handling runs.
        for (Fragment f : fragments) {
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupDialog() {
        this.dialog = WeatherFormatter.createDialog(this);
    }

    public void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.dismiss();
    }

    /**
     * Errors from dismiss are ignored so teardown can continue.
     */
    public void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            try {
                this.dialog.dismiss();
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed before their references are cleared and the weather sources
        // unregistered, all ahead of super.onDestroy.
        this.dismissProgressDialog();
        this.dismissDialog();
        this.dialog = null;
        this.progressDialog = null;
        WeatherRegistry.ForecastSource.unregister(this);
        WeatherRegistry.HourlySource.unregister(this);
        WeatherRegistry.AlertSource.unregister(this);
        WeatherRegistry.AirQualitySource.unregister(this);
        super.onDestroy();
    }

    /**
     * Hook called by BaseWidget when a widget is built with this activity as its context.
     */
    public void onInit() {
    }

    /**
     * Returns the activity itself as a Context.
     */
    public Context getActivityContext() {
        return this;
    }

    /**
     * Empty default, like the three unit callbacks below; subclasses override them to react to
     * unit changes.
     */
    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onPressureUnitChanged() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onPrecipitationUnitChanged() {

    }
}

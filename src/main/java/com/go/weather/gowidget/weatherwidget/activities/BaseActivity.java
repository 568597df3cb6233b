/*
 * Shared base for the app's screens: it routes every base context through AppContextHelper.wrap,
 * hides the soft keyboard when a touch ends outside a focused text field, and forwards activity
 * results to all attached support fragments. A static reference tracks the most recently created
 * or resumed instance, for callers that need a Context without holding one. Back presses go
 * through finishOnce, whose flag lets finish run once per stay in the foreground; onStop clears
 * the flag. Empty Volley and WeatherCallback handlers let subclasses override only the responses
 * they use.
 */
package com.go.weather.gowidget.weatherwidget.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherCallback;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherCallback {
    /**
     * Set in onCreate and onResume, so it points at whichever subclass instance was last created
     * or brought to the front.
     */
    private static BaseActivity instance;
    // make sure only finish one time!
    private boolean finishing = false;

    public BaseActivity(){
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppContextHelper.wrap(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppContextHelper.wrap(newBase));
    }


    /**
     * Reads the focus before dispatch because the touch itself may move it; the keyboard is
     * considered only if an EditText held focus beforehand.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (view instanceof EditText) {

            View w = getCurrentFocus();
            // The dispatched touch may have cleared the focus or closed the screen.
            if (w == null) {
                return ret;
            }

            int scrcoords[] = new int[2];

            w.getLocationOnScreen(scrcoords);

            // Maps the raw screen touch into the field's parent coordinates. Example: a field on
            // screen at x 100, with left 20 in its parent, touched at raw x 150 gives 150 + 20 -
            // 100 = 70, which is then compared with left and right.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];

            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // hide the keyboard when a touch ends outside the focused field
            if (ev.getAction() == MotionEvent.ACTION_UP &&
                (x < w.getLeft() || x >= w.getRight() ||
                 y < w.getTop() || y > w.getBottom())) {

                // Failures here, such as no focused window, are ignored so the dispatch result is
                // still returned.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null, so the superclass restores no saved instance state.
        super.onCreate(null);
        instance = this;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Forwards the result to each non-null fragment before the superclass; any exception
            // from the fragment manager or a fragment is swallowed so super still runs.
            List<Fragment> fragments =
                getSupportFragmentManager().getFragments();
            for  (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;

    }

    // 页面被置于后台后清除标志，否则退出时无法finish掉
    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 事件被其它建捕获，不再做处理
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        } else {
            finishOnce();
            // Returning false after finishOnce keeps the default back handling from also running.
            return false;
        }
    }

    public static BaseActivity getInstance() {
        return instance;
    }

    /**
     * Synchronized check-and-set, so only the first call between stops reaches finish.
     */
    protected synchronized void finishOnce() {
        if ( !finishing ) {
            finishing = true;
            super.finish();
        }
    }

}

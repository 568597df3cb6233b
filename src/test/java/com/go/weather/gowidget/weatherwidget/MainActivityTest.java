/*
 * Drives the app under Robolectric from its launcher intent and checks the home screen as a user
 * meets it: paging between saved places, pull-to-refresh, the back key's chain of rate and exit
 * dialogs, the pro-version offer and the drawer. Places are saved into ApplicationModules before
 * start, which marks the user as returning, lets the splash pass and declines the weather-news
 * offer. page and shown read the WeatherHomeFragment the pager currently shows. The inherited
 * server counts requests per path and can refuse one, which the refresh and lookup tests lean on.
 */
package com.go.weather.gowidget.weatherwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.fragments.NavigationDrawerFragment;
import com.go.weather.gowidget.weatherwidget.fragments.WeatherHomeFragment;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.utility.SharedPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /** The text of a view on the page the pager shows. */
    public static String shown(Activity home, int id) {
        // An empty string rather than an exception while no page is visible yet, so a condition
        // built on it is simply false until a page shows.
        View page = page(home);
        return page == null ? "" : ((TextView) page.findViewById(id)).getText().toString();
    }

    private static View page(Activity home) {
        // The pager keeps neighbouring pages alive off-screen; the one whose user-visible hint is
        // set is the page on screen, and null comes back when there is none.
        for (Fragment fragment : ((MainActivity) home).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherHomeFragment && fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static String title(Activity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Collects every TextView's text below a view, depth first, one per line, so dialogs can be
     * searched by their wording without knowing their layout ids.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Must run before start, so the home pager is built with this place as a page; pages follow
     * the order of saving.
     */
    private void save(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        ApplicationModules.addAddress(app, address);
    }

    /** Starts the app from the launcher as a returning user; millis later the screen on top. */
    private Activity start(long millis) throws Exception {
        // Marks a returning user, so the launcher's screen hands over to MainActivity instead of
        // waiting for Done.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = AppRunner.follow(AppRunner.launch(launcher), millis);
        assertTrue(home instanceof MainActivity);
        return home;
    }

    /** Starts the app past the splash and declines the weather-news offer that a first launch makes. */
    private Activity start() throws Exception {
        Activity home = start(1500);
        // Iterates a copy, since declining one dialog may change the list of shown dialogs while
        // the loop runs.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            // Only a dialog still up and carrying the weather-news wording is declined; other
            // offers, such as the pro version's, are left for the test.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.lbl_today_weather_news))) {
                ((MaterialDialog) dialog).getActionButton(DialogAction.NEGATIVE).performClick();
                AppRunner.run(100);
            }
        }
        return home;
    }

    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null once the latest dialog has been dismissed, so assertNull(showing()) means nothing
        // is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void pressBack(Activity activity) throws Exception {
        // Only the key-down is sent; the 100 ms that follow let the activity show its dialog or
        // finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRunner.run(100);
    }

    /** Drags the page down from its top, as a finger pulls to refresh. */
    private static void pull(Activity home) throws Exception {
        SwipeRefreshLayout swipe = page(home).findViewById(R.id.swipe_refresh_layout);
        // The gesture: down at y=20, ten moves of 60 px every 10 ms down to y=620 at t+100, then
        // up at t+120, a 600 px pull that arms the refresh.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 20 + i * 60, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 620, 0));
        View spinner = null;
        // After release the refresh circle is the child running an animation; if several are, the
        // last one wins.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                spinner = swipe.getChildAt(i);
            }
        }
        // 500 ms lets the settling animation and any fetch it triggers get under way.
        AppRunner.run(500);
        // Robolectric runs the spinner's settling animation but draws no frame, so the end of it,
        // which View.draw reports to the spinner, is reported here.
        if (spinner != null) {
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            animationEnd.invoke(spinner);
        }
    }

    private boolean startedStorePage() {
        // Drains the queue of started activities, so a later call sees only later starts; true as
        // soon as one carries a market: URI.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getData() != null && "market".equals(next.getData().getScheme())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homeScreenPagesThroughTwoSavedPlacesAndPullToRefreshFetchesAgain() throws Exception {
        save("Oslo, Norway", 59.91, 10.75);
        save("Lima, Peru", -12.05, -77.04);
        Activity home = start();
        // Title and temperature together mean the first saved place's weather has arrived.
        await(() -> "Oslo, Norway".equals(title(home)) && !shown(home, R.id.tvTemperature).isEmpty());

        ViewPager pager = home.findViewById(R.id.pager);
        // One page on: the second saved place.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        await(() -> "Lima, Peru".equals(title(home)) && !shown(home, R.id.tvTemperature).isEmpty());
        // Baseline for the request counts below.
        int fetched = server.requestCount("/forecast/");

        pull(home);
        // Checked right after the pull: fresh weather ends the refresh without a request.
        assertFalse(((SwipeRefreshLayout) page(home).findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals("weather younger than 15 minutes is reused", fetched, server.requestCount("/forecast/"));

        // Older than 15 minutes, the page's weather is fetched anew.
        WeatherEntity lima = ApplicationModules.getInstance().getWeatherData(app, "Lima, Peru");
        // Twenty minutes back passes the 15-minute limit; saving it is what the page reads on the
        // next pull.
        lima.setUpdatedTime(System.currentTimeMillis() - 20 * 60 * 1000);
        ApplicationModules.getInstance().saveWeatherData(app, "Lima, Peru", lima);
        pull(home);
        // Exactly one new request, for the shown place only.
        await(() -> server.requestCount("/forecast/") == fetched + 1);
        SwipeRefreshLayout swipe = page(home).findViewById(R.id.swipe_refresh_layout);
        await(() -> !swipe.isRefreshing());

        // A refused fetch stops the spinner without a "null" toast.
        server.refuse("/forecast", true);
        // Backdated again, since the last fetch made the stored weather fresh.
        lima.setUpdatedTime(System.currentTimeMillis() - 20 * 60 * 1000);
        ApplicationModules.getInstance().saveWeatherData(app, "Lima, Peru", lima);
        pull(home);
        await(() -> server.requestCount("/forecast/") > fetched + 1);
        await(() -> !swipe.isRefreshing());
        // Gives any toast posted after the spinner stops time to appear before it is read.
        AppRunner.run(50);
        assertNotEquals("null", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChangeOfConnectionRebuildsThePagerAndSwipingGoesOn() throws Exception {
        save("Oslo, Norway", 59.91, 10.75);
        save("Lima, Peru", -12.05, -77.04);
        Activity home = start();
        // The connectivity broadcast makes the activity rebuild its pager; swiping afterwards must
        // still reach the second place.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.run(300);
        await(() -> "Oslo, Norway".equals(title(home)));

        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        await(() -> "Lima, Peru".equals(title(home)));
    }

    @Test
    public void backShowsTheRateDialogFirstAndThenTheExitDialog() throws Exception {
        save("Oslo, Norway", 59.91, 10.75);
        Activity home = start();
        await(() -> !shown(home, R.id.tvTemperature).isEmpty());
        pressBack(home);
        // The first back on a loaded page offers rating; its positive button opens the store and
        // closes the app.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(rate.getWindow().getDecorView()).contains("Rate Weather"));
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(100);
        assertTrue(startedStorePage());
        await(home::isFinishing);

        // A second launch in the same test does not offer rating again, so back goes to the exit
        // dialog.
        Activity again = start();
        await(() -> !shown(again, R.id.tvTemperature).isEmpty());
        pressBack(again);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        String shownTexts = texts(exit.getWindow().getDecorView());
        assertTrue(shownTexts.contains(app.getString(R.string.msg_exit_app)));
        assertTrue(shownTexts.contains(app.getString(R.string.lbl_exit_never_show_again)));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(100);
        await(again::isFinishing);
    }

    @Test
    public void afterAFailedLookupBackSkipsTheRateDialogAndNeverShowAgainSticks() throws Exception {
        // With /json refused and the current location switched on, the location lookup fails and
        // no weather loads.
        server.refuse("/json", true);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Activity home = start();
        // Without loaded weather the first back goes straight to the exit dialog.
        pressBack(home);
        AlertDialog exit = (AlertDialog) showing();
        assertTrue(texts(exit.getWindow().getDecorView()).contains(app.getString(R.string.msg_exit_app)));
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).performClick();
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.run(100);
        assertFalse(home.isFinishing());

        // Now back finishes the activity at once and shows no dialog.
        pressBack(home);
        assertTrue(home.isFinishing());
        assertNull(showing());
    }

    @Test
    public void thirdLaunchOffersTheFullVersionInTheStore() throws Exception {
        save("Oslo, Norway", 59.91, 10.75);
        // A stored count of 2 is what makes this start show the offer.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 2);
        Activity home = start();
        await(() -> showing() instanceof MaterialDialog);
        MaterialDialog offer = (MaterialDialog) showing();
        assertTrue(texts(offer.getWindow().getDecorView()).contains(app.getString(R.string.lbl_get_pro_version_title)));
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        AppRunner.run(100);
        Intent store = shadowOf(home).getNextStartedActivity();
        // The positive button opens the store page of the package id kept in the app's resources.
        assertEquals("market://details?id=" + app.getString(R.string.full_version_package_id), store.getDataString());
    }

    @Test
    public void backFirstPopsADetailScreenThenClosesTheDrawer() throws Exception {
        save("Oslo, Norway", 59.91, 10.75);
        Activity home = start();
        await(() -> !shown(home, R.id.tvTemperature).isEmpty());
        // The more-days link pushes a detail screen onto the back stack; the first back pops it
        // and leaves the app running.
        page(home).findViewById(R.id.llMoreDay).performClick();
        AppRunner.run(300);
        FragmentManager fragments = ((MainActivity) home).getSupportFragmentManager();
        assertEquals(1, fragments.getBackStackEntryCount());
        pressBack(home);
        assertEquals(0, fragments.getBackStackEntryCount());

        // Opened without animation, so the drawer is fully open before back is pressed.
        NavigationDrawerFragment.drawerLayout.openDrawer(Gravity.START, false);
        pressBack(home);
        // The drawer slides shut as frames are drawn.
        View screen = home.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty 50 ms steps, each followed by a drawn frame, give the close animation one second.
        for (int frame = 0; frame < 20; frame++) {
            AppRunner.run(50);
            screen.draw(canvas);
        }
        // Back only closed the drawer: the app is still running and shows no dialog.
        assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START));
        assertFalse(home.isFinishing());
        assertNull(showing());
    }
}

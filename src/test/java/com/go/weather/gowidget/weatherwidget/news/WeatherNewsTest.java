/*
 * Tests the daily weather news: a NewsJob scheduled through android-job that shows an overlay
 * window with the first place's weather. Also covered are the drawer toggle and its confirmation,
 * which cancel the job, the overlay-permission grant during the first run, and NewsOverlay.show
 * called directly. runJob executes a stored request through JobProxy.Common on a worker thread,
 * waits until that thread ends and runs the main looper briefly. newsOverlay then finds the window
 * in the WindowManager shadow by the view id it contains. The overlay permission is granted before
 * each test, and the grant test revokes it first.
 */
package com.go.weather.gowidget.weatherwidget.news;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.FirstRunSettings;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.jobs.NewsJob;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherNewsTest extends AppTestBase {

    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs a stored news job through android-job on a worker thread, as its job service does. */
    private Job.Result runJob(JobRequest request) throws Exception {
        // A created PlatformJobService gives the job proxy a service to run in.
        Service service = Robolectric.buildService(PlatformJobService.class).create().get();
        // A one-element array lets the worker's lambda hand its result back to the test thread.
        Job.Result[] result = new Job.Result[1];
        Thread worker = new Thread(() -> result[0] = new JobProxy.Common(service, new JobCat("WeatherNewsTest"), request.getJobId())
                .executeJobRequest(request, null));
        worker.start();
        await(() -> !worker.isAlive());
        // Gives the main thread 50 ms after the job ends, so views and posts the job left for it
        // are in place before they are checked.
        AppRunner.run(50);
        return result[0];
    }

    private View newsOverlay() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.ll_news_overlay) != null) {
                return view;
            }
        }
        // Null means no news overlay is showing; tests use it to check that the overlay closed or
        // never opened.
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newsJobShowsTodaysWeatherWhileOnAndNothingOnceOff() throws Exception {
        MainActivity main = FirstRunSettings.run();
        await(() -> FirstRunSettings.firstPlaceWeather() != null);
        Set<JobRequest> pending = JobManager.instance().getAllJobRequestsForTag(NewsJob.TAG);
        assertEquals("the first run turns the news on", 1, pending.size());
        JobRequest request = pending.iterator().next();

        assertEquals(Job.Result.SUCCESS, runJob(request));
        // After a successful run there is still exactly one request, so the job schedules the next
        // day without adding a second request.
        assertEquals("back the next day", 1, JobManager.instance().getAllJobRequestsForTag(NewsJob.TAG).size());
        View overlay = newsOverlay();
        assertNotNull(overlay);
        WeatherEntity weather = FirstRunSettings.firstPlaceWeather();
        assertEquals(FirstRunSettings.firstPlace().getFormatted_address(), text(overlay, R.id.tv_news_address));
        // The overlay always shows Celsius: the stored temperature is converted, rounded and given
        // "°C", so 59 reads "15°C".
        assertEquals(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getCurrently().getTemperature())) + "\u00B0C",
                text(overlay, R.id.tv_news_temperature));
        overlay.findViewById(R.id.tv_news_close).performClick();
        assertNull(newsOverlay());

        // Turned off in the drawer, after its confirmation.
        main.findViewById(R.id.tg_daily_weather_news).performClick();
        AppRunner.run(50);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // NEGATIVE confirms turning the news off, as on the radar drawer.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        AppRunner.run(50);
        assertFalse(NewsWidgetHelper.isNewsEnabled(app));
        // Turning the news off cancels the pending request.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(NewsJob.TAG).isEmpty());
        // Running the old request after it was cancelled shows nothing and schedules no new one.
        runJob(request);
        assertNull(newsOverlay());
        assertTrue("nor is it back the next day", JobManager.instance().getAllJobRequestsForTag(NewsJob.TAG).isEmpty());
    }

    @Test
    public void grantingTheNewsPermissionLeavesTheLockScreenOff() throws Exception {
        // Revoked before the first run so that it asks for the permission with a grant dialog.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = FirstRunSettings.run();
        MaterialDialog ask = latestMaterialDialog();
        assertEquals(app.getString(R.string.lbl_grant), ask.getActionButton(DialogAction.POSITIVE).getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // Skips other activities started for a result until the overlay settings request is
        // reached.
        while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(settings.intent.getAction())) {
            settings = shadowOf(main).getNextStartedActivityForResult();
        }
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is set before the result is delivered, because the result is read against
        // the current permission.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AppRunner.run(50);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertNull(FirstRunSettings.startedService(ServiceLockScreen.class));
        // Granting the permission for the news turns on neither the lock screen, its service nor
        // its toast.
        assertNotEquals(app.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayNeedsAPlaceAndShowsDashesUntilItsWeatherArrives() throws Exception {
        NewsOverlay.show(app);
        // With no stored place, show adds no window.
        assertNull(newsOverlay());

        Address place = new Address();
        place.setFormatted_address("Lima, Peru");
        place.setGeometry(new Geometry(new Location(-12.05, -77.04)));
        ApplicationModules.addAddress(app, place);
        NewsOverlay.show(app);
        // With a place but no stored weather yet, the overlay first shows dashes, then fills in
        // once that place's weather has arrived.
        assertEquals("--", text(newsOverlay(), R.id.tv_news_temperature));
        await(() -> !"--".equals(text(newsOverlay(), R.id.tv_news_temperature)));
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(app, "Lima, Peru");
        assertEquals(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getCurrently().getTemperature())) + "\u00B0C",
                text(newsOverlay(), R.id.tv_news_temperature));
        assertEquals(WeatherFormatter.getSummaryText(weather.getCurrently().getSummary(), app),
                text(newsOverlay(), R.id.tv_news_summary));
    }
}

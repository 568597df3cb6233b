/*
 * Robolectric tests that start the app from its launch intent, complete the first run, and then
 * exercise the widget guide and the widget opacity screen. Each test calls start first, which
 * clicks Done, follows to the main screen and waits until weather for CURRENT_ADDRESS is stored.
 * The started helper pops the application's queue of started activity intents, so the order in
 * which a test asks for activity types matters. The tap helper clicks a view and then calls
 * AppRunner.run with 100 before the test reads the screen.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.widgets.HomeScreen;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetSettings;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_4x2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps hold the pixels drawn into them, which the opacity test reads
 * back from the widget background.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetGuideTest extends AppTestBase {

    /** First run as a person does it: Done on the settings screen, on to the main screen. */
    private Activity start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = AppRunner.launch(launch);
        first.findViewById(R.id.tvDone).performClick();
        Activity main = AppRunner.follow(first, 500);
        await(() -> ApplicationModules.getInstance().getWeatherData(app, "CURRENT_ADDRESS") != null);
        return main;
    }

    /** The next activity started of the given type, skipping others; null if none. */
    private Intent started(Class<? extends Activity> type) {
        // getNextStartedActivity removes each intent it returns. A call therefore consumes every
        // earlier intent of another type along with the match, and with no match it empties the
        // queue. Intents without a component are skipped.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    private void tap(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        AppRunner.run(100);
    }

    @Test
    public void drawerEntryOpensTheGuideWhosePagesTurnToTheEnd() throws Exception {
        Activity main = start();
        tap(main, R.id.ll_weather_widgets);
        Activity guide = AppRunner.launch(started(AppWidgetsGuideActivity.class));
        ViewPager pages = guide.findViewById(R.id.pager_widget_guide);
        TextView button = guide.findViewById(R.id.tv_next_guide);

        // Pages 0 to 2 show the next label. Three taps reach page 3, whose button shows the got-it
        // label, and one more tap finishes the guide.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pages.getCurrentItem());
            assertEquals(guide.getString(R.string.lbl_next), button.getText().toString());
            tap(guide, R.id.ll_next_page);
        }
        assertEquals(3, pages.getCurrentItem());
        assertEquals(guide.getString(R.string.lbl_ok_got_it), button.getText().toString());
        tap(guide, R.id.ll_next_page);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void settingsIconOpensTheOpacityScreenWhoseValueTheWidgetsDrawWith() throws Exception {
        start();
        HomeScreen home = new HomeScreen(app);
        int id = home.place(WidgetTransparentProvider_4x2.class);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the settings icon starts counts below
        }
        home.tap(id, R.id.iv_widget_setting);
        // The icon's MainActivity intent is taken and set up before the settings intent is looked
        // for, because started drops any other intent queued ahead of its match. The controller is
        // kept so the main screen can be recreated at the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        Activity settings = AppRunner.launch(started(AppWidgetSettingActivity.class));

        SeekBar bar = settings.findViewById(R.id.seek_bar_opacity);
        bar.setProgress(60);
        // A progress of 60 must show on the preview as an alpha of 0.6.
        assertEquals(0.6f, settings.findViewById(R.id.iv_background_preview).getAlpha(), 0.001f);
        tap(settings, R.id.btn_apply);

        assertEquals(0.6f, WidgetSettings.getWidgetOpacity(app), 0.001f);
        assertEquals(settings.getString(R.string.msg_set_opacity_successfully), ShadowToast.getTextOfLatestToast());
        BitmapDrawable background = (BitmapDrawable) ((ImageView) home.view(id, R.id.iv_background_widget)).getDrawable();
        // The alpha byte of the ARGB pixel must be 0.6 × 255 = 153, within 1. The unsigned shift
        // keeps it at 153, where a signed shift would give a negative value.
        assertEquals(Math.round(0.6f * 255), background.getBitmap().getPixel(10, 10) >>> 24, 1);

        // Recreating the main screen must not queue a second settings intent, so started finds
        // none and returns null.
        main.recreate();
        assertNull("opened once, not again when the main screen is recreated", started(AppWidgetSettingActivity.class));
    }
}

/*
 * Tests the places screen reached from the home screen's title: searching and adding places,
 * deleting one or a selection, refusing repeats and failures, and picking a place to show.
 * Robolectric only records the start, so each test builds MyLocationActivity from the captured
 * intent and, when done, hands its result back to the home activity with receiveResult; only after
 * that does the home pager reflect the change. The server answers the place searches and can
 * refuse /maps to make one fail.
 */
package com.go.weather.gowidget.weatherwidget.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.HomeScreen;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.go.weather.gowidget.weatherwidget.HomeScreen.findText;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.idle;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.swipeTo;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyLocationActivityTest extends AppTestBase {

    /** Opens the places screen from the home screen's title, as the app does. */
    private ShadowActivity.IntentForResult openPlaces(MainActivity home) {
        home.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        // Skips every started request until the one with code 110; the assert below confirms that
        // it opens the places screen.
        while (opened.requestCode != 110) {
            // the first run's location permission request comes first
            opened = shadowOf(home).getNextStartedActivityForResult();
        }
        assertEquals(MyLocationActivity.class.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    private static void search(MyLocationActivity places, String text) {
        ((EditText) places.findViewById(R.id.et_search_location)).setText(text);
        places.findViewById(R.id.btn_search_location).performClick();
    }

    private static void tapRow(View root, String text) {
        ((View) findText(root, text).getParent()).performClick();
        idle(50);
    }

    private void awaitToast(int message) throws Exception {
        // Passes once the latest toast reads the given string resource.
        await(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void searchAndAdd(MyLocationActivity places, String text, String pick) throws Exception {
        View results = places.findViewById(R.id.lv_search_location);
        search(places, text);
        // Search results arrive later, so the row is awaited before the tap adds it.
        await(() -> findText(results, pick) != null);
        tapRow(results, pick);
    }

    @Test
    public void addsTwoSearchedPlacesDeletesOneAndTheHomePagesFollow() throws Exception {
        MainActivity home = HomeScreen.start(app);
        ShadowActivity.IntentForResult opened = openPlaces(home);
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, opened.intent).setup().get();

        searchAndAdd(places, "Tokyo", "Tokyo, Japan");
        searchAndAdd(places, "lima", "Lima, Peru");
        View root = places.getWindow().getDecorView();
        assertNotNull(findText(root, "Tokyo, Japan"));
        assertNotNull(findText(root, "Lima, Peru"));

        ((View) findText(root, "Tokyo, Japan").getParent()).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(50);
        assertNull(findText(root, "Tokyo, Japan"));

        // Back sets the screen's result, which is then handed to home since Robolectric does not
        // deliver it.
        places.onBackPressed();
        shadowOf(home).receiveResult(opened.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        AppRunner.run(100);

        List<String> pages = new ArrayList<>();
        // Pages 1 to 3 give the IP's place as the app writes it, the kept Lima and an
        // advertisement page last; Tokyo is gone.
        for (int page = 1; page <= 3; page++) {
            swipeTo(home, page);
            pages.add(title(home));
        }
        assertEquals(Arrays.asList("Paris,France", "Lima, Peru", app.getString(R.string.txt_advertisement)), pages);
    }

    @Test
    public void searchesThatFindNothingOrFailOrRepeatAPlaceAddNothing() throws Exception {
        MainActivity home = HomeScreen.start(app);
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, openPlaces(home).intent).setup().get();

        search(places, "Atlantis");
        awaitToast(R.string.msg_no_location_found);
        server.refuse("/maps", true);
        // The finally lifts the refusal even if the toast never comes, so the Berlin searches
        // below can succeed.
        try {
            search(places, "Berlin");
            awaitToast(R.string.msg_search_location_failed);
        } finally {
            server.refuse("/maps", false);
        }
        // Neither the empty search nor the failed one added a place.
        assertNull(findText(places.getWindow().getDecorView(), "Berlin, Germany"));

        searchAndAdd(places, "Berlin", "Berlin, Germany");
        // The same place in other letter case is refused as already saved, and the stored list
        // keeps two entries.
        searchAndAdd(places, "berlin", "Berlin, Germany");
        assertEquals(app.getString(R.string.msg_location_already_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ApplicationModules.getAddressList(app).size());
    }

    @Test
    public void deleteModeRemovesTheSelectedPlacesAndAPickedPlaceOpensItsPage() throws Exception {
        ApplicationModules.addAddress(app, place("Tokyo, Japan", 35.68, 139.65));
        ApplicationModules.addAddress(app, place("Lima, Peru", -12.05, -77.04));
        ApplicationModules.addAddress(app, place("Sydney, Australia", -33.87, 151.21));
        MainActivity home = HomeScreen.start(app);
        ShadowActivity.IntentForResult opened = openPlaces(home);
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, opened.intent).setup().get();
        View root = places.getWindow().getDecorView();

        // Delete mode turns taps on rows into selection instead of picking.
        places.findViewById(R.id.tv_delete_mode).performClick();
        idle(50);
        tapRow(root, "Tokyo, Japan");
        tapRow(root, "Sydney, Australia");
        // One confirmation removes both selected places.
        places.findViewById(R.id.btn_delete_selected).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertNull(findText(root, "Tokyo, Japan"));
        assertNull(findText(root, "Sydney, Australia"));

        // Leaving delete mode makes a tap pick the place: the screen finishes and its result opens
        // Lima's page at home.
        places.findViewById(R.id.btn_cancel_delete).performClick();
        idle(50);
        tapRow(root, "Lima, Peru");
        assertTrue(places.isFinishing());
        shadowOf(home).receiveResult(opened.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle(500);
        assertEquals("Lima, Peru", title(home));
        // Lima and one other entry remain, so Tokyo and Sydney are gone from storage and not only
        // from the list view.
        assertEquals(2, ApplicationModules.getAddressList(app).size());
    }
}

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
import com.go.weather.gowidget.weatherwidget.models.location.Address;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.go.weather.gowidget.weatherwidget.HomeScreen.findText;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.swipeTo;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MyLocationActivityTest extends AppTestBase {

    /** Opens the places screen from the home screen's title, as the app does. */
    private ShadowActivity.IntentForResult openPlaces(MainActivity home) {
        home.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        while (opened.requestCode != 110) {
            // the first run's location permission request comes first
            opened = shadowOf(home).getNextStartedActivityForResult();
        }
        assertEquals(MyLocationActivity.class.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    private void searchAndAdd(MyLocationActivity places, String text, String pick) throws Exception {
        ((EditText) places.findViewById(R.id.et_search_location)).setText(text);
        places.findViewById(R.id.btn_search_location).performClick();
        await(() -> findText(places.getWindow().getDecorView(), pick) != null);
        ((View) findText(places.getWindow().getDecorView(), pick).getParent()).performClick();
        AppRunner.run(50);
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

        places.onBackPressed();
        shadowOf(home).receiveResult(opened.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        AppRunner.run(100);

        List<String> saved = new ArrayList<>();
        for (Address address : ApplicationModules.getAddressList(app)) {
            saved.add(address.getFormatted_address());
        }
        assertEquals("[Paris,France, Lima, Peru]", saved.toString());
        List<String> pages = new ArrayList<>();
        for (int page = 1; page <= 2; page++) {
            swipeTo(home, page);
            pages.add(title(home));
        }
        assertEquals(saved, pages);
    }
}

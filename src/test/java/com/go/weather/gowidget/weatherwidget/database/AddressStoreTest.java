/*
 * Checks how saved places are stored and read back, using only the static helpers of
 * ApplicationModules, Preference and PreferenceHelper against the test app's shared preferences.
 * The current place is saved as one object under its own key and is not added to the list like the
 * others. The list readers put it first, under the fixed id "CURRENT_ADDRESS". A stored object
 * that cannot be parsed reads as no current place rather than as an error.
 */
package com.go.weather.gowidget.weatherwidget.database;

import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AddressStoreTest extends AppTestBase {

    /**
     * Every place gets the same coordinates, so only the formatted name tells two places apart.
     */
    private static Address place(String name) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(1, 2)));
        return address;
    }

    @Test
    public void currentAddressComesFirstAndRemovalKeepsTheOrder() {
        ApplicationModules.addAddress(app, place("Rome, Italy"));
        ApplicationModules.addAddress(app, place("Lima, Peru"));
        // A third add of a name already present returns false, so the list stays at two added
        // places.
        assertFalse("no duplicates", ApplicationModules.addAddress(app, place("Lima, Peru")));
        Address here = place("Paris, France");
        PreferenceHelper.saveObjectSPR(here, "KEY_OBJECT_ADDRESS", app);

        List<Address> all = Preference.getAddressList(app);
        // Three entries: the current place (Paris) at index 0, followed by Rome and Lima in the
        // order they were added.
        assertEquals(3, all.size());
        assertTrue(all.get(0).isCurrentAddress);
        assertEquals("CURRENT_ADDRESS", ApplicationModules.getAddressId(all.get(0)));
        assertEquals("Lima, Peru", ApplicationModules.getAddressByName(app, "Lima, Peru").getFormatted_address());

        // Index 1 is Rome, because the current place holds index 0, so Lima moves up from 2 to 1.
        Preference.removeAddressAt(app, 1);
        assertEquals("Lima, Peru", ApplicationModules.getAddressList(app).get(1).getFormatted_address());
        Preference.removeAddressInDB(app, "Paris, France");
        // Removing by the current place's name also clears the current place, leaving only Lima in
        // the list.
        assertNull(ApplicationModules.getCurrentAddress(app));
        assertEquals(1, ApplicationModules.getAddressList(app).size());
    }

    @Test
    public void unreadableStoredObjectReadsAsNothing() {
        // Broken JSON under the current place's key must read as null and leave the list empty,
        // not throw.
        PreferenceHelper.saveStringSPR("KEY_OBJECT_ADDRESS", "{not json", app);
        assertNull(ApplicationModules.getCurrentAddress(app));
        assertTrue(ApplicationModules.getAddressList(app).isEmpty());
    }
}

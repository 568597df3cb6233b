/*
 * Removes entries from the address list that ApplicationModules builds. removeAddressInDB walks
 * that list from the end and calls removeAddressAt for each name match. removeAddressAt deletes
 * the device-location entry by clearing the KEY_CURRENT_ADDRESS object. Any other entry is deleted
 * from the saved list, which is then written back.
 */
package com.go.weather.gowidget.weatherwidget.database;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.models.location.Address;

import java.util.List;

/**
 * Removal of saved addresses; the list itself is ApplicationModules' one list.
 */
public class Preference {

    public static List<Address> getAddressList(Context context) {
        return ApplicationModules.getAddressList(context);
    }

    /**
     * Removes the address with this formatted address, the current one included.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        List<Address> addresses = getAddressList(context);
        // Walking backwards keeps the indexes still to be visited valid. Each removal shortens the
        // list only above i, and removeAddressAt re-reads the list on every call.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (formattedAddress.equals(addresses.get(i).getFormatted_address())) {
                removeAddressAt(context, i);
            }
        }
    }

    /**
     * Removes the address at position of getAddressList.
     */
    public static void removeAddressAt(Context context, int position) {
        List<Address> addresses = getAddressList(context);
        if (position < 0 || position >= addresses.size()) {
            return;
        }
        // The device-location entry is not in the saved list, so removing the stored
        // current-address object is what takes it out.
        if (addresses.get(position).isCurrentAddress) {
            PreferenceHelper.saveObjectSPR(null, ApplicationModules.KEY_CURRENT_ADDRESS, context);
            return;
        }
        List<Address> saved = ApplicationModules.getSavedAddresses(context);
        // Entries not in the saved list are taken to come before the saved ones, so the offset is
        // their count. Example: getAddressList has 4 entries and saved has 3, so position 2
        // removes saved index 2 - (4 - 3) = 1.
        saved.remove(position - (addresses.size() - saved.size()));
        ApplicationModules.saveAddresses(context, saved);
    }
}

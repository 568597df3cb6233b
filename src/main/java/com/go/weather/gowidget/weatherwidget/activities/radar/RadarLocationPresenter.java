/*
 * Tracks which saved address the radar screen shows, reloading the address list from
 * ApplicationModules on each call and keeping a selected index into it. Selection by stored id, by
 * formatted name, or by stepping forward and back ends in applySelection. That method re-reads the
 * list, records the chosen address's id and hands the address to the attached RadarView.
 * Navigation buttons are shown only when more than one address exists. A view must be attached for
 * name or step selection to do anything.
 */
package com.go.weather.gowidget.weatherwidget.activities.radar;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.base.BasePresenter;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;

import java.util.ArrayList;
import java.util.List;

public class RadarLocationPresenter extends BasePresenter<RadarView> {
    private List<Address> addresses;
    /**
     * Id of the address to restore; it is replaced by the id of each address applySelection hands
     * to the view. It must not be null, since selectSavedAddress calls isEmpty on it.
     */
    private String addressId;
    /**
     * Index into addresses; it starts at the first entry and wraps around in nextAddress and
     * previousAddress.
     */
    private int selectedIndex = 0;
    private Context context;

    RadarLocationPresenter(Context context, String addressId) {
        this.addresses = new ArrayList<>();
        this.addressId = addressId;
        this.context = context;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Automatically select saved location
     * */
    void selectSavedAddress() {
        updateAddressList();

        // An empty id means nothing was saved, so no address is selected and the view gets no
        // onAddressSelected call.
        if (!this.addressId.isEmpty() && this.addresses != null) {
            for (int i = 0; i < this.addresses.size(); i++) {
                Address address = this.addresses.get(i);
                if (address == null) {
                    continue;
                }
                // An address whose id cannot be computed is skipped, so the search continues
                // instead of stopping.
                try {
                    if (ApplicationModules.getAddressId(address).equals(this.addressId)) {
                        this.selectedIndex = i;
                        applySelection();
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Update Address List
     * */
    private void updateAddressList() {
        this.addresses = ApplicationModules.getAddressList(context);
        if (getView() != null && this.addresses != null) {
            // With one address or none there is nothing to step to, so the buttons are hidden.
            if (this.addresses.size() > 1) {
                getView().setNavigationButtonsVisible(true);
            } else {
                getView().setNavigationButtonsVisible(false);
            }
        }
    }

    /**
     * Apply the selected address and pass it to the view
     * */
    private void applySelection() {
        try {
            if (this.addresses.isEmpty()) {
                return;
            }
            // Apply in case selection index has exceeded address list size
            if (this.selectedIndex >= this.addresses.size()) {
                // Example: with 3 addresses and selectedIndex 5, the index becomes 2.
                this.selectedIndex = this.addresses.size() - 1;
            }
            // Get actual address list
            this.addresses = ApplicationModules.getAddressList(this.context);
            Address address = this.addresses.get(this.selectedIndex);
            // Keeping addressId in step with the shown address lets a later selectSavedAddress
            // restore this choice.
            addressId = ApplicationModules.getAddressId(address);
            if (getView() != null) {
                getView().onAddressSelected(address);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Get first address in list
     * */
    String getFirstAddress() {
        this.addresses = ApplicationModules.getAddressList(this.context);
        if (!this.addresses.isEmpty()) {
            return this.addresses.get(0).getFormatted_address();
        }
        // Empty string when there are no saved addresses.
        return "";
    }

    /**
     * Selects the first address whose formatted text equals name. When none matches, the previous
     * index is kept and reapplied, clamped to the list size.
     */
    void selectAddressByName(String name) {
        updateAddressList();
        if (this.addresses != null && name != null && getView() != null) {
            for (int i = 0; i < this.addresses.size(); i++) {
                if (this.addresses.get(i).getFormatted_address().equals(name)) {
                    this.selectedIndex = i;
                    break;
                }
            }
            applySelection();
        }
    }

    void nextAddress() {
        this.addresses = ApplicationModules.getAddressList(this.context);
        if (this.addresses == null || this.addresses.isEmpty() || this.getView() == null) return;

        // Wraps to the start: with 3 addresses, index 2 goes to 0.
        if (this.selectedIndex < this.addresses.size() - 1) {
            this.selectedIndex++;
        } else {
            this.selectedIndex = 0;
        }
        applySelection();
    }

    void previousAddress() {
        this.addresses = ApplicationModules.getAddressList(this.context);
        if (this.addresses == null || this.addresses.isEmpty() || this.getView() == null) return;

        // Wraps to the end: with 3 addresses, index 0 goes to 2.
        if (this.selectedIndex > 0) {
            this.selectedIndex--;
        } else {
            selectedIndex = this.addresses.size() - 1;
        }
        applySelection();
    }
}

/*
 * Keeps two lists in step with their views: searchResults feeds the ListView of geocoder hits, and
 * addresses mirrors the stored place list for the RecyclerView. A search sends an AddressRequest
 * tagged with its query, and the reply returns through onSuccess or onError. Replies for any query
 * other than the latest are dropped. Picking a hit stores it through ApplicationModules, and
 * onDataChanged then reloads the rows. A single result Intent is set at creation and set again
 * after each change, so every way of leaving returns it.
 */
package com.go.weather.gowidget.weatherwidget.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.adapter.AddressListAdapter;
import com.go.weather.gowidget.weatherwidget.adapter.LocationAdapter;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.network.AddressRequest;
import com.go.weather.gowidget.weatherwidget.network.GeoUrls;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewSelectedListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * The places screen: searches the web geocoder for a typed place and adds a picked result to the
 * saved list, hands a picked saved place back to the screen that opened it, and deletes saved
 * places, one by its row icon or several in delete mode. The result is always RESULT_OK;
 * KEY_ADDRESS_LIST_BE_CHANGED is present once the list changed and KEY_FORMATTED_ADDRESS names
 * the saved place picked.
 */
public class MyLocationActivity extends BaseActivity implements OnViewSelectedListener, LocationAdapter.Callback {
    /**
     * These are the extra names. The changed flag carries its own name as its value, so only its
     * presence matters to the opener.
     */
    private static final String KEY_ADDRESS_LIST_BE_CHANGED = "KEY_ADDRESS_LIST_BE_CHANGED";
    private static final String KEY_FORMATTED_ADDRESS = "KEY_FORMATTED_ADDRESS";

    private EditText searchEdit;
    private View searchProgress;
    private ListView searchList;
    private View deleteBar;

    private final ArrayList<Address> searchResults = new ArrayList<>();
    /**
     * The adapter holds this same list object, so reloading clears and refills it rather than
     * replacing it.
     */
    private final ArrayList<Address> addresses = new ArrayList<>();
    private AddressListAdapter searchAdapter;
    private LocationAdapter locationAdapter;
    private boolean deleteMode = false;
    /**
     * Holds the query of the latest search sent. onSuccess ignores any reply whose tag differs
     * from it.
     */
    private String searchText = "";
    /**
     * One Intent is reused for the whole visit and its extras pile up. A later pick of a saved
     * place therefore still carries a changed flag set earlier.
     */
    private final Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_my_location);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up arrow only finishes; the opener receives whatever result was last set.
        toolbar.setNavigationOnClickListener(v -> finish());

        searchEdit = (EditText) findViewById(R.id.et_search_location);
        searchProgress = findViewById(R.id.pb_search_location);
        searchList = (ListView) findViewById(R.id.lv_search_location);
        deleteBar = findViewById(R.id.ll_delete_bar);
        RecyclerView addressRecycler = (RecyclerView) findViewById(R.id.rv_my_location);

        searchAdapter = new AddressListAdapter(this, searchResults, this);
        searchList.setAdapter(searchAdapter);
        addresses.addAll(ApplicationModules.getAddressList(this));
        locationAdapter = new LocationAdapter(this, addresses, false, this, this);
        addressRecycler.setLayoutManager(new LinearLayoutManager(this));
        addressRecycler.setAdapter(locationAdapter);

        // The keyboard's search key runs the same search as the button. Returning false for other
        // actions leaves them to the default handling.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchAddress();
                return true;
            }
            return false;
        });
        findViewById(R.id.btn_search_location).setOnClickListener(v -> searchAddress());
        findViewById(R.id.tv_delete_mode).setOnClickListener(v -> setDeleteMode(!deleteMode));
        findViewById(R.id.btn_cancel_delete).setOnClickListener(v -> setDeleteMode(false));
        findViewById(R.id.btn_delete_selected).setOnClickListener(v -> deleteSelected());

        // Back and the up arrow both leave with this result, which later changes update.
        setResult(RESULT_OK, result);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves delete mode.
        if (keyCode == KeyEvent.KEYCODE_BACK && deleteMode) {
            setDeleteMode(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void searchAddress() {
        String text = searchEdit.getText().toString().trim();
        // Blank or all-space input does nothing, not even hide the keyboard.
        if (text.isEmpty()) {
            return;
        }
        hideKeyboard();
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, R.string.network_not_found);
            // With no network the method returns before searchText changes, so a reply still
            // pending for an earlier query is still accepted.
            return;
        }
        // searchText is set before sending, so that the reply for this text matches it in
        // onSuccess.
        searchText = text;
        searchProgress.setVisibility(View.VISIBLE);
        new AddressRequest().execute(GeoUrls.getSearchUrl(text), text, false, this, RequestType.ADDRESS_DETAILS);
    }

    /**
     * A reply of another request type, or one for an older query, returns without hiding the
     * progress, because the newest search is still running.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Only the reply to the latest search is shown.
        if (requestType != RequestType.ADDRESS_DETAILS || !searchText.equals(tag)) {
            return;
        }
        searchProgress.setVisibility(View.GONE);
        searchResults.clear();
        searchResults.addAll(parseAddresses(response));
        searchAdapter.notifyDataSetChanged();
        // The hit list shows only when there are hits. An empty reply hides the list and shows the
        // no-location toast instead.
        searchList.setVisibility(searchResults.isEmpty() ? View.GONE : View.VISIBLE);
        if (searchResults.isEmpty()) {
            UtilsLib.showToast(this, R.string.msg_no_location_found);
        }
    }

    /**
     * There is no tag to compare here, so any failed address search hides the progress and shows
     * the failure toast.
     */
    @Override
    public void onError(RequestType requestType, int code, String message) {
        if (requestType != RequestType.ADDRESS_DETAILS) {
            return;
        }
        searchProgress.setVisibility(View.GONE);
        UtilsLib.showToast(this, R.string.msg_search_location_failed);
    }

    /**
     * The geocoder's results with a name and coordinates; an unreadable reply gives none.
     */
    private ArrayList<Address> parseAddresses(String response) {
        // Anything already collected is kept if parsing fails part way.
        ArrayList<Address> found = new ArrayList<>();
        try {
            Gson gson = new Gson();
            // These calls throw RuntimeExceptions, which the catch below swallows: a null or empty
            // reply yields a null object, a missing "results" member yields a null array for the
            // loop, and a non-array "results" fails the cast.
            JsonArray results = gson.fromJson(response, JsonObject.class).getAsJsonArray("results");
            for (JsonElement element : results) {
                Address address = gson.fromJson(element, Address.class);
                // A hit is kept only when it has a formatted address, a geometry and a location.
                // An entry that lacks any of these is skipped.
                if (address.getFormatted_address() != null && address.getGeometry() != null
                        && address.getGeometry().getLocation() != null) {
                    found.add(address);
                }
            }
        } catch (RuntimeException ignored) {
        }
        return found;
    }

    /**
     * Chooses the action by the id of the tapped row view; other ids are ignored. The position
     * indexes the list behind that row's adapter, which is why both lists are always refreshed
     * through notifyDataSetChanged. The z flag is not read here.
     */
    @Override
    public void onViewSelected(View view, int position, boolean z) {
        switch (view.getId()) {
            case R.id.ll_item_search:
                addSearchResult(searchResults.get(position));
                break;
            case R.id.ll_my_location:
                // The formatted address goes into the same Intent, so a changed flag set earlier
                // in the visit travels with it.
                result.putExtra(KEY_FORMATTED_ADDRESS, addresses.get(position).getFormatted_address());
                setResult(RESULT_OK, result);
                finish();
                break;
        }
    }

    /**
     * addAddress refuses a formatted address that is already saved. In either case the search is
     * then reset: hits cleared, list hidden and the box emptied.
     */
    private void addSearchResult(Address address) {
        if (ApplicationModules.addAddress(this, address)) {
            onDataChanged();
        } else {
            UtilsLib.showToast(this, R.string.msg_location_already_saved);
        }
        searchResults.clear();
        searchAdapter.notifyDataSetChanged();
        searchList.setVisibility(View.GONE);
        searchEdit.setText("");
    }

    /**
     * The saved list changed: the rows are read again and the result reports the change.
     */
    @Override
    public void onDataChanged() {
        // The list is refilled in place because locationAdapter holds this very list.
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(this));
        locationAdapter.notifyDataSetChanged();
        result.putExtra(KEY_ADDRESS_LIST_BE_CHANGED, KEY_ADDRESS_LIST_BE_CHANGED);
        setResult(RESULT_OK, result);
        // Once nothing is left to select, delete mode ends and its bar is hidden.
        if (deleteMode && addresses.isEmpty()) {
            setDeleteMode(false);
        }
    }

    /**
     * Keeps the flag, the adapter's row mode and the delete bar's visibility together. Back, the
     * mode toggle and the cancel button all go through here.
     */
    private void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        locationAdapter.setDeleteMode(deleteMode);
        deleteBar.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
    }

    private void deleteSelected() {
        // With nothing selected, only a toast appears and nothing is deleted.
        if (locationAdapter.isSelectionEmpty()) {
            UtilsLib.showToast(this, R.string.msg_select_location_to_delete);
            return;
        }
        // In delete mode the adapter deletes the selection whatever the position.
        locationAdapter.confirmDelete(-1);
    }

    private void hideKeyboard() {
        // Uses the search box's window token. If the input service is unavailable, nothing
        // happens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }
}

/*
 * Pages a WeatherHomeFragment per saved address through a FragmentStatePagerAdapter. With more
 * than one address, two mirror pages are added so the pager can loop: page 0 shows the last
 * address and page count + 1 shows the first. fragmentMap holds the fragment currently used for
 * each page index. The public methods look a page up there and forward to its fragment if one
 * exists. After the shared address list changes, notifyAddressesChanged reshapes the map and
 * bindAddressAt reloads pages.
 */
package com.go.weather.gowidget.weatherwidget.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.go.weather.gowidget.weatherwidget.fragments.WeatherHomeFragment;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.utility.DebugLog;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList();
    /**
     * Has one key per page, from 0 to getCount() - 1. A key maps to null until getItem builds that
     * page's fragment.
     */
    SparseArray<Fragment> fragmentMap = new SparseArray();
    private boolean looping = true;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        // A null list is replaced by an empty one, so the counts come out as zero.
        if (this.addresses == null) {
            this.addresses = new ArrayList();
        }
        refreshFragments();
    }

    private void refreshFragments() {
        // One empty slot per page; fragments are created on demand in getItem().
        this.fragmentMap.clear();
        int realCount = getAddressCount();
        // For example, 3 addresses give 5 slots, 1 address gives 1 slot and none give 0.
        int countFragments = realCount;
        if (realCount > 1) {
            countFragments += 2;
        }
        for (int i = 0; i < countFragments; i++) {
            this.fragmentMap.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int dataPosition = getDataPosition(position);
        // A cached fragment that is still added is replaced, so the map holds the page's shown fragment.
        if (this.fragmentMap.get(position) == null || this.fragmentMap.get(position).isAdded()) {
            // The second argument is false only on page 1, which holds the first address when
            // looping.
            this.fragmentMap.put(position, WeatherHomeFragment.newInstance(this.addresses.get(dataPosition), position != 1));
        }
        return this.fragmentMap.get(position);
    }

    // Page 0 mirrors the last address and page count + 1 mirrors the first one, so the pager can loop.
    public int getDataPosition(int position) {
        // For example, with 3 addresses, page 0 gives 2, page 4 gives 0 and page 2 gives 1. With
        // one address, page 0 gives 0.
        int realCount = getAddressCount();
        int dataPosition;
        if (position == 0) {
            dataPosition = realCount - 1;
        } else if (position == realCount + 1) {
            dataPosition = 0;
        } else {
            dataPosition = position - 1;
        }
        return dataPosition;
    }

    @Override
    public int getCount() {
        int realCount = getAddressCount();
        if (realCount > 1) {
            return realCount + 2;
        }
        return realCount;
    }

    public void showAdLayoutAt(int position) {
        int realCount = getAddressCount();
        boolean isRealPage;
        // Edge pages are skipped; only pages 1..count, or the only page 0, show the ad layout.
        if ((position == 0 && realCount > 1) || position == realCount + 1) {
            isRealPage = false;
        } else {
            isRealPage = true;
        }
        // Pages whose fragment has not been built yet are skipped.
        if (this.fragmentMap.get(position) != null && isRealPage) {
            ((WeatherHomeFragment) this.fragmentMap.get(position)).showAdLayout();
        }
    }

    public void setEditMode(boolean isEdit) {
        if (this.fragmentMap != null) {
            // The keys run from 0 without gaps, so get(i) reaches every slot. Empty slots are
            // skipped.
            for (int i = 0; i < this.fragmentMap.size(); i++) {
                WeatherHomeFragment homeFragment = (WeatherHomeFragment) this.fragmentMap.get(i);
                if (homeFragment != null) {
                    homeFragment.setRateHidden(isEdit);
                }
            }
        }
    }

    public void updateFragmentAt(int position) {
        int realCount = getAddressCount();
        int dataPosition = -1;
        boolean isRealPage = false;
        // Mirror pages are not updated here. For example, with 3 addresses, page 2 reloads address
        // 1 and page 4 is skipped. The flag passed to loadAddress is true only for the first
        // address.
        if (position == 0) {
            dataPosition = realCount - 1;
            // With one address there are no edge pages and page 0 is the address itself.
            isRealPage = realCount == 1;
        } else if (position == realCount + 1) {
            dataPosition = 0;
        } else {
            dataPosition = position - 1;
            isRealPage = true;
        }
        if (this.fragmentMap.get(position) != null && isRealPage) {
            WeatherHomeFragment homeFragment = (WeatherHomeFragment) this.fragmentMap.get(position);
            homeFragment.loadAddress(this.addresses.get(dataPosition), dataPosition == 0);
            homeFragment.showAdLayout();
        }
    }

    /**
     * Unlike updateFragmentAt, this also reloads mirror pages, so both copies of an address show
     * the same data.
     */
    public void bindAddressAt(int position) {
        DebugLog.loge("position: " + position);
        int realCount = getAddressCount();
        int dataPosition = -1;
        if (position == 0) {
            dataPosition = realCount - 1;
        } else if (position == realCount + 1) {
            dataPosition = 0;
        } else {
            dataPosition = position - 1;
        }
        if (this.fragmentMap.get(position) != null) {
            ((WeatherHomeFragment) this.fragmentMap.get(position)).loadAddress(this.addresses.get(dataPosition), dataPosition == 0);
        }
    }

    public void resetScrollPositionsAt(int position) {
        try {
            // The given index is moved up by one page before the lookup. An index past the last
            // slot does nothing.
            position++;
            if (position < this.fragmentMap.size()) {
                WeatherHomeFragment homeFragment = (WeatherHomeFragment) this.fragmentMap.get(position);
                if (homeFragment != null) {
                    homeFragment.resetScrollPositions();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void refreshRadarAt(int position) {
        try {
            // The index is used as a page index as is. Any failure, such as a bad cast, is printed
            // and ignored.
            WeatherHomeFragment homeFragment = (WeatherHomeFragment) this.fragmentMap.get(position);
            if (homeFragment != null) {
                homeFragment.refreshRadar();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call after the shared address list has changed. The fragments already made are kept, so
     * bindAddressAt can load their new address; slots are added or dropped to match the new page
     * count.
     */
    public void notifyAddressesChanged() {
        // Cloned before clearing so the existing fragments survive the rebuild. Pages past the old
        // count get empty slots, and slots past the new count are dropped. For example, going from
        // 2 to 3 addresses takes the map from 4 to 5 keys, and key 4 is empty.
        SparseArray<Fragment> previous = this.fragmentMap.clone();
        this.fragmentMap.clear();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            this.fragmentMap.put(i, previous.get(i));
        }
        // The default getItemPosition keeps existing pages in place, so visible fragments are not
        // rebuilt here.
        notifyDataSetChanged();
    }

    public int getAddressCount() {
        // Treats a missing list as no addresses, which keeps every count at zero.
        if (this.addresses == null) {
            return 0;
        }
        return this.addresses.size();
    }
}

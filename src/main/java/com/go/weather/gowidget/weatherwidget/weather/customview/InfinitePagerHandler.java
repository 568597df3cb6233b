/*
 * Drives a ViewPager whose first and last pages are padding copies. Each selection queues a
 * delayed jump from a padding page to its matching real page and asks the adapter to update that
 * fragment. Page callbacks go to an optional delegate with positions shifted down by one, so the
 * delegate sees real indices. handleMessage accepts one message kind, which carries a position in
 * its Bundle and asks the adapter to refresh the radar there.
 */
package com.go.weather.gowidget.weatherwidget.weather.customview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;

import com.go.weather.gowidget.weatherwidget.adapter.WeatherPagerAdapter;
import com.go.weather.gowidget.weatherwidget.models.location.Address;

import java.util.ArrayList;

public class InfinitePagerHandler implements Handler.Callback, ViewPager.OnPageChangeListener {
    private WeatherPagerAdapter adapter;
    private ViewPager.OnPageChangeListener pageChangeDelegate;
    private ViewPager pager;

    public InfinitePagerHandler(ViewPager pager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeDelegate) {
        this.pageChangeDelegate = pageChangeDelegate;
    }

    @Override
    public void onPageSelected(final int position) {
        // The jump is posted to the pager's queue with a 300 ms delay instead of running inside
        // the callback, so the delegate below is notified first.
        scheduleReposition(position);
        dispatchPageSelected(position);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages with what == 1 are handled. Returning false lets the Handler's own
        // handleMessage run as well.
        if (msg.what == 1) {
            Bundle data = msg.getData();
            // The message is skipped when it has no data, no "position" key or no adapter.
            if (!(data == null || !data.containsKey("position") || this.adapter == null)) {
                this.adapter.refreshRadarAt(data.getInt("position"));
            }
        }
        return false;
    }

    private void scheduleReposition(final int position) {
        this.pager.postDelayed(new Runnable() {
            public void run() {
                InfinitePagerHandler.this.repositionPage(position);
            }
        }, 300);
    }

    // The first and last pages are padding copies; jump from them to the matching real page.
    private void repositionPage(int position) {
        // Example: 5 pages give lastPage 4, so position 0 jumps to item 3 and position 4 jumps to
        // item 1. Passing false makes the jump without a smooth scroll.
        int lastPage = this.pager.getAdapter().getCount() - 1;
        if (position == 0) {
            this.pager.setCurrentItem(lastPage - 1, false);
        } else if (position == lastPage) {
            this.pager.setCurrentItem(1, false);
        }
        // Receives the selected position as it was, including a padding position, not the page
        // jumped to.
        this.adapter.updateFragmentAt(position);
    }

    private void dispatchPageSelected(int position) {
        if (this.pageChangeDelegate != null) {
            // Example: with 5 pages, position 1 reaches the delegate as 0 and padding positions 0
            // and 4 reach it as -1 and 3.
            this.pageChangeDelegate.onPageSelected(position - 1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Scroll state passes through unchanged; only positions are shifted.
        dispatchPageScrollStateChanged(state);
    }

    private void dispatchPageScrollStateChanged(int state) {
        if (this.pageChangeDelegate != null) {
            this.pageChangeDelegate.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        dispatchPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    private void dispatchPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (this.pageChangeDelegate != null) {
            // Only the position is shifted; the offset and the pixel values pass through as the
            // pager reported them.
            this.pageChangeDelegate.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
        }
    }
}

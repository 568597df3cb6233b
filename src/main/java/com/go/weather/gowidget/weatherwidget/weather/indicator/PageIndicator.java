/*
 * Declares what an indicator offers besides the page callbacks it inherits: binding a pager,
 * jumping to a page, and naming the outer listener that gets the forwarded events.
 */
package com.go.weather.gowidget.weatherwidget.weather.indicator;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is on screen. It listens to the pager itself and
 * passes the pager's page events on to an outer listener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Binds the indicator to a pager that already has its adapter.
     */
    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}

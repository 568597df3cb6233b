/*
 * Adds no behaviour to ViewPager. The two constructors cover creation in code and inflation from
 * XML, which passes the attribute set.
 */
package com.go.weather.gowidget.weatherwidget.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The home screen's pager of address pages, declared in activity_home.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * FrameLayout base for screen parts. When created inside a BaseActivity, it keeps that activity
 * and calls its onInit hook; otherwise getBaseActivity returns null.
 */
package com.go.weather.gowidget.weatherwidget.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseWidget extends FrameLayout implements ContainerView {
    private BaseActivity activity;

    public BaseWidget(Context context) {
        super(context);
        this.bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
            this.activity.onInit();
        }
    }

    public BaseActivity getBaseActivity() {
        return this.activity;
    }

    /**
     * Subclasses build their child views here; the base constructor does not call it.
     */
    protected abstract void setupView();
}

/*
 * Holds one attached view for a presenter. getView returns null before attachView and after
 * detachView, so callers check it before use.
 */
package com.go.weather.gowidget.weatherwidget.base;

public abstract class BasePresenter<V extends BaseView> {
    private V view;

    public void attachView(V mvpView) {
        this.view = mvpView;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }
}

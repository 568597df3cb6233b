/*
 * Connects an AppWidgetsGuideFragment to its inflated layout. The constructor finds four views by
 * id, stores them in the fragment's fields, and wires two clickable views to onNextGuide and
 * fakeClick. unbind reverses this by nulling the view fields and removing both click listeners,
 * and it may run only once per binding.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.weather.indicator.CirclePageIndicatorLockScreen;

public class AppWidgetsGuideFragment_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind sets it to null and checks it to detect a repeated call.
     */
    private AppWidgetsGuideFragment target;

    /**
     * Held only so that unbind can detach the listeners set in the constructor.
     */
    private View nextPageView;
    private View containerView;

    public AppWidgetsGuideFragment_ViewBinding(final AppWidgetsGuideFragment target, View source) {
        this.target = target;

        View view;
        // Throws, naming the field, if the id is missing from the layout or the view has another
        // type.
        target.pagerWidgetGuide = Utils.findRequiredViewAsType(source, R.id.pager_widget_guide, "field 'pagerWidgetGuide'", ViewPager.class);
        target.circlePager = Utils.findRequiredViewAsType(source, R.id.circle_pager, "field 'circlePager'", CirclePageIndicatorLockScreen.class);
        target.tvNextGuide = Utils.findRequiredViewAsType(source, R.id.tv_next_guide, "field 'tvNextGuide'", TextView.class);
        target.ivNextGuide = Utils.findRequiredViewAsType(source, R.id.iv_next_guide, "field 'ivNextGuide'", AppCompatImageView.class);
        view = Utils.findRequiredView(source, R.id.ll_next_page, "method 'onNextGuide'");
        nextPageView = view;
        // DebouncingOnClickListener ignores a click that arrives before the main thread has run
        // again after the previous one, so a quick double tap runs onNextGuide once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNextGuide();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_container, "method 'fakeClick'");
        containerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fakeClick();
            }
        });
    }

    @Override
    public void unbind() {
        AppWidgetsGuideFragment target = this.target;
        // A repeated unbind fails here, before touching fields that were already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pagerWidgetGuide = null;
        target.circlePager = null;
        target.tvNextGuide = null;
        target.ivNextGuide = null;

        // Removing the listeners drops their references to the fragment held by the views.
        nextPageView.setOnClickListener(null);
        nextPageView = null;
        containerView.setOnClickListener(null);
        containerView = null;
    }
}

/*
 * Connects a ChangeOpacityFragment to its inflated layout. The constructor finds four views by id
 * and assigns them to the fragment's fields, then wires the apply button to onApply and the
 * container to fakeClick. unbind nulls those fields and both listeners, and throws if it is called
 * a second time.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.go.weather.gowidget.weatherwidget.R;

public class ChangeOpacityFragment_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which is how a repeated call is detected.
     */
    private ChangeOpacityFragment target;

    private View applyView;
    private View containerView;

    public ChangeOpacityFragment_ViewBinding(final ChangeOpacityFragment target, View source) {
        this.target = target;

        View view;
        // Each lookup throws, naming the field, if the id is absent from the layout or the view is
        // not of the given type.
        target.ivBackground = Utils.findRequiredViewAsType(source, R.id.iv_background, "field 'ivBackground'", ImageView.class);
        target.ivBackgroundPreview = Utils.findRequiredViewAsType(source, R.id.iv_background_preview, "field 'ivBackgroundPreview'", ImageView.class);
        target.seekBarOpacity = Utils.findRequiredViewAsType(source, R.id.seek_bar_opacity, "field 'seekBarOpacity'", AppCompatSeekBar.class);
        target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.btn_apply, "method 'onApply'");
        applyView = view;
        // The debouncing listener skips a click that follows another before the main thread has
        // run again, so a double tap on apply saves and toasts once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onApply();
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
        ChangeOpacityFragment target = this.target;
        // A second unbind fails here instead of acting on views that were already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivBackground = null;
        target.ivBackgroundPreview = null;
        target.seekBarOpacity = null;
        target.ivDarkBackground = null;

        // Detaching the listeners drops the views' references to the fragment.
        applyView.setOnClickListener(null);
        applyView = null;
        containerView.setOnClickListener(null);
        containerView = null;
    }
}

/*
 * Lets the user pick a widget opacity with a seek bar and preview it before saving. Progress is
 * treated as a percent: it starts from the stored WidgetSettings fraction times 100, and each
 * change sets the preview image's alpha to progress / 100. Only the apply button writes the chosen
 * fraction back, then asks WeatherFormatter to refresh the widgets and shows a toast. A
 * dark-background image is shown or hidden from a stored boolean flag.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetSettings;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

public class ChangeOpacityFragment extends Fragment {
    @BindView(R.id.iv_background)
    ImageView ivBackground;

    @BindView(R.id.iv_background_preview)
    ImageView ivBackgroundPreview;

    @BindView(R.id.seek_bar_opacity)
    AppCompatSeekBar seekBarOpacity;

    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;

    Unbinder unbinder;

    private Context context;

    public static ChangeOpacityFragment newInstance() {
        Bundle args = new Bundle();
        ChangeOpacityFragment fragment = new ChangeOpacityFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public ChangeOpacityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here and used by every settings read and write below, so those calls need
        // onCreate to have run first.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_change_widget_opacity, container, false);
        unbinder = ButterKnife.bind(this, v);
        // The stored value is a fraction: 0.75 becomes progress 75, and the int cast truncates, so
        // 0.755 also gives 75.
        seekBarOpacity.setProgress((int) (WidgetSettings.getWidgetOpacity(context) * 100f));
        // The seek bar listener is attached only in onViewCreated, so the setProgress above
        // updates no preview, and the alpha is set directly here.
        ivBackgroundPreview.setAlpha(WidgetSettings.getWidgetOpacity(context));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 40 sets alpha 0.4; the stored setting is untouched until
                // onApply.
                ivBackgroundPreview.setAlpha(seekBarOpacity.getProgress() / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs after binding because it needs ivDarkBackground.
        updateDarkBackground();
    }

    /**
     * When the flag was never stored, the default false keeps the dark image hidden. GONE also
     * removes it from layout space.
     */
    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            ivDarkBackground.setVisibility(View.GONE);
        }
        else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves progress / 100 as the opacity (60 becomes 0.6), refreshes the widgets, then confirms
     * with a toast.
     */
    @OnClick(R.id.btn_apply)
    void onApply() {
        WidgetSettings.setWidgetOpacity(context, seekBarOpacity.getProgress() / 100f);
        WeatherFormatter.updateWidgets(context);
        UtilsLib.showToast(context, context.getString(R.string.msg_set_opacity_successfully));
    }

    /**
     * The empty handler makes the container clickable, so taps on it are consumed and do nothing.
     */
    @OnClick(R.id.rl_container)
    void fakeClick() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views; the fragment must not touch them after this.
        unbinder.unbind();
    }
}

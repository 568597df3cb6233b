/*
 * Shows one guide step as a description text and an image. newInstance puts the GuideStep into the
 * argument bundle under "widgetGuide", onCreate reads it back, and onViewCreated writes the text
 * and loads the image with Glide. Because the step travels in the arguments, a recreated instance
 * of this fragment gets the same step back.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.go.weather.gowidget.weatherwidget.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;

    Unbinder unbinder;

    /**
     * Set only from the arguments in onCreate. onViewCreated reads it without a null check, so the
     * fragment must be created through newInstance.
     */
    private GuideStep guideStep;

    public static PagerWidgetGuideItem newInstance(GuideStep guideStep) {
        Bundle args = new Bundle();
        args.putParcelable("widgetGuide", guideStep);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }


    public PagerWidgetGuideItem() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The key must match the one newInstance uses.
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(guideStep.description);
        // getContext() is the host's context here, because the view exists only while the fragment
        // is attached.
        loadIcon(getContext(), guideStep.imageRes, ivStepOfGuide);
    }

    /**
     * Loads the drawable through Glide, with the same id as placeholder, no animation and
     * immediate priority. Any exception thrown while building the request is only logged, and the
     * image view is left as it was.
     */
    public void loadIcon(final Context context, int resId, ImageView view) {
        try {
            Glide.with(context)
                    .load(resId)
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .placeholder(resId)
                            .priority(Priority.IMMEDIATE))
                    .into(view);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views when the pager destroys this page's view.
        unbinder.unbind();
    }
}

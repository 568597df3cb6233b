/*
 * Shows a guide of four steps, each a text and an image, in a swipeable pager with a circle
 * indicator and a button that moves through the pages. onCreateView inflates the layout and binds
 * the views. onViewCreated fills guideSteps, hands that same list to a GuidePagerAdapter, ties the
 * indicator to the pager and listens for page changes. Each page change resets the button's label
 * and icon. A click on the button moves to the next page, or on the last page calls the activity's
 * onBackPressed. The bound view fields are valid only between onCreateView and onDestroyView, when
 * the unbinder clears them.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {
    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;

    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;

    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;

    private Unbinder unbinder;

    private Context context;

    private GuidePagerAdapter pagerAdapter;

    /**
     * The adapter keeps this same list, so its size sets both the page count and the last-page
     * checks in updateNextButton and onNextGuide.
     */
    private List<GuideStep> guideSteps = new ArrayList<>();


    /**
     * The argument bundle stays empty because this fragment takes no inputs.
     */
    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AppWidgetsGuideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // Fills the @BindView fields from v; the returned Unbinder is kept so onDestroyView can
        // clear them.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);

        // Must run before the adapter is built and before updateNextButton, since both depend on
        // guideSteps' size.
        loadSteps();
        pagerAdapter = new GuidePagerAdapter(getChildFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(pagerAdapter);
        // Called after setAdapter, so the pager it receives already has its pages.
        circlePager.setViewPager(pagerWidgetGuide);

        // The listener below reacts only to page changes, so the first page's button is set here;
        // with four steps, position 0 gives the Next label and arrow.
        updateNextButton(0);

        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Clears first so that a second onViewCreated on the same instance does not append the four
     * steps again.
     */
    private void loadSteps() {
        guideSteps.clear();
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    /**
     * Only the last index gets the finish label and check icon: with 4 steps, position 3 gives
     * lbl_ok_got_it, and positions 0 to 2 give lbl_next with an arrow.
     */
    private void updateNextButton(int position) {
        if (position == guideSteps.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    /**
     * On the last page (index 3 of 4) this leaves through the activity's onBackPressed. Otherwise
     * it moves one page forward, which fires onPageSelected and so updates the button.
     */
    @OnClick(R.id.ll_next_page)
    void onNextGuide() {
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            getActivity().onBackPressed();
        }
        else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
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
        // Nulls the bound views after the view is gone; a second unbind on the same binding would
        // throw.
        unbinder.unbind();

    }
}

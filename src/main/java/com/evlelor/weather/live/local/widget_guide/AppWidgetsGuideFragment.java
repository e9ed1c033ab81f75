/*
 * Shows a swipeable four-page guide with a page indicator and a single Next button. When the view
 * is created, addGuideSteps() fills the guideSteps list. That list is handed by reference to a
 * GuidePagerAdapter, which builds one page fragment per step, and the indicator follows the same
 * ViewPager. updateNextButton() relabels the button from the current position, for the first page
 * and on every page change. onNextGuide() either moves one page on or, on the last page, leaves
 * through the activity's back action. Bindings made in onCreateView() are released in
 * onDestroyView().
 */
package com.evlelor.weather.live.local.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

    private Context context;
    private GuidePagerAdapter guideAdapter;

    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen pageIndicator;

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;

    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;

    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    /**
     * Shared with the adapter by reference; its size decides which position counts as the last
     * page.
     */
    private List<GuideStep> guideSteps = new ArrayList<>();
    private Unbinder binder;

    public AppWidgetsGuideFragment() {
        // Required empty public constructor
    }

    public static AppWidgetsGuideFragment newInstance() {

        Bundle args = new Bundle();

        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // The Unbinder is kept so onDestroyView() can release the bindings.
        binder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pageIndicator.setStrokeColor(Color.BLUE);
        pageIndicator.setFillColor(Color.BLUE);

        // Steps must be filled before the adapter is built and before updateNextButton(0), since
        // both read the list size.
        addGuideSteps();
        guideAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(guideAdapter);
        pageIndicator.setViewPager(pagerWidgetGuide);

        // The listener below is added afterwards, so the label for the opening page is set
        // directly here.
        updateNextButton(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void addGuideSteps() {
        // Clearing first keeps the list at four entries when onViewCreated() runs again for a new
        // view.
        guideSteps.clear();

        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    private void updateNextButton(int position) {
        // With four steps the last index is 3: position 3 shows the confirm text and check icon,
        // and positions 0 to 2 show Next with an arrow.
        if (position == guideSteps.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {
        // On the last page the guide is closed through the activity's back action. Otherwise
        // moving one page on fires onPageSelected, which updates the button.
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            getActivity().onBackPressed();
        } else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    @OnClick({R.id.rl_container})
    void fakeClick() {
        //do nothing
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binder.unbind();
    }
}

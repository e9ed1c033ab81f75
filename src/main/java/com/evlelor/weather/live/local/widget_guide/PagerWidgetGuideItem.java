/*
 * Renders a single guide page: newInstance() packs a GuideStep into the fragment arguments, and
 * onCreate() reads it back. onViewCreated() then shows its text and loads its drawable through
 * Glide into the bound image view. Because the step lives in the arguments bundle, it is restored
 * when the system recreates the fragment. View bindings are made in onCreateView() and released in
 * onDestroyView().
 */
package com.evlelor.weather.live.local.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.evlelor.weather.live.local.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {

    private GuideStep guideStep;

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    Unbinder binder;

    public PagerWidgetGuideItem() {
        // Required empty public constructor
    }

    /**
     * Instances need to come from this factory so that onViewCreated() has a step to show.
     */
    public static PagerWidgetGuideItem newInstance(GuideStep guideStep) {

        Bundle args = new Bundle();

        // This key must match the one read in onCreate(Bundle) below.
        args.putParcelable("widgetGuide", guideStep);

        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        binder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvStepDescription.setText(guideStep.text);
        loadStepImage(getContext(), guideStep.drawableRes, ivStepOfGuide);
    }

    public void loadStepImage(Context context, int drawableStep, ImageView img) {
        try {
            // The same resource doubles as the placeholder, so the picture appears at once while
            // Glide loads. Boxing to Integer selects Glide's resource-id load path.
            Glide.with(context)
                    .load(Integer.valueOf(drawableStep))
                    .dontAnimate()
                    .placeholder(drawableStep)
                    .priority(Priority.IMMEDIATE)
                    .into(img);
        } catch (Exception e) {
            // Exceptions raised while starting the load are logged, and the page keeps its text.
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the bindings with the view lets a later onCreateView() bind a fresh layout to
        // the same fragment.
        binder.unbind();
    }
}

/*
 * Binds one compact row per forecast day: the short weekday name, the weather icon and the
 * precipitation chance. The chance row is hidden when the probability cannot be shown. Tapping a
 * row forwards its position to the LocationChangeListener, if one was given.
 */
package com.evlelor.weather.live.local.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.weather.listener.LocationChangeListener;

import java.util.ArrayList;

public class DailyPrecipAdapter extends RecyclerView.Adapter<DailyPrecipAdapter.DailyPrecipViewHolder> {
    private Context context;
    private String timeZone;
    private ArrayList<DataDay> days;
    private LocationChangeListener clickListener;

    public DailyPrecipAdapter(Context context, ArrayList<DataDay> days, String timeZone, LocationChangeListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.clickListener = clickListener;
    }

    @Override
    public DailyPrecipViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the adapter's context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, viewGroup, false);
        return new DailyPrecipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DailyPrecipViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyPrecipViewHolder extends RecyclerView.ViewHolder {
        public TextView dayOfWeekText, rainChanceText;
        public ImageView summaryIcon, rainChanceIcon;
        public RelativeLayout dayLayout;
        public LinearLayout rainChanceLayout;

        public DailyPrecipViewHolder(View view) {
            super(view);
            dayOfWeekText = view.findViewById(R.id.tv_day_of_week);
            summaryIcon = view.findViewById(R.id.iv_summary);
            dayLayout = view.findViewById(R.id.rl_day_of_week);
            rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            rainChanceLayout = view.findViewById(R.id.llRainChance);
        }

        public void bind(int position) {
            DataDay day = days.get(position);
            // The day time is scaled by 1000 to milliseconds and formatted with "EEE", the short
            // weekday name, in the adapter's time zone.
            dayOfWeekText.setText(WeatherUtils.formatTime(day.getTime() * 1000L, timeZone, "EEE"));
            // The icon is chosen from the icon code alone, unlike the summary-aware overload used
            // in the forecast adapters.
            summaryIcon.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));
            //rainChance start
            try {
                // Null counts as "0"; the fraction is rounded, not truncated, e.g. "0.456" shows
                // 46%.
                rainChanceText.setText(Math.round(Float.parseFloat((day.getPrecipProbability() == null) ? "0" : day.getPrecipProbability()) * 100) + "" + "%");
                // The type is compared case-insensitively, so "Snow" and "SNOW" both pick the snow
                // icon; any other or null type shows the rain icon.
                if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow"))
                    rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                else
                    rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);

                // Visibility is set on every bind because a recycled row may have been hidden by
                // an earlier failed parse.
                rainChanceLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Any exception, such as probability text that does not parse, hides the whole
                // chance row instead of showing a value.
                rainChanceLayout.setVisibility(View.GONE);
            }
            //rainChance end

            dayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null listener leaves the row tappable but without effect.
                    if (clickListener != null) {
                        clickListener.onItemClick(view, position, false);
                    }
                }
            });
        }
    }
}

/*
 * Binds one row per forecast hour for a precipitation list: weather icon, hour label and
 * precipitation chance. The label width is set on each bind to fit either 24-hour or am/pm text. A
 * tap on a row goes to the ClickHandler without the position. Every touch reports the position to
 * the OnHourTouchListener and is left unconsumed, so the tap can still register.
 */
package com.evlelor.weather.live.local.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.weather.listener.ClickHandler;
import com.evlelor.weather.live.local.weather.listener.OnHourTouchListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyPrecipAdapter extends RecyclerView.Adapter<HourlyPrecipAdapter.HourlyPrecipViewHolder> {
    /**
     * Chooses between "hh:mm a" text in a 70 dp label and "HH:mm" text in a 50 dp label.
     */
    private boolean showAmPm;
    private boolean fahrenheit;
    private int timeOffset = 0;

    protected Context context;
    private ArrayList<DataHour> hours;
    private ClickHandler clickListener;
    private OnHourTouchListener touchListener;
    public int selectedPosition = 0;

    public HourlyPrecipAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean fahrenheit, boolean showAmPm, ClickHandler clickHandler, OnHourTouchListener touchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.showAmPm = showAmPm;
        this.fahrenheit = fahrenheit;
        this.clickListener = clickHandler;
        this.touchListener = touchListener;
    }

    @Override
    public HourlyPrecipViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hourly, viewGroup, false);
        return new HourlyPrecipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HourlyPrecipViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly; it is not copied.
        return hours.size();
    }

    public class HourlyPrecipViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView rainChanceText;
        public ImageView summaryIcon, rainChanceIcon;
        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout;

        public HourlyPrecipViewHolder(View view) {
            super(view);

            hourText = view.findViewById(R.id.tvHourItem);
            summaryIcon = view.findViewById(R.id.ivIconHourly);
            rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            hourLayout = view.findViewById(R.id.ll_hour);
            rainChanceLayout = view.findViewById(R.id.llRainChance);
        }

        public void bind(int position) {
            DataHour hour = hours.get(position);
            int icon = WeatherUtils.getWeatherIconResource(hour.getIcon());
            // A summary that mentions humid, in any letter case, replaces the icon with the
            // humidity drawable.
            if (hour.getSummary().toLowerCase().contains("humid")) {
                icon = R.drawable.humidity_min;
            }
            summaryIcon.setImageResource(icon);

            //rainChance start
            try {
                // A null probability makes parseFloat throw, and the catch below handles that like
                // text that does not parse by hiding the row; otherwise the fraction is rounded,
                // e.g. "0.456" shows 46%.
                String rainChance = Math.round(Float.parseFloat(hour.getPrecipProbability()) * 100) + "" + "%";
                rainChanceText.setText(rainChance);
                if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow"))
                    rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                else
                    rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);

                // Reset on every bind because a recycled row may have been hidden earlier.
                rainChanceLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                rainChanceLayout.setVisibility(View.GONE);
            }
            //rainChance end

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourText.getLayoutParams();

            if (!showAmPm) {
                // The width is converted from dp with UtilsLib.convertDPtoPixel so it scales with
                // screen density.
                params.width = UtilsLib.convertDPtoPixel(context, 50);
                hourText.setText(DateFormatHelper.formatWithOffset(hour.getTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                params.width = UtilsLib.convertDPtoPixel(context, 70);
                // The marker is lowercased and its dots are stripped, e.g. "02:30 P.M." becomes
                // "02:30 pm".
                hourText.setText(DateFormatHelper.formatWithOffset(hour.getTime() * 1000L, timeOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
            }

            // Setting the params back makes the view lay out again with the changed width.
            hourText.setLayoutParams(params);

            hourLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Passes only the view and false; listeners get the row's position through
                        // the touch listener instead.
                        clickListener.onViewClick(v, false);
                    }
                }
            });
            hourLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Fires for every touch event, down, move and up alike, before any click is
                    // detected.
                    touchListener.onHourTouched(v, position);
                    // Returning false leaves the event unconsumed, so the click listener still
                    // gets the tap.
                    return false;
                }
            });
        }
    }
}

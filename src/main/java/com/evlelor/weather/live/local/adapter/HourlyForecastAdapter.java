/*
 * Binds one row per forecast hour into a RecyclerView: weather icon, temperature in the chosen
 * unit, time of day, and precipitation chance with its icon. Binding happens in the holder's bind
 * method, which reads the hours list and the unit, clock-format and time-offset settings fixed at
 * construction. Rows get no click or touch handling here.
 */
package com.evlelor.weather.live.local.adapter;

import android.content.Context;
import android.view.LayoutInflater;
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

import java.util.ArrayList;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourlyForecastViewHolder> {
    /**
     * use12HourFormat picks "hh:mm a" over "HH:mm"; fahrenheit keeps temperatures as stored
     * instead of converting them.
     */
    private boolean use12HourFormat, fahrenheit;
    /**
     * Passed unchanged to DateFormatHelper.formatWithOffset along with each hour's time.
     */
    private int timeOffset = 0;

    protected Context context;
    private ArrayList<DataHour> hours;
    private ClickHandler clickListener;
    private OnHourTouchListener hourListener;

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean fahrenheit, boolean use12HourFormat, ClickHandler clickListener, OnHourTouchListener touchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.use12HourFormat = use12HourFormat;
        this.fahrenheit = fahrenheit;
        this.clickListener = clickListener;
        this.hourListener = touchListener;
    }

    @Override
    public HourlyForecastViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hour_view, viewGroup, false);
        return new HourlyForecastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HourlyForecastViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly; it is not copied.
        return hours.size();
    }

    public class HourlyForecastViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText, temperatureText, rainChanceText;
        public ImageView summaryIcon, rainChanceIcon;
        /**
         * Looked up but given no listener in this adapter.
         */
        private LinearLayout hourLayout;


        public HourlyForecastViewHolder(View itemView) {
            super(itemView);
            hourText = itemView.findViewById(R.id.tvHourItem);
            temperatureText = itemView.findViewById(R.id.tvTemperature);
            summaryIcon = itemView.findViewById(R.id.iv_hourly_summary);
            rainChanceText = itemView.findViewById(R.id.tv_hourly_rain_probability);
            rainChanceIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
            hourLayout = itemView.findViewById(R.id.ll_hour);
        }

        public void bind(int position) {
            DataHour hour = hours.get(position);

            // The icon is picked from both the summary text and the icon code.
            int icon = WeatherUtils.getWeatherIconResource(hour.getSummary(), hour.getIcon());
            summaryIcon.setImageResource(icon);
            // Temperatures are shown as stored when fahrenheit is set, otherwise converted with
            // WeatherUtils.convertFahrenheitToCelsius. Either way they are rounded to whole degrees, e.g.
            // 71.5 shows as 72.
            if (fahrenheit)
                temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
            else
                temperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(hour.getTemperature()))));

            // The hour time is scaled by 1000 to milliseconds; e.g. 14:30 shows as "14:30" in
            // 24-hour mode and as "02:30" plus the am/pm marker in 12-hour mode.
            if (!use12HourFormat)
                hourText.setText(DateFormatHelper.formatWithOffset(hour.getTime() * 1000L, timeOffset, "HH:mm"));
            else
                hourText.setText(DateFormatHelper.formatWithOffset(hour.getTime() * 1000L, timeOffset, "hh:mm a"));

            StringBuilder sb = new StringBuilder();
            try {
                // Null probability counts as "0" and the int cast truncates, e.g. "0.456" shows
                // 45%.
                sb.append((int) (Float.parseFloat((hour.getPrecipProbability() == null) ? "0" : hour.getPrecipProbability()) * 100));
            } catch (NumberFormatException nfe) {
                sb.append("0");
            }
            sb.append("%");
            // The icon depends only on the precipitation type, not on the probability.
            rainChanceIcon.setImageResource(WeatherUtils.getPrecipIconResource(hour.getPrecipType()));
            rainChanceText.setText(sb.toString());
        }
    }
}

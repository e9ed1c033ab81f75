/*
 * Binds one row per forecast day into a RecyclerView: the day label, weather icon, high and low
 * temperature in the chosen unit, and precipitation chance with its icon. Each ViewHolder binds
 * itself in bind, reading the days list, time zone and unit flag held by the adapter. When a
 * LocationChangeListener is given, the day label is underlined and a tap on it forwards the
 * position through onDayClicked; without one, the label is plain and has no click listener.
 */
package com.evlelor.weather.live.local.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.weather.listener.ClickHandler;
import com.evlelor.weather.live.local.weather.listener.LocationChangeListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyForecastViewHolder> {

    protected Context context;
    private String timeZone;
    private ArrayList<DataDay> days;
    /**
     * True shows temperatures as stored; false converts them with
     * WeatherUtils.convertFahrenheitToCelsius.
     */
    private boolean fahrenheit;
    private ClickHandler detailListener;
    private LocationChangeListener clickListener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean fahrenheit, ClickHandler detailListener, LocationChangeListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.fahrenheit = fahrenheit;
        this.detailListener = detailListener;
        this.clickListener = clickListener;
    }

    @Override
    public DailyForecastViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_day, viewGroup, false);
        return new DailyForecastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DailyForecastViewHolder viewHolder, int position) {
        // All binding is delegated to the holder, which as an inner class reads the adapter's
        // fields directly.
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyForecastViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText, minTempText, maxTempText, rainProbText;
        public ImageView rainProbIcon, dayIcon;
        public RelativeLayout dayLayout;

        public DailyForecastViewHolder(View view) {
            super(view);
            dayText = view.findViewById(R.id.tvDayItem);
            minTempText = view.findViewById(R.id.tvMinTemperature);
            maxTempText = view.findViewById(R.id.tvMaxTemperature);
            rainProbText = view.findViewById(R.id.tv_rain_probability);
            rainProbIcon = view.findViewById(R.id.iv_rain_probability);
            dayIcon = view.findViewById(R.id.ivIconDay);
            dayLayout = view.findViewById(R.id.rl_day);
        }

        public void bind(int position) {
            DataDay day = days.get(position);
            // The label text depends on the adapter's time zone string as well as the day's time.
            String text = WeatherUtils.formatDayLabel(day.getTime(), timeZone, context);

            // The underline marks the label as tappable; only in this case is a click listener
            // attached below.
            if (clickListener != null) {
                // The two-argument Html.fromHtml exists only from API 24, so older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dayText.setText(Html.fromHtml("<u>" + text + "</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    dayText.setText(Html.fromHtml("<u>" + text + "</u>"));
                }
            } else {
                dayText.setText(text);
            }

            // The icon is picked from both the summary text and the icon code.
            int icon = WeatherUtils.getWeatherIconResource(day.getSummary(), day.getIcon());
            dayIcon.setImageResource(icon);

            // Values are shown as stored when fahrenheit is set and otherwise passed through
            // WeatherUtils.convertFahrenheitToCelsius. Each is rounded to the nearest whole degree, e.g.
            // 71.5 shows as 72.
            long maxTemp = Math.round(day.getTemperatureMax());
            long minTemp = Math.round(day.getTemperatureMin());

            // Celsius values are computed up front; the branches below recompute the same numbers
            // when writing the text.
            long maxTempConvert = Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMax()));
            long minTempConvert = Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMin()));

            if (fahrenheit) {
                if ((maxTemp < 10) && (maxTemp >= 0))
                    minTempText.setText("" + Math.round(day.getTemperatureMin()));
                else
                    minTempText.setText("" + Math.round(day.getTemperatureMin()));

                if ((minTemp < 10) && (minTemp >= 0))
                    maxTempText.setText("" + Math.round(day.getTemperatureMax()));
                else
                    maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            } else {
                if ((maxTempConvert < 10) && (maxTempConvert >= 0))
                    maxTempText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMax())));
                else
                    maxTempText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMax())));

                if ((minTempConvert < 10) && (minTempConvert >= 0))
                    minTempText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMin())));
                else
                    minTempText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMin())));
            }

            rainProbIcon.setImageResource(WeatherUtils.getPrecipIconResource(day.getPrecipType()));
            StringBuilder sb = new StringBuilder();
            // Probability is a fraction held as a string: null counts as "0", and the int cast
            // truncates, e.g. "0.456" shows 45%.
            try {
                sb.append((int) (Float.parseFloat((day.getPrecipProbability() == null) ? "0" : day.getPrecipProbability()) * 100));
            } catch (NumberFormatException nfe) {
                sb.append("0");
            }
            sb.append("%");
            rainProbText.setText(sb.toString());
            // Set on each bind so the captured position matches the current row.
            if (clickListener != null) dayText.setOnClickListener(view -> onDayClicked(position, view));
        }
    }

    private void onDayClicked(int position, View view) {
        // Checks the listener again before forwarding the position with false as the third
        // argument.
        if (clickListener != null) {
            clickListener.onItemClick(view, position, false);
        }
    }
}

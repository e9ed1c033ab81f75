/*
 * Turns each hourly or daily forecast entry into one row of a list, with a tappable area that
 * opens a detail dialog for that entry. The constructor fixes the list type, the unit flags and
 * the time offset, and loads every label once. getCount, getItem and getView all read the hours
 * list or the days list according to that type. getView inflates a row or reuses a recycled one,
 * then fills it with temperatures, precipitation, pressure, wind, times and moon phase.
 * Precipitation and pressure units come from shared preferences on each bind, while temperature
 * and clock style are fixed when the adapter is built.
 */
package com.evlelor.weather.live.local.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.fragments.WeatherDetailDialogs;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.evlelor.weather.live.local.models.Precipitation;
import com.evlelor.weather.live.local.models.Pressure;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.utility.SharedPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The adapter holds no selection or cache of formatted text, so every call to getView rebuilds the
 * row's text from the model and the current preferences.
 */
public class WeatherDetailsAdapter extends BaseAdapter {

    /**
     * Both lists hold plain Objects. getView casts hours entries to DataHour and days entries to
     * DataDay, so each list must hold only that type or the cast throws.
     */
    private ArrayList<Object> hours, days;
    private Context context;
    /**
     * This offset is passed to DateFormatHelper together with the entry time in milliseconds to
     * format the hour and the date.
     */
    private int timeOffset = 0;
    /**
     * Parsed with Double.parseDouble for every hourly row. The default "0" parses to 0.0, and a
     * non-numeric value throws from getView because nothing here catches it.
     */
    private String fallbackMoonPhase = "0";
    private String timeZoneId = "";
    /**
     * This is compared with AdPlacement.DAILY and AdPlacement.HOURLY. It is set only in the
     * constructor, so every row of one adapter takes the same branch.
     */
    private String listType;
    private boolean fahrenheit, use12HourClock;
    /**
     * Created on the first tap and then reused by every row's click listener.
     */
    private WeatherDetailDialogs detailFragment;
    /**
     * These label fields are filled once in the constructor and prefixed to the values in getView.
     */
    private String cloudCover ="";
    private String precipitation = "";
    private String windChill = "";
    private String moonPhaseLabel ="";
    private String windSpeed = "";
    private String humidity = "";
    private String dewPoint = "";
    private String pressure = "";
    private String uvIndex  = "";
    private String windDirection  = "";
    public WeatherDetailsAdapter(Context context, ArrayList<Object> hours,
                                 ArrayList<Object> days, String timeZoneId, int timeOffset,
                                 String listType, boolean fahrenheit, boolean use12HourClock) {
        this.context = context;
        this.hours = hours;
        this.days = days;
        this.timeOffset = timeOffset;
        this.timeZoneId = timeZoneId;
        this.listType = listType;
        this.fahrenheit = fahrenheit;
        this.use12HourClock = use12HourClock;
        // Each colon becomes a space, so a label such as "Pressure:" reads "Pressure " and the
        // value can be appended directly, as in "Pressure 1013 mbar".
        cloudCover = context.getString(R.string.lbl_cloud_cover).replace(":"," ");
        precipitation = context.getString(R.string.details_weather_precipitation).replace(":", " ");
        windChill = context.getString(R.string.details_weather_wind_chill).replace(":"," ");
        moonPhaseLabel= context.getString(R.string.lbl_moon_phases).replace(":", " ");
        windSpeed = context.getString(R.string.details_weather_wind_speed).replace(":", " ");
        humidity = context.getString(R.string.details_weather_humidity).replace(":", " ");
        dewPoint = context.getString(R.string.details_weather_dew_point).replace(":", " ");
        pressure = context.getString(R.string.details_weather_pressure).replace(":", " ");
        uvIndex = context.getString(R.string.uv_index_str).replace(":", " ");
        windDirection = context.getString(R.string.details_weather_wind_direct).replace(":", " ");
    }


    /**
     * Only hourly rows read this value, because daily rows take the moon phase from their own
     * DataDay. It must be a numeric string before those rows are drawn.
     */
    public void setFallbackMoonPhase(String fallbackMoonPhase) {
        this.fallbackMoonPhase = fallbackMoonPhase;
    }

    @Override
    public int getCount() {
        // For DAILY the row count is the size of days. Any other type falls back to hours, and
        // getItem below uses the same rule.
        if (listType.equals(AdPlacement.DAILY)) {
            return days.size();
        }
        return hours.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.listType.equals(AdPlacement.DAILY)) {
            return days.get(position);
        }
        return hours.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable if the lists are reordered.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 0, so getView always takes the inflate-and-bind path in its
        // else branch.
        return 0;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // convertView is a recycled row offered by the list. When it is non-null, its ViewHolder
        // tag is reused instead of inflating the layout again.
        View rowView = convertView;

        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.rootView.setBackgroundDrawable(null);
        } else {
            if (rowView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing the parent with attachToRoot false lets the layout params resolve
                // against the list, while the list itself adds the returned row.
                rowView = inflater.inflate(R.layout.item_list_details_wethear, parent,
                        false);

                holder.timeHour = rowView.findViewById(R.id.tvTimeHour);
                holder.dateHourly =  rowView
                        .findViewById(R.id.tvDateHourly);
                holder.humidity =  rowView.findViewById(R.id.tvHumidity);
                holder.rainChanceValue =  rowView
                        .findViewById(R.id.tvRainChanceValueDetail);
                holder.rainChanceIcon =  rowView
                        .findViewById(R.id.ivIconRainChanceDetail);
                holder.precipitation =  rowView.findViewById(R.id.tvPrecipitation);
                holder.windSpeed =  rowView.findViewById(R.id.tvWidSpeed);
                holder.windChill =  rowView.findViewById(R.id.tvWillChill);
                holder.dewPoint =  rowView.findViewById(R.id.tvDewPoint);
                holder.cloudCover =  rowView.findViewById(R.id.tvCloudCover);
                holder.ozone =  rowView.findViewById(R.id.tv_ozone);
                holder.pressure =  rowView.findViewById(R.id.tvPressure);
                holder.weatherIcon =  rowView.findViewById(R.id.ivWeather);
                holder.weatherDayIcon =  rowView
                        .findViewById(R.id.ivWeatherDay);
                holder.temperature =  rowView
                        .findViewById(R.id.tvTemperature);
                holder.minTemperature =  rowView
                        .findViewById(R.id.tvMinTemperature);
                holder.maxTemperature =  rowView
                        .findViewById(R.id.tvMaxTemperature);
                holder.windDirection =  rowView.findViewById(R.id.tvWindDrect);
                holder.dayLabel =  rowView.findViewById(R.id.tvDay);
                holder.summary =  rowView.findViewById(R.id.tv_summary_item);
                holder.typeTemperature =  rowView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout =  rowView.findViewById(R.id.llTemperature);
                holder.minMaxTemperatureLayout = rowView.findViewById(R.id.llMinMaxTemperature);
                holder.uvIndex = rowView.findViewById(R.id.tv_uv_index);
                holder.moonPhases = rowView.findViewById(R.id.tv_moon_phases);
                holder.backgroundImage = rowView.findViewById(R.id.img_background);
                holder.blurImage = rowView.findViewById(R.id.img_blur);
                holder.itemLayout = rowView.findViewById(R.id.ll_detail_weather_item);
                holder.detailItem = rowView.findViewById(R.id.tv_detail_weather_item);
                // Storing the holder as the tag lets later binds skip every findViewById lookup.
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so visibility is reset on each bind instead of relying on the
            // row's previous state.
            holder.blurImage.setVisibility(View.GONE);
            holder.dateHourly.setVisibility(View.VISIBLE);
            // The pattern keeps at least one integer digit and up to three decimals, so 0.12345
            // formats as "0.123" and 2.0 as "2".
            DecimalFormat df = new DecimalFormat("#0.###");
            // A new listener is set on each bind so that it captures this call's position rather
            // than the position the recycled row held before.
            holder.detailItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog helper is created once and shared by all rows of this adapter.
                    if (detailFragment == null) {
                        detailFragment = new WeatherDetailDialogs();
                    }
                    DataHour selectedHour = null;
                    DataDay selectedDay = null;
                    if (listType.equals(AdPlacement.HOURLY)) {
                        selectedHour = (DataHour) hours.get(position);
                    } else if (listType.equals(AdPlacement.DAILY)) {
                        selectedDay = (DataDay) days.get(position);
                    }
                    // Only the entry that matches the list type is set; the other argument stays
                    // null.
                    detailFragment.showHourlyDetailDialog(context, selectedDay, selectedHour, timeOffset, timeZoneId, fallbackMoonPhase);
                }
            });

            // The wind direction text starts with its label. The direction name is appended in a
            // branch, and the whole text is trimmed when it is set at the end.
            StringBuilder windDirectionBuilder =  new StringBuilder();
            windDirectionBuilder.append(windDirection);
            StringBuilder precipProbablityBuilder = new StringBuilder();
            StringBuilder moonPhaseBuilder = new StringBuilder();
            // hourly forecast

            if (listType.equals(AdPlacement.HOURLY)) {
                DataHour hourlyForecast = (DataHour) hours.get(position);
                holder.dayLabel.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxTemperatureLayout.setVisibility(View.GONE);


                // Any type that isWeatherUtils.isRain does not accept as rain, including a null
                // type if isRain returns false for it, shows the snow icon.
                if (!WeatherUtils.isRain(context, hourlyForecast.getPrecipType())) {
                    holder.rainChanceIcon
                            .setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }

                try {
                    // A null probability counts as "0". A value of "0.25" becomes 25 and then
                    // "25%", because the int cast drops any fraction.
                    precipProbablityBuilder.append((int) (Float.parseFloat(hourlyForecast.getPrecipProbability() == null ? "0" : hourlyForecast.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    // When parsing fails the text becomes " 0%", and the trim at the end turns it
                    // into "0%".
                    precipProbablityBuilder.append(" 0");
                }
                precipProbablityBuilder.append("%");
                // Hourly summaries are capped at two lines. The daily branch does not set this
                // limit.
                holder.summary.setMaxLines(2);
                holder.summary.setText(WeatherUtils.getLocalizedSummary(hourlyForecast.getSummary(), context));

                // The model temperatures are treated as Fahrenheit. They are shown rounded as they
                // are, or converted to Celsius and then rounded, and the F or C suffix follows the
                // same flag.
                if (fahrenheit) {

                    holder.dewPoint.setText(dewPoint + String.valueOf(Math
                            .round(hourlyForecast.getDewPoint())));
                    holder.temperature.setText(String.valueOf(Math
                            .round(hourlyForecast.getTemperature())));
                    holder.typeTemperature.setText("F");
                    // For hourly rows the wind chill line shows the apparent temperature.
                    holder.windChill.setText(windChill
                            + String.valueOf(Math.round(hourlyForecast
                            .getApparentTemperature())));
                } else {
                    holder.dewPoint.setText(dewPoint
                            + String.valueOf(Math.round(WeatherUtils
                            .convertFahrenheitToCelsius(hourlyForecast.getDewPoint()))));
                    holder.temperature
                            .setText(String.valueOf(Math.round(WeatherUtils
                                    .convertFahrenheitToCelsius(hourlyForecast
                                            .getTemperature()))));
                    holder.typeTemperature.setText("C");
                    holder.windChill
                            .setText(windChill
                                    + String.valueOf(Math
                                    .round(WeatherUtils
                                            .convertFahrenheitToCelsius(hourlyForecast
                                                    .getApparentTemperature()))));
                }
                // A missing preference defaults to mm. In that case the intensity is treated as
                // inches, converted to mm and shown with up to three decimals; any other stored
                // value shows inches.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT",
                        Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitation.setText(precipitation
                            + String.valueOf(df.format(WeatherUtils.convertInchToMm(hourlyForecast.getPrecipIntensity())) + " "  + context.getString(R.string.unit_mm)));
                } else {
                    holder.precipitation.setText(precipitation
                            + df.format(hourlyForecast.getPrecipIntensity()) + " "
                            + context.getString(R.string.unit_in));
                }

                holder.windSpeed.setText(windSpeed
                        + WeatherWidgetProvider.getWindSpeedLabel(context, hourlyForecast.getWindSpeed()));

                // The pressure is treated as mbar. The stored unit chooses between mmHg, inHg and
                // hPa, and any other value, including a missing one, shows mbar.
                if (SharedPreference.getString(context, "PRESSURE_UNIT",
                        Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressure
                            .setText(pressure
                                    + String.valueOf(Math.round(WeatherUtils
                                    .convertMbarToMmHg(hourlyForecast
                                            .getPressure())))
                                    + " "
                                    + context
                                    .getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context,
                        "PRESSURE_UNIT", Pressure.mbar.toString())
                        .equals(Pressure.inHg.toString())) {
                    // The result is rounded to a whole number, so a converted value of 29.9 shows
                    // as 30.
                    holder.pressure
                            .setText(pressure
                                    + String.valueOf(Math.round(WeatherUtils
                                    .convertMbarToInHg(hourlyForecast
                                            .getPressure())))
                                    + " "
                                    + context
                                    .getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT",
                        Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressure
                            .setText(pressure
                                    + String.valueOf(Math.round(hourlyForecast
                                    .getPressure())) + " "
                                    + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressure
                            .setText(pressure
                                    + String.valueOf(Math.round(hourlyForecast
                                    .getPressure())) + " "
                                    + context.getString(R.string.unit_mbar));
                }

                // The cast truncates: a UV index of 5.8 shows as 5.
                // The empty string forces string concatenation of the label and the number.
                holder.uvIndex.setText(uvIndex + "" + (int) hourlyForecast.getUvIndex());

                // The entry time is in seconds, so it is multiplied by 1000L to get milliseconds.
                // The long literal keeps the product from overflowing int.
                if (!use12HourClock) {
                    holder.timeHour.setText(DateFormatHelper.formatWithOffset(hourlyForecast.getTime() * 1000L, timeOffset, "HH:mm"));
                } else {
                    // The 12-hour pattern adds the AM/PM marker.
                    holder.timeHour.setText(DateFormatHelper.formatWithOffset(hourlyForecast.getTime() * 1000L, timeOffset, "hh:mm a"));
                }
                holder.dateHourly.setText(DateFormatHelper.formatDateStyledWithOffset(hourlyForecast.getTime() * 1000L, timeOffset, context));
                // Cloud cover and humidity are fractions, for example 0.374 shows as "37%" after
                // the multiplication by 100 and rounding.
                holder.cloudCover.setText(cloudCover
                        + Math.round(hourlyForecast.getCloudCover() * 100.0) + "%");
                holder.humidity.setText(humidity
                        + Math.round(hourlyForecast.getHumidity() * 100.0) + "%");
                // Ozone is shown unrounded, followed by the Dobson unit.
                holder.ozone.setText(hourlyForecast.getOzone() + " " + context.getString(R.string.unit_dobson));
                // The icon is chosen from both the summary and the icon code.
                int iconResource = WeatherUtils.getWeatherIconResource(hourlyForecast.getSummary(), hourlyForecast.getIcon());
                windDirectionBuilder.append(WeatherUtils.getWindDirectionText(hourlyForecast.getWindBearing(), context));
                // Hourly entries use the adapter-wide fallbackMoonPhase instead of a phase of
                // their own.
                moonPhaseBuilder.append(WeatherUtils.getMoonPhaseText(Double.parseDouble(this.fallbackMoonPhase), context));
                holder.weatherIcon.setImageResource(iconResource);
                // The hourly row shows weatherIcon and hides the day icon, and the daily branch
                // does the reverse.
                holder.weatherDayIcon.setVisibility(View.GONE);
            }

            // daily forecast
            if (listType.equals(AdPlacement.DAILY)) {
                // In this branch the daily layout shows the min/max temperature group and hides
                // the single temperature.
                DataDay dailyForecast = (DataDay) this.days.get(position);
                holder.dayLabel.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

                if (!WeatherUtils.isRain(context, dailyForecast.getPrecipType())) {
                    holder.rainChanceIcon
                            .setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }

                try {
                    precipProbablityBuilder.append((int) (Float.parseFloat(dailyForecast.getPrecipProbability() == null ? "0" : dailyForecast.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    precipProbablityBuilder.append(" 0");
                }
                precipProbablityBuilder.append("%");

                // The summary's line limit is not reset here, so it keeps whatever limit the
                // inflated layout has.
                holder.summary.setText(WeatherUtils.getLocalizedSummary(dailyForecast.getSummary(), context));

                if (fahrenheit) {
                    // For daily rows the wind chill line shows the maximum apparent temperature of
                    // the day.
                    holder.windChill.setText(windChill
                            + String.valueOf(Math.round(dailyForecast
                            .getApparentTemperatureMax())));
                    holder.dewPoint.setText(dewPoint + String.valueOf(Math
                            .round(dailyForecast.getDewPoint())));
                    holder.maxTemperature.setText(String.valueOf(Math
                            .round(dailyForecast.getTemperatureMax())));
                    holder.minTemperature.setText(String.valueOf(Math
                            .round(dailyForecast.getTemperatureMin())));
                } else {
                    holder.windChill.setText(windChill
                            + String.valueOf(Math.round(WeatherUtils
                            .convertFahrenheitToCelsius(dailyForecast.getApparentTemperatureMax()))));
                    holder.dewPoint.setText(dewPoint + String.valueOf(Math
                            .round(WeatherUtils.convertFahrenheitToCelsius(dailyForecast
                                    .getDewPoint()))));
                    holder.maxTemperature.setText(String.valueOf(Math
                            .round(WeatherUtils.convertFahrenheitToCelsius(dailyForecast
                                    .getTemperatureMax()))));
                    holder.minTemperature.setText(String.valueOf(Math
                            .round(WeatherUtils.convertFahrenheitToCelsius(dailyForecast
                                    .getTemperatureMin()))));
                }
                // The unit logic is the same as in the hourly branch: the intensity is treated as
                // inches and converted only when mm is selected.
                if (SharedPreference.getString(context,
                        "PRECIPITATION_UNIT", Precipitation.mm.toString())
                        .equals(Precipitation.mm.toString())) {
                    holder.precipitation.setText(precipitation
                            + String.valueOf(df
                            .format(WeatherUtils.convertInchToMm(dailyForecast
                                    .getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));

                } else {
                    holder.precipitation.setText(precipitation
                            + df.format(dailyForecast.getPrecipIntensity()) + " "
                            + context.getString(R.string.unit_in));
                }

                holder.windSpeed.setText(windSpeed
                        + WeatherWidgetProvider.getWindSpeedLabel(context, dailyForecast.getWindSpeed()));

                // The pressure unit order and the mbar fallback match the hourly branch.
                if (SharedPreference.getString(context, "PRESSURE_UNIT",
                        Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressure
                            .setText(pressure
                                    + String.valueOf(Math.round(WeatherUtils
                                    .convertMbarToMmHg(dailyForecast
                                            .getPressure())))
                                    + " "
                                    + context
                                    .getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context,
                        "PRESSURE_UNIT", Pressure.mbar.toString())
                        .equals(Pressure.inHg.toString())) {
                    // This is rounded to a whole number, like the hourly inHg value.
                    holder.pressure
                            .setText(pressure
                                    + String.valueOf(Math.round(WeatherUtils
                                    .convertMbarToInHg(dailyForecast
                                            .getPressure())))
                                    + " "
                                    + context
                                    .getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context,
                        "PRESSURE_UNIT",
                        Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressure
                            .setText(pressure
                                    + String.valueOf(Math.round(dailyForecast
                                    .getPressure())) + " "
                                    + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressure
                            .setText(pressure
                                    + String.valueOf(Math.round(dailyForecast
                                    .getPressure())) + " "
                                    + context.getString(R.string.unit_mbar));
                }
                // The cast drops the fraction, so a UV index of 5.8 shows as 5.
                holder.uvIndex.setText(uvIndex + "" + (int) dailyForecast.getUvIndex());
                holder.cloudCover.setText(cloudCover
                        + Math.round(dailyForecast.getCloudCover() * 100.0) + "%");

                // The weekday label is built from the raw time in seconds and the time zone id,
                // not from timeOffset.
                String dayOfWeek = WeatherUtils.formatDayLabel(dailyForecast.getTime(), timeZoneId, context);
                holder.dayLabel.setText("");
                // The dayLabel view was made visible above but is hidden again, so the weekday
                // goes into the dateHourly line instead.
                holder.dayLabel.setVisibility(View.GONE);
                holder.dateHourly.setText(dayOfWeek);
                // For daily rows the time slot shows the styled date rather than a clock time.
                holder.timeHour.setText(DateFormatHelper.formatDateStyledWithOffset(dailyForecast.getTime() * 1000L, timeOffset, context));
                holder.humidity.setText(humidity
                        + Math.round(dailyForecast.getHumidity() * 100.0) + "%");
                // This hides the single temperature view, in addition to its containing layout
                // hidden above.
                holder.temperature.setVisibility(View.GONE);
                holder.ozone.setText(dailyForecast.getOzone() + " " + context.getString(R.string.unit_dobson));
                int drawableResource = WeatherUtils.getWeatherIconResource(dailyForecast.getSummary(), dailyForecast.getIcon());
                windDirectionBuilder.append(WeatherUtils.getWindDirectionText(dailyForecast.getWindBearing(), context));
                // The day's own moon phase string is parsed here, and a non-numeric value throws
                // NumberFormatException.
                moonPhaseBuilder.append(WeatherUtils.getMoonPhaseText(Double.parseDouble(dailyForecast.getMoonPhase()), context));
                holder.weatherDayIcon.setImageResource(drawableResource);
                holder.weatherIcon.setVisibility(View.GONE);

            }
            // Trimming removes the trailing space the label gained from its replaced colon when no
            // direction text follows.
            holder.windDirection.setText(windDirectionBuilder.toString().trim());
            // The text comes from the precipitation builder, for example "25%", or "0%" after a
            // failed parse.
            holder.rainChanceValue.setText(precipProbablityBuilder.toString().trim());
            // The moon phase text is trimmed before the label is prefixed, so the label keeps its
            // trailing space as the separator.
            holder.moonPhases.setText(moonPhaseLabel + moonPhaseBuilder.toString().trim());

        }
        return rowView;
    }

    /**
     * Caches the row's child views so that getView can find them through the row's tag. rootView
     * is never assigned by the inflate path.
     */
    public class ViewHolder {
        ViewGroup rootView;
        TextView timeHour, dateHourly, typeTemperature, humidity, rainChanceValue, precipitation, windSpeed, windChill;
        TextView dewPoint, cloudCover, ozone, pressure, temperature, minTemperature, maxTemperature, windDirection, dayLabel, summary, moonPhases, uvIndex;
        ImageView rainChanceIcon, weatherIcon, weatherDayIcon;
        LinearLayout temperatureLayout, minMaxTemperatureLayout;
        View blurImage, itemLayout, detailItem;
        ImageView backgroundImage;
    }
}

/*
 * Builds and shows three full-width, untitled dialogs for weather readings. One shows current
 * conditions with the day's range. One shows a detailed breakdown of current data plus sunrise,
 * sunset and moon phase from the first daily entry. One shows a detail card for a single day or a
 * single hour. Each dialog's view tree is inflated once per instance, kept in fields along with
 * its child views, and refilled on every later call, so an instance carries state from call to
 * call. Readings arrive in Fahrenheit, millibars and inches and are converted at display time
 * according to stored unit preferences. Each show call detaches the cached view from any earlier
 * parent, wraps it in a new Dialog, and rebinds the close control to that new dialog.
 */
package com.evlelor.weather.live.local.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Precipitation;
import com.evlelor.weather.live.local.models.Pressure;
import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.models.weather.Currently;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * The cached dialog views are instance state, so inflation happens only once per method for as
 * long as the same instance is reused. Views are inflated with the Context passed on the first
 * call to each method and keep it on later calls. Every method touches views, so calls belong on
 * the Android main thread.
 */
public class WeatherDetailDialogs {
    /**
     * Root views of the three layouts. Each is null until its show method first runs, and that
     * null check alone decides whether to inflate and look up children.
     */
    private View currentlyView,
            weatherDetailView,
            hourlyDetailView,
            currentlyContainer;
    /**
     * Close control of the day/hour layout, assigned once after inflation and given a new click
     * listener on every showHourlyDetailDialog call.
     */
    View closeItemView;
    private ImageView weatherImage,
            moonPhaseImage,
            closeDetailImage,
            summaryImage,
            closeWeatherImage;
    ImageView itemWeatherImage;
    /**
     * Children of the current-conditions and weather-detail layouts, found once right after
     * inflation. Each is written only by the method that inflated its layout.
     */
    private TextView dateText,
            rainProbabilityText,
            temperatureText,
            windText,
            hourText,
            apparentTemperatureText,
            temperatureUnitText,
            chanceOfRainText,
            precipitationText,
            humidityText,
            pressureText,
            summaryText,
            maxTemperatureText,
            minTemperatureText,
            moonPhaseText,
            dewPointText,
            cloudCoverText,
            uvIndexText,
            sunriseText,
            sunsetText;
    /**
     * Children of the day/hour layout. That layout serves both modes, so showHourlyDetailDialog
     * must reset every visibility it changes. Otherwise a day card would leave the next hour card
     * with rows hidden.
     */
    TextView itemSummaryText, timeHourText, dateHourlyText, itemHumidityText, itemChanceOfRainText,
            itemPrecipitationText, windSpeedText, itemApparentTemperatureText, itemDewPointText,
            itemCloudCoverText, itemPressureText, itemTemperatureText, itemMinTemperatureText,
            itemMaxTemperatureText, windDirectionText, ozoneText, dayText, itemUvIndexText,
            itemSunriseText, itemSunsetText, itemMoonPhaseText, hourlyTemperatureUnitText;
    /**
     * temperatureLayout holds the single hourly reading and minMaxTemperatureLayout holds the
     * daily range. Each filled call shows exactly one of the two.
     */
    LinearLayout temperatureLayout, minMaxTemperatureLayout;

    /**
     * Shows current conditions, taking the min/max range from daily and the rest from currently.
     * timeZoneOffset is passed to DateFormatHelper for both displayed times. Any exception while
     * filling or showing, such as a null currently, daily or summary, is caught and printed, so it
     * never reaches the caller; a failure before dialog.show() means no dialog appears.
     */
    public void showCurrentlyDialog(final Context context,
                                    Currently currently, int timeZoneOffset,
                                    DataDay daily) {
        // Inflating with a null parent yields a detached tree that can later be handed to a
        // Dialog. The child lookups run only here, so later calls refill the same child views.
        if (currentlyView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            currentlyView = inflater.inflate(R.layout.dialog_detail_currently,
                    null);
            dateText = currentlyView.findViewById(R.id.tvDate);
            hourText = currentlyView.findViewById(R.id.tvHour);
            temperatureText = currentlyView.findViewById(R.id.tvTemperature);
            temperatureUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
            maxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
            minTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
            rainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
            windText = currentlyView.findViewById(R.id.tvWind);
            summaryText = currentlyView.findViewById(R.id.tvSummary);
            summaryImage = currentlyView.findViewById(R.id.iv_summary);
            closeDetailImage = currentlyView.findViewById(R.id.iv_close_dialog);
            currentlyContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }
        try {
            // A view can have only one parent. If the previous dialog's container still holds this
            // view, setContentView on a new dialog would throw IllegalStateException, so the old
            // container is emptied first.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }
            int weatherIcon = WeatherUtils.getWeatherIconResource(currently.getIcon());
            // contains is case-sensitive, so only summaries containing exactly "Humid" switch to
            // the humidity drawable. A null summary throws here and lands in the outer catch.
            if (currently.getSummary().contains("Humid")) {
                weatherIcon = R.drawable.humidity;
            }
            summaryImage.setImageResource(weatherIcon);
            // Seconds are scaled to milliseconds. The long literal keeps the product in long
            // arithmetic, so 1,700,000,000 seconds becomes 1,700,000,000,000 ms rather than
            // wrapping as an int product would.
            dateText.setText(DateFormatHelper.formatWithOffset(currently.getTime() * 1000L, timeZoneOffset, "EEE.MM/dd/yyyy"));
            hourText.setText(DateFormatHelper.formatWithOffset(currently.getTime() * 1000L, timeZoneOffset, "HH:mm"));
            summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            // Source temperatures are Fahrenheit. They are shown as-is when the preference reads
            // true and converted otherwise, then rounded half up by Math.round; for example, 71.5
            // shows as 72 and -0.5 shows as 0.
            if (isFahrenheit(context)) {
                temperatureText.setText("" + Math.round((currently.getTemperature())));
                minTemperatureText.setText("" + Math.round((daily.getTemperatureMin())));
                maxTemperatureText.setText("" + Math.round((daily.getTemperatureMax())));
                temperatureUnitText.setText("F");

            } else {
                long temp = (Math.round(WeatherUtils
                        .convertFahrenheitToCelsius(currently.getTemperature())));
                if (Math.round(WeatherUtils
                        .convertFahrenheitToCelsius(currently.getTemperature())) > 0
                        & temp < 10) {
                    temperatureText.setText("" + Math.round((WeatherUtils
                            .convertFahrenheitToCelsius(currently.getTemperature()))));
                } else {
                    temperatureText.setText("" + Math.round((WeatherUtils
                            .convertFahrenheitToCelsius(currently.getTemperature()))));
                }

                minTemperatureText.setText(""
                        + Math.round((WeatherUtils
                        .convertFahrenheitToCelsius(daily.getTemperatureMin()))));
                maxTemperatureText.setText(""
                        + Math.round((WeatherUtils
                        .convertFahrenheitToCelsius(daily.getTemperatureMax()))));
                temperatureUnitText.setText("C");
            }

            // Builds "(label) NN" followed by a percent sign. The probability string is parsed as
            // a fraction and scaled by 100, and the int cast truncates, so "0.456" gives 45. A
            // null probability is treated as "0".
            StringBuilder rainText = new StringBuilder();
            String typePrecipitation = (currently.getPrecipType());

            rainText.append("(" + WeatherUtils.getPrecipTypeLabel(context, typePrecipitation) + ")");
            try {
                rainText.append(" ");
                rainText.append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                // An unparseable probability still produces text ending in 0 and the percent sign.
                // The separating space was already appended before parseFloat failed, and this
                // branch adds its own.
                rainText.append(" 0");
            }
            rainText.append("%");
            rainProbabilityText.setText(rainText.toString().trim());

            // The stored wind unit is compared with each WindSpeed constant's toString, defaulting
            // to Kmh when nothing is stored. A value matching none of the four falls to the last
            // branch, which shows the raw speed unconverted with the distance_mi label. Rounding
            // happens after conversion, so a converted 19.6 shows as 20.
            StringBuilder distanceTxt = new StringBuilder();
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                distanceTxt.append(String.valueOf(Math.round(WeatherUtils.toKilometersPerHour(currently.getWindSpeed()))));
                distanceTxt.append(" ").append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                distanceTxt.append(String.valueOf(Math.round(WeatherUtils.toMetersPerSecond(currently.getWindSpeed()))));
                distanceTxt.append(" ").append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                distanceTxt.append(String.valueOf(Math.round(WeatherUtils.toKnots(currently.getWindSpeed()))));
                distanceTxt.append(" ").append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                distanceTxt.append(String.valueOf(Math.round(WeatherUtils.toFeetPerSecond(currently.getWindSpeed()))));
                distanceTxt.append(" ").append(context.getString(R.string.distance_fts));
            } else {
                distanceTxt.append(String.valueOf(Math.round(currently.getWindSpeed())));
                distanceTxt.append(" ").append(context.getString(R.string.distance_mi));
            }
            // The direction text comes from the numeric bearing through getWindDirectionText, not
            // from the speed computed above.
            windText.setText(WeatherUtils.getWindDirectionText(currently.getWindBearing(), context));
            rainProbabilityText.setText(distanceTxt.toString());
            // A new Dialog is built on every call while the content view is reused. The title
            // feature must be requested before setContentView, because Android rejects
            // requestWindowFeature once content has been added.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();
            // Copying the window's current attributes keeps every other setting, so only width,
            // height and gravity change. The dialog spans the screen width and sizes its height to
            // the content.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
            // The close view is reused across calls. Setting a listener replaces the one from the
            // previous call, so the button always dismisses the dialog created by this call.
            closeDetailImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A failing dismiss is logged and swallowed, so a tap never crashes the
                    // screen.
                    try {
                        dialog.dismiss();
                    } catch (Exception err) {
                        DebugLog.loge(err);
                    }
                }
            });
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Fills the detailed view from data and takes sunrise, sunset and moon phase from the first
     * entry of dataEntity's daily list, so that list needs at least one entry. An empty list, a
     * null summary or a non-numeric moon phase throws; the error is logged through DebugLog.loge
     * and the dialog is not shown.
     */
    public void showWeatherDetailDialog(final Context context,
                                        WeatherEntity dataEntity, Currently data, int timeZoneOffset) {

        if (weatherDetailView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            weatherDetailView = inflater.inflate(R.layout.dialog_weather_detail,
                    null);
            humidityText = weatherDetailView.findViewById(R.id.tvHumidity);
            chanceOfRainText = weatherDetailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = weatherDetailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureText = weatherDetailView.findViewById(R.id.tvWillHome);
            sunriseText = weatherDetailView.findViewById(R.id.tvSunrise);
            dewPointText = weatherDetailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = weatherDetailView.findViewById(R.id.tvCloudCover);
            uvIndexText = weatherDetailView.findViewById(R.id.tv_uv_index);
            pressureText = weatherDetailView.findViewById(R.id.tvPressure);
            sunsetText = weatherDetailView.findViewById(R.id.tvSunset);
            moonPhaseText = weatherDetailView.findViewById(R.id.tv_moon_phases);
            weatherImage = weatherDetailView.findViewById(R.id.ivWeatherHome);
            moonPhaseImage = weatherDetailView.findViewById(R.id.iv_moon_phases);
            closeWeatherImage = weatherDetailView.findViewById(R.id.iv_close_dialog);

        }

        try {
            if (weatherDetailView.getParent() != null) {
                ((ViewGroup) weatherDetailView.getParent()).removeAllViews();
            }

            int weatherIcon = WeatherUtils.getWeatherIconResource(data.getIcon());
            if (data.getSummary().contains("Humid")) {
                weatherIcon = R.drawable.humidity;
            }
            // Cloud cover and humidity are fractions scaled to percent and rounded, with no space
            // before the sign. For example, 0.42 becomes "42%" and 0.5 becomes "50%".
            cloudCoverText.setText(String.valueOf(Math.round((data.getCloudCover() * 100))) + "%");
            weatherImage.setImageResource(weatherIcon);
            humidityText.setText(String.valueOf(Math.round((data.getHumidity() * 100))) + "%");

            // set dew point and apparent temperature
            if (isFahrenheit(context)) {
                // Dew point and apparent temperature follow the same Fahrenheit-or-converted rule
                // as the current-conditions dialog, rounded to whole degrees.
                dewPointText.setText(String.valueOf(Math.round(data.getDewPoint())));
                apparentTemperatureText.setText(String.valueOf(Math.round(data.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(data.getDewPoint()))));
                apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(data.getApparentTemperature()))));
            }

            // set precipIntensity
            DecimalFormat numberFormat = new DecimalFormat("#0.######");

            // The DecimalFormat above keeps at least one integer digit and up to six fraction
            // digits and drops trailing zeros, so 0.25 prints "0.25" and 2.0 prints "2". Only a
            // stored "mm" (also the default) converts from inches. Any other value prints the raw
            // inch figure with the inch label.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(String.valueOf(numberFormat.format(WeatherUtils.convertInchToMm((data.getPrecipIntensity())))
                        + " " + context.getString(R.string.unit_mm)));
            } else {
                precipitationText.setText(numberFormat.format((data.getPrecipIntensity()))
                        + " " + context.getString(R.string.unit_in));
            }
            // Pressure arrives in millibars and defaults to mbar. The mmHg and inHg branches
            // convert first, while hPa and the fallback mbar print the same rounded raw number
            // under different labels. Rounding after conversion drops all decimals, so a converted
            // 29.92 inHg shows as 30.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToMmHg(data.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToInHg(data.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(String.valueOf(Math.round(data.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                pressureText.setText(String.valueOf(Math.round(data.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }
            // The cast truncates the displayed number while getUvIndexLevel receives the unrounded
            // value, so 5.7 shows as 5 with the label chosen for 5.7.
            int uvIndex = (int) data.getUvIndex();
            String uvIndexLabel = WeatherUtils.getUvIndexLevel(context, data.getUvIndex());
            uvIndexText.setText(uvIndex + " (" + uvIndexLabel + ")");
            StringBuilder percentText = new StringBuilder();
            String typePrecipitation = (data.getPrecipType());
            // The type label is added only when isPrecipTypeEmpty reports a type. Without it the
            // builder starts with a space, which trim removes, so a probability of "0.3" shows as
            // "30%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, typePrecipitation)) {
                percentText.append("(" + WeatherUtils.getPrecipTypeLabel(context, typePrecipitation) + ")");
            }
            try {
                percentText.append(" ");
                percentText.append((int) (Float.parseFloat(data.getPrecipProbability() == null ? "0" : data.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                percentText.append(" 0");
            }
            percentText.append("%");
            chanceOfRainText.setText(percentText.toString().trim());

            // set sunrise and sunset time (12 and 24 hours format)
            if (!is12HourFormat(context)) {
                // The 12-hour preference picks "hh:mm a" (06:05 PM in an English locale) over the
                // 24-hour "HH:mm" (18:05). Both read the first daily entry's times, scaled from
                // seconds to milliseconds.
                sunriseText.setText(DateFormatHelper.formatWithOffset((dataEntity.getDaily()
                        .getData().get(0).getSunriseTime() * 1000L), timeZoneOffset, "HH:mm"));
                sunsetText.setText(DateFormatHelper.formatWithOffset((dataEntity.getDaily()
                        .getData().get(0).getSunsetTime() * 1000L), timeZoneOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatHelper.formatWithOffset((dataEntity.getDaily()
                        .getData().get(0).getSunriseTime() * 1000L), timeZoneOffset, "hh:mm a"));
                sunsetText.setText(DateFormatHelper.formatWithOffset((dataEntity.getDaily()
                        .getData().get(0).getSunsetTime() * 1000L), timeZoneOffset, "hh:mm a"));
            }

            // set moon phase
            moonPhaseText.setText(WeatherUtils.getMoonPhaseText(Double.parseDouble(dataEntity.getDaily()
                    .getData().get(0).getMoonPhase()), context));
            // The moon phase is stored as a string and parsed twice, once for the text and once
            // for the icon. A non-numeric value throws NumberFormatException, which the outer
            // handler logs.
            moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(dataEntity.getDaily()
                    .getData().get(0).getMoonPhase())));

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(weatherDetailView);
            dialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow()
                    .getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow()
                    .setAttributes(lp);
            closeWeatherImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }

                }
            });
        } catch (Exception e) {
            // Any failure while filling or showing is logged rather than rethrown, so callers get
            // no signal that the dialog did not appear.
            DebugLog.loge(e);
        }

    }

    /**
     * Shows one card for either a day or an hour. A non-null dataDay wins even when dataHour is
     * also passed, and dataHour is used only when dataDay is null. With both null, only the
     * fallback icon is set and every text keeps what the previous call wrote. dateFormat feeds
     * only the day label, and moonphase is used only in the hour case. Nothing here is caught, so
     * a null summary or an unparseable moon phase propagates to the caller.
     */
    public void showHourlyDetailDialog(final Context context,
                                       DataDay dataDay, DataHour dataHour, int timeZoneOffset,
                                       String dateFormat, String moonphase) {
        if (hourlyDetailView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            hourlyDetailView = inflater.inflate(R.layout.dialog_weather_detail_item, null);
            itemSummaryText = hourlyDetailView.findViewById(R.id.tv_summary_item);
            timeHourText = hourlyDetailView.findViewById(R.id.tvTimeHour);
            dateHourlyText = hourlyDetailView.findViewById(R.id.tvDateHourly);
            itemHumidityText = hourlyDetailView.findViewById(R.id.tvHumidity);
            itemChanceOfRainText = hourlyDetailView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitationText = hourlyDetailView.findViewById(R.id.tvPrecipitation);
            windSpeedText = hourlyDetailView.findViewById(R.id.tvWidSpeed);
            itemApparentTemperatureText = hourlyDetailView.findViewById(R.id.tvWillChill);
            itemDewPointText = hourlyDetailView.findViewById(R.id.tvDewPoint);
            itemCloudCoverText = hourlyDetailView.findViewById(R.id.tvCloudCover);
            itemPressureText = hourlyDetailView.findViewById(R.id.tvPressure);
            itemWeatherImage = hourlyDetailView.findViewById(R.id.ivWeather);
            itemTemperatureText = hourlyDetailView.findViewById(R.id.tvTemperature);
            itemMinTemperatureText = hourlyDetailView.findViewById(R.id.tvMinTemperature);
            itemMaxTemperatureText = hourlyDetailView.findViewById(R.id.tvMaxTemperature);
            windDirectionText = hourlyDetailView.findViewById(R.id.tvWindDrect);
            dayText = hourlyDetailView.findViewById(R.id.tvDay);
            hourlyTemperatureUnitText = hourlyDetailView.findViewById(R.id.tvTypeTemperature);
            temperatureLayout = hourlyDetailView.findViewById(R.id.llTemperature);
            minMaxTemperatureLayout = hourlyDetailView.findViewById(R.id.llMinMaxTemperature);
            ozoneText = hourlyDetailView.findViewById(R.id.tv_ozone);
            itemUvIndexText = hourlyDetailView.findViewById(R.id.tv_uv_index);
            itemSunriseText = hourlyDetailView.findViewById(R.id.tv_sunrise);
            itemSunsetText = hourlyDetailView.findViewById(R.id.tv_sunset);
            itemMoonPhaseText = hourlyDetailView.findViewById(R.id.tv_moon_phases);
            closeItemView = hourlyDetailView.findViewById(R.id.iv_close_dialog);

        }
        // Each of the three branches below assigns weatherIcon, so it is definitely set before it
        // is applied to the image.
        int weatherIcon;
        // Allows five fraction digits here against six in the detailed dialog, with
        // DecimalFormat's default HALF_EVEN rounding. For example, 0.1234567 prints "0.12346".
        DecimalFormat numberFormat = new DecimalFormat("#0.#####");

        // The day card shows the sunrise and sunset rows, the day label and the min/max range, and
        // hides the single-reading row. The two row containers are found by id on every call
        // because they are not cached in fields.
        if (dataDay != null) {
            hourlyDetailView.findViewById(R.id.ll_sunrise).setVisibility(View.VISIBLE);
            hourlyDetailView.findViewById(R.id.ll_sunset).setVisibility(View.VISIBLE);
            dayText.setVisibility(View.VISIBLE);
            temperatureLayout.setVisibility(View.GONE);
            minMaxTemperatureLayout.setVisibility(View.VISIBLE);

            // Set temperatures and dew point

            if (isFahrenheit(context)) {
                // For a day, the apparent-temperature field shows the day's apparent maximum,
                // converted and rounded like the range beside it.
                itemApparentTemperatureText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                itemMinTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));

            } else {
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getDewPoint()))));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMax()))));
                itemMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(numberFormat.format(WeatherUtils.convertInchToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(numberFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToMmHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToInHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                windSpeedText.setText(Math.round(WeatherUtils.toKilometersPerHour(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                windSpeedText.setText(Math.round(WeatherUtils.toMetersPerSecond(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                windSpeedText.setText(Math.round(WeatherUtils.toKnots(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                windSpeedText.setText(Math.round(WeatherUtils.toFeetPerSecond(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                windSpeedText.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }
            // The UV number is truncated while its label comes from the unrounded value, as in the
            // detailed dialog.
            int uvIndex = (int) dataDay.getUvIndex();
            String uvIndexLabel = WeatherUtils.getUvIndexLevel(context, dataDay.getUvIndex());
            itemUvIndexText.setText(uvIndex + " (" + uvIndexLabel + ")");
            // Day and hour rows put a space before the percent sign, so a cloud cover of 0.42
            // shows as "42 %".
            itemCloudCoverText.setText(Math.round((dataDay.getCloudCover() * 100))
                    + " %");
            // The date line uses the caller's dateFormat through formatDayLabel. timeHourText
            // follows the app-wide format from getTimeFormat, and dayText is cleared so it stays
            // visible but blank.
            String time = WeatherUtils.formatDayLabel(dataDay.getTime(), dateFormat, context);
            itemSummaryText.setText(WeatherUtils.getLocalizedSummary(dataDay
                    .getSummary(), context));
            dayText.setText("");
            dateHourlyText.setText(time);
            timeHourText.setText(DateFormatHelper.formatWithOffset((dataDay.getTime() * 1000L), timeZoneOffset, WeatherUtils.getTimeFormat(context)));
            itemHumidityText.setText(String.valueOf(Math
                    .round((dataDay.getHumidity() * 100)))
                    + " %");
            // Hidden because a day card shows a range instead of one reading. The hourly branch
            // makes it visible again, since the view is shared between modes.
            itemTemperatureText.setVisibility(View.GONE);

            if (!is12HourFormat(context)) {
                itemSunriseText.setText(DateFormatHelper.formatWithOffset((dataDay
                        .getSunriseTime() * 1000L), timeZoneOffset, "HH:mm"));
                itemSunsetText.setText(DateFormatHelper.formatWithOffset(((dataDay
                        .getSunsetTime() * 1000L)), timeZoneOffset, "HH:mm"));
            } else {
                itemSunriseText.setText(DateFormatHelper.formatWithOffset((dataDay
                        .getSunriseTime() * 1000L), timeZoneOffset, "hh:mm a"));
                itemSunsetText.setText(DateFormatHelper.formatWithOffset((dataDay
                        .getSunsetTime() * 1000L), timeZoneOffset, "hh:mm a"));

            }
            windDirectionText.setText(WeatherUtils.getWindDirectionText(dataDay.getWindBearing(), context));
            // A day entry carries its own moon phase string, so the moonphase parameter is not
            // read in this branch.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseText(Double.parseDouble(dataDay.getMoonPhase()), context));
            StringBuilder percentText = new StringBuilder();
            String typePrecipitation = (dataDay.getPrecipType());
            if (!WeatherUtils.isPrecipTypeEmpty(context, typePrecipitation)) {
                percentText.append("(" + WeatherUtils.getPrecipTypeLabel(context, typePrecipitation) + ")");
            }
            try {
                percentText.append(" ");
                percentText.append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                percentText.append(" 0");
            }
            percentText.append("%");
            itemChanceOfRainText.setText(percentText.toString().trim());

            // The ozone value is concatenated exactly as returned, with no rounding, followed by
            // the Dobson unit string.
            ozoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));

            // Same icon rule as the other dialogs: a summary containing "Humid" overrides the icon
            // mapped from the entry's icon code.
            weatherIcon = WeatherUtils.getWeatherIconResource(dataDay.getIcon());
            if (dataDay.getSummary().contains("Humid")) {
                weatherIcon = R.drawable.humidity;
            }

        } else if (dataHour != null) {

            // The hourly card reverses every visibility the day branch sets, including the
            // temperature text, so alternating day and hour calls never leave stale rows.
            hourlyDetailView.findViewById(R.id.ll_sunrise).setVisibility(View.GONE);
            hourlyDetailView.findViewById(R.id.ll_sunset).setVisibility(View.GONE);
            dayText.setVisibility(View.GONE);
            temperatureLayout.setVisibility(View.VISIBLE);
            itemTemperatureText.setVisibility(View.VISIBLE);
            minMaxTemperatureLayout.setVisibility(View.GONE);

            // set temperature
            if (isFahrenheit(context)) {
                itemDewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                itemTemperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                // The unit letter is written only for hours. The day branch leaves this text as
                // the last hourly call left it.
                hourlyTemperatureUnitText.setText("F");
            } else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataHour.getDewPoint()))));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataHour.getApparentTemperature()))));
                itemTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataHour.getTemperature()))));
                hourlyTemperatureUnitText.setText("C");
            }

            // Same pressure conversion and fallback order as the day branch. mbar is the default,
            // and an unmatched value prints the raw millibars.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToMmHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToInHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(numberFormat.format(WeatherUtils.convertInchToMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(numberFormat.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                windSpeedText.setText(Math.round(WeatherUtils.toKilometersPerHour(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                windSpeedText.setText(Math.round(WeatherUtils.toMetersPerSecond(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                windSpeedText.setText(Math.round(WeatherUtils.toKnots(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                windSpeedText.setText(Math.round(WeatherUtils.toFeetPerSecond(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                windSpeedText.setText(Math.round(dataHour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uvIndex = (int) dataHour.getUvIndex();
            String uvIndexLabel = WeatherUtils.getUvIndexLevel(context, dataHour.getUvIndex());
            itemUvIndexText.setText(uvIndex + " (" + uvIndexLabel + ")");

            // Here the hour is formatted directly from the 12-hour preference, whereas the day
            // branch asks getTimeFormat for its pattern.
            if (!is12HourFormat(context)) {
                timeHourText.setText(DateFormatHelper.formatWithOffset((dataHour.getTime() * 1000L), timeZoneOffset, "HH:mm"));
            } else {
                timeHourText.setText(DateFormatHelper.formatWithOffset((dataHour.getTime() * 1000L), timeZoneOffset, "hh:mm a"));
            }
            itemSummaryText.setText(WeatherUtils.getLocalizedSummary(dataHour.getSummary(), context));
            // The date line for an hour comes from formatDateStyledWithOffset, not from the
            // caller's dateFormat, which this branch ignores.
            dateHourlyText.setText(DateFormatHelper.formatDateStyledWithOffset(dataHour
                    .getTime() * 1000L, timeZoneOffset, context));
            itemCloudCoverText.setText(String.valueOf(Math
                    .round((dataHour.getCloudCover() * 100)))
                    + " %");
            itemHumidityText.setText(String.valueOf(Math
                    .round((dataHour.getHumidity() * 100)))
                    + " %");
            windDirectionText.setText(WeatherUtils.getWindDirectionText(dataHour.getWindBearing(), context));
            // An hour's moon phase comes from the moonphase parameter. A null or non-numeric value
            // throws here and, with no catch in this method, reaches the caller.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseText(Double.parseDouble(moonphase), context));
            StringBuilder percentText = new StringBuilder();
            String typePrecipitation = (dataHour.getPrecipType());

            // Unlike the day branch, the precipitation label is added without the
            // isPrecipTypeEmpty check, so it always appears in parentheses before the percentage.
            percentText.append("(" + WeatherUtils.getPrecipTypeLabel(context, typePrecipitation) + ")");
            try {
                percentText.append(" ");
                percentText.append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                percentText.append(" 0");
            }
            percentText.append("%");
            itemChanceOfRainText.setText(percentText.toString().trim());

            ozoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));

            weatherIcon = WeatherUtils.getWeatherIconResource(dataHour.getIcon());
            if (dataHour.getSummary().contains("Humid")) {
                weatherIcon = R.drawable.humidity;
            }

        } else {
            // With neither entry given, only this fallback icon changes; every other field keeps
            // its previous content.
            weatherIcon = R.drawable.ic_cloudy_max;
        }

        itemWeatherImage.setImageResource(weatherIcon);
        // The detach runs after filling and before setContentView. Updating a view still attached
        // to an old dialog is allowed; only adding it to a second parent fails.
        if (hourlyDetailView.getParent() != null) {
            ((ViewGroup) hourlyDetailView.getParent()).removeAllViews();
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hourlyDetailView);
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow()
                .getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow()
                .setAttributes(lp);
        // The lambda captures this call's dialog and replaces any earlier listener on the reused
        // close view.
        closeItemView.setOnClickListener(view -> dismissDialog(dialog, view));
    }

    /**
     * Swallows and logs dismiss failures so the click handler never throws.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. A null or any other
     * stored string means Celsius, so a missing key selects Celsius.
     */
    public boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Any stored value other than "true" in any letter case, including null, selects the 24-hour
     * "HH:mm" pattern in the callers above.
     */
    public boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }


}

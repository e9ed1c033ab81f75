/*
 * Binds one forecast hour through WeatherDetailsAdapter under stored unit settings and checks each
 * text and icon in the row. The unit and clock preferences are written first, because
 * bindFirstHour reads the Fahrenheit and 12-hour flags when it builds the adapter. Another test
 * runs SettingActivity against StandInServer and checks that the helpers read its saved choices
 * back. The last test checks the widget wind speed label for each unit.
 */
package com.evlelor.weather.live.local.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.adapter.WeatherDetailsAdapter;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Pressure;
import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Unit conversions per stored setting, the icon for a forecast code and times at a location's
 * offset, as the hourly details list (WeatherDetailsAdapter) shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** One hour, 2023-11-14 22:13:20 UTC: 50 °F, 10 mph, 1016 mbar, 0.1 in. */
    private static WeatherEntity forecast(String offset, String icon) {
        // The offset is put into the JSON unquoted, so "5.5" or "-6" is a number of hours.
        return WeatherUtils.parseWeatherEntity("{\"timezone\":\"Z\",\"offset\":" + offset + ",\"hourly\":{\"data\":[{"
                + "\"time\":1700000000,\"summary\":\"Light Rain\",\"icon\":\"" + icon + "\",\"temperature\":50,"
                + "\"windSpeed\":10,\"pressure\":1016,\"precipIntensity\":0.1}]}}");
    }

    /** Binds the entity's first hour as HourlyListFragment does: offset in ms, stored °F and clock. */
    private View bindFirstHour(WeatherEntity entity) {
        // Copied into an Object list, because that is the list type the adapter takes.
        ArrayList<Object> hours = new ArrayList<>(entity.getHourly().getData());
        WeatherDetailsAdapter adapter = new WeatherDetailsAdapter(context, hours, null, entity.getTimezone(),
                DateFormatHelper.getOffsetMillis(entity), AdPlacement.HOURLY,
                WeatherUtils.isFahrenheit(context), WeatherUtils.is12HourFormat(context));
        // With a null convert view, the adapter inflates a new row.
        return adapter.getView(0, null, new ListView(context));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Drawables from the same resource share a constant state, so this checks which resource the
     * row shows.
     */
    private void assertIcon(int expected, View row) {
        assertEquals(context.getDrawable(expected).getConstantState(),
                ((ImageView) row.findViewById(R.id.ivWeather)).getDrawable().getConstantState());
    }

    @Test
    public void hourRowConvertsPerStoredUnitsWithIconAndTimeAtOffset() {
        // Written as SettingActivity (temperature, clock) and UnitSettingsDialog (units, date) write them.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
        // "false" means the 24-hour clock.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        SharedPreference.setString(context, "DATE_FORMAT", "dd/MM/yyyy");
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.inHg.toString());

        View row = bindFirstHour(forecast("5.5", "rain"));
        // 50 °F is (50 − 32) × 5 / 9 = 10 °C.
        assertEquals("10", text(row, R.id.tvTemperature));
        assertEquals("C", text(row, R.id.tvTypeTemperature));
        // 10 mph × 0.44704 = 4.47 m/s, shown as 4.
        assertEquals("Wind speed 4 m/s", text(row, R.id.tvWidSpeed));
        // 1016 mbar × 0.02953 ≈ 30.00 inHg, shown as 30.
        assertEquals("Pressure 30 inHg", text(row, R.id.tvPressure));
        // 0.1 in × 25.4 = 2.54 mm.
        assertEquals("Precipitation 2.54 mm", text(row, R.id.tvPrecipitation));
        // 22:13 UTC plus 5.5 h is 03:43.
        assertEquals("03:43", text(row, R.id.tvTimeHour));
        // The +5.5 h offset carries the hour past midnight, so the date shown is the day after the
        // UTC day.
        assertEquals("15/11/2023", text(row, R.id.tvDateHourly));
        // The "rain" code maps to the large rain icon.
        assertIcon(R.drawable.ic_rain_max, row);

        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.mmHg.toString());

        // The settings have changed, so the adapter built here reads the new flags.
        row = bindFirstHour(forecast("-6", "hail"));
        // With Fahrenheit stored, the stored °F value is shown unchanged.
        assertEquals("50", text(row, R.id.tvTemperature));
        assertEquals("F", text(row, R.id.tvTypeTemperature));
        // 10 mph × 1.609 = 16.09 km/h, shown as 16.
        assertEquals("Wind speed 16 km/h", text(row, R.id.tvWidSpeed));
        // 1016 mbar × 0.75006 ≈ 762.06 mmHg, shown as 762.
        assertEquals("Pressure 762 mmHg", text(row, R.id.tvPressure));
        // 22:13 UTC minus 6 h is 16:13, shown as 04:13 PM in 12-hour format.
        assertEquals("04:13 PM", text(row, R.id.tvTimeHour));
        // The −6 h offset keeps the UTC day.
        assertEquals("14/11/2023", text(row, R.id.tvDateHourly));
        // The "hail" code is shown with the cloudy icon.
        assertIcon(R.drawable.ic_cloudy_max, row);
    }

    @Test
    public void firstLaunchChoicesAreReadBackByTheHelpers() throws Exception {
        StandInServer.start();
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // The IP lookup places the device in Chicago: °F and mph are chosen for it.
            ToggleButton fahrenheit = settings.findViewById(R.id.tgTemperature_setting);
            // Waits up to 8 s for the lookup to turn the Fahrenheit toggle on. A timeout is not
            // asserted here, but the later checks would then fail.
            Screens.pump(8000, fahrenheit::isChecked);
            ((ToggleButton) settings.findViewById(R.id.tg_format_time_setting)).setChecked(true);
            // Done saves the toggles that the assertions below read back.
            settings.findViewById(R.id.tvDone).performClick();
        } finally {
            StandInServer.stop();
        }
        assertEquals(true, WeatherUtils.isFahrenheit(context));
        // Turning the clock toggle on gives the 12-hour pattern with AM/PM.
        assertEquals("hh:mm a", WeatherUtils.getTimeFormat(context));
        // The mph unit chosen from the location leaves 10 unchanged.
        assertEquals("10 mph", WeatherWidgetProvider.getWindSpeedLabel(context, 10));
        // Lock screen stays off after the first launch.
        assertEquals(false, PreferenceHelper.isLockScreenEnable(context));
    }

    @Test
    public void windSpeedInEachStoredUnit() {
        // 10 mph is 8.69 knots, shown as 9, and 14.67 ft/s, shown as 15. Mph leaves 10 unchanged.
        String[][] expected = {{"Knot", "9 knot"}, {"Fts", "15 ft/s"}, {"Mph", "10 mph"}};
        for (String[] unit : expected) {
            SharedPreference.setString(context, "WIND_SPEED_UNIT", unit[0]);
            assertEquals(unit[1], WeatherWidgetProvider.getWindSpeedLabel(context, 10));
        }
    }
}

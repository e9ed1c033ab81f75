/*
 * Stand-in for the forecast service behind the weather proxy (types 2 and 5): computes a
 * Dark-Sky-shaped forecast in US units (°F, mph, inches, mbar) from the coordinates and the time.
 * A climate by latitude and season (milder seasons in the southern hemisphere), a day's cycle by
 * the sun, and weather that drifts from day to day by a noise seeded with the place; the same
 * place and time always give the same forecast.
 */
package com.evlelor.standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ForecastMaker {

    private static final double SYNODIC_MONTH = 29.530588853;
    /** A new moon: 2000-01-06 18:14 UTC. */
    private static final long NEW_MOON = 947182440L;

    private final double lat, lng;
    private final ZoneId zone;
    private final long seed;

    ForecastMaker(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        this.zone = Places.zoneFor(lat, lng);
        this.seed = Math.round(lat * 10) * 7919L + Math.round(lng * 10);
    }

    /**
     * The forecast at time (epoch seconds): currently at that time; 48 hours from the current hour
     * (a time-machine request: the 24 hours of that local day) and 8 days from that day.
     */
    Map<String, Object> forecast(long time, boolean timeMachine) {
        ZonedDateTime local = Instant.ofEpochSecond(time).atZone(zone);
        long dayStart = local.toLocalDate().atStartOfDay(zone).toEpochSecond();
        long firstHour = timeMachine ? dayStart : time - Math.floorMod(time, 3600L);
        List<Object> hours = new ArrayList<>();
        for (int i = 0; i < (timeMachine ? 24 : 48); i++) {
            hours.add(at(firstHour + i * 3600L));
        }
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            days.add(day(local.toLocalDate().plusDays(i)));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("latitude", lat);
        reply.put("longitude", lng);
        reply.put("timezone", zone.getId());
        reply.put("offset", zone.getRules().getOffset(Instant.ofEpochSecond(time)).getTotalSeconds() / 3600.0);
        reply.put("currently", at(time));
        reply.put("hourly", block(hours));
        reply.put("daily", block(days));
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("units", "us");
        reply.put("flags", flags);
        return reply;
    }

    private static Map<String, Object> block(List<Object> data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> first = (Map<String, Object>) data.get(0);
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("summary", first.get("summary"));
        block.put("icon", first.get("icon"));
        block.put("data", data);
        return block;
    }

    // ---- the weather at one moment ----

    /** Solar position terms of the day: declination (radians) and equation of time (minutes). */
    private static double[] sunTerms(int dayOfYear) {
        double g = 2 * Math.PI / 365 * (dayOfYear - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        return new double[]{decl, eqTime};
    }

    private double solarHour(long time, double eqTime) {
        double utcHours = Math.floorMod(time, 86400L) / 3600.0;
        return Math.floorMod((long) ((utcHours + lng / 15 + eqTime / 60) * 3600), 86400L) / 3600.0;
    }

    Map<String, Object> at(long time) {
        int dayOfYear = Instant.ofEpochSecond(time).atZone(zone).getDayOfYear();
        double[] sun = sunTerms(dayOfYear);
        double solarHour = solarHour(time, sun[1]);
        double phi = Math.toRadians(lat);
        double sinElevation = Math.sin(phi) * Math.sin(sun[0])
                + Math.cos(phi) * Math.cos(sun[0]) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
        double days = time / 86400.0;

        double cloud = clamp(noise(1, days) * 1.3 - 0.15, 0, 1);
        double absLat = Math.abs(lat);
        double season = Math.cos(2 * Math.PI * (dayOfYear - (lat >= 0 ? 200 : 17)) / 365.25);
        double celsius = 27 - 0.0065 * absLat * absLat
                + (1 + (lat >= 0 ? 0.22 : 0.12) * absLat) * season
                + 5 * (1 - 0.5 * cloud) * Math.cos(2 * Math.PI * (solarHour - 15) / 24)
                + 8 * (noise(2, days) - 0.5);
        double humidity = clamp(0.35 + 0.5 * cloud + 0.08 * Math.cos(2 * Math.PI * (solarHour - 5) / 24), 0.1, 1);
        double dewCelsius = celsius - (100 - humidity * 100) / 5;
        double wind = 2 + 16 * Math.pow(noise(3, days), 1.5);
        double precipProbability = clamp((cloud - 0.55) * 2.2, 0, 1);
        double precipIntensity = precipProbability > 0.4 ? (precipProbability - 0.4) * 0.12 : 0;
        double temperature = celsius * 9 / 5 + 32;
        String precipType = temperature <= 32 ? "snow" : "rain";
        boolean daytime = sinElevation > -0.0145;

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", time);
        String[] look = look(cloud, precipIntensity, precipType, wind, humidity, daytime);
        m.put("summary", look[0]);
        m.put("icon", look[1]);
        m.put("precipIntensity", round(precipIntensity, 4));
        m.put("precipProbability", round(precipProbability, 2));
        // Every hour here carries a precipType ("snow" at or below 32 °F, else "rain"), even when
        // precipIntensity is 0. The real service leaves this field out when intensity is zero.
        m.put("precipType", precipType);
        m.put("temperature", round(temperature, 2));
        m.put("apparentTemperature", round(apparent(temperature, wind, humidity), 2));
        m.put("dewPoint", round(dewCelsius * 9 / 5 + 32, 2));
        m.put("humidity", round(humidity, 2));
        m.put("pressure", round(1022 - 18 * cloud + 6 * (noise(4, days) - 0.5), 1));
        m.put("windSpeed", round(wind, 2));
        m.put("windBearing", (int) (360 * noise(5, days)) % 360);
        m.put("cloudCover", round(cloud, 2));
        m.put("uvIndex", sinElevation > 0 ? Math.round(12 * Math.pow(sinElevation, 1.5) * (1 - 0.7 * cloud)) : 0);
        m.put("ozone", round(260 + 80 * absLat / 90 + 20 * noise(6, days), 1));
        return m;
    }

    /** Summary and icon, the way the forecast service names them. */
    private static String[] look(double cloud, double intensity, String type, double wind, double humidity, boolean day) {
        String time = day ? "-day" : "-night";
        if (intensity > 0) {
            boolean snow = type.equals("snow");
            String word = snow ? "Snow" : intensity < 0.01 ? "Drizzle" : "Rain";
            return new String[]{intensity < 0.04 && intensity >= 0.01 ? "Light " + word : word, snow ? "snow" : "rain"};
        }
        if (wind > 15) {
            return new String[]{"Breezy", "wind"};
        }
        if (humidity > 0.95 && wind < 4) {
            return new String[]{"Foggy", "fog"};
        }
        if (cloud < 0.2) {
            return new String[]{"Clear", "clear" + time};
        }
        if (cloud < 0.5) {
            return new String[]{"Partly Cloudy", "partly-cloudy" + time};
        }
        if (cloud < 0.85) {
            return new String[]{"Mostly Cloudy", "partly-cloudy" + time};
        }
        return new String[]{"Overcast", "cloudy"};
    }

    /** Wind chill below 50 °F, a simple heat index above 80 °F. */
    private static double apparent(double t, double wind, double humidity) {
        if (t <= 50 && wind > 3) {
            double v = Math.pow(wind, 0.16);
            return 35.74 + 0.6215 * t - 35.75 * v + 0.4275 * t * v;
        }
        if (t >= 80) {
            return 0.5 * (t + 61 + (t - 68) * 1.2 + humidity * 100 * 0.094);
        }
        return t;
    }

    // ---- one day ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> day(LocalDate date) {
        long start = date.atStartOfDay(zone).toEpochSecond();
        long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<Map<String, Object>> hours = new ArrayList<>();
        for (long t = start; t < end; t += 3600) {
            hours.add(at(t));
        }
        Map<String, Object> min = hours.get(0), max = hours.get(0), wettest = hours.get(0);
        double apparentMax = -1000, uv = 0, precipProbability = 0, precipIntensity = 0;
        for (Map<String, Object> h : hours) {
            if (num(h, "temperature") < num(min, "temperature")) min = h;
            if (num(h, "temperature") > num(max, "temperature")) max = h;
            if (num(h, "precipIntensity") > num(wettest, "precipIntensity")) wettest = h;
            apparentMax = Math.max(apparentMax, num(h, "apparentTemperature"));
            uv = Math.max(uv, num(h, "uvIndex"));
            precipProbability = Math.max(precipProbability, num(h, "precipProbability"));
            precipIntensity += num(h, "precipIntensity") / hours.size();
        }
        double cloud = mean(hours, "cloudCover"), wind = mean(hours, "windSpeed"), humidity = mean(hours, "humidity");
        String[] look = look(cloud, precipIntensity, (String) wettest.get("precipType"), wind, humidity, true);
        long[] sunTimes = sunTimes(date);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", start);
        m.put("summary", look[0] + " throughout the day.");
        m.put("icon", look[1]);
        m.put("sunriseTime", sunTimes[0]);
        m.put("sunsetTime", sunTimes[1]);
        m.put("moonPhase", moonPhase(date.atTime(12, 0).atZone(zone).toEpochSecond()));
        m.put("precipIntensity", round(precipIntensity, 4));
        m.put("precipProbability", round(precipProbability, 2));
        // The day's type is taken from its wettest hour, so it is present even on a dry day, where
        // the real service would leave it out.
        m.put("precipType", wettest.get("precipType"));
        m.put("temperatureMin", min.get("temperature"));
        m.put("temperatureMinTime", min.get("time"));
        m.put("temperatureMax", max.get("temperature"));
        m.put("temperatureMaxTime", max.get("time"));
        m.put("apparentTemperatureMax", round(apparentMax, 2));
        m.put("dewPoint", round(mean(hours, "dewPoint"), 2));
        m.put("humidity", round(humidity, 2));
        m.put("pressure", round(mean(hours, "pressure"), 1));
        m.put("windSpeed", round(wind, 2));
        m.put("windBearing", hours.get(hours.size() / 2).get("windBearing"));
        m.put("cloudCover", round(cloud, 2));
        m.put("uvIndex", (long) uv);
        m.put("ozone", round(mean(hours, "ozone"), 1));
        return m;
    }

    /** Sunrise and sunset (epoch seconds); in polar night both at solar noon, in polar day the day's ends. */
    private long[] sunTimes(LocalDate date) {
        double[] sun = sunTerms(date.getDayOfYear());
        double phi = Math.toRadians(lat);
        double cosH = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(sun[0])) - Math.tan(phi) * Math.tan(sun[0]);
        long utcMidnight = date.atStartOfDay(ZoneId.of("UTC")).toEpochSecond();
        double noon = 720 - 4 * lng - sun[1];
        if (cosH < -1) {
            return new long[]{date.atStartOfDay(zone).toEpochSecond(), date.plusDays(1).atStartOfDay(zone).toEpochSecond() - 1};
        }
        double halfDay = cosH > 1 ? 0 : 4 * Math.toDegrees(Math.acos(cosH));
        return new long[]{utcMidnight + Math.round((noon - halfDay) * 60), utcMidnight + Math.round((noon + halfDay) * 60)};
    }

    /** Fraction of the lunation: 0 new moon, 0.5 full moon. */
    static double moonPhase(long time) {
        double lunations = (time - NEW_MOON) / 86400.0 / SYNODIC_MONTH;
        return round(lunations - Math.floor(lunations), 2);
    }

    // ---- helpers ----

    /** Smooth deterministic noise in [0, 1) over days, one stream per channel and place. */
    private double noise(int channel, double days) {
        return 0.7 * valueNoise(channel, days) + 0.3 * valueNoise(channel + 100, days * 4);
    }

    private double valueNoise(int channel, double x) {
        long i = (long) Math.floor(x);
        double f = x - i;
        f = f * f * (3 - 2 * f);
        return hash(channel, i) * (1 - f) + hash(channel, i + 1) * f;
    }

    private double hash(int channel, long i) {
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L + channel * 0x94D049BB133111EBL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-53;
    }

    private static double num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    private static double mean(List<Map<String, Object>> hours, String key) {
        double sum = 0;
        for (Map<String, Object> h : hours) {
            sum += num(h, key);
        }
        return sum / hours.size();
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double round(double v, int places) {
        double scale = Math.pow(10, places);
        return Math.round(v * scale) / scale;
    }
}

/*
 * Stand-in for the geocoding service behind the weather proxy (type 4: Google-geocoder-shaped
 * replies) and for the place an IP lookup reports. It knows only the places in places.txt beside
 * this file.
 */
package com.evlelor.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Places {

    /** Beyond this distance from every known place, a point has no address of its own. */
    static final double NEAR_KM = 1000;

    static final class Place {
        final String name, region, country, countryCode, zone;
        final double lat, lng;

        Place(String[] f) {
            name = f[0];
            region = f[1];
            country = f[2];
            countryCode = f[3];
            lat = Double.parseDouble(f[4]);
            lng = Double.parseDouble(f[5]);
            zone = f[6];
        }

        String formattedAddress() {
            return name.equals(region) ? name + ", " + country : name + ", " + region + ", " + country;
        }
    }

    private static List<Place> places;

    /** places.txt from the class path (stubs/ as a resource root), else from the file in stubs/. */
    static synchronized List<Place> all() {
        if (places != null) {
            return places;
        }
        List<Place> list = new ArrayList<>();
        try (InputStream in = open();
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    list.add(new Place(line.split("\\|")));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("place list not readable", e);
        }
        places = list;
        return places;
    }

    private static InputStream open() throws IOException {
        InputStream in = Places.class.getResourceAsStream("places.txt");
        return in != null ? in : new FileInputStream(new File("stubs/com/evlelor/standin/places.txt"));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The nearest known place within NEAR_KM, or null. */
    static Place nearest(double lat, double lng) {
        Place best = null;
        double bestKm = NEAR_KM;
        for (Place p : all()) {
            double km = distanceKm(lat, lng, p.lat, p.lng);
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    /** The nearest place's time zone, else a whole-hour zone from the longitude. */
    static ZoneId zoneFor(double lat, double lng) {
        Place p = nearest(lat, lng);
        if (p != null) {
            return ZoneId.of(p.zone);
        }
        int hours = (int) Math.round(lng / 15);
        return ZoneId.of(hours == 0 ? "Etc/GMT" : String.format(Locale.ROOT, "Etc/GMT%+d", -hours));
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Places whose name contains the query's first comma part; further parts ("Paris, France")
     * must appear in the region, country or country code.
     */
    static List<Place> search(String query) {
        String[] parts = fold(query).split("\\s*,\\s*");
        List<Place> found = new ArrayList<>();
        if (parts.length == 0 || parts[0].isEmpty()) {
            return found;
        }
        for (Place p : all()) {
            // Unlike a real geocoder, this stub does not parse streets or postcodes. It is a plain
            // substring test on the folded place name, so "par" matches "Paris".
            boolean match = fold(p.name).contains(parts[0]);
            String rest = fold(p.region + " " + p.country + " " + p.countryCode);
            for (int i = 1; match && i < parts.length; i++) {
                match = rest.contains(parts[i]);
            }
            if (match) {
                found.add(p);
            }
        }
        return found;
    }

    /** Google-geocoder-shaped reply for the given places. */
    static Map<String, Object> geocodeReply(List<Place> found) {
        List<Object> results = new ArrayList<>();
        for (Place p : found) {
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("lat", p.lat);
            location.put("lng", p.lng);
            Map<String, Object> geometry = new LinkedHashMap<>();
            geometry.put("location", location);
            // Google's geocoder sets location_type to ROOFTOP, RANGE_INTERPOLATED,
            // GEOMETRIC_CENTER or APPROXIMATE, depending on how precise the match is. This stub
            // always writes APPROXIMATE, even though each listed place has one exact point.
            geometry.put("location_type", "APPROXIMATE");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("address_components", Arrays.asList(
                    component(p.name, p.name, "locality"),
                    component(p.region, p.region, "administrative_area_level_1"),
                    component(p.country, p.countryCode, "country")));
            result.put("formatted_address", p.formattedAddress());
            result.put("geometry", geometry);
            // Google place ids are opaque tokens. Here the id is made from the folded name, so two
            // listed places with the same name get the same id.
            result.put("place_id", "standin." + fold(p.name).replace(' ', '-'));
            result.put("types", Arrays.asList("locality", "political"));
            results.add(result);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("results", results);
        // Google's geocoder can also answer INVALID_REQUEST, REQUEST_DENIED, OVER_QUERY_LIMIT and
        // other statuses. This stub only ever answers OK or ZERO_RESULTS.
        reply.put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return reply;
    }

    private static Map<String, Object> component(String longName, String shortName, String type) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("long_name", longName);
        c.put("short_name", shortName);
        c.put("types", Arrays.asList(type, "political"));
        return c;
    }

    private Places() {
    }
}

package com.evlelor.weather.live.local.util;

/**
 * ISO 3166-1 alpha-2 codes, as the IP lookup gives them in country_code.
 */
public class CountryCodes {

    /**
     * Countries and territories that give temperatures in °F.
     */
    public static final String[] COUNTRIES_FAHRENHEIT = {
            "US", "BS", "BZ", "KY", "PW", "LR", "FM", "MH",
            "PR", "GU", "VI", "AS", "MP"
    };

    /**
     * Countries and territories that give speeds in mph.
     */
    public static final String[] COUNTRIES_MPH = {
            "US", "GB", "LR", "MM", "BS", "BZ", "KY", "AG", "DM", "GD", "LC", "VC", "KN", "WS",
            "FK", "IM", "JE", "GG", "PR", "GU", "VI", "AS", "MP"
    };
}

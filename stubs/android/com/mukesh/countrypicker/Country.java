package com.mukesh.countrypicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the country picker library's Country, which no registry here serves: the ISO
 * countries that the platform knows, with their English names.
 */
public class Country {

    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
        }
        return countries;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

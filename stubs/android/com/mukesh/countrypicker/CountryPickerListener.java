package com.mukesh.countrypicker;

/**
 * Stand-in for the country picker library's listener: told which country was picked.
 */
public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}

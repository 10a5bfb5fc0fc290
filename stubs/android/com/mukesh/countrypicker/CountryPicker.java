package com.mukesh.countrypicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the country picker library, which no registry here serves: a dialog listing the
 * given countries by name. Picking one tells the listener its name and code; this stand-in holds
 * no dialling codes or flags, so those come as null and 0.
 */
public class CountryPicker extends DialogFragment {

    private static final String TITLE = "TITLE";

    private List<Country> countries = new ArrayList<>();
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setCountriesList(List<Country> countries) {
        this.countries = countries;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(TITLE))
                .setItems(names, (dialog, which) -> {
                    Country country = countries.get(which);
                    if (listener != null) {
                        listener.onSelectCountry(country.getName(), country.getCode(), null, 0);
                    }
                })
                .create();
    }
}

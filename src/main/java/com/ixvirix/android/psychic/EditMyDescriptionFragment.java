/*
 * Edits the psychic profile description: loads the current text into editText, tracks its length,
 * and saves the trimmed text as a PsychicRequestBody built with the one-argument constructor.
 * Loading, the counter and the save-and-confirm flow come from BaseEditFragment.
 */
package com.ixvirix.android.psychic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvirix.android.R;
import com.ixvirix.android.rest.pojo.request.user.PsychicRequestBody;
import com.ixvirix.android.rest.pojo.response.user.FullUser;
import com.ixvirix.android.utils.ErrorUtils;

public class EditMyDescriptionFragment extends BaseEditFragment {

    public static EditMyDescriptionFragment newInstance() {

        return new EditMyDescriptionFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.edit_description_fragment, container, false);
        setupToolbar(view);

        editText = view.findViewById(R.id.enter_descriptions);
        counter = view.findViewById(R.id.size_descriptions);
        // Installed before the profile loads, so text set by setInfo also passes through the
        // watcher.
        checkLength();
        ErrorUtils.checkInternetConnection(this::getProfile, getContext());
        // The text is read and trimmed at tap time, and the save runs only if the connectivity
        // check calls back.
        view.findViewById(R.id.btn_save_description)
                .setOnClickListener(v -> ErrorUtils.checkInternetConnection(
                        () -> updateProfile(new PsychicRequestBody(editText.getText().toString().trim())),
                        getContext()));
        return view;
    }

    @Override
    protected void setInfo(FullUser user) {
        editText.setText(user.getProfile().getDescription());
        // Sets the counter straight from the loaded text, e.g. 250 characters gives "250/1000".
        counter.setText(String.format("%s/1000", editText.length()));
    }
}

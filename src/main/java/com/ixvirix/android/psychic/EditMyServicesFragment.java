/*
 * Edits the psychic profile services text, following the same pattern as the description editor.
 * The current text is loaded into editText, its length is tracked, and the trimmed text is saved
 * as a PsychicRequestBody built with (false, text). Loading, the counter and the save-and-confirm
 * flow come from BaseEditFragment.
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

public class EditMyServicesFragment extends BaseEditFragment {

    public static EditMyServicesFragment newInstance() {

        return new EditMyServicesFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.edit_services_fragment, container, false);
        setupToolbar(view);

        editText = view.findViewById(R.id.enter_services);
        counter = view.findViewById(R.id.size_services);
        // The profile result is delivered on the main thread after this method returns, so the
        // watcher added next is in place before setInfo runs.
        ErrorUtils.checkInternetConnection(this::getProfile, getContext());
        checkLength();

        view.findViewById(R.id.btn_save_services)
                .setOnClickListener(v -> ErrorUtils.checkInternetConnection(
                        () -> updateProfile(new PsychicRequestBody(false, editText.getText().toString().trim())),
                        getContext()));

        return view;
    }

    @Override
    protected void setInfo(FullUser user) {
        editText.setText(user.getProfile().getServices());
        // Sets the counter straight from the loaded text, so it is right even before any edit.
        counter.setText(String.format("%s/1000", editText.length()));
    }
}

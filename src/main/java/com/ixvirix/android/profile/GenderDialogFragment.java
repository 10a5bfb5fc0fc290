/*
 * Dialog that lets the user pick male or female, highlighting the current choice with a coloured
 * border. It reports the choice through a static listener when OK is pressed. The starting value
 * comes from the fragment arguments. Tapping a button updates the held value and swaps the
 * highlight, and Cancel closes without reporting.
 */
package com.ixvirix.android.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvirix.android.R;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;

public class GenderDialogFragment extends DialogFragment {
    private static final String TAG = "GenderDialogFragment";
    /**
     * Static, so it is shared by every instance and must be set through setListener before OK is
     * pressed; the last caller to set it wins.
     */
    private static Listener listener;

    private String gender;
    private final String FEMALE = "female";
    private final String MALE = "male";

    public static GenderDialogFragment newInstance(String gender) {
        GenderDialogFragment fragment = new GenderDialogFragment();
        Bundle args = new Bundle();
        args.putString(Const.GENDER, gender);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.gender_dialog_fragment, null);
        View female = view.findViewById(R.id.btn_female);
        View male = view.findViewById(R.id.btn_male);
        if (getArguments() != null) {
            gender = getArguments().getString(Const.GENDER);
        }
        Log.d(TAG, "gender = " + gender);
        // Any value other than "male" or "female", including null, leaves both buttons
        // unhighlighted.
        if (MALE.equals(gender)) {
            male.setBackgroundResource(R.drawable.blue_border);
            female.setBackground(null);
        } else if (FEMALE.equals(gender)) {
            female.setBackgroundResource(R.drawable.pink_border);
            male.setBackground(null);
        }
        male.setOnClickListener(v -> {
            v.setBackgroundResource(R.drawable.blue_border);
            female.setBackground(null);
            gender = MALE;
        });
        female.setOnClickListener(v -> {
            v.setBackgroundResource(R.drawable.pink_border);
            male.setBackground(null);
            gender = FEMALE;
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT),
                (dialog, which) -> listener.updateGender(gender));
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // The dialog's buttons can be fetched only once it is shown, so their text size and
        // colours are adjusted in the show listener.
        dialog.setOnShowListener(d -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setTextSize(22);
            positive.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negative.setTextSize(22);
            negative.setTextColor(getResources().getColor(R.color.colorAccent));
        });
        return dialog;
    }

    public static void setListener(Listener listener) {
        GenderDialogFragment.listener = listener;
    }

    public interface Listener {
        void updateGender(String gender);
    }
}

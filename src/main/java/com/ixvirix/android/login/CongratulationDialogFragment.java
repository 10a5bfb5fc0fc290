/*
 * Shows a congratulations dialog whose layout depends on screen density, with a bold OK button
 * styled once the dialog is shown. Pressing OK opens FreeMessagesDialogFragment and then dismisses
 * this dialog, so the two dialogs appear one after the other.
 */
package com.ixvirix.android.login;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvirix.android.R;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;

public class CongratulationDialogFragment extends DialogFragment {

    public static CongratulationDialogFragment newInstance() {
        return new CongratulationDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        View view;
        // Screens denser than DENSITY_XHIGH (320 dpi) get the full layout and the rest get the
        // compact one.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi > DisplayMetrics.DENSITY_XHIGH) view = View.inflate(getContext(),R.layout.congratulations_dialog,null);
        else view = View.inflate(getContext(),R.layout.dialog_congratulations_small_screen,null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setView(view);
        // The OK label goes through ErrorUtils.changeFont with the bold font, so the button gets a
        // styled span rather than plain text.
        SpannableStringBuilder buttonName = ErrorUtils.changeFont(getContext().getString(android.R.string.ok), getContext(), Const.BOLD_FONT);

        alertDialog.setPositiveButton(buttonName,(dialogInterface, i) -> {
            // The next dialog is shown before this one is dismissed, while the fragment is still
            // attached and getFragmentManager is still available. A null tag means the new dialog
            // can't be looked up by tag later.
            FreeMessagesDialogFragment.newInstance().show(getFragmentManager(),null);
            this.dismiss();
        });
        AlertDialog dialog = alertDialog.create();
        // Styling waits for the show listener because getButton returns the button only after the
        // dialog has been shown.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextSize(22);
            button.setTextColor(getResources().getColor(R.color.colorAccent));
        });
        // Outside taps don't close the dialog, so it is left through OK or the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}

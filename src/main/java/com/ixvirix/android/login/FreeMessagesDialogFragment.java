package com.ixvirix.android.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvirix.android.R;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;

/**
 * Last dialog in the congratulation chain. OK has no listener, so pressing it only closes the
 * dialog through AlertDialog's default behaviour.
 */
public class FreeMessagesDialogFragment extends DialogFragment {

    public static FreeMessagesDialogFragment newInstance() {
        return new FreeMessagesDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        View view;
        // Screens denser than DENSITY_XHIGH (320 dpi) get the full layout and the rest get the
        // compact one.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi > DisplayMetrics.DENSITY_XHIGH) view = View.inflate(getContext(),R.layout.free_message_dialog,null);
        else view = View.inflate(getContext(),R.layout.dialog_free_msg_small_screen,null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setView(view);

        SpannableStringBuilder buttonName = ErrorUtils.changeFont(getContext().getString(android.R.string.ok), getContext(), Const.BOLD_FONT);
        alertDialog.setPositiveButton(buttonName,null);
        AlertDialog dialog = alertDialog.create();
        // The button exists only once the dialog is shown, so styling has to wait for the show
        // listener.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextSize(22);
            button.setTextColor(getResources().getColor(R.color.colorAccent));
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}

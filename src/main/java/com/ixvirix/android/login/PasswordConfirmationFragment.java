/*
 * Second step of a password reset: the user enters the PIN sent for the email passed in the
 * arguments, plus a new password twice. On click, the email is read from the arguments and the two
 * passwords are compared. If they match, the connection is checked and password, email and PIN go
 * to the reset-set API. On success a dialog confirms the change; its OK clears the session,
 * finishes the activity and starts StartActivity with GO_TO_LOGIN. A mismatch or a server error
 * shows a dialog and leaves the user on this screen.
 */
package com.ixvirix.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.request.auth.ResetPassRequest;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class PasswordConfirmationFragment extends BaseToolbarFragment {

    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Bound in initViews, which onCreateView calls before attaching the click listener that reads
     * them.
     */
    private EditText etConfirm, etPassword, etPIN;
    private Button btnChangePass;
    /**
     * Refreshed from the arguments on every click; it stays null when there are no arguments.
     */
    private String email;

    /**
     * The email travels in the arguments bundle under Const.EMAIL, so it is still there if the
     * fragment is recreated.
     */
    public static PasswordConfirmationFragment newInstance(String email) {

        PasswordConfirmationFragment fragment = new PasswordConfirmationFragment();
        Bundle bundle = new Bundle();
        bundle.putString(Const.EMAIL, email);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        this.initViews(rootView);

        // listeners
        btnChangePass.setOnClickListener(clicked -> {

            String confirm = etConfirm.getText().toString();
            String password = etPassword.getText().toString();
            String pin = etPIN.getText().toString();

            if (getArguments() != null) {
                email = getArguments().getString(Const.EMAIL);
            }

            // Only the password pair is checked locally; the PIN is sent as typed, even when
            // empty.
            if (checkFields(confirm,password))
                ErrorUtils.checkInternetConnection(() -> changePass(password,pin,email), getContext());
        });

        return rootView;
    }

    @Override
    public void onDestroy() {

        disposable.dispose();
        super.onDestroy();

    }

    private void changePass(String password, String pin, String email) {

        // The three-argument ResetPassRequest is built in the order password, email, PIN, while
        // ForgotFragment uses the email-only form.
        disposable.add(Api.getInstance().auth().resetPassSet(new ResetPassRequest(password, email, pin))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // Passing true makes this dialog's OK leave for the login screen instead of
                    // just closing.
                    seeDialog(getString(R.string.password_successfully_changed),getString(R.string.changed),true);
                    Utils.hideKeyboard(getContext(), getView());
                }, e -> {

                    Utils.showAlertDialog
                            (
                                    getString(R.string.try_again),
                                    ErrorUtils.getErrorMessage(Const.ERROR_RESET_PASSWORD_SET, ErrorUtils.errorParser(e).getCode(), getContext()),
                                    getContext()
                            ).show();
                }));
    }

    /**
     * The comparison is exact and case-sensitive: "abc" against "abc" passes, "abc" against "Abc"
     * shows the mismatch dialog and returns false, and two empty fields pass.
     */
    private boolean checkFields(String confirm, String password) {

        if (!confirm.equals(password)) {
            seeDialog(getString(R.string.the_new_password_dont_match),getString(R.string.try_again),false);
            return false;
        } else {
            return true;
        }
    }

    private void initViews(View rootView) {

        etPassword = rootView.findViewById(R.id.new_pass_forgot);
        etConfirm = rootView.findViewById(R.id.confirm_pass_forgot);
        etPIN = rootView.findViewById(R.id.pincode);
        btnChangePass = rootView.findViewById(R.id.btn_forgot_pass);

        // setup toolbar
        setupToolbar(rootView);
    }

    /**
     * The title and the message each take their own font.
     */
    private void seeDialog(String message, String title, final boolean finishToLogin) {

        // finishToLogin picks what OK does: true ends the session and restarts at login, false
        // only dismisses so the fields can be corrected.
        SpannableStringBuilder titleText = ErrorUtils.changeFont(title, getContext(), Const.MEDIUM_FONT);
        SpannableStringBuilder messageText = ErrorUtils.changeFont(message, getContext(), Const.LIGHT_FONT);
        SpannableStringBuilder buttonText = ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setPositiveButton(buttonText, (dialogInterface, i) -> {
            if (finishToLogin) {
                // The session is cleared before the start screen opens, so StartFragment's session
                // check finds none and doesn't jump straight to the main screens.
                App.getInstance().setSession(null);
                getActivity().finish();

                startActivity(new Intent(getContext(), StartActivity.class)
                        .putExtra(Const.GO_TO_LOGIN, true)
                );

            } else {
                // With false, only the dialog closes and the typed fields stay as they are.
                dialogInterface.dismiss();
            }
        }).setTitle(titleText)
                .setMessage(messageText)
                .create()
                .show();
    }
}

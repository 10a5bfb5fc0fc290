/*
 * Asks the server to send a password reset for an email the user types. The button first checks
 * the connection, then calls the reset API on an IO thread and handles the result on the main
 * thread. On success it hides the keyboard and replaces the container with
 * PasswordConfirmationFragment, carrying the same email and added to the back stack. On failure it
 * shows a retry dialog whose message is picked by error code. Requests live in a
 * CompositeDisposable that is disposed in onDestroy, so late responses don't reach a destroyed
 * fragment.
 */
package com.ixvirix.android.login;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.ErrorModel;
import com.ixvirix.android.rest.pojo.request.auth.ResetPassRequest;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ForgotFragment extends BaseToolbarFragment {

    /**
     * Holds every reset request started by this fragment. After onDestroy disposes it, RxJava
     * disposes anything added later straight away.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static ForgotFragment newInstance() {
        return new ForgotFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);

        EditText emailEditText = rootView.findViewById(R.id.et_forgot_pass_email);
        // The email is read when the button is clicked, not when the view is built, so the latest
        // text is sent. ErrorUtils.checkInternetConnection decides whether changePass runs.
        rootView.findViewById(R.id.btn_change_pass_by_email)
                .setOnClickListener(clicked -> ErrorUtils.checkInternetConnection(() ->
                        changePass(emailEditText.getText().toString()), getContext()));

        // setup toolbar
        setupToolbar(rootView, getString(R.string.forgot_password));
        return rootView;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void changePass(String email) {

        // A detached fragment has no context, and the callbacks below depend on one, so no request
        // is made.
        if (getContext() == null) return;

        disposable.add(Api.getInstance().auth().resetPass(new ResetPassRequest(email))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Log.d(TAG, "email = " + email);
                    Utils.hideKeyboard(getContext(), getView());
                    if (getActivity() != null) {
                        // Because the transaction goes on the back stack, back returns from the
                        // PIN screen to this email screen.
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, PasswordConfirmationFragment.newInstance(email))
                                .addToBackStack("PasswordConfirmation")
                                .commit();
                    }
                }, e -> {

                    // Returning without a context avoids building the dialog below on a detached
                    // fragment.
                    if (e == null) return;

                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // When the server sends no code, the localized "try again" text is used as the
                    // code instead.
                    ErrorModel error = ErrorUtils.errorParser(e);
                    // When the error can't be parsed into an ErrorModel, nothing is shown.
                    if (error != null) {
                        String code = getString(R.string.try_again);
                        if (error.getCode() != null) {
                            code = error.getCode();
                        }
                        // The message comes from the reset-password error table, looked up by the
                        // code chosen above.
                        Utils.showAlertDialog
                                (
                                        getString(R.string.try_again),
                                        ErrorUtils.getErrorMessage(Const.ERROR_RESET_PASSWORD, code, context),
                                        context
                                ).show();
                    }
                }));
    }
}

/*
 * Signs a user in and routes them by account type. The button checks the connection, then sends
 * email and password to the login API on an IO thread; on the main thread the response is stored
 * as the app session. Psychics go to PsychicMainActivity, and everyone else goes to MainActivity
 * with the serialized response, login markers and a free-message flag. The next activity starts in
 * a cleared task and this activity finishes. A separate link swaps in ForgotFragment on the back
 * stack.
 */
package com.ixvirix.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.psychic.PsychicMainActivity;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.request.auth.AuthRequest;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class LoginFragment extends BaseToolbarFragment {

    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Bound in onCreateView; the click handler reads their text at click time.
     */
    private EditText etEmail;
    private EditText etPassword;


    public static LoginFragment newInstance() {
        return new LoginFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // setup toolbar
        setupToolbar(view, getString(R.string.small_sign_in));

        etEmail = view.findViewById(R.id.et_email);
        etPassword = view.findViewById(R.id.et_password);

        view.findViewById(R.id.login_log_in).setOnClickListener(clicked -> ErrorUtils.checkInternetConnection(() -> {

            callLogInApi(etEmail.getText().toString(), etPassword.getText().toString());

        }, getContext()));

        // Added to the back stack so back returns from the reset screen to this login screen.
        view.findViewById(R.id.login_forgot_pass).setOnClickListener(clicked -> getFragmentManager().beginTransaction()
                .replace(R.id.container, ForgotFragment.newInstance())
                .addToBackStack(null)
                .commit());
        return view;
    }

    @Override
    public void onDestroy() {
        // Disposing cancels pending login calls, so their callbacks don't run against a destroyed
        // fragment.
        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    private void callLogInApi(String email, String password) {

        disposable.add(Api.getInstance().auth().login(new AuthRequest(email, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    // The session is stored before navigation, and the non-psychic branch later
                    // reads the free-message count back from this stored session.
                    App.getInstance().setSession(response);

                    String type = response.getUser().getType();

                    Utils.hideKeyboard(getContext(), getView());

                    Intent intent;
                    // Only an exact match with Const.PSYCHIC opens the psychic screen; any other
                    // type, including an unexpected one, goes to MainActivity.
                    if (type.equals(Const.PSYCHIC)) {
                        intent = new Intent(getContext(), PsychicMainActivity.class);
                    }else {
                        intent = new Intent(getContext(), MainActivity.class);
                        intent.putExtra(Const.JSON_USER_LOGIN, new Gson().toJson(response, LogInResponse.class));
                        intent.putExtra(Const.LOGIN, Const.LOGIN);
                        intent.putExtra(Const.SHOW_FLAG, false);

                        // For example, a count of 1 gives true, while 0 or 2 give false.
                        boolean freeMsg = App.getInstance()
                                .getSession()
                                .getUser()
                                .getFreeMessages() == 1;
                        // Pass whether the user has exactly one free message
                        intent.putExtra(Const.FREE_MSG, freeMsg);
                    }

                    // NEW_TASK together with CLEAR_TASK removes the existing activities in the
                    // task, so back can't return to the login screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    getActivity().finish();

                }, e -> {
                    // The parsed server code picks the text from the login error table in
                    // ErrorUtils.getErrorMessage.
                    Utils.hideKeyboard(getContext(), getView());
                    Utils.showAlertDialog
                            (
                                    getString(R.string.try_again),
                                    ErrorUtils.getErrorMessage(Const.ERROR_LOGIN, ErrorUtils.errorParser(e).getCode(), getContext()),
                                    getContext()
                            ).show();

                }));
    }
}

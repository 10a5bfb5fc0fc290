/*
 * Registers an account and then signs in with it. The form collects name, email, the password
 * twice and an optional gender chosen with two toggle views. The create button checks the
 * connection and calls callRegistrationApi. A matching password pair sends the register request;
 * on success logIn calls the login API, stores the session and opens MainActivity in a cleared
 * task with the serialized response and a registration marker. A password mismatch or a
 * registration error shows an error dialog picked by code, and a login error shows a toast with
 * the exception message.
 */
package com.ixvirix.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.request.auth.AuthRequest;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class SignupFragment extends BaseToolbarFragment {

    /**
     * Put on the MainActivity intent as both the extra key and its value.
     */
    public static final String REGISTRATION = "REGISTRATION";
    /**
     * Extra key under which logIn stores the login response as JSON.
     */
    public static final String JSON_USER_REGISTR = "JSON_USER_REGISTR";

    private final CompositeDisposable disposable = new CompositeDisposable();

    private EditText nameEdit, emailEdit, passwordEdit, confirmPasswordEdit;
    /**
     * Starts as Const.GENDER_UNSPECIFIED and changes only when a gender view is clicked; the last
     * click wins.
     */
    private String gender;

    public static SignupFragment newInstance() {
        return new SignupFragment();
    }

    public SignupFragment() {
        gender = Const.GENDER_UNSPECIFIED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        // setup toolbar
        setupToolbar(view,getString(R.string.create_account));

        this.initViews(view);
        this.initListeners(view);

        return view;
    }

    @Override
    public void onDestroy() {

        disposable.dispose();
        super.onDestroy();
    }

    private void initListeners(View view) {

        View btnMale = view.findViewById(R.id.btn_male);
        View btnFemale = view.findViewById(R.id.btn_female);

        // The two handlers keep at most one gender highlighted: each sets its own border and
        // clears the other view's background.
        btnMale.setOnClickListener(clicked -> {

            clicked.setBackgroundResource(R.drawable.blue_border);
            btnFemale.setBackground(null);
            // The value sent is the text of a string resource, not a Const value.
            gender = getString(R.string.male_small);
        });

        btnFemale.setOnClickListener(clicked -> {

            clicked.setBackgroundResource(R.drawable.pink_border);
            btnMale.setBackground(null);
            gender = getString(R.string.female_small);
        });

        // Field text is read at click time and passed in the order password, email, confirm, name,
        // matching callRegistrationApi's parameters.
        view.findViewById(R.id.btn_create_account).setOnClickListener(clicked ->

                ErrorUtils.checkInternetConnection(() -> callRegistrationApi(passwordEdit.getText().toString(), emailEdit.getText().toString(), confirmPasswordEdit.getText().toString(), nameEdit.getText().toString()), getContext()));
    }

    private void initViews(View view) {

        nameEdit = view.findViewById(R.id.name);
        emailEdit = view.findViewById(R.id.email);
        passwordEdit = view.findViewById(R.id.password);
        confirmPasswordEdit = view.findViewById(R.id.confirm_password);
    }

    private void callRegistrationApi(final String password, final String email, String confirmPassword, String name) {

        // A mismatch is caught here and no request is sent.
        if (confirmPassword.equals(password)) {

            // The four-argument AuthRequest is used here, in the order password, email, gender,
            // name; logIn uses the two-argument email-and-password form.
            disposable.add(Api.getInstance().auth().register(new AuthRequest(password, email, gender, name))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(user -> {
                        Utils.hideKeyboard(getContext(), getView());

                        // The account now exists, so if the connection is gone, the login waits
                        // behind the connection dialog's retry instead of being skipped.
                        if (Utils.checkNetworkConnection(getContext())) logIn(password, email);
                        else ErrorUtils.showErrorConnectionDialog(getContext(), () -> logIn(password, email));

                    }, e -> {
                        // Registration errors use the registration error table, looked up by the
                        // parsed server code.
                        Utils.hideKeyboard(getContext(), getView());
                        Utils.showAlertDialog
                                (
                                        getString(R.string.try_again),
                                        ErrorUtils.getErrorMessage(Const.ERROR_REGISTRATION, ErrorUtils.errorParser(e).getCode(), getContext()),
                                        getContext()
                                ).show();
                    }));

        } else {
            // For the local mismatch, the fixed code "9" is passed to the registration error
            // table.
            Utils.showAlertDialog
                    (
                            getString(R.string.try_again),
                            ErrorUtils.getErrorMessage(Const.ERROR_REGISTRATION, "9", getContext()),
                            getContext()
                    ).show();
        }
    }

    private void logIn(final String password, final String email) {

        disposable.add(Api.getInstance().auth().login(new AuthRequest(email, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Nothing happens when the fragment is detached, since finishing needs the
                    // host activity.
                    if (getActivity() != null) {
                        App.getInstance().setSession(response);
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.putExtra(JSON_USER_REGISTR, new Gson().toJson(response, LogInResponse.class));
                        intent.putExtra(REGISTRATION, REGISTRATION);
                        // SHOW_FLAG is true after registration, while plain login passes false.
                        intent.putExtra(Const.SHOW_FLAG, true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }, e -> Toast.makeText(getContext(), "error = " + e.getMessage(), Toast.LENGTH_LONG).show()));
    }
}

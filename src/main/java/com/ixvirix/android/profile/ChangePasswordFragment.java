/*
 * Lets a signed-in user change their password. The button handler reads three fields and requires
 * the new and confirmation values to match. After a connectivity check, it sends the old and new
 * values with the session access token. The request runs on an IO thread and its result is handled
 * on the main thread. Success shows a dialog whose OK button pops this screen off the back stack;
 * failure first tries a token refresh that re-runs the same request.
 */
package com.ixvirix.android.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.ErrorModel;
import com.ixvirix.android.rest.pojo.request.auth.ChangePassRequest;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ChangePasswordFragment extends BaseToolbarFragment {

    private EditText oldPass;
    private EditText newPass;
    private EditText confirmPass;
    /**
     * Holds every request subscription, including retries added through the token-refresh helper,
     * so disposing it in onDestroy cancels work still in flight.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password_confirmation, container, false);
        // Views must be looked up before listeners are attached, because the click handler reads
        // the three fields stored here.
        initViews(view);
        setupToolbar(view);
        initListeners(view);
        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void initListeners(View view) {
        view.findViewById(R.id.btn_change_pass).setOnClickListener(v -> {
            // Texts are read at click time, and the old password is sent as typed without any
            // local check.
            String oldPassTxt = oldPass.getText().toString();
            String newPassTxt = newPass.getText().toString();
            String confirmPassTxt = confirmPass.getText().toString();
            if (checkFields(newPassTxt, confirmPassTxt)) {
                ErrorUtils.checkInternetConnection(() -> changePass(new ChangePassRequest(oldPassTxt, newPassTxt)), getContext());
            }
        });
    }

    private void changePass(ChangePassRequest changePassRequest) {
        String token = App.getInstance().getSession().getAccessToken();
        disposable.add(Api.getInstance().auth().changePass(token, changePassRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    showSuccessDialog().show();
                    Utils.hideKeyboard(getContext(), getView());
                }, throwable -> {
                    ErrorModel errorModel = ErrorUtils.errorParser(throwable);
                    Utils.hideKeyboard(getContext(), getView());
                    // The refresh helper is handed this same call as its retry, so a rejected
                    // request can be sent again with the original request object. Only when the
                    // helper returns false is the error dialog shown, with text chosen from the
                    // parsed error code.
                    if (!Utils.checkAndRefreshAccessToken(getActivity(), errorModel, disposable, () -> changePass(changePassRequest))) {
                        Utils.showAlertDialog(getString(R.string.try_again), ErrorUtils.getErrorMessage(Const.ERROR_CHANGE_PASSWORD, errorModel.getCode(),
                                getContext()), getContext()).show();
                    }
                }));
    }

    private AlertDialog showSuccessDialog() {
        return new AlertDialog.Builder(getContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.password_changed), getContext(), Const.MEDIUM_FONT))
                .setMessage(ErrorUtils.changeFont(getString(R.string.password_successfully_changed), getContext(),
                        Const.LIGHT_FONT))
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT),
                        (dialog, which) -> {
                            getFragmentManager().popBackStack();
                            dialog.dismiss();
                        }).create();
    }

    /**
     * Returns false and shows the mismatch message when the two new-password texts differ. For
     * example, "abc" against "abd" stops the request, while two empty strings pass.
     */
    private boolean checkFields(String newPassTxt, String confirmPassTxt) {
        if (!newPassTxt.equals(confirmPassTxt)) {
            Utils.showAlertDialog(getString(R.string.try_again), ErrorUtils.getErrorMessage(Const.ERROR_CHANGE_PASSWORD, "5", getContext()), getContext()).show();
            return false;
        }
        return true;
    }

    private void initViews(View view) {
        oldPass = view.findViewById(R.id.old_password);
        newPass = view.findViewById(R.id.new_pass);
        confirmPass = view.findViewById(R.id.confirm_password);
    }
}

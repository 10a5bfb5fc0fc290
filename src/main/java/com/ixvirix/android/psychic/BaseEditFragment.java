/*
 * Base for the psychic profile text editors. getProfile loads the profile and hands it to the
 * subclass's setInfo, checkLength keeps counter in step with editText, and updateProfile sends a
 * PsychicRequestBody. Subclasses must assign editText and counter before calling checkLength. All
 * requests go into the disposable that is created in onCreate and disposed in onDestroy. Failed
 * loads and saves go to Utils.checkAndRefreshAccessToken with the same call as the retry.
 */
package com.ixvirix.android.psychic;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.request.user.PsychicRequestBody;
import com.ixvirix.android.rest.pojo.response.user.FullUser;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public abstract class BaseEditFragment extends BaseToolbarFragment {
    /**
     * Created in onCreate rather than at declaration, so requests can only be made between
     * onCreate and onDestroy.
     */
    protected CompositeDisposable disposable;

    protected EditText editText;
    protected TextView counter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposable = new CompositeDisposable();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the soft keyboard while the editor's view is being torn down.
        Utils.hideKeyboard(getContext(), getView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposable.dispose();
        disposable.clear();
    }

    protected void checkLength() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length over 1000, e.g. "42/1000"; this updates the display
                // only and does not limit input.
                counter.setText(String.format("%s/1000", s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * On success a dialog confirms the save and its OK pops the back stack, returning to the
     * previous screen; on failure the retry lambda resends the same body.
     */
    protected void updateProfile(PsychicRequestBody body) {
        disposable.add(
                Api.getInstance()
                        .user()
                        .updatePsychic(App.getInstance().getSession().getAccessToken(), body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> {
                            // Built from getContext when the response arrives on the main thread.
                            new AlertDialog.Builder(getContext())
                                    .setTitle(ErrorUtils.changeFont(getString(R.string.changed_saved), getContext(), Const.MEDIUM_FONT))
                                    .setMessage(ErrorUtils.changeFont(getString(R.string.changes_saved_successfully), getContext(), Const.LIGHT_FONT))
                                    .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT), (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        getFragmentManager().popBackStack();
                                    })
                                    .create()
                                    .show();
                        }, e -> Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, () -> updateProfile(body))));

    }

    protected void getProfile() {
        disposable.add(
                Api.getInstance()
                        .user()
                        .getPsychicProfile(App.getInstance().getSession().getAccessToken())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::setInfo, this::onGetProfileError));
    }

    /**
     * Receives the loaded user on the main thread; implementations fill editText and set counter
     * from it.
     */
    protected abstract void setInfo(FullUser user);

    private void onGetProfileError(final Throwable e) throws Exception {
        Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, this::getProfile);
    }
}

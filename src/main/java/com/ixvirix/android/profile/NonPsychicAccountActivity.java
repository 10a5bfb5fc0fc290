/*
 * Shows the signed-in user's name and email, and offers logout, account deletion, the
 * birth-profile and password editors, and a support email. Logout and deletion each pass through a
 * confirmation dialog, then a connectivity check, then a network call. On success that call clears
 * the app-wide session, calls Messenger.release and restarts at StartActivity. Every subscription
 * goes into one CompositeDisposable that onDestroy disposes. A failed call may refresh the access
 * token and rerun the same method. The two editors are fragments pushed onto the back stack inside
 * my_acc_container.
 */
package com.ixvirix.android.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseActivity;
import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.Messenger;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class NonPsychicAccountActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = NonPsychicAccountActivity.class.getSimpleName();
    /**
     * Holds the device-info, logout and delete subscriptions so onDestroy can cancel any still in
     * flight; RxJava disposes anything added after dispose at once.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_psychic_account);

        final TextView name = findViewById(R.id.user_name);
        final TextView email = findViewById(R.id.user_email);
        final Button logout = findViewById(R.id.btn_logout);
        final Button removeBtn = findViewById(R.id.btn_remove_account);

        // Read once at creation; when there is no session or no user, the name and email views
        // keep their layout text and the delete button stays visible.
        final LogInResponse session = App.getInstance().getSession();
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (session != null && session.getUser() != null) {
            name.setText(session.getUser().getName());
            email.setText(session.getUser().getEmail());
            // Hides delete for users whose type equals Const.PSYCHIC; getType must not return null
            // here, or equals throws.
            if (session.getUser().getType().equals(Const.PSYCHIC))
                removeBtn.setVisibility(View.GONE);
        }

        logout.setOnClickListener(v -> logoutDialog());
        removeBtn.setOnClickListener(v -> deleteAccountDialog());

        LinearLayout editBirthProfile = findViewById(R.id.edit_birth_profile);
        LinearLayout changePassword = findViewById(R.id.change_password);
        LinearLayout emailSupport = findViewById(R.id.email_support);

        editBirthProfile.setOnClickListener(this);
        changePassword.setOnClickListener(this);
        emailSupport.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled above acts like the back key; any other item returns false so it is
        // handled elsewhere.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void logoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(ErrorUtils.changeFont(getString(R.string.logout_question), this, Const.MEDIUM_FONT))
                .setMessage(ErrorUtils.changeFont(getString(R.string.are_you_sure_you_want_to_logout), this, Const.LIGHT_FONT))
                .setNegativeButton(ErrorUtils.changeFont(getString(R.string.cancel), this, Const.BOLD_FONT), null)
                .setPositiveButton(ErrorUtils.changeFont(getString(R.string.yes), this, Const.BOLD_FONT), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // The logout request starts only if ErrorUtils.checkInternetConnection runs
                    // the callback; the dialog is already dismissed either way.
                    ErrorUtils.checkInternetConnection(this::performLogout, this);
                })
                .create()
                .show();
    }

    private void deleteAccountDialog() {
        new AlertDialog.Builder(this)
                .setTitle(ErrorUtils.changeFont(getString(R.string.delete_question), this, Const.MEDIUM_FONT))
                .setMessage(ErrorUtils.changeFont(getString(R.string.are_you_sure_you_want_to_delete_account), this, Const.LIGHT_FONT))
                .setNegativeButton(ErrorUtils.changeFont(getString(R.string.cancel), this, Const.BOLD_FONT), null)
                .setPositiveButton(ErrorUtils.changeFont(getString(R.string.yes), this, Const.BOLD_FONT), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    ErrorUtils.checkInternetConnection(this::deleteAcount, this);
                })
                .create()
                .show();
    }

    /**
     * Sends device info with a null argument through the same disposable, then posts logout with
     * the current access token, so getSession must not be null when this runs.
     */
    private void performLogout() {
        Utils.updateDeviceInfo(this, null, disposable);
        disposable.add(Api.getInstance().auth().logout(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                            // RESULT_OK tells a caller that started this screen for a result that
                            // the session ended.
                            setResult(RESULT_OK);

                            // The session is cleared before StartActivity starts, so the next
                            // screen finds no signed-in user; finish then takes this screen off
                            // the task.
                            App.getInstance().setSession(null);
                            Log.d(TAG, "Session == null = " + (App.getInstance().getSession() == null));
                            Messenger.release();
                            Intent intent = new Intent(this, StartActivity.class);
                            startActivity(intent);
                            this.finish();
                        }
                        , this::onLogoutError));
    }

    private void onLogoutError(final Throwable e) throws Exception {
        // When the helper reports that it handled the error, for example by refreshing the token,
        // it is handed performLogout as the retry and no toast is shown; otherwise the raw message
        // is shown.
        if (Utils.checkAndRefreshAccessToken(this, e, disposable, this::performLogout)) {
            return;
        }
        Toast.makeText(this, "error = " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Follows the same steps as performLogout but calls deleteAccount; success likewise clears the
     * session and returns to StartActivity.
     */
    private void deleteAcount() {
        Utils.updateDeviceInfo(this, null, disposable);
        disposable.add(Api.getInstance().auth().deleteAccount(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                            setResult(RESULT_OK);

                            App.getInstance().setSession(null);
                            Log.d(TAG, "Session == null = " + (App.getInstance().getSession() == null));
                            Messenger.release();
                            Intent intent = new Intent(this, StartActivity.class);
                            startActivity(intent);
                            this.finish();
                        }
                        , e -> {
                            // Passes deleteAcount itself as the retry, so a handled token error
                            // reruns the whole deletion including the device-info update.
                            if (Utils.checkAndRefreshAccessToken(this, e, disposable, this::deleteAcount)) {
                                return;
                            }
                            Toast.makeText(this, "error = " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }));
    }

    @Override
    public void onClick(View view) {
        // Any exception from the three branches is printed and swallowed, such as
        // ActivityNotFoundException when no app handles mailto, or a null session in the support
        // branch.
        try {
            switch (view.getId()) {
                case R.id.edit_birth_profile: {
                    // add keeps this screen's views under the editor, while change_password uses
                    // replace; both go on the back stack, so back returns here.
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.my_acc_container, EditProfileFragment.newInstance(false))
                            .addToBackStack(null)
                            .commit();
                    break;
                }
                case R.id.change_password: {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.my_acc_container, ChangePasswordFragment.newInstance())
                            .addToBackStack(null)
                            .commit();
                    break;
                }
                case R.id.email_support: {
                    String releaseVersion = Build.VERSION.INCREMENTAL;
                    String model = Build.MODEL;
                    String androidVersion = "API " + Build.VERSION.SDK_INT;

                    String nameAfterBreak = App.getInstance().getSession().getUser().getName();
                    String email = App.getInstance().getSession().getUser().getEmail();
                    // The subject and body are query parameters of a mailto URI; the body ends
                    // with the user's name and email, the device model, the build incremental, the
                    // API level and the text "v2.6 (60)".
                    Uri uri = Uri.parse("mailto:helpdesk@support.example?subject="
                            + getString(R.string.support_subject)
                            + "&body=Dear Support, \n\n\n\n\n\nThanks, \n"
                            + nameAfterBreak + "\n\n"
                            + email + "\n"
                            + model + ", "
                            + releaseVersion + ", "
                            + androidVersion + "\n"
                            + String.format("v%s (%s)", "2.6", 60));


                    // ACTION_SENDTO with mailto data is matched only by apps that handle mailto
                    // links.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(uri);

                    startActivity(emailIntent);
                    Utils.hideKeyboard(this, findViewById(R.id.my_acc_container));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows the signed-in psychic's own account screen. It shows the name and email from the session,
 * plus a read-only star rating and the current per-question price, both fetched from the psychic
 * profile endpoint. Its buttons open other screens or run logout, account deletion and price
 * changes. Each network call is added to the shared CompositeDisposable, runs on the io scheduler,
 * delivers on the main thread, and on error passes a retry callback to
 * Utils.checkAndRefreshAccessToken. The price is kept twice, as the text in price and as the index
 * priceId: getPsychicProfile sets both from the server, and showPriceDialog uses priceId as the
 * preselected choice and writes it back before updatePsychic sends it.
 */
package com.ixvirix.android.psychic;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.profile.ChangePasswordFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.Messenger;
import com.ixvirix.android.rest.pojo.request.user.PsychicRequestBody;
import com.ixvirix.android.rest.pojo.response.user.User;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class PsychicProfileFragment extends BaseToolbarFragment {

    /**
     * Holds every request started here; once onDestroy disposes it, late responses are dropped and
     * RxJava disposes any retry added afterwards at once.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private TextView price;
    /**
     * Index of the selected price option, 0 for the nine-dollar choice and 1 for the
     * fifteen-dollar one; it stays 0 until getPsychicProfile matches a known rate.
     */
    private int priceId;

    public static PsychicProfileFragment newInstance() {


        return new PsychicProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Screens denser than DENSITY_XHIGH (320 dpi) get the regular layout, so a 480 dpi device
        // takes this branch while a 320 dpi one gets the small-screen layout; both layouts must
        // define the same view ids, since everything below looks them up by id.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH) {
            view = inflater.inflate(R.layout.fragment_psychic_account, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_psychic_account_small_screen, container, false);
        }
        setupToolbar(view);
        ((TextView) view.findViewById(R.id.user_name)).setText(App.getInstance().getSession().getUser().getName());
        ((TextView) view.findViewById(R.id.user_email)).setText(App.getInstance().getSession().getUser().getEmail());
        // The rating and the price come from two separate requests to the same profile endpoint,
        // each started only if its connection check passes.
        ErrorUtils.checkInternetConnection(() -> fillRating(view.findViewById(R.id.psychic_acc_stars)), getContext());

        price = view.findViewById(R.id.price);
        ErrorUtils.checkInternetConnection(this::getPsychicProfile, getContext());
        initListeners(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests before the fragment goes, and the clear that follows leaves the
        // container empty.
        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    /**
     * The rating arrives as a string and is parsed as a double, so a value of 4.5 shows four and a
     * half stars.
     */
    private void fillRating(final MaterialRatingBar view) {
        disposable.add(Api.getInstance()
                .user()
                .getPsychicProfile(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullUser -> {
                    view.setRating((float) Double.parseDouble(fullUser.getProfile().getRating()));
                    // Makes the bar display-only, so touching it cannot change the shown rating.
                    view.setIsIndicator(true);
                }, throwable -> {
                    Log.d(TAG, "error = " + throwable.getMessage());
                    // The retry callback reloads the rating onto the same bar after the helper
                    // refreshes the token.
                    Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, () -> fillRating(view));
                }));
    }

    /**
     * On success it tears the session down exactly as logout does.
     */
    private void deleteUserAccount() {
        disposable.add(Api.getInstance()
                .auth()
                .deleteAccount(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The session is cleared and Messenger released before StartActivity starts,
                    // so the next screen starts with no signed-in user.
                    App.getInstance().setSession(null);
                    Messenger.release();
                    startActivity(new Intent(getContext(), StartActivity.class));
                    // Finishing the host activity removes this screen, so Back cannot return to an
                    // account that is signed out.
                    getActivity().finish();
                }, throwable -> {
                    // A true result means the helper took over the error, for example by retrying
                    // after a token refresh, so no toast is shown; otherwise the message appears
                    // as a long toast.
                    if (Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, this::deleteUserAccount)){
                        return;
                    }
                    Toast.makeText(getContext(), "error = " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }
    private void logout() {
        // Device info is sent with a null value first, while the session and its token are still
        // in place; the session is cleared only after logout succeeds.
        Utils.updateDeviceInfo(getActivity(),null, disposable);
        disposable.add(Api.getInstance()
                .auth()
                .logout(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    App.getInstance().setSession(null);
                    Messenger.release();
                    startActivity(new Intent(getContext(), StartActivity.class));
                    getActivity().finish();
                }, throwable -> {
                    if (Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, this::logout)){
                        return;
                    }
                    Toast.makeText(getContext(), "error = " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Cancel only closes the dialog; Yes dismisses it and then runs logout if the connection check
     * passes.
     */
    private void logoutDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.logout_question), getContext(), Const.MEDIUM_FONT))
                .setMessage(ErrorUtils.changeFont(getString(R.string.are_you_sure_you_want_to_logout), getContext(), Const.LIGHT_FONT))
                .setNegativeButton(ErrorUtils.changeFont(getString(R.string.cancel), getContext(), Const.BOLD_FONT), null)
                .setPositiveButton(ErrorUtils.changeFont(getString(R.string.yes), getContext(), Const.BOLD_FONT), (dialog, which) -> {
                    dialog.dismiss();
                    ErrorUtils.checkInternetConnection(this::logout, getContext());
                }).create().show();
    }
    /**
     * Built like logoutDialog, but Yes leads to deleteUserAccount.
     */
    private void deleteAccountDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.delete_question), getContext(), Const.MEDIUM_FONT))
                .setMessage(ErrorUtils.changeFont(getString(R.string.are_you_sure_you_want_to_delete_account), getContext(), Const.LIGHT_FONT))
                .setNegativeButton(ErrorUtils.changeFont(getString(R.string.cancel), getContext(), Const.BOLD_FONT), null)
                .setPositiveButton(ErrorUtils.changeFont(getString(R.string.yes), getContext(), Const.BOLD_FONT), (dialog, which) -> {
                    dialog.dismiss();
                    ErrorUtils.checkInternetConnection(this::deleteUserAccount, getContext());
                }).create().show();
    }

    /**
     * The delete and logout buttons check the connection before they even show their dialogs, the
     * editing rows push a new screen through showFragment, and the price row opens the price
     * dialog.
     */
    private void initListeners(View view) {
        view.findViewById(R.id.btn_delete_account).setOnClickListener(v -> ErrorUtils.checkInternetConnection(this::deleteAccountDialog, getContext()));
        view.findViewById(R.id.btn_logout_psychic).setOnClickListener(v -> ErrorUtils.checkInternetConnection(this::logoutDialog, getContext()));
        view.findViewById(R.id.change_password).setOnClickListener(v -> showFragment(ChangePasswordFragment.newInstance()));
        view.findViewById(R.id.edit_my_services).setOnClickListener(v -> showFragment(EditMyServicesFragment.newInstance()));
        view.findViewById(R.id.edit_my_description).setOnClickListener(v -> showFragment(EditMyDescriptionFragment.newInstance()));
        view.findViewById(R.id.set_question_price).setOnClickListener(v -> showPriceDialog());
        view.findViewById(R.id.view_my_earnings).setOnClickListener(v -> showFragment(ViewMyEarningsFragment.newInstance()));
        User user = App.getInstance().getSession().getUser();
        // The delete button is hidden when the session user's type equals Const.PSYCHIC; a null
        // user leaves it visible.
        if (user != null && user.getType().equals(Const.PSYCHIC)) {
            view.findViewById(R.id.btn_delete_account).setVisibility(View.GONE);
        }

    }

    private void showPriceDialog() {
        // A one-element array lets the list lambda change the pending choice. It starts at
        // priceId, so OK without touching the list keeps the current price, and closing the dialog
        // without OK leaves priceId unchanged.
        int[] selected = {priceId};
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(new CharSequence[]{getString(R.string.nine_dollars), getString(R.string.fifteen_dollars)}, priceId, (dialog, which) -> selected[0] = which)
                .setTitle(ErrorUtils.changeFont(getString(R.string.set_question_price_usd), getContext(), Const.MEDIUM_FONT))
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT), (dialog, which) -> {
                    Utils.showAlertDialog(getString(R.string.question_price_changed), getString(R.string.question_price_changed_successfully), getContext()).show();

                    // The list holds just two items, so the index is 0 or 1 and one of the two
                    // cases matches.
                    switch (selected[0]) {
                        case 0:
                            price.setText(getString(R.string.nine_dollars));
                            break;
                        case 1:
                            price.setText(getString(R.string.fifteen_dollars));
                            break;
                    }
                    priceId = selected[0];
                    // The server rate is the index plus one: choice 0 sends rate 1, and choice 1
                    // sends rate 2.
                    ErrorUtils.checkInternetConnection(() -> updatePsychic(priceId + 1), getContext());

                }).create().show();

    }

    /**
     * Adds rather than replaces, so this screen stays underneath in main_container; the back-stack
     * entry lets Back pop the new screen and show this one again.
     */
    private void showFragment(BaseToolbarFragment fragment) {
        getFragmentManager()
                .beginTransaction()
                .add(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void getPsychicProfile() {
        disposable.add(Api.getInstance()
                .user()
                .getPsychicProfile(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullUser -> {
                    // The iOS rate is checked first, and a value of 1 or 2 settles the price by
                    // itself. Only when it is neither is the Android rate read, with 3 meaning
                    // nine dollars and 4 fifteen. Any other pair, such as two empty fields, leaves
                    // the text and priceId as they were.
                    if ("1".equals(fullUser.getProfile().getPerMessageRateIos())) {
                        price.setText(getString(R.string.nine_dollars));
                        priceId = 0;
                    } else if ("2".equals(fullUser.getProfile().getPerMessageRateIos())) {
                        price.setText(getString(R.string.fifteen_dollars));
                        priceId = 1;
                    } else if ("3".equals(fullUser.getProfile().getPerMessageRateAndroid())) {
                        price.setText(getString(R.string.nine_dollars));
                        priceId = 0;
                    } else if ("4".equals(fullUser.getProfile().getPerMessageRateAndroid())) {
                        price.setText(getString(R.string.fifteen_dollars));
                        priceId = 1;
                    }
                }, e -> {
                    Log.d(TAG, "error = " + e.getMessage());
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, this::getPsychicProfile);
                }));
    }

    /**
     * Takes rate 1 or 2 from showPriceDialog and sends both platform rates in one request; a
     * successful response is only logged.
     */
    private void updatePsychic(final int rate) {
        PsychicRequestBody requestBody = new PsychicRequestBody();
        // Android rate ids are the iOS ids shifted by two
        requestBody.setPerMessageRateIos(rate + "");
        // For rate 2 this sends iOS 2 and Android 4, which getPsychicProfile reads back as the
        // fifteen-dollar choice with priceId 1.
        requestBody.setPerMessageRateAndroid((rate + 2) + "");
        disposable.add(Api.getInstance()
                .user()
                .updatePsychic(App.getInstance().getSession().getAccessToken(), requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(profile -> Log.d(TAG, "updatePsychic: "), e -> {
                    // Retries with the same rate after the helper refreshes the token.
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, () -> updatePsychic(rate));
                    Log.d(TAG, "error = " + e.getMessage());
                }));

    }
}

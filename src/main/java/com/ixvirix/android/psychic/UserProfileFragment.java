/*
 * Shows another user's profile details, looked up by UUID: city, gender, birth date and time, and
 * country of birth. newInstance stores the UUID and a title word in the arguments. onCreateView
 * reads them, builds the toolbar title, binds the five text views and starts the request, whose
 * result fills the views on the main thread.
 */
package com.ixvirix.android.psychic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.user.FullUser;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class UserProfileFragment extends BaseToolbarFragment {

    /**
     * Argument keys written by newInstance and read by onCreateView, so both sides must use these
     * constants.
     */
    private static final String USER_UUID = "USER_UUID";
    private static final String SCREEN_TITLE = "SCREEN";
    private TextView city;
    private TextView gender;
    private TextView date;
    private TextView time;
    private TextView country;
    private CompositeDisposable disposable;
    private String userUuid;

    public static UserProfileFragment newInstance(String uuid, String screenTitle) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putString(USER_UUID, uuid);
        args.putString(SCREEN_TITLE, screenTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_descriptions, container, false);
        // Each new view gets a new container, and onDestroy disposes it, cancelling any request
        // still in flight.
        disposable = new CompositeDisposable();
        // Without arguments the title stays empty and userUuid stays null, and that null is still
        // passed to the request below.
        String title = "";
        if (getArguments() != null) {
            userUuid = getArguments().getString(USER_UUID);
            title = getArguments().getString(SCREEN_TITLE);
        }

        // The title word comes first, then a space, then the profile string, so a title X gives X
        // followed by the profile label.
        setupToolbar(rootView, String.format("%s %s", title, getString(R.string.profile)));
        initView(rootView);
        ErrorUtils.checkInternetConnection(() -> getPsychicProfileByUuid(userUuid), getContext());
        return rootView;
    }

    /**
     * Fetches through getNonPsychicProfileByUUID with the session token and the given UUID; on
     * error the token helper gets a retry for the same UUID.
     */
    private void getPsychicProfileByUuid(String uuid) {
        // A successful response must pass one more connection check before fillFields copies its
        // values.
        disposable.add(Api.getInstance()
                .user()
                .getNonPsychicProfileByUUID(App.getInstance().getSession().getAccessToken(), uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullUser -> ErrorUtils
                                .checkInternetConnection(() -> fillFields(fullUser), getContext())
                        , throwable -> Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, () -> getPsychicProfileByUuid(uuid))));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and cancels any pending request as the fragment is destroyed.
        disposable.dispose();
        disposable.clear();
    }

    private void initView(View rootView) {
        city = rootView.findViewById(R.id.user_city_description);
        gender = rootView.findViewById(R.id.user_gender_description);
        date = rootView.findViewById(R.id.user_date_of_birth_description);
        time = rootView.findViewById(R.id.user_time_of_birth_description);
        country = rootView.findViewById(R.id.user_country_of_birth_description);
    }

    /**
     * Copies the five profile strings into the views as they are, with no formatting; initView
     * must run first so that the fields are bound.
     */
    private void fillFields(FullUser fullUser) {
        gender.setText(fullUser.getProfile().getGender());
        date.setText(fullUser.getProfile().getBirthDate());
        time.setText(fullUser.getProfile().getBirthTime());
        city.setText(fullUser.getProfile().getBirthStateCity());
        country.setText(fullUser.getProfile().getBirthCountry());
    }

}

/*
 * Shows and edits the birth profile (gender, birth date and time, country, city) and saves it to
 * the server. The fragment hides itself in onCreate, loads the profile with the session token,
 * fills the fields and only then shows itself. Field listeners are attached when the view is
 * created while hidden, and again whenever the fragment becomes visible. Saving converts the shown
 * 12-hour time back to 24-hour form and sends only the non-empty fields. The skip flag decides
 * whether empty fields are allowed and whether a congratulation dialog follows.
 */
package com.ixvirix.android.profile;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.login.CongratulationDialogFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.request.user.UserRequestBody;
import com.ixvirix.android.rest.pojo.response.user.Profile;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.HttpException;

public class EditProfileFragment extends BaseToolbarFragment implements GenderDialogFragment.Listener {
    /**
     * Birth time is exchanged with the server as 24-hour "HH:mm" and shown as 12-hour "hh:mm a",
     * and fillFields and saveProfile convert between the two. For example, "14:30" is shown as
     * "02:30 PM" in an English locale.
     */
    private static final SimpleDateFormat TIME_FORMAT_24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat TIME_FORMAT_12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    private final CompositeDisposable disposable = new CompositeDisposable();

    private EditText genderEdit;
    private EditText dateEdit;
    private EditText timeEdit;
    private EditText countryEdit;
    private EditText cityEdit;
    private String gender;
    /**
     * Main-thread handler whose queued callbacks and messages are all cleared in onDestroy.
     */
    private Handler handler;
    private Switch dontKnowTimeSwitch;
    private View view;
    /**
     * Optional callback invoked from onPause, so the host can change the window's soft input mode.
     */
    private Listener listener;
    /**
     * True unless newInstance is given false. When true, the skip button is active and saving
     * accepts empty fields.
     */
    private boolean skip = true;

    public static EditProfileFragment newInstance(boolean skip) {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(Const.SKIP_FLAG, skip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        if (getArguments() != null) {
            skip = getArguments().getBoolean(Const.SKIP_FLAG);
        }
        // The fragment starts hidden and is shown by requestData only after a successful load, so
        // the form appears with the loaded values rather than empty.
        getFragmentManager().beginTransaction().hide(this).commit();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_profile_new, container, false);
        setupToolbar(view, null);
        initViews(view);
        // When the fragment is already hidden, listeners are attached now; onHiddenChanged
        // attaches them again when it is shown. Setting a listener a second time only replaces the
        // earlier one.
        if (isHidden()) {
            initListeners(view);
        }
        ErrorUtils.checkInternetConnection(this::requestData, getContext());
        return view;
    }

    @Override
    public void onResume() {
        // Pan mode is set again on every resume because onPause lets the listener change it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listener != null) {
            listener.changeSoftInputMode();
        }
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Switches the activity window back to resize mode, undoing the pan mode set in onCreate
        // and onResume.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible matters. If view is still null because onCreateView has not
        // run, nothing is attached.
        if (!hidden) {
            if (view != null) {
                initListeners(view);
            }
        }
    }

    /**
     * Called by GenderDialogFragment when its OK button is pressed. It stores the raw value for
     * saving and shows it capitalised, so "male" becomes "Male".
     */
    @Override
    public void updateGender(String gender) {
        this.gender = gender;
        String firstLetter = String.valueOf(gender.charAt(0));
        genderEdit.setText(this.gender.replace(firstLetter, firstLetter.toUpperCase()));
    }

    private void requestData() {
        String token = App.getInstance().getSession().getAccessToken();
        // Loads the profile with the session token. On success the fields are filled and the
        // hidden fragment is shown; on failure requestDataError hands this method to the
        // token-refresh helper as its retry.
        disposable.add(Api.getInstance().user().getNonPsychicProfile(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullUser -> {
                    Log.d(TAG, "requestData: fullUser " + fullUser);
                    fillFields(fullUser.getProfile());
                    getFragmentManager().beginTransaction().show(this).commit();
                }, this::requestDataError));
    }

    private void requestDataError(Throwable throwable) {
        Log.d(TAG, "requestData: error " + throwable.getMessage());
        // No dialog is shown here, and until some load succeeds the fragment is not shown.
        Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, this::requestData);
    }

    private void fillFields(Profile profile) {
        gender = profile.getGender();
        // Null, empty or the localized unspecified string all leave the field empty, so
        // checkFields then counts gender as missing.
        if (gender == null || gender.isEmpty() || gender.equals(getString(R.string.unspecified))) {
            genderEdit.setText(null);
        } else {
            String firstLetter = String.valueOf(gender.charAt(0));
            genderEdit.setText(gender.replace(firstLetter, firstLetter.toUpperCase()));
        }
        dateEdit.setText(profile.getBirthDate());
        String timeBirth = profile.getBirthTime();
        Log.d(TAG, "timeBirth = " + timeBirth);
        String time = "";
        try {
            // A null or empty stored time leaves the field empty, and so does a value that fails
            // to parse as "HH:mm", after its stack trace is printed.
            if (timeBirth != null && !"".equals(timeBirth)) {
                Date date = TIME_FORMAT_24.parse(timeBirth);
                time = TIME_FORMAT_12.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        timeEdit.setText(time);
        countryEdit.setText(profile.getBirthCountry());
        cityEdit.setText(profile.getBirthStateCity());
    }

    private void initViews(View view) {
        genderEdit = view.findViewById(R.id.genderEdit);
        dateEdit = view.findViewById(R.id.dateEdit);
        timeEdit = view.findViewById(R.id.timeEdit);
        countryEdit = view.findViewById(R.id.countryEdit);
        cityEdit = view.findViewById(R.id.cityEdit);
        dontKnowTimeSwitch = view.findViewById(R.id.dont_know_time_switch);
        View skipButton = view.findViewById(R.id.btn_skip);
        Log.d(TAG, "skip1 = " + skip);
        // With skip off, the button is hidden but keeps its space, because INVISIBLE is used
        // rather than GONE.
        if (skip) {
            skipButton.setOnClickListener(v -> getFragmentManager().popBackStack());
        } else {
            skipButton.setOnClickListener(null);
            skipButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each picker opens both on click and on focus gain, so a field reached by focus opens its
     * picker as well as one that is tapped.
     */
    private void initListeners(View view) {
        genderEdit.setOnClickListener(v -> {
            Log.d(TAG, "initListeners: genderEdit 1");
            startGenderPicker();
        });

        genderEdit.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d(TAG, "initListeners: focus " + hasFocus);
            if (hasFocus) startGenderPicker();
        });

        dateEdit.setOnClickListener(v -> startDatePicker());
        dateEdit.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d(TAG, "initListeners: focus " + hasFocus);
            if (hasFocus) startDatePicker();
        });
        timeEdit.setOnClickListener(v -> startTimePicker());
        timeEdit.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d(TAG, "initListeners: focus " + hasFocus);
            if (hasFocus) startTimePicker();
        });
        countryEdit.setOnClickListener(v -> startCountryPicker());
        countryEdit.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d(TAG, "initListeners: focus " + hasFocus);
            if (hasFocus) startCountryPicker();
        });
        view.findViewById(R.id.btn_save).setOnClickListener(v -> {
            Log.d(TAG, "initListeners: btn_save");
            ErrorUtils.checkInternetConnection(this::checkAndSave, getContext());
        });
        // Replaces the listener set in initViews, so once listeners are attached, skipping also
        // shows the congratulation dialog. It is set even when the button is invisible.
        view.findViewById(R.id.btn_skip).setOnClickListener(v -> {
            Log.d(TAG, "initListeners: btn_skip");
            getFragmentManager().popBackStack();
            CongratulationDialogFragment.newInstance().show(getFragmentManager(), null);
        });
        // Turning the switch on fills in noon, formatted as "12:00 PM". Turning it off keeps the
        // current text, and startTimePicker does not open while the switch is on.
        dontKnowTimeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Calendar timeDefault = Calendar.getInstance();
                // Only hour and minute reach the output, because formatTime prints "hh:mm a"; the
                // zero year, month and day do not appear.
                timeDefault.set(0, 0, 0, 12, 0);
                timeEdit.setText(formatTime(timeDefault));
            }
        });
    }

    private void startCountryPicker() {
        CountryPicker countryPicker = CountryPicker.newInstance(getString(R.string.select_country));
        List<Country> countries = Country.getAllCountries();
        List<Country> countryList = new ArrayList<>();
        countryList.addAll(countries);
        // The second removal runs on a list already shortened by one, so it drops the element that
        // was at original index 210.
        countryList.remove(10);
        countryList.remove(209);
        Collections.sort(countryList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
        // Move two fixed entries of the sorted list to the top
        Country secondCountry = countryList.get(37);
        Country firstCountry = countryList.get(234);
        // After remove(37) every later element shifts down by one, so the entry read from index
        // 234 now sits at 233 and remove(233) drops it. The two saved entries are then inserted at
        // positions 0 and 1.
        countryList.remove(37);
        countryList.remove(233);
        countryList.add(0, firstCountry);
        countryList.add(1, secondCountry);
        countryPicker.setCountriesList(countryList);
        // Only the country name is kept; the code, dial code and flag are ignored.
        countryPicker.setListener((name, code, dialCode, flagDrawableResID) -> {
            countryEdit.setText(name);
            countryPicker.dismiss();
        });
        countryPicker.show(getFragmentManager(), null);
    }

    private void startTimePicker() {
        // While the unknown-time switch is on, the noon value it set cannot be changed through the
        // picker.
        if (dontKnowTimeSwitch.isChecked()) return;
        // The picker opens at 00:00 in 12-hour mode rather than at the field's current value. The
        // chosen time is stored in the 12-hour display form.
        new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {
            Log.d(TAG, "onTimeSet: " + hourOfDay + " " + minute);
            Calendar time = Calendar.getInstance();
            time.set(0, 0, 0, hourOfDay, minute);
            timeEdit.setText(formatTime(time));
        }, 0, 0, false).show();
    }

    private void startDatePicker() {
        // The dialog opens at 1 January 1990, since the month is zero-based. The chosen date is
        // written as yyyy-MM-dd, so month 2 and day 5 of 1990 give "1990-03-05".
        new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            Log.d(TAG, "onDateSet: " + year + " " + month + " " + dayOfMonth);
            Calendar dateCal = Calendar.getInstance();
            dateCal.set(year, month, dayOfMonth);
            dateEdit.setText(formatDate(dateCal));
        }, 1990, 0, 1).show();
    }

    private void startGenderPicker() {
        // The dialog reports through a static listener, so setting it here points every gender
        // dialog at this fragment.
        GenderDialogFragment.newInstance(gender).show(getFragmentManager(), null);
        GenderDialogFragment.setListener(this);
    }

    /**
     * Returns true when any field is empty, checking in field order and stopping at the first
     * empty one. In that case checkAndSave shows the fill-all-fields message instead of saving.
     */
    private boolean checkFields() {
        if (genderEdit.getText().toString().isEmpty()) {
            return true;
        }
        if (dateEdit.getText().toString().isEmpty()) {
            return true;
        }
        if (timeEdit.getText().toString().isEmpty()) {
            return true;
        }
        if (countryEdit.getText().toString().isEmpty()) {
            return true;
        }
        return cityEdit.getText().toString().isEmpty();
    }

    private void saveProfile() {
        String genderTxt = genderEdit.getText().toString();
        String dateTxt = dateEdit.getText().toString();
        String timeTxt = timeEdit.getText().toString();
        String time = "";
        try {
            // If the shown time does not parse as "hh:mm a", time stays empty while timeTxt is
            // not, so an empty birth time is sent.
            Date date = TIME_FORMAT_12.parse(timeTxt);
            time = TIME_FORMAT_24.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String countryTxt = countryEdit.getText().toString();
        String cityTxt = cityEdit.getText().toString();
        // Only non-empty fields are set, so with skip on, a partial form sends just the filled
        // values. Gender sends the stored raw value, not the capitalised text.
        UserRequestBody requestBody = new UserRequestBody();
        if (!genderTxt.isEmpty()) {
            requestBody.setGender(gender);
        }
        if (!dateTxt.isEmpty()) {
            requestBody.setBirthDate(dateTxt);
        }
        if (!timeTxt.isEmpty()) {
            requestBody.setBirthTime(time);
        }
        if (!countryTxt.isEmpty()) {
            requestBody.setBirthCountry(countryTxt);
        }
        if (!cityTxt.isEmpty()) {
            requestBody.setBirthStateCity(cityTxt);
        }
        try {
            String token = App.getInstance().getSession().getAccessToken();
            disposable.add(Api.getInstance().user().updateUser(token, requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(profile -> {
                        Log.d(TAG, "checkAndSave: profile " + profile);
                        // The changes dialog is skipped if the fragment was detached before the
                        // response arrived.
                        if (!isDetached()) {
                            showChangesDialog();
                        }
                    }, error -> {
                        Log.d(TAG, "checkAndSave: error " + error.getMessage() + " " + error.getClass());
                        // Both steps run on every error. The refresh helper may retry through
                        // checkAndSave, which re-checks the fields and rebuilds the request, while
                        // handleRetrofirError only logs details.
                        Utils.checkAndRefreshAccessToken(getActivity(), error, disposable, this::checkAndSave);
                        handleRetrofirError(error);
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAndSave() {
        // With skip off, every field is required; with skip on, the form is saved as it is, even
        // when entirely empty.
        if (!skip) {
            if (checkFields()) {
                Utils.showAlertDialog(getString(R.string.try_again), getString(R.string.please_enter_all_fields_and_try_again),
                        getContext()).show();
            } else {
                saveProfile();
            }
        } else {
            saveProfile();
        }
    }

    private void showChangesDialog() {
        try {
            // No dialog is built once the fragment has lost its context.
            if (getContext() != null) {
                new AlertDialog.Builder(getContext())
                        .setTitle(ErrorUtils.changeFont(getString(R.string.birth_profile), getContext(), Const.MEDIUM_FONT))
                        .setMessage(ErrorUtils.changeFont(getString(R.string.birth_profile_changes_saved), getContext(),
                                Const.LIGHT_FONT))
                        .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (getFragmentManager() != null) {
                                        getFragmentManager().popBackStack();
                                    }
                                    // Pressing OK closes the dialog and pops this screen. When
                                    // skip is on and the fragment is still added, the
                                    // congratulation dialog is then shown on the activity's
                                    // fragment manager.
                                    if (skip && isAdded()) {
                                        CongratulationDialogFragment.newInstance().show(requireActivity().getSupportFragmentManager(),
                                                null);
                                    }
                                }).create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRetrofirError(Throwable error) {
        Log.d(TAG, "handleRetrofirError: error " + error);
        Log.d(TAG, "handleRetrofirError: error " + error.getMessage());
        Log.d(TAG, "handleRetrofirError: error " + error.getClass());
        // Only HTTP errors carry a response to log; any other error stops after the three log
        // lines above.
        if (!(error instanceof HttpException)) {
            return;
        }
        Log.d(TAG, "handleRetrofirError: error " + ((HttpException) error).response());
        Log.d(TAG, "handleRetrofirError: error " + ((HttpException) error).response().toString());
        Log.d(TAG, "handleRetrofirError: error " + ((HttpException) error).response().body());
        if (((HttpException) error).response().errorBody() != null) {
            try {
                // Reading the error body with string() consumes it, so it can be logged only once.
                Log.d(TAG, "handleRetrofirError: error " + ((HttpException) error).response().errorBody().string());
            } catch (IOException e) {
                Log.e(TAG, "handleRetrofirError: ", error);
            }
        }
    }

    private String formatDate(@NonNull Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    private String formatTime(@NonNull Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called from onPause so the host can change the window's soft input mode while this fragment
     * is not in front.
     */
    public interface Listener {
        void changeSoftInputMode();
    }

}

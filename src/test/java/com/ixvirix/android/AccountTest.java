package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.profile.EditProfileFragment;
import com.ixvirix.android.profile.GenderDialogFragment;
import com.mukesh.countrypicker.CountryPicker;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;

/** The client's account screen and the birth profile. */
public class AccountTest extends AppTestBase {

    /** Opens the account screen from the main screen's profile icon. */
    private static com.ixvirix.android.profile.NonPsychicAccountActivity account(String email) {
        newClient(email, "secret1");
        signIn(email, "secret1");
        MainActivity main = start(MainActivity.class, new Intent());
        await(() -> main.findViewById(R.id.pager_psychic) != null);
        assertTrue(shadowOf(main).clickMenuItem(R.id.profile_icon));
        return next(main, com.ixvirix.android.profile.NonPsychicAccountActivity.class);
    }

    private static Store.Account stored(String email) {
        synchronized (backend.store) {
            return backend.store.byEmail(email);
        }
    }

    @Test
    public void accountShowsTheUserMailsSupportAndLogsOutAfterConfirming() {
        String email = newEmail();
        com.ixvirix.android.profile.NonPsychicAccountActivity account = account(email);
        assertEquals(email, text(account, R.id.user_email));
        assertEquals(stored(email).name, text(account, R.id.user_name));

        click(account, R.id.email_support);
        Intent mail = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = mail.getData().toString();
        assertTrue(uri.startsWith("mailto:helpdesk@support.example?subject=Support request&body=Dear Support,"));
        assertTrue(uri.contains(stored(email).name + "\n\n" + email + "\n") && uri.endsWith("v2.6 (60)"));

        click(account, R.id.edit_birth_profile);
        await(() -> fragment(account, EditProfileFragment.class) != null);
        account.getSupportFragmentManager().popBackStackImmediate();

        click(account, R.id.btn_logout);
        AlertDialog cancelled = awaitDialog(null);
        press(cancelled, DialogInterface.BUTTON_NEGATIVE);
        idle(500);
        assertNotNull(App.getInstance().getSession());

        click(account, R.id.btn_logout);
        press(awaitDialog(cancelled), DialogInterface.BUTTON_POSITIVE);
        awaitStarted(account, StartActivity.class);
        assertNull(App.getInstance().getSession());
        assertEquals("123", stored(email).device.get("token"));
    }

    @Test
    public void deleteAccountAfterConfirmingRemovesIt() {
        String email = newEmail();
        com.ixvirix.android.profile.NonPsychicAccountActivity account = account(email);
        click(account, R.id.btn_remove_account);
        press(awaitDialog(null), DialogInterface.BUTTON_POSITIVE);
        awaitStarted(account, StartActivity.class);
        assertNull(App.getInstance().getSession());
        assertNull(stored(email));
    }

    private static EditProfileFragment editor(com.ixvirix.android.profile.NonPsychicAccountActivity account) {
        click(account, R.id.edit_birth_profile);
        await(() -> fragment(account, EditProfileFragment.class) != null && !fragment(account, EditProfileFragment.class).isHidden());
        return fragment(account, EditProfileFragment.class);
    }

    @Test
    public void birthProfileIsPickedFieldByFieldAndSaved() {
        String email = newEmail();
        com.ixvirix.android.profile.NonPsychicAccountActivity account = account(email);
        editor(account);
        assertEquals("Female", text(account, R.id.genderEdit));

        click(account, R.id.genderEdit);
        await(() -> fragment(account, GenderDialogFragment.class) != null);
        android.app.AlertDialog gender = (android.app.AlertDialog) fragment(account, GenderDialogFragment.class).getDialog();
        gender.findViewById(R.id.btn_male).performClick();
        tap(gender.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Male", text(account, R.id.genderEdit));

        click(account, R.id.dateEdit);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1985, 6, 9);
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("1985-07-09", text(account, R.id.dateEdit));

        click(account, R.id.timeEdit);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("02:05 PM", text(account, R.id.timeEdit));
        ((Switch) account.findViewById(R.id.dont_know_time_switch)).setChecked(true);
        assertEquals("12:00 PM", text(account, R.id.timeEdit));

        click(account, R.id.countryEdit);
        await(() -> fragment(account, CountryPicker.class) != null);
        AlertDialog countries = (AlertDialog) fragment(account, CountryPicker.class).getDialog();
        String country = (String) countries.getListView().getAdapter().getItem(2);
        countries.getListView().performItemClick(null, 2, 2);
        assertEquals(country, text(account, R.id.countryEdit));

        type(account, R.id.cityEdit, "Bergen");
        click(account, R.id.btn_save);
        AlertDialog saved = awaitDialog(countries);
        assertEquals("Birth profile Your birth profile was saved.", dialogText(saved));
        Map<String, Object> profile = stored(email).profile;
        synchronized (backend.store) {
            assertEquals("male", profile.get("gender"));
            assertEquals("1985-07-09", profile.get("birthDate"));
            assertEquals("12:00", profile.get("birthTime"));
            assertEquals(country, profile.get("birthCountry"));
            assertEquals("Bergen", profile.get("birthStateCity"));
        }
    }

    @Test
    public void fromTheAccountEveryBirthFieldIsRequired() {
        String email = newEmail();
        com.ixvirix.android.profile.NonPsychicAccountActivity account = account(email);
        editor(account);
        type(account, R.id.cityEdit, "Bergen");
        click(account, R.id.btn_save);
        assertEquals("Try again " + string(R.string.please_enter_all_fields_and_try_again), dialogText(awaitDialog(null)));
        idle(500);
        synchronized (backend.store) {
            assertNull(stored(email).profile.get("birthStateCity"));
        }
    }
}

/*
 * Drives the app's account flows end to end against the in-process backend: sign-up, login,
 * password reset by mailed PIN, token renewal, a session revoked on the server, and password
 * change. Small helpers each fill and submit one screen, and every test starts from a fresh email
 * from newEmail() so accounts never collide. The backend store is shared with the app, so tests
 * read or change it only while holding its lock. Failures surface as dialogs whose text is checked
 * as the title, a space, then the message.
 */
package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvirix.android.login.CongratulationDialogFragment;
import com.ixvirix.android.login.FreeMessagesDialogFragment;
import com.ixvirix.android.login.LoginFragment;
import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.main.PsychicsPagerFragment;
import com.ixvirix.android.profile.EditProfileFragment;
import com.ixvirix.android.profile.NonPsychicAccountActivity;
import com.ixvirix.android.psychic.PsychicMainActivity;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sign-up, login, password reset, session renewal, password change. */
public class AuthTest extends AppTestBase {

    /**
     * Opens the start screen with an empty intent and presses one of its entry buttons, either the
     * log-in or the create-account button in these tests.
     */
    private static StartActivity startAt(int button) {
        StartActivity activity = start(StartActivity.class, new Intent());
        click(activity, button);
        return activity;
    }

    /**
     * Logs in through the login form and returns without waiting, so callers choose what to await:
     * the next activity or an error dialog.
     */
    private static StartActivity logIn(String email, String password) {
        StartActivity activity = startAt(R.id.btn_log_in);
        type(activity, R.id.et_email, email);
        type(activity, R.id.et_password, password);
        click(activity, R.id.login_log_in);
        return activity;
    }

    /**
     * Fills the sign-up form with a fixed name and gender and submits; only the email and the two
     * password fields vary, so tests can trigger a mismatch or a taken address.
     */
    private static void fillSignup(Activity activity, String email, String password, String confirm) {
        type(activity, R.id.name, "Dana");
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        type(activity, R.id.confirm_password, confirm);
        click(activity, R.id.btn_male);
        click(activity, R.id.btn_create_account);
    }

    /**
     * Polls until the fragment exists, owns a dialog and that dialog is on screen. The fragment is
     * looked up again on each check because it is created asynchronously and may be replaced.
     */
    private static DialogFragment awaitDialogFragment(MainActivity activity, Class<? extends DialogFragment> type) {
        await(() -> fragment(activity, type) != null && fragment(activity, type).getDialog() != null
                && fragment(activity, type).getDialog().isShowing());
        return fragment(activity, type);
    }

    @Test
    public void signUpLogsInAndOffersTheBirthProfileThenTheWelcomeDialogs() throws Exception {
        String email = newEmail();
        StartActivity activity = startAt(R.id.btn_create_ac);
        fillSignup(activity, email, "secret1", "secret1");
        MainActivity main = next(activity, MainActivity.class);
        assertEquals(email, App.getInstance().getSession().getUser().getEmail());
        // A new account lands on the birth-profile editor, and its skip button must be visible
        // before it can be pressed.
        await(() -> fragment(main, EditProfileFragment.class) != null && !fragment(main, EditProfileFragment.class).isHidden());
        assertTrue(main.findViewById(R.id.btn_skip).isShown());
        click(main, R.id.btn_skip);
        DialogFragment congratulations = awaitDialogFragment(main, CongratulationDialogFragment.class);
        // Only after the congratulation dialog is confirmed does the free-messages dialog follow,
        // so the two are awaited in this order.
        press((AlertDialog) congratulations.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(awaitDialogFragment(main, FreeMessagesDialogFragment.class));
    }

    @Test
    public void signUpRefusesDifferentPasswordsAndATakenEmail() {
        String email = newEmail();
        StartActivity activity = startAt(R.id.btn_create_ac);
        fillSignup(activity, email, "secret1", "secret2");
        // The mismatch is caught before any request is made, which the null lookup below confirms:
        // no account exists for the email.
        assertTrue(dialogText(awaitDialog(null)).contains("don't match"));
        synchronized (backend.store) {
            assertNull(backend.store.byEmail(email));
        }

        // Keeps the mismatch dialog so the next wait is for a newer dialog and not this one.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        fillSignup(activity, PSYCHIC_EMAIL, "secret1", "secret1");
        assertEquals("Try again " + string(R.string.the_email_entered_belongs_to_a_registered_account), dialogText(awaitDialog(before)));
    }

    @Test
    public void loginOpensTheMainScreenOfTheUsersType() throws Exception {
        String email = newEmail();
        newClient(email, "secret1");
        // The intent that login started is replayed through a controller so the activity can later
        // be recreated.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                awaitStarted(logIn(email, "secret1"), MainActivity.class)).setup();
        MainActivity client = controller.get();
        // A client login marks the main screen to offer free messages.
        assertTrue(client.getIntent().getBooleanExtra("FREE_MSG", false));
        assertNotNull(awaitDialogFragment(client, FreeMessagesDialogFragment.class));
        // Recreated, as a rotation does, it shows the dialog once.
        controller.recreate();
        awaitDialogFragment(controller.get(), FreeMessagesDialogFragment.class);
        // After recreation exactly one free-messages dialog fragment must exist; a second copy
        // would mean the dialog was added again on restore.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FreeMessagesDialogFragment).count());

        // The same login form routes a psychic account to the psychic main screen instead.
        next(logIn(PSYCHIC_EMAIL, PSYCHIC_PASSWORD), PsychicMainActivity.class);
        assertEquals("psychic", App.getInstance().getSession().getUser().getType());
    }

    @Test
    public void loginWithAWrongPasswordShowsItsDialog() {
        logIn(PSYCHIC_EMAIL, "wrong-password");
        assertEquals("Try again Wrong login or password.", dialogText(awaitDialog(null)));
        // A failed login leaves no session behind.
        assertNull(App.getInstance().getSession());
    }

    /**
     * Asks for a reset PIN by email and waits until the PIN field appears, which means the request
     * went through and the mail is in the outbox.
     */
    private static StartActivity forgot(String email) {
        StartActivity activity = startAt(R.id.btn_log_in);
        click(activity, R.id.login_forgot_pass);
        type(activity, R.id.et_forgot_pass_email, email);
        click(activity, R.id.btn_change_pass_by_email);
        await(() -> activity.findViewById(R.id.pincode) != null);
        return activity;
    }

    private static String pin(String email) {
        synchronized (backend.store) {
            // Scans the outbox newest first, so the latest mail to the address wins, and keeps
            // only its digits; a body of "PIN: 12 34" gives "1234".
            for (int i = backend.store.outbox.size() - 1; i >= 0; i--) {
                Map<String, String> mail = backend.store.outbox.get(i);
                if (mail.get("to").equals(email)) {
                    return mail.get("body").replaceAll("\\D", "");
                }
            }
        }
        // No mail for the address fails the test outright.
        throw new AssertionError("no mail to " + email);
    }

    private static void setPassword(StartActivity activity, String pin, String password, String confirm) {
        type(activity, R.id.pincode, pin);
        type(activity, R.id.new_pass_forgot, password);
        type(activity, R.id.confirm_pass_forgot, confirm);
        click(activity, R.id.btn_forgot_pass);
    }

    @Test
    public void resetPasswordWithTheMailedPinThenLogInWithTheNewOne() throws Exception {
        String email = newEmail();
        newClient(email, "secret1");
        StartActivity activity = forgot(email);
        setPassword(activity, pin(email), "newsecret", "newsecret");
        AlertDialog done = awaitDialog(null);
        assertEquals("Changed " + string(R.string.password_successfully_changed), dialogText(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog relaunches the start screen with a flag that makes it open
        // straight on the login form.
        Intent login = awaitStarted(activity, StartActivity.class);
        assertTrue(login.getBooleanExtra("GO_TO_LOGIN", false));
        StartActivity again = start(StartActivity.class, login);
        assertNotNull(fragment(again, LoginFragment.class));

        next(logIn(email, "newsecret"), MainActivity.class);
    }

    @Test
    public void resetPasswordRefusesDifferentPasswordsAndAWrongPin() {
        String email = newEmail();
        newClient(email, "secret1");
        StartActivity activity = forgot(email);
        setPassword(activity, pin(email), "newsecret", "other");
        AlertDialog mismatch = awaitDialog(null);
        assertTrue(dialogText(mismatch).contains("don't match"));

        // Picks whichever of two six-digit strings differs from the mailed PIN, so the PIN sent is
        // always wrong.
        String wrong = pin(email).equals("000000") ? "111111" : "000000";
        setPassword(activity, wrong, "newsecret", "newsecret");
        assertEquals("Try again " + string(R.string.the_pin_entered_is_incorrect), dialogText(awaitDialog(mismatch)));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallRetried() throws Exception {
        String email = newEmail();
        newClient(email, "secret1");
        // The first tokens are kept so the test can tell later whether they were replaced.
        LogInResponse old = signIn(email, "secret1");
        // Once every access token is expired, the psychics list request has to renew the session
        // and retry before the list can fill.
        backend.store.expireAccessTokens();
        MainActivity main = start(MainActivity.class, new Intent());
        await(() -> fragment(main, PsychicsPagerFragment.class) != null
                && layout(main.findViewById(R.id.recycler_view)).getAdapter() != null);
        // A changed access token with the same user proves renewal happened without a fresh login.
        assertFalse(old.getAccessToken().equals(App.getInstance().getSession().getAccessToken()));
        assertEquals(email, App.getInstance().getSession().getUser().getEmail());
    }

    @Test
    public void anUnknownSessionOnTheAccountScreenGoesBackToTheStartScreenOnAClearedTask() throws Exception {
        String email = newEmail();
        newClient(email, "secret1");
        signIn(email, "secret1");
        MainActivity main = start(MainActivity.class, new Intent());
        await(() -> layout(main.findViewById(R.id.recycler_view)).getAdapter() != null);
        assertTrue(shadowOf(main).clickMenuItem(R.id.profile_icon));
        NonPsychicAccountActivity account = next(main, NonPsychicAccountActivity.class);
        // Ends the session on the server only; the app still holds it until its next request is
        // refused.
        synchronized (backend.store) {
            backend.store.logout(backend.store.byEmail(email));
        }
        click(account, R.id.edit_birth_profile);
        Intent startScreen = awaitStarted(account, StartActivity.class);
        // The whole flag set is compared, so the start screen must come up on a cleared task with
        // no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, startScreen.getFlags());
        assertNull(App.getInstance().getSession());
    }

    /**
     * Opens the account screen, fills the change-password form and submits; it expects a session
     * from signIn to already exist.
     */
    private static NonPsychicAccountActivity changePassword(String email, String old, String password, String confirm) {
        NonPsychicAccountActivity account = start(NonPsychicAccountActivity.class, new Intent());
        click(account, R.id.change_password);
        type(account, R.id.old_password, old);
        type(account, R.id.new_pass, password);
        type(account, R.id.confirm_password, confirm);
        click(account, R.id.btn_change_pass);
        return account;
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        String email = newEmail();
        newClient(email, "secret1");
        signIn(email, "secret1");
        changePassword(email, "secret1", "secret2", "secret2");
        assertEquals(string(R.string.password_changed) + " " + string(R.string.password_successfully_changed), dialogText(awaitDialog(null)));
        next(logIn(email, "secret2"), MainActivity.class);
    }

    @Test
    public void changePasswordRefusesDifferentPasswordsAndAWrongOldOne() {
        String email = newEmail();
        newClient(email, "secret1");
        signIn(email, "secret1");
        changePassword(email, "secret1", "secret2", "secret3");
        AlertDialog mismatch = awaitDialog(null);
        assertTrue(dialogText(mismatch).contains("don't match"));
        changePassword(email, "wrong-old", "secret2", "secret2");
        // Waits for a dialog newer than the mismatch one, which shows the wrong old password is
        // rejected by the server.
        assertEquals("Try again " + string(R.string.error_old_pass), dialogText(awaitDialog(mismatch)));
    }
}

/*
 * Tests of StartActivity: the launcher entry, the start screen's buttons, version text and
 * underlined links, and a stored session handing over at once. signIn stores a session before the
 * activity starts. The activity must then finish and go on to MainActivity for a client or
 * PsychicMainActivity for a psychic.
 */
package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.psychic.PsychicMainActivity;

import org.junit.Test;

/** The start screen, and a stored session opening the main screen at once. */
public class StartTest extends AppTestBase {

    @Test
    public void startScreenShowsItsButtonsLinksAndVersion() {
        // The package's launcher intent must name StartActivity, and that same intent is used to
        // start it.
        Intent launcher = App.getInstance().getPackageManager().getLaunchIntentForPackage(App.getInstance().getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        StartActivity activity = start(StartActivity.class, launcher);
        assertEquals("Log in", text(activity, R.id.btn_log_in));
        assertEquals("Create account", text(activity, R.id.btn_create_ac));
        // The version text ends with a space.
        assertEquals("v2.6 (60) ", text(activity, R.id.version));
        Spanned description = (Spanned) ((TextView) activity.findViewById(R.id.text_description)).getText();
        // Exactly two underlined ranges, in text order: Terms of Use, then Privacy Policy.
        UnderlineSpan[] links = description.getSpans(0, description.length(), UnderlineSpan.class);
        assertEquals(2, links.length);
        assertEquals("Terms of Use", description.subSequence(description.getSpanStart(links[0]), description.getSpanEnd(links[0])).toString());
        assertEquals("Privacy Policy", description.subSequence(description.getSpanStart(links[1]), description.getSpanEnd(links[1])).toString());
    }

    @Test
    public void storedSessionOpensTheMainScreenOfTheUsersType() throws Exception {
        String email = newEmail();
        newClient(email, "secret1");
        signIn(email, "secret1");
        StartActivity client = start(StartActivity.class, new Intent());
        // With a stored client session, the start screen finishes right away, and next checks that
        // the activity it started is MainActivity.
        assertTrue(client.isFinishing());
        next(client, MainActivity.class);

        // The same check for the base class's seeded psychic must lead to PsychicMainActivity
        // instead.
        signIn(PSYCHIC_EMAIL, PSYCHIC_PASSWORD);
        StartActivity psychic = start(StartActivity.class, new Intent());
        assertTrue(psychic.isFinishing());
        next(psychic, PsychicMainActivity.class);
    }
}

/*
 * Tests the sign-up screen through a helper that types the nickname, address and both passwords,
 * taps the sign-up label and returns the error text shown. The first test feeds a taken nickname
 * and then bad fields, each with its own message. It then creates the account and checks the
 * unverified user, its user document, the hand-off to VerifyActivity and the session. The second
 * steps the main looper one task at a time to catch the moment the session logs in. At that moment
 * the loading dialog must still be up, because the user document is not yet written.
 */
package com.dorbevo.bsmaps;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up with a free nickname, then verify the address. */
public class SignUpActivityTest extends AccountHarness {

    /**
     * Returns what the error view shows after the tap, so each case compares one string; an empty
     * string means no error.
     */
    private String signUpWith(SignUpActivity activity, String nickname, String email, String password, String confirm) {
        type(activity, R.id.signUpNicknameEditText, nickname);
        type(activity, R.id.signUpMailEditText, email);
        type(activity, R.id.signUpPasswordEditText, password);
        type(activity, R.id.signUpPasswordConfirmedEditText, confirm);
        tap(activity, R.string.sign_up_button);
        return shown(activity, R.id.signUpErrorTextView);
    }

    @Test
    public void takenNicknameAndBadFieldsAreRefusedThenTheAccountAndItsUserDocumentAreCreated() {
        // Taken is given to an existing account, which makes that nickname unavailable; signing
        // out leaves that account's data but no current user.
        signIn("old@mail.com", "Taken", 0);
        FirebaseAuth.getInstance().signOut();
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        idle();

        // Every field but the nickname is valid here, so the refusal comes from the nickname
        // alone.
        assertEquals(activity.getString(R.string.login_nickname_copied),
                signUpWith(activity, "Taken", "new@mail.com", "secret2", "secret2"));
        setOnline(false);
        assertEquals(activity.getString(R.string.internet_disabled),
                signUpWith(activity, "Newbie", "new@mail.com", "secret2", "secret2"));
        setOnline(true);
        assertEquals(activity.getString(R.string.login_empty_email),
                signUpWith(activity, "Newbie", "  ", "secret2", "secret2"));
        assertEquals(activity.getString(R.string.login_invalid_email),
                signUpWith(activity, "Newbie", "new-mail.com", "secret2", "secret2"));
        // Both passwords are non-empty but differ; in the next case two spaces on each side match
        // each other, so it is the blank check that fires.
        assertEquals(activity.getString(R.string.login_different_passwords),
                signUpWith(activity, "Newbie", "new@mail.com", "secret2", "secret3"));
        assertEquals(activity.getString(R.string.login_empty_password),
                signUpWith(activity, "Newbie", "new@mail.com", "  ", "  "));
        // The address of the existing account is refused at auth, and no user stays signed in.
        assertEquals(activity.getString(R.string.login_fail_auth),
                signUpWith(activity, "Newbie", "old@mail.com", "secret2", "secret2"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(activity.isFinishing());

        assertEquals("", signUpWith(activity, "Newbie", "new@mail.com", "secret2", "secret2"));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("new@mail.com", user.getEmail());
        assertFalse(user.isEmailVerified());
        // The stored status comes back as a Long, so 0L is compared; info and last-publications
        // start as empty strings.
        Map<String, Object> doc = userDoc(user.getUid());
        assertEquals(user.getUid(), doc.get("uid"));
        assertEquals("Newbie", doc.get("nickname"));
        assertEquals(0L, doc.get("status"));
        assertEquals("", doc.get("info"));
        assertEquals("", doc.get("last-publications"));
        // On success the screen starts VerifyActivity and finishes, with the new nickname already
        // in UserSession.
        assertEquals(VerifyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(UserSession.isLoggedIn());
        assertEquals("Newbie", UserSession.getNickname());
    }

    @Test
    public void theLoadingDialogStaysUpUntilTheUserDocumentIsWritten() {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        idle();
        type(activity, R.id.signUpNicknameEditText, "Newbie");
        type(activity, R.id.signUpMailEditText, "new@mail.com");
        type(activity, R.id.signUpPasswordEditText, "secret2");
        type(activity, R.id.signUpPasswordConfirmedEditText, "secret2");
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its label and clicked directly so that nothing queued by the
        // click runs until the loop below steps the looper.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.sign_up_button), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // run the main thread's work step by step until the account is created
        for (int i = 0; i < 100 && !UserSession.isLoggedIn(); i++) {
            // One queued task runs per pass; the cap of 100 ends the loop if login never happens,
            // and the assertion below then fails.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(UserSession.isLoggedIn());
        Dialog loading = ShadowDialog.getLatestDialog();
        // Login is recorded before the document write finishes, and the loading dialog must still
        // be showing at that point.
        assertTrue(loading.isShowing());

        // Running the remaining work writes the document, which closes the dialog and starts
        // VerifyActivity.
        idle();
        assertFalse(loading.isShowing());
        assertEquals(VerifyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Newbie", userDoc(FirebaseAuth.getInstance().getCurrentUser().getUid()).get("nickname"));
    }
}

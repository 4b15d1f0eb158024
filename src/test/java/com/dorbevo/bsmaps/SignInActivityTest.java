/*
 * Exercises the sign-in screen against the Firebase auth used by the tests, typing into the
 * address and password fields and tapping buttons by their label. The first test walks the input
 * checks: connection, blank address, malformed address, blank password and rejected credentials.
 * It then signs in and checks the session fields loaded from the user document. The second shows
 * an unverified account being sent to VerifyActivity and finishing sign-in when the screen comes
 * back. The third drives the password-reset dialog through four inputs.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with e-mail and password. */
public class SignInActivityTest extends AccountHarness {

    /**
     * Builds and sets up a fresh screen, then runs idle() so it is settled before any field is
     * typed.
     */
    private SignInActivity open() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        idle();
        return activity;
    }

    private void signInWith(SignInActivity activity, String email, String password) {
        type(activity, R.id.userMailEditText, email);
        type(activity, R.id.userPasswordEditText, password);
        tap(activity, R.string.sign_in_button);
    }

    @Test
    public void checksInOrderThenAVerifiedAccountLoadsItsUserDocument() {
        // The account is created with nickname Ann and status 3, then signed out so the screen
        // starts with no current user.
        FirebaseUser user = signIn("ann@mail.com", "Ann", 3);
        FirebaseAuth.getInstance().signOut();
        SignInActivity activity = open();

        // Offline is reported even though both fields are empty, so the connection check wins over
        // the field checks.
        setOnline(false);
        signInWith(activity, "", "");
        assertEquals(activity.getString(R.string.internet_disabled), shown(activity, R.id.errorTextView));
        setOnline(true);
        // A lone space counts as an empty address rather than a malformed one.
        signInWith(activity, " ", "secret1");
        assertEquals(activity.getString(R.string.login_empty_email), shown(activity, R.id.errorTextView));
        signInWith(activity, "ann-mail.com", "secret1");
        assertEquals(activity.getString(R.string.login_invalid_email), shown(activity, R.id.errorTextView));
        signInWith(activity, "ann@mail.com", " ");
        assertEquals(activity.getString(R.string.login_empty_password), shown(activity, R.id.errorTextView));
        // A well-formed address with the wrong password fails at auth, leaves no current user and
        // keeps the screen open.
        signInWith(activity, "ann@mail.com", "wrong");
        assertEquals(activity.getString(R.string.login_fail_auth), shown(activity, R.id.errorTextView));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(activity.isFinishing());

        signInWith(activity, "ann@mail.com", "secret1");
        // Success clears the error text, toasts the nickname, finishes the screen and copies uid,
        // nickname, status and address into UserSession.
        assertEquals("", shown(activity, R.id.errorTextView));
        assertEquals(activity.getString(R.string.login_logged_as, "Ann"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(UserSession.isLoggedIn());
        assertEquals(user.getUid(), UserSession.getUid());
        assertEquals("Ann", UserSession.getNickname());
        assertEquals(3L, UserSession.getStatus());
        assertEquals("ann@mail.com", UserSession.getEmail());
    }

    @Test
    public void anUnverifiedAccountGoesThroughVerifyActivityAndIsThenSignedIn() {
        // This account is left unverified, which is what sends the sign-in through VerifyActivity.
        signedUp("bob@mail.com", "Bob");
        FirebaseAuth.getInstance().signOut();
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity activity = controller.get();
        idle();

        signInWith(activity, "bob@mail.com", "secret1");
        // An unverified account is neither finished nor loaded: VerifyActivity is started and the
        // session nickname stays empty.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        assertEquals("", UserSession.getNickname());

        // the user follows the mailed link, confirms, and comes back to this screen
        controller.pause().stop();
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, next).setup().get();
        idle();
        // The address is marked verified before done is tapped, so VerifyActivity accepts it and
        // finishes.
        FirebaseAuth.getInstance().markEmailVerified("bob@mail.com");
        tap(verify, R.string.verify_done_button);
        assertTrue(verify.isFinishing());
        // Sign-in completes only when this screen restarts and resumes: the toast names Bob, the
        // screen finishes and the session takes status 0 from the new account.
        controller.restart().resume();
        idle();
        assertEquals(activity.getString(R.string.login_logged_as, "Bob"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0L, UserSession.getStatus());
    }

    @Test
    public void resetDialogChecksTheAddressAndSendsTheMail() {
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("cat@mail.com", "secret1"));
        FirebaseAuth.getInstance().signOut();
        SignInActivity activity = open();

        // Each row pairs the address typed into the reset dialog with the toast expected after the
        // positive button; a well-formed but unknown address gives the generic error.
        String[][] cases = {
                {" ", activity.getString(R.string.login_empty_email)},
                {"cat-mail.com", activity.getString(R.string.login_invalid_email)},
                {"nobody@mail.com", activity.getString(R.string.error_occured)},
                {"cat@mail.com", activity.getString(R.string.login_password_reset_sent)},
        };
        for (String[] c : cases) {
            tap(activity, R.string.sign_in_forgot_password);
            // Each tap opens the dialog again, so the latest dialog is fetched on every pass.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.login_password_reset_title),
                    shadowOf(dialog).getTitle().toString());
            ((EditText) dialog.findViewById(R.id.passwordResetEmailEditText)).setText(c[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The typed address is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // Across the four cases only the registered address gets a reset mail, and exactly one.
        assertEquals(1, mailsSent("password reset", "cat@mail.com"));
        assertEquals(0, mailsSent("password reset", "nobody@mail.com"));
    }
}

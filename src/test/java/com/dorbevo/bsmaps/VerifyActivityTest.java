/*
 * Tests VerifyActivity. Opening it sends the verification mail and disables try-again for
 * AppConfig.verifyResendDelay. Done shows an error until the address is marked verified, then
 * finishes with the session holding the user's uid and address. If the first send fails while
 * offline, the screen shows the generic error and enables try-again at once.
 */
package com.dorbevo.bsmaps;

import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The verification mail, "I verified", and sending again. */
public class VerifyActivityTest extends AccountHarness {

    private static void waitCooldown() {
        // Advances the main looper's clock by the resend delay plus one second, so the delayed
        // re-enable has run by the time the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.verifyResendDelay + 1000));
    }

    @Test
    public void sendsTheMailAndClosesOnceTheAddressIsVerified() {
        FirebaseUser user = signedUp("dan@mail.com", "Dan");
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        idle();
        View tryAgain = activity.findViewById(R.id.verifyTryAgainButton);
        // The mail goes out as the screen opens, with no tap, and try-again starts disabled.
        assertEquals(1, mailsSent("verification", "dan@mail.com"));
        assertFalse(tryAgain.isEnabled());

        tap(activity, R.string.verify_done_button);
        // Done before verification shows the not-verified error and keeps the screen open.
        assertEquals(activity.getString(R.string.verify_error_not_verified), shown(activity, R.id.verifyErrorTextView));
        assertFalse(activity.isFinishing());

        // after the cooldown the mail can be sent again, and then the cooldown starts over
        waitCooldown();
        assertTrue(tryAgain.isEnabled());
        tap(activity, R.string.verify_try_again);
        // Each resend adds one mail and starts the cooldown over.
        assertEquals(2, mailsSent("verification", "dan@mail.com"));
        assertFalse(tryAgain.isEnabled());
        waitCooldown();
        assertTrue(tryAgain.isEnabled());

        FirebaseAuth.getInstance().markEmailVerified("dan@mail.com");
        tap(activity, R.string.verify_done_button);
        assertTrue(activity.isFinishing());
        // Once the address is verified, done loads the signed-up user into the session.
        assertEquals(user.getUid(), UserSession.getUid());
        assertEquals("dan@mail.com", UserSession.getEmail());
    }

    @Test
    public void aFailedSendEnablesTryAgainAtOnce() {
        signedUp("eve@mail.com", "Eve");
        setOnline(false);
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        idle();
        View tryAgain = activity.findViewById(R.id.verifyTryAgainButton);
        // Offline, no mail is recorded, the generic error shows and try-again is enabled without
        // waiting.
        assertEquals(0, mailsSent("verification", "eve@mail.com"));
        assertEquals(activity.getString(R.string.error_occured), shown(activity, R.id.verifyErrorTextView));
        assertTrue(tryAgain.isEnabled());

        setOnline(true);
        tap(activity, R.string.verify_try_again);
        assertEquals(1, mailsSent("verification", "eve@mail.com"));
        // A successful send clears the error text and starts the cooldown.
        assertEquals("", shown(activity, R.id.verifyErrorTextView));
        assertFalse(tryAgain.isEnabled());
    }
}

/*
 * Gives the account-screen tests helpers on top of AppHarness: finding and tapping a view by its
 * visible text, typing into and reading text fields, switching Robolectric's network state, and
 * reading users documents. signedUp fills UserSession only long enough to serialize it with toMap,
 * then resets it, so the session is empty again afterwards. loadSession later fills the session
 * from that stored document. mailsSent counts the log lines Robolectric captured to tell how many
 * mails the auth side reported sending.
 */
package com.dorbevo.bsmaps;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the account screens' tests (sign in, sign up, verify, profiles). */
abstract class AccountHarness extends AppHarness {

    /** Taps the view that shows the given text, as the user does. */
    static void tap(Activity activity, int textId) {
        // The search starts at the decor view, so it covers the whole window, and the first match
        // in depth-first order wins. The assert names the missing text instead of failing later on
        // a null view.
        View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull("no view shows " + activity.getString(textId), view);
        view.performClick();
        // Runs the main looper so that work posted by the click has finished before the test
        // checks anything.
        idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, spanned text included, without building
        // a String from it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched in index order, and the first hit returns at once without
            // looking at later siblings.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The menu of the action bar AppCompat puts in the window. */
    static Menu actionBarMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo makes the device look online. Null leaves no active
        // network, which ConnectivityManager reports as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static Map<String, Object> userDoc(String uid) {
        return await(FirebaseFirestore.getInstance().collection("users").document(uid).get()).getData();
    }

    /** A new account, signed in and unverified, with the users document SignUpActivity writes. */
    FirebaseUser signedUp(String email, String nickname) {
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1"));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        UserSession.setUid(user.getUid());
        UserSession.setNickname(nickname);
        // toMap runs with only uid and nickname set by this method, so every other field carries
        // whatever the session held at that moment. The reset afterwards keeps the new account
        // from looking signed in.
        await(FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(UserSession.toMap()));
        UserSession.reset();
        return user;
    }

    /** Loads users/uid into UserSession as SignInActivity does after a sign-in. */
    static void loadSession(FirebaseUser user) {
        // Same order as the sign-in path: the fields from the document first, then the
        // FirebaseUser, then the logged-in flag.
        UserSession.fromMap(userDoc(user.getUid()));
        UserSession.loadUser(user);
        UserSession.setLoggedIn(true);
    }

    /** How many times the auth stand-in logged a mail of this kind ("verification", "password reset"). */
    static int mailsSent(String kind, String email) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth stand-in")) {
            if (item.msg.equals(kind + " mail sent to " + email)) {
                count++;
            }
        }
        return count;
    }
}

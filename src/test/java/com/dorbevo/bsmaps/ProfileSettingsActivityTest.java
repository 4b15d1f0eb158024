/*
 * Exercises ProfileSettingsActivity against Firebase: saving nickname and info, refusing a
 * nickname held by another account, saving only once the profile read has finished, scaling an
 * uploaded avatar, changing the password and signing out. Most tests go through open, which signs
 * in, seeds the users document, loads the session and starts the activity. open also keeps the
 * user in me so later checks can read users/uid. Each action goes through the action bar menu or a
 * dialog button and is followed by idle, so Firestore, Storage and Auth tasks complete before the
 * assertions.
 */
package com.dorbevo.bsmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit the profile, upload an avatar, change the password, sign out. */
public class ProfileSettingsActivityTest extends AccountHarness {
    /**
     * Set by open or by the test itself; used to read back this account's users document.
     */
    private FirebaseUser me;

    /** Signs in with a users document holding info and two publications, and opens the screen. */
    private ProfileSettingsActivity open() {
        me = signIn("fay@mail.com", "Fay", 0);
        Map<String, Object> doc = userDoc(me.getUid());
        // Backslash and n are two characters here, and the edit field shows them as one line
        // break.
        doc.put("info", "Hi\\nthere");
        // Two publication times joined by the separator; the save test checks they survive
        // unchanged.
        doc.put("last-publications", "5000" + AppConfig.separatorToken + "3000");
        await(FirebaseFirestore.getInstance().collection("users").document(me.getUid()).set(doc));
        // The session is loaded before buildActivity so the screen starts signed in as me.
        loadSession(me);
        ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        // setup runs through resume; idle then lets the read of the users document fill the
        // fields.
        idle();
        return activity;
    }

    @Test
    public void savesNicknameAndInfoKeepingThePublications() {
        ProfileSettingsActivity activity = open();
        assertEquals("Fay", shown(activity, R.id.profileSettingsNicknameEditText));
        assertEquals("Hi\nthere", shown(activity, R.id.profileSettingsInfoEditText));
        // The counter shows info length over the limit: Hi, the line break and there make 2 + 1 +
        // 5 = 8 characters.
        assertEquals("8/" + AppConfig.maxInfoLength, shown(activity, R.id.profileSettingsInfoTextView));

        // A nickname of spaces counts as empty, so it is refused with a toast and the screen stays
        // open.
        type(activity, R.id.profileSettingsNicknameEditText, "  ");
        actionBarMenu(activity).performIdentifierAction(R.id.profileSettingsDone, 0);
        idle();
        assertEquals(activity.getString(R.string.login_nickname_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(activity, R.id.profileSettingsNicknameEditText, "Fay2");
        type(activity, R.id.profileSettingsInfoEditText, "New info");
        actionBarMenu(activity).performIdentifierAction(R.id.profileSettingsDone, 0);
        idle();
        assertTrue(activity.isFinishing());
        Map<String, Object> doc = userDoc(me.getUid());
        assertEquals("Fay2", doc.get("nickname"));
        assertEquals("New info", doc.get("info"));
        // The save rewrites the document but keeps last-publications, status (read back as a Long)
        // and uid as they were.
        assertEquals("5000" + AppConfig.separatorToken + "3000", doc.get("last-publications"));
        assertEquals(0L, doc.get("status"));
        assertEquals(me.getUid(), doc.get("uid"));
    }

    @Test
    public void aNicknameOfAnotherAccountIsRefused() {
        // Gil signs in first only to own the nickname Gil; open then signs in as Fay.
        signIn("gil@mail.com", "Gil", 0);
        ProfileSettingsActivity activity = open();
        type(activity, R.id.profileSettingsNicknameEditText, "Gil");
        actionBarMenu(activity).performIdentifierAction(R.id.profileSettingsDone, 0);
        idle();
        assertEquals(activity.getString(R.string.login_nickname_copied), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("Fay", userDoc(me.getUid()).get("nickname"));
    }

    @Test
    public void doneBeforeTheProfileIsReadShowsAnErrorAndSavesOnceItIsRead() {
        me = signIn("fay@mail.com", "Fay", 0);
        loadSession(me);
        // the screen is up and the user document is still being read
        ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class).create().start().resume().get();
        type(activity, R.id.profileSettingsNicknameEditText, "Fay");
        shadowOf(activity).clickMenuItem(R.id.profileSettingsDone);
        assertEquals(activity.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Once the read completes, a second Done saves and finishes the screen.
        idle();
        type(activity, R.id.profileSettingsInfoEditText, "Later");
        shadowOf(activity).clickMenuItem(R.id.profileSettingsDone);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("Later", userDoc(me.getUid()).get("info"));
    }

    @Test
    public void aPickedImageIsScaledAndUploadedAsTheAvatar() {
        ProfileSettingsActivity activity = open();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(512, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering the stream under the content uri lets the activity open the picked image
        // through the content resolver.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        activity.findViewById(R.id.profileSettingsIconImageView).performClick();
        // Tapping the icon starts a chooser for a result, and the picked uri is fed back to it by
        // hand.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        byte[] stored = await(FirebaseStorage.getInstance().getReference()
                .child("users-avatars/" + me.getUid() + ".png").getBytes(1 << 20));
        Bitmap avatar = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The 512 by 300 pick is stored as 256 by 256; at most 1 MiB is read back from
        // users-avatars.
        assertEquals(256, avatar.getWidth());
        assertEquals(256, avatar.getHeight());
        // The dialog shown during the upload is dismissed once it ends.
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    /**
     * Fills the three password fields of the dialog, confirms it, and returns the toast that
     * answers.
     */
    private String changePassword(Activity activity, String old, String password, String confirm) {
        tap(activity, R.string.profile_settings_change_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordOldEditText)).setText(old);
        ((EditText) dialog.findViewById(R.id.passwordNewEditText)).setText(password);
        ((EditText) dialog.findViewById(R.id.passwordConfirmEditText)).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordChangeChecksAndReauthenticatesThenSignOutClearsTheSession() {
        ProfileSettingsActivity activity = open();
        // Checks in order: a mismatched confirmation, a blank new password, and a wrong old
        // password that fails reauthentication; secret1 is the account's password, as the final
        // successful change shows.
        assertEquals(activity.getString(R.string.login_different_passwords), changePassword(activity, "secret1", "new-pass", "new-pas"));
        assertEquals(activity.getString(R.string.login_empty_password), changePassword(activity, "secret1", "  ", "  "));
        assertEquals(activity.getString(R.string.error_occured), changePassword(activity, "wrong", "new-pass", "new-pass"));
        assertEquals(activity.getString(R.string.profile_settings_changed_password),
                changePassword(activity, "secret1", "new-pass", "new-pass"));

        tap(activity, R.string.profile_settings_sign_out);
        assertTrue(activity.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-out resets the session uid and nickname to empty strings.
        assertEquals("", UserSession.getUid());
        assertEquals("", UserSession.getNickname());
        // only the new password signs in now
        Task<AuthResult> old = FirebaseAuth.getInstance().signInWithEmailAndPassword("fay@mail.com", "secret1");
        idle();
        assertFalse(old.isSuccessful());
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword("fay@mail.com", "new-pass"));
        assertEquals(me.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }
}

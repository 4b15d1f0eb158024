/*
 * Lets the signed-in user edit their profile. onCreate fills the nickname and info fields from the
 * user's Firestore document and downloads the avatar PNG from Firebase Storage. An image picked
 * through the chooser comes back in onActivityResult, which shrinks it and uploads it at once. The
 * Done menu item runs saveProfile, which checks the nickname before saveUserInfo overwrites the
 * user document and closes the screen. One non-cancelable loading dialog is shared by these
 * asynchronous paths, and their callbacks hide it on success and on failure; the screen also
 * handles password change and sign out.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class ProfileSettingsActivity extends AppCompatActivity {

    /**
     * Filled by loadUserInfo from the user document; saveUserInfo refuses to save while it is
     * still null, that is before the load finishes or after it fails.
     */
    private UserProfile userProfile;
    /**
     * Built once in initViews, shown and hidden by showLoading and hideLoading, and dismissed only
     * in onDestroy.
     */
    private AlertDialog loadingDialog;
    private EditText infoEditText;
    private EditText nicknameEditText;
    private ImageView iconImageView;
    private TextView infoCounterTextView;
    /**
     * The picked image after scaling; uploadAvatar compresses this field, so it must be set before
     * that call.
     */
    private Bitmap avatarBitmap;
    private InputStream imageStream;
    private FirebaseAuth firebaseAuth;
    /**
     * Set only by the auth listener, which is attached between onStart and onStop; the
     * password-change callbacks read it.
     */
    private FirebaseUser user;
    private FirebaseAuth.AuthStateListener firebaseAuthListener;
    private FirebaseFirestore firestore;
    private FirebaseStorage firebaseStorage;
    private DocumentSnapshot userSnapshot;
    /**
     * Written by the nickname query callback and reset to false on each successful result before
     * the documents are checked.
     */
    private boolean nicknameTaken = false;
    /**
     * Sent with the chooser intent and matched again in onActivityResult to recognise the picked
     * image.
     */
    private int avatarRequestCode = 526;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crashlytics is started and the theme is chosen before super.onCreate so the theme
        // applies when the window and views are created; themeMode 1 selects dark and any other
        // value selects light.
        Fabric.with(this, new Crashlytics());
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
            // From API 26 the light theme asks for dark navigation bar icons, which needs the
            // window to draw the system bar backgrounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); // light system bars
            }
        }
        super.onCreate(savedInstanceState);
        TimeSyncTask.startSync(getApplicationContext()); // sync
        setContentView(R.layout.profile_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // enable back button
        // Services and views must exist before the two loads, because those use firestore and
        // storage and their callbacks write into the edit texts and the image view.
        initServices();
        initViews();
        loadUserInfo();
        loadAvatar(); // download avatar
        // Keeps firebaseAuth and user in step with the current sign-in; it only runs while
        // attached in onStart, so user stays null until the first callback arrives.
        firebaseAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                ProfileSettingsActivity.this.firebaseAuth = firebaseAuth;
                ProfileSettingsActivity.this.user = firebaseAuth.getCurrentUser();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();      // finish activity on back click
                break;
            }
            // Loading stays visible until saveUserInfo completes; saveProfile hides it on each
            // early exit (blank or taken nickname, failed lookup).
            case R.id.profileSettingsDone: { // save nickname, info and finish activity
                showLoading();
                saveProfile(); // show exception or call saveUserInfo()
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers ACTION_GET_CONTENT as the main target and a gallery ACTION_PICK as an extra choice;
     * either result returns through onActivityResult with avatarRequestCode.
     */
    public void onAvatarSelectClick(View view) {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        String pickTitle = "Select Image";
        Intent chooserIntent = Intent.createChooser(getContentIntent, pickTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        startActivityForResult(chooserIntent, avatarRequestCode);
    }

    private void loadAvatar() { // load avatar bitmap
        AppLog.log("loadUserAvatar() called");
        // Reads users-avatars/<uid>.png, the same path uploadAvatar writes; a file larger than the
        // 1,048,576-byte limit fails and only reaches the failure listener, which logs it.
        Task<byte[]> task = firebaseStorage.getReference().child("users-avatars/" + UserSession.getUid() + ".png")
                .getBytes(1024 * 1024); // set max file size to 1 MB
        task.addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // BitmapFactory returns null for bytes it cannot decode, and the view then shows
                // no image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                iconImageView.setImageBitmap(bitmap);
                AppLog.log("avatar downloaded");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppLog.log("icon downloading failed");
                AppLog.log(e);
            }
        });
    }

    private void uploadAvatar() {
        AppLog.log("uploadUserAvatar() called");

        // Each user has one avatar object named after the uid, so a new upload replaces the
        // previous file.
        final StorageReference storageRef = firebaseStorage.getReference().child("users-avatars");
        String uid = UserSession.getUid();
        String filePath = uid + ".png";
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();
        // Both listeners hide the loading dialog that onActivityResult showed just before this
        // upload began.
        storageRef.child(filePath).putBytes(bytes).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                hideLoading();
                AppLog.log("avatar uploading failed called");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                hideLoading();
                AppLog.log("avatar uploaded");
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes and cancelled picks (result not OK) are ignored without
        // a message.
        if (requestCode == avatarRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    showErrorDialog(R.string.error, R.string.error_occured);
                    return;
                }
                try {
                    imageStream = getApplicationContext().getContentResolver().openInputStream(data.getData());
                    Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    // Only images with a side over 256 are scaled, and always to exactly 256x256
                    // without keeping the aspect ratio; for example 1024x512 becomes 256x256
                    // (squashed), and 200x300 also becomes 256x256.
                    if (selectedImage.getWidth() > 256 ||
                            selectedImage.getHeight() > 256) {
                        selectedImage = Bitmap.createScaledBitmap(
                                selectedImage, 256, 256, false);
                    }
                    // With no density set, the drawable is shown at its pixel size and not
                    // rescaled for the screen density.
                    selectedImage.setDensity(Bitmap.DENSITY_NONE);
                    avatarBitmap = selectedImage;
                    BitmapDrawable drawable = new BitmapDrawable(selectedImage);
                    iconImageView.setImageDrawable(drawable);
                    // The image view already shows the new avatar before the upload finishes; a
                    // failed upload only logs and does not restore the old one.
                    showLoading();
                    uploadAvatar();
                } catch (Exception e) {
                    showErrorDialog(R.string.error, R.string.error_occured);
                    AppLog.log(e);
                }
            }
        }
    }

    private void loadUserInfo() {
        // getting data from firestore
        firestore.collection("users").document(UserSession.getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                // Three outcomes: a successful read that maps to a profile fills the fields, a
                // successful read that does not map shows error_occured, and a failed read shows
                // the generic error toast.
                if (task.isSuccessful()) {
                    userSnapshot = task.getResult();
                    userProfile = UserProfile.fromMap(userSnapshot.getData());
                    if (userProfile != null) {
                        // setting text to info edit text
                        infoEditText.setText(userProfile.getInfo().replace("\\n", "\n"),
                                TextView.BufferType.EDITABLE);
                        nicknameEditText.setText(userProfile.getNickname(), TextView.BufferType.EDITABLE);
                    } else {
                        Toast.makeText(ProfileSettingsActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                        AppLog.log(task.getException());
                    }
                } else {
                    Toast.makeText(ProfileSettingsActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                    AppLog.log(task.getException());
                }
            }
        });
    }

    private void saveProfile() {
        final String nickname = nicknameEditText.getText().toString();
        final String info = infoEditText.getText().toString();
        // Only spaces are stripped before the blank check, so "   " counts as empty while a
        // tab-only nickname does not.
        if (nickname.replace(" ", "").equals("")) {
            hideLoading();
            Toast.makeText(ProfileSettingsActivity.this, getString(R.string.login_nickname_empty), Toast.LENGTH_LONG).show();
        } else {
            // check if typed nickname is taken
            if (!nickname.equals(UserSession.getNickname())) {
                firestore.collection("users").whereEqualTo("nickname", nickname).get().addOnCompleteListener(
                        new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            nicknameTaken = false;
                            // Any matching document at all marks the nickname as taken; the loop
                            // stops after the first one.
                            Iterator<QueryDocumentSnapshot> documents = task.getResult().iterator();
                            while (documents.hasNext()) {
                                QueryDocumentSnapshot document = documents.next();
                                nicknameTaken = true;
                                break;
                            }
                            if (nicknameTaken) {
                                hideLoading();
                                Toast.makeText(ProfileSettingsActivity.this, getString(R.string.login_nickname_copied), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Reached only when the query returned no documents with this
                            // nickname.
                            saveUserInfo(nickname, info);
                        } else {
                            hideLoading();
                            AppLog.log(task.getException());
                        }
                    }
                });
            } else {
                saveUserInfo(nickname, info);
            }
        }
    }

    private void saveUserInfo(String nickname, String info) {
        // Guards against saving before loadUserInfo produced a profile, which would otherwise lose
        // the stored fields.
        if (userProfile == null) {
            hideLoading();
            Toast.makeText(ProfileSettingsActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            return;
        }
        userProfile.setNickname(nickname);
        userProfile.setInfo(info);
        Map<String, Object> userMap = userProfile.toMap();
        // set() replaces the whole user document, so the map must carry every field; the
        // publications field is taken from the session each time.
        userMap.put("last-publications", UserSession.publicationsToString());
        firestore.collection("users").document(UserSession.getUid()).set(userMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // The screen closes only after the write is confirmed; on failure it stays
                        // open with the edits still in the fields.
                        if (task.isSuccessful()) {
                            hideLoading();
                            finish();
                        } else {
                            hideLoading();
                            Toast.makeText(ProfileSettingsActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void showErrorDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettingsActivity.this);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * The isShowing guards make repeated show or hide calls harmless; hide() keeps the dialog so
     * it can be shown again.
     */
    private void showLoading() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.hide();
        }
    }

    public void onPasswordChangeClick(View view) {
        showChangePasswordDialog();
    }

    /**
     * A new password must equal its confirmation and be non-blank after removing spaces. The user
     * is then reauthenticated with the session email and the typed old password before
     * updatePassword runs, since Firebase requires a recent sign-in for a password change. The
     * loading dialog is shown only once both checks pass, and every later branch hides it.
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder changePasswordBuilder = new AlertDialog.Builder(ProfileSettingsActivity.this);
        changePasswordBuilder.setTitle(getString(R.string.profile_settings_change_password));
        final View dialogView = getLayoutInflater().inflate(R.layout.change_password, null);
        changePasswordBuilder.setView(dialogView); // add layout to the dialog
        changePasswordBuilder.setPositiveButton(getString(R.string.profile_settings_change_password), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText passwordOldEditText = dialogView.findViewById(R.id.passwordOldEditText);
                EditText passwordNewEditText = dialogView.findViewById(R.id.passwordNewEditText);
                EditText passwordConfirmEditText = dialogView.findViewById(R.id.passwordConfirmEditText);
                String passwordOld = passwordOldEditText.getText().toString();
                final String passwordNew = passwordNewEditText.getText().toString();
                final String passwordConfirm = passwordConfirmEditText.getText().toString();
                if (passwordNew.equals(passwordConfirm)) {
                    if (!passwordNew.replace(" ", "").equals("")) {
                        // user password changing
                        AuthCredential credential = EmailAuthProvider.getCredential(UserSession.getEmail(), passwordOld);
                        showLoading();
                        user.reauthenticate(credential)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            user.updatePassword(passwordNew)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                Toast.makeText(ProfileSettingsActivity.this,
                                                                        getString(R.string.profile_settings_changed_password),
                                                                        Toast.LENGTH_LONG).show();
                                                            } else {
                                                                Toast.makeText(ProfileSettingsActivity.this,
                                                                        getString(R.string.error_occured),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                            hideLoading();
                                                        }
                                                    });
                                        } else {
                                            Toast.makeText(ProfileSettingsActivity.this,
                                                    getString(R.string.error_occured),
                                                    Toast.LENGTH_LONG).show();
                                            hideLoading();
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(ProfileSettingsActivity.this, getString(R.string.login_empty_password), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ProfileSettingsActivity.this, getString(R.string.login_different_passwords), Toast.LENGTH_LONG).show();
                }
            }
        });
        changePasswordBuilder.create().show();
    }

    /**
     * Signs out of Firebase, clears the session and closes the screen; any exception leaves the
     * screen open with an error toast.
     */
    public void onSignOutClick(View view) {
        try {
            FirebaseAuth.getInstance().signOut(); // sign out
            UserSession.reset(); // reset user session
            finish();
        } catch (Exception e) {
            Toast.makeText(ProfileSettingsActivity.this, getText(R.string.error_occured), Toast.LENGTH_LONG).show();
            AppLog.log("singing out failed");
            AppLog.log(e);
        }
    }

    private void initViews() {
        infoEditText = (EditText) findViewById(R.id.profileSettingsInfoEditText);
        infoCounterTextView = (TextView) findViewById(R.id.profileSettingsInfoTextView);
        // The length filter stops typing past AppConfig.maxInfoLength, so the counter never shows
        // more than the maximum.
        final int maxLength = AppConfig.maxInfoLength;
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        infoEditText.setFilters(filterArray);
        infoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length and the maximum as two strings, for example "120" and
                // "500", in the shared character-limit text.
                infoCounterTextView.setText(String.format(getString(R.string.map_review_write_chars_limit),
                        infoEditText.getText().toString().length() + "", maxLength + ""));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nicknameEditText = (EditText) findViewById(R.id.profileSettingsNicknameEditText);
        iconImageView = (ImageView) findViewById(R.id.profileSettingsIconImageView);
        // Non-cancelable so back presses cannot dismiss it while a request is still running.
        loadingDialog = new AlertDialog.Builder(this).setTitle(R.string.login_loading).
                setView(getLayoutInflater().inflate(R.layout.loading_bar, null))
                .setCancelable(false).create();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here and not just hidden, because a hidden dialog still belongs to the window
        // that is being destroyed.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    private void initServices() {
        firestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached on start and removed on stop, so auth changes are only tracked while the screen
        // is visible.
        firebaseAuth.addAuthStateListener(firebaseAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (firebaseAuthListener != null) {
            firebaseAuth.removeAuthStateListener(firebaseAuthListener);
        }
    }
}

/*
 * Registers a new account with email, password and nickname through Firebase Auth and stores the
 * profile in Firestore. A sign-up click shows the loading dialog and first queries the users
 * collection for the nickname. Only when no document matches does validateInput check the network,
 * email and passwords. After that, createAccount creates the Auth user and fills UserSession, and
 * saveUserProfile writes the session map under the user's uid before opening VerifyActivity.
 * isLoading is shared with the auth listener, which signs out any user it sees while no sign-up
 * request is in progress.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import io.fabric.sdk.android.Fabric;

import java.util.Iterator;

public class SignUpActivity extends AppCompatActivity {
    private FirebaseAuth auth;
    private FirebaseFirestore firestore;
    private FirebaseUser currentUser;
    private EditText mailEditText, passwordEditText, confirmPasswordEditText, nicknameEditText;
    private TextView errorTextView;
    private AlertDialog loadingDialog;
    private FirebaseAuth.AuthStateListener authListener;

    /**
     * Written by the nickname query in onSignUpClick and read by validateInput; false until a
     * query has succeeded with no matching document.
     */
    private boolean nicknameAvailable = false;
    /**
     * True from showLoading until hideLoading; while true the auth listener keeps a newly
     * signed-in user, so the account being created is not signed out mid sign-up.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics());
        // The theme is set before super.onCreate so that it applies to the views inflated below;
        // themeMode 1 is the dark setting loaded in SplashActivity.
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
            // Light navigation bar icons exist from API 26, so the flag is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);
        getSupportActionBar().hide();

        TimeSyncTask.startSync(getApplicationContext());
        bindViews();
        initFirebase();

        errorTextView.setText("");

        // Registered in onStart and removed in onStop, so a session already open when the screen
        // starts is signed out and does not carry into sign-up.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                auth = firebaseAuth;
                currentUser = auth.getCurrentUser();
                if (currentUser != null) {
                    if (!isLoading) {
                        auth.signOut();
                    }
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // auth is set by initFirebase in onCreate, which runs before onStart.
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

    public void onSignUpClick(View view) {
        showLoading();

        String nickname = nicknameEditText.getText().toString();
        // Firestore equality is exact, so names differing only in case or spacing count as
        // different.
        firestore.collection("users")
                .whereEqualTo("nickname", nickname).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Any one document in the result marks the name as taken, and the loop
                            // stops at the first; an empty result leaves the name available.
                            nicknameAvailable = true;
                            Iterator<QueryDocumentSnapshot> iterator = task.getResult().iterator();
                            while (iterator.hasNext()) {
                                QueryDocumentSnapshot doc = iterator.next();
                                nicknameAvailable = false;
                                break;
                            }
                            validateInput();
                        } else {
                            AppLog.logException(task.getException());
                            // A failed query hides the dialog without going on to validation.
                            onNicknameCheckError();
                            hideLoading();
                        }
                    }
                });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows its message and hides
     * the dialog: nickname free, network up, email not blank, email holding both "@" and ".",
     * passwords equal, password not blank. Blank means empty after removing spaces, so "   " is
     * blank and "a@b" fails for lack of a dot. On success the dialog stays up while createAccount
     * runs.
     */
    void validateInput() {
        if (nicknameAvailable) {
            String email = mailEditText.getText().toString(),
                    password = passwordEditText.getText().toString(),
                    confirmPassword = confirmPasswordEditText.getText().toString();
            if (isNetworkAvailable()) {
                if (!email.replace(" ", "").equals("")) {
                    if (email.contains("@") && email.contains(".")) {
                        if (password.equals(confirmPassword)) {
                            if (!password.replace(" ", "").equals("")) {
                                createAccount(email, password);
                                // createAccount only starts the async request, so this clear runs
                                // before any error it may set.
                                errorTextView.setText("");
                            } else {
                                errorTextView.setText(R.string.login_empty_password);
                                hideLoading();
                            }
                        } else {
                            errorTextView.setText(R.string.login_different_passwords);
                            hideLoading();
                        }
                    } else {
                        errorTextView.setText(R.string.login_invalid_email);
                        hideLoading();
                    }
                } else {
                    errorTextView.setText(R.string.login_empty_email);
                    hideLoading();
                }
            } else {
                errorTextView.setText(R.string.internet_disabled);
                hideLoading();
            }
        } else {
            errorTextView.setText(R.string.login_nickname_copied);
            hideLoading();
        }
    }

    /**
     * The listener is bound to this activity, so it is dropped if the activity stops first. On
     * success the session gets the new uid, status 0 and the typed nickname, then the profile is
     * saved; a success with no current user stops here with the dialog still shown.
     */
    void createAccount(String email, String password) {
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = auth.getCurrentUser();
                            if (user != null) {
                                UserSession.setLoggedIn(true);
                                UserSession.setUid(user.getUid());
                                UserSession.setStatus(0L);
                                UserSession.setNickname(nicknameEditText.getText().toString());
                                UserSession.setUser(user);
                                AppLog.log("user verified: " + user.isEmailVerified());
                                onSignUpSuccess();
                            }
                        } else {
                            errorTextView.setText(getString(R.string.login_fail_auth));
                            AppLog.logException(task.getException());
                            hideLoading();
                        }
                    }
                });
    }

    void onSignUpSuccess() {
        saveUserProfile();
    }

    void saveUserProfile() {
        // The "info" entry is sent only if toMap returns the same map object on both calls.
        UserSession.toMap().put("info", "");
        // The document id is the Auth uid, so each account has one profile document, and set
        // replaces any document already there.
        firestore.collection("users")
                .document(UserSession.getUid())
                .set(UserSession.toMap())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideLoading();
                        // The user moves on to VerifyActivity only after the profile write
                        // succeeds; finishing this screen keeps back from returning to the form.
                        Intent intent = new Intent(SignUpActivity.this, VerifyActivity.class);
                        SignUpActivity.this.startActivity(intent);
                        SignUpActivity.this.finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.logException(e);
                        Toast.makeText(SignUpActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                        hideLoading();
                    }
                });
    }

    public void onBackClick(View view) {
        finish();
    }

    void onNicknameCheckError() {

    }

    /**
     * An exception from getActiveNetworkInfo is logged and treated as offline.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        try {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void bindViews() {
        mailEditText = findViewById(R.id.signUpMailEditText);
        passwordEditText = findViewById(R.id.signUpPasswordEditText);
        confirmPasswordEditText = findViewById(R.id.signUpPasswordConfirmedEditText);
        nicknameEditText = findViewById(R.id.signUpNicknameEditText);
        errorTextView = findViewById(R.id.signUpErrorTextView);

        // Not cancelable, so the user cannot close it while a request runs; it is hidden between
        // uses and dismissed in onDestroy.
        loadingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.login_loading)
                .setView(getLayoutInflater().inflate(R.layout.loading_bar, null))
                .setCancelable(false).create();
    }

    void showLoading() {
        isLoading = true;
        // The isShowing check makes repeated show calls harmless, and hideLoading does the same
        // for hide.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    void hideLoading() {
        isLoading = false;
        if (loadingDialog.isShowing()) {
            loadingDialog.hide();
        }
    }

    @Override
    protected void onDestroy() {
        loadingDialog.dismiss();
        super.onDestroy();
    }

    void initFirebase() {
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
    }
}

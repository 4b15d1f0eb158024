/*
 * Signs users in by email and password. The auth state listener drives the flow: whenever a
 * signed-in user appears, either already present when the listener is added or after
 * signInWithEmailAndPassword succeeds, it marks the session logged in and calls loadUserData.
 * Verified users have their Firestore document loaded into UserSession and the activity finishes,
 * while unverified users are sent to VerifyActivity. signIn itself only reports failures, and the
 * screen also offers a password-reset dialog and a link to sign up.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import io.fabric.sdk.android.Fabric;

public class SignInActivity extends AppCompatActivity {

    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView errorTextView;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthListener;
    private FirebaseUser user;
    private AlertDialog loadingDialog;
    private FirebaseFirestore firestore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics());
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); // light system bars
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in); // set sign in activity as content view
        TimeSyncTask.startSync(getApplicationContext()); // sync
        initViews();
        getSupportActionBar().hide();
        firebaseAuth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        // Firebase also calls this listener when it is added in onStart, so a user who is already
        // signed in is forwarded at once without typing anything.
        firebaseAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                user = firebaseAuth.getCurrentUser(); // gets signed user
                if (user != null) {
                    UserSession.setLoggedIn(true);
                    loadUserData();
                }
            }
        };
    }

    /**
     * Expects user to be non-null, which the listener ensures before calling it.
     */
    void loadUserData() {
        if (user.isEmailVerified()) {
            firestore.collection("users").document(user.getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        try {
                            // If mapping the document or loading the user throws, the error is
                            // only logged and the screen stays open with no message.
                            UserSession.fromMap(task.getResult().getData());
                            UserSession.loadUser(user);
                            onLoginSuccess();
                        } catch (Exception e) {
                            AppLog.log(e);
                        }
                    } else {
                        AppLog.log("getting user data using User.fromFirebase() failed");
                        AppLog.log(task.getException());
                    }
                }
            });
        } else { // if activation link wasn't clicked
            // The activity is not finished here, so returning from the verify screen lands back on
            // sign in.
            Intent intent = new Intent(SignInActivity.this, VerifyActivity.class);
            startActivity(intent);
        }
    }

    void onLoginSuccess() { // user data is loaded function
        ToastHelper.showToast(String.format(getString(R.string.login_logged_as), UserSession.getNickname()),
                Toast.LENGTH_LONG, this); // showing logged as \***\ info toast
        finish(); // finishing activity
    }

    void initViews() {
        emailEditText = findViewById(R.id.userMailEditText);
        passwordEditText = findViewById(R.id.userPasswordEditText);
        errorTextView = findViewById(R.id.errorTextView);
        // Starts with no error text; each failed check in onSignInClick or signIn writes one
        // message here.
        errorTextView.setText(""); // cleaning error text view
        loadingDialog = new AlertDialog.Builder(this).setTitle(R.string.login_loading).
                setView(getLayoutInflater().inflate(R.layout.loading_bar, null))
                .setCancelable(false).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(firebaseAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (firebaseAuthListener != null) {
            firebaseAuth.removeAuthStateListener(firebaseAuthListener);
        }
    }

    public void onResetPasswordClick(View view) {
        showPasswordResetDialog();
    }

    private void showPasswordResetDialog() {
        AlertDialog.Builder passwordResetBuilder =
                new AlertDialog.Builder(SignInActivity.this);
        passwordResetBuilder.setTitle(getString(R.string.login_password_reset_title));
        View resetDialogView = getLayoutInflater().inflate(R.layout.reset_password, null);
        passwordResetBuilder.setView(resetDialogView);
        final EditText resetEmailEditText = resetDialogView.findViewById(R.id.passwordResetEmailEditText);
        // No loading dialog is shown until the email passes both checks, so invalid input only
        // produces a toast.
        passwordResetBuilder.setPositiveButton(getString(R.string.
                login_password_reset_reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = resetEmailEditText.getText().toString();
                AppLog.log("email: " + email);
                if (!email.replace(" ", "").equals("")) { // if email is not empty
                    if (email.contains("@") && email.contains(".")) { // if email is valid
                        showLoading();
                        firebaseAuth.sendPasswordResetEmail(email) // send password reset email
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            Toast.makeText(SignInActivity.this,
                                                    getString(R.string.login_password_reset_sent),
                                                    Toast.LENGTH_LONG).
                                                    show(); // show message
                                        } else {
                                            Toast.makeText(SignInActivity.this,
                                                    getString(R.string.error_occured),
                                                    Toast.LENGTH_LONG).show();
                                            AppLog.log(task.getException());
                                        }
                                        hideLoading();
                                    }
                                });
                    } else { // if email is not valid
                        Toast.makeText(SignInActivity.this, getString(R.string.login_invalid_email),
                                Toast.LENGTH_LONG).show();
                    }
                } else { // if email is empty
                    Toast.makeText(SignInActivity.this, getString(R.string.login_empty_email),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        passwordResetBuilder.setNegativeButton(getString(R.string.cancel), null);
        passwordResetBuilder.create().show();
    }

    /**
     * Checks run in order (network, empty email, email format, empty password), and only the first
     * failing one sets its message.
     */
    public void onSignInClick(View view) {
        if (isNetworkAvailable()) {
            String email = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();
            if (!email.replace(" ", "").equals("")) { // if email is not empty
                if (email.contains("@") && email.contains(".")) { // if email is valid
                    if (!password.replace(" ", "").equals("")) { // if password is not empty
                        signIn(email, password);
                        // The error text is cleared right after the request starts; a failure sets
                        // it again in the signIn callback.
                        errorTextView.setText(""); // cleaning error text view
                    } else { // if password is empty
                        errorTextView.setText(R.string.login_empty_password);
                    }
                } else { // if email is not valid
                    errorTextView.setText(R.string.login_invalid_email);
                }
            } else { // if email is empty
                errorTextView.setText(R.string.login_empty_email);
            }
        } else {
            errorTextView.setText(R.string.internet_disabled);
        }
    }

    void signIn(String email, String password) {
        showLoading();
        // The listener is tied to this activity, so it is dropped if the activity stops. Success
        // needs no handling here because the auth listener continues with loadUserData.
        firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(SignInActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                hideLoading();
                if (!task.isSuccessful()) {
                    errorTextView.setText(R.string.login_fail_auth);
                    AppLog.log(task.getException());
                }
            }
        });
    }

    /**
     * Unlike the profile screen, these calls are not guarded by isShowing.
     */
    private void showLoading() {
        loadingDialog.show();
    }

    private void hideLoading() {
        loadingDialog.hide();
    }

    @Override
    protected void onDestroy() {
        // Dismissed on destroy so the dialog does not outlive its window.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    public void signUp(View view) {
        Intent signUpIntent = new Intent(this, SignUpActivity.class);
        startActivity(signUpIntent);
    }

    // method that returns actually network status (is enabled or not)
    boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}

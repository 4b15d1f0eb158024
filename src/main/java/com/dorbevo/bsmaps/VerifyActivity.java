/*
 * Keeps a newly signed-up user here until their email address is verified. When the auth listener
 * sees a signed-in user who is not yet verified, it sends a verification mail. canResend and a
 * countdown of AppConfig.verifyResendDelay limit repeat sends, and the try-again button is enabled
 * only when that countdown ends or a send fails. The create-account button reloads the user and,
 * once verified, loads UserSession and reads the user's Firestore document before finishing.
 */
package com.dorbevo.bsmaps;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import io.fabric.sdk.android.Fabric;

public class VerifyActivity extends AppCompatActivity {
    private FirebaseAuth.AuthStateListener authListener;
    private FirebaseAuth auth;
    private FirebaseFirestore firestore;
    private FirebaseUser currentUser;
    private TextView errorTextView;
    private Button tryAgainButton;
    private AlertDialog loadingDialog;
    /**
     * True while a mail may be sent; cleared when a send starts and set again only by
     * enableTryAgain.
     */
    private boolean canResend = true;
    private CountDownTimer resendTimer;

    protected void onCreate(Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics());
        AppLog.log("onCreate() called; theme:" + AppConfig.themeMode);
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify);
        initFirebase();
        bindViews();
        errorTextView.setText("");
        // The try-again button starts disabled and turns on only through enableTryAgain.
        disableTryAgain();

        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                auth = firebaseAuth;
                currentUser = auth.getCurrentUser();
                AppLog.log("user is null: " + (currentUser == null));
                if (currentUser != null) {
                    // A mail is sent only while isEmailVerified() is false. canResend stops repeated auth
                    // callbacks from sending again.
                    if (!currentUser.isEmailVerified()) {
                        sendVerificationEmail();
                    }
                } else {
                    AppLog.log("what the fuck");
                }
            }
        };
    }

    public void onStart() {
        super.onStart();
        auth.addAuthStateListener(authListener);
    }

    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

    void sendVerificationEmail() {
        AppLog.log("sendVerificationMessage() called;");
        // When sending is blocked, the button is disabled and the error text cleared instead.
        if (canResend) {
            canResend = false;
            // The countdown starts with the send, not on its result, so a failed send enables
            // try-again at once and the timer's end enables it again later.
            startResendCountdown();
            currentUser.sendEmailVerification().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        disableTryAgain();
                    } else {
                        enableTryAgain();
                        errorTextView.setText(R.string.error_occured);
                    }
                    hideLoading();
                }
            });
        } else {
            disableTryAgain();
        }
    }

    void startResendCountdown() {
        // Runs for AppConfig.verifyResendDelay milliseconds with 1 s ticks. The ticks are ignored,
        // and only onFinish re-enables try-again.
        resendTimer = new CountDownTimer(AppConfig.verifyResendDelay, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                enableTryAgain();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps onFinish from touching the button after the activity is destroyed.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        loadingDialog.dismiss();
        super.onDestroy();
    }

    public void onCreateAccountClick(View view) {
        // reload refreshes the cached user so isEmailVerified reflects a link opened elsewhere; a
        // failed reload shows no message.
        currentUser.reload().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    if (currentUser.isEmailVerified()) {
                        onVerified();
                    } else {
                        errorTextView.setText(R.string.verify_error_not_verified);
                    }
                }
                hideLoading();
            }
        });
    }

    public void onTryAgainClick(View view) {
        sendVerificationEmail();
    }

    /**
     * The document is read by UserSession.getUid() after loadUser; on success the uid is set from
     * the document id, which is the id just requested, and only then does the screen finish.
     */
    void onVerified() {
        showLoading();
        // retrieve user data
        UserSession.loadUser(currentUser);
        firestore.collection("users").document(UserSession.getUid()).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot doc) {
                        UserSession.setUid(doc.getId());
                        hideLoading();
                        finish();
                    }
                });
    }

    void showLoading() {
        loadingDialog.show();
    }

    void hideLoading() {
        loadingDialog.hide();
    }

    void initFirebase() {
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
    }

    void bindViews() {
        errorTextView = findViewById(R.id.verifyErrorTextView);
        tryAgainButton = findViewById(R.id.verifyTryAgainButton);

        // Not cancelable, so it stays up while requests run; it is hidden between uses and
        // dismissed in onDestroy.
        loadingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.login_loading)
                .setView(R.layout.loading_bar)
                .setCancelable(false).create();
    }

    void enableTryAgain(){
        canResend = true;
        tryAgainButton.setEnabled(true);
        tryAgainButton.setClickable(true);
    }

    /**
     * Clearing the error text here means a later successful send also removes an earlier error.
     */
    void disableTryAgain(){
        tryAgainButton.setEnabled(false);
        tryAgainButton.setClickable(false);
        errorTextView.setText("");
    }
}

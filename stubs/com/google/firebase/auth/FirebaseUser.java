// Stand-in for Firebase Authentication's FirebaseUser: a signed-in account of the in-memory
// FirebaseAuth stand-in. isEmailVerified() answers the state of the last sign-in or reload().
// Like the service, sending the verification mail fails while the device has no network.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String email;
    private final String uid;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String email, String uid, boolean emailVerified) {
        this.auth = auth;
        this.email = email;
        this.uid = uid;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    private FirebaseAuth.Account account() throws Exception {
        FirebaseAuth.Account account = auth.accounts.get(email);
        if (account == null || !account.uid.equals(uid)) {
            throw new Exception("There is no user record corresponding to this identifier.");
        }
        return account;
    }

    public Task<Void> sendEmailVerification() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                account();
                NetworkInfo network = ((ConnectivityManager) ActivityThread.currentApplication()
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    throw new Exception("A network error has occurred.");
                }
                Log.i("FirebaseAuth stand-in", "verification mail sent to " + email);
                return null;
            }
        });
    }

    public Task<Void> reload() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                emailVerified = account().verified;
                return null;
            }
        });
    }

    /**
     * A wrong password fails with a plain Exception here, not with
     * FirebaseAuthInvalidCredentialsException as from the service.
     */
    public Task<Void> reauthenticate(final AuthCredential credential) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                FirebaseAuth.Account account = account();
                if (!account.email.equals(credential.email) || !account.password.equals(credential.password)) {
                    throw new Exception("The password is invalid.");
                }
                return null;
            }
        });
    }

    /**
     * Any password is accepted, even one under six characters, and no recent sign-in is required,
     * unlike the service, which fails with FirebaseAuthWeakPasswordException or
     * FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> updatePassword(final String password) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                account().password = password;
                return null;
            }
        });
    }
}

// Stand-in for Firebase Authentication's FirebaseAuth: e-mail/password accounts kept in memory,
// one set per process (under Robolectric each test's Application counts as a new process).
// Tasks and auth-state callbacks run on the main thread.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth stand-in";
    private static FirebaseAuth instance;
    private static Object owner;

    // e-mail -> account
    final Map<String, Account> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    static class Account {
        final String uid;
        final String email;
        String password;
        boolean verified;

        Account(String email, String password) {
            this.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            this.email = email;
            this.password = password;
        }
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            instance = new FirebaseAuth();
            owner = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The service rejects a malformed e-mail or a password under six characters and reports a
     * taken address as FirebaseAuthUserCollisionException; this stub accepts any strings and fails
     * only on a taken address, with a plain Exception.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                if (accounts.containsKey(email)) {
                    throw new Exception("The email address is already in use by another account.");
                }
                Account account = new Account(email, password);
                accounts.put(email, account);
                Log.i(TAG, "account created: " + email);
                return signIn(account);
            }
        });
    }

    /**
     * Failures are plain Exceptions here, where the service gives FirebaseAuthInvalidUserException
     * or FirebaseAuthInvalidCredentialsException, so type checks on task.getException() never
     * match.
     */
    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                Account account = accounts.get(email);
                if (account == null) {
                    throw new Exception("There is no user record corresponding to this identifier.");
                }
                if (!account.password.equals(password)) {
                    throw new Exception("The password is invalid.");
                }
                return signIn(account);
            }
        });
    }

    private AuthResult signIn(Account account) {
        currentUser = new FirebaseUser(this, account.email, account.uid, account.verified);
        notifyListeners();
        return new AuthResult() {
        };
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /**
     * No mail leaves the process, while the service sends one.
     */
    public Task<Void> sendPasswordResetEmail(final String email) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!accounts.containsKey(email)) {
                    throw new Exception("There is no user record corresponding to this identifier.");
                }
                Log.i(TAG, "password reset mail sent to " + email);
                return null;
            }
        });
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        TaskExecutors.MAIN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (final AuthStateListener listener : new ArrayList<>(listeners)) {
            TaskExecutors.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener)) {
                        listener.onAuthStateChanged(FirebaseAuth.this);
                    }
                }
            });
        }
    }

    /**
     * Test hook, no part of the real API: the user followed the verification link mailed to this
     * address. A signed-in user sees it after reload(), as with the service.
     */
    public void markEmailVerified(String email) {
        accounts.get(email).verified = true;
    }
}

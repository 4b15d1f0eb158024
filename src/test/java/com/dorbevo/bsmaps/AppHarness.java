/*
 * Base of all these Robolectric tests. Each test gets its own Application, while static fields of
 * UserSession and AppConfig are cleared in resetAppState before each test. Work runs on a paused
 * main looper, so idle and await push queued callbacks until a Task completes. The helpers that
 * sign in, store maps and pull to refresh all build on that. signIn and storeMap write documents
 * in the shape the app's screens write them, so the screens under test read them as ordinary data.
 */
package com.dorbevo.bsmaps;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.instacart.library.truetime.TrueTime;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the job tests. The stand-ins start empty for every test (each test has its own
 * Application); the app's own static state is put back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;

    @Before
    public void resetAppState() {
        // The Application Robolectric made for the current test.
        app = RuntimeEnvironment.getApplication();
        UserSession.reset();
        UserSession.setLoggedIn(false);
        // Every AppConfig field the screens read or set starts from the same value in each test.
        AppConfig.sortState = null;
        AppConfig.openedMap = null;
        AppConfig.openedMapDoc = null;
        AppConfig.storagePermissionGranted = false;
        AppConfig.themeMode = 0;
        AppConfig.mapsLoaded = 0;
    }

    static void idle() {
        // idle runs only tasks due now on the paused looper. Delayed work needs idleFor, as the
        // five-second confirmation and the 500 ms id check do.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a page down from the top as a finger does, then lets the spinner animation end. */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // the spinner is an ImageView; the other child is the page's scrolling content
        View spinner = swipe.getChildAt(0) instanceof ImageView ? swipe.getChildAt(0) : swipe.getChildAt(1);
        // The content must sit at its top; otherwise SwipeRefreshLayout lets the child scroll
        // instead of starting a pull.
        swipe.getChildAt(spinner == swipe.getChildAt(0) ? 1 : 0).scrollTo(0, 0);
        long t = SystemClock.uptimeMillis();
        // A DOWN at y 10, MOVEs every 20 px up to 600, then an UP. The drag goes well past the
        // layout's trigger distance, so the release starts a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // the spinner's move-in animation ends (Robolectric draws no frames)
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        idle();
    }

    /** Runs the app's own time sync and waits until TrueTime answers. */
    void syncTime() throws InterruptedException {
        TimeSyncTask.startSync(app);
        // Up to 500 tries 10 ms apart, about 5 s. TrueTime.now throws IllegalStateException until
        // the sync has finished.
        for (int i = 0; i < 500; i++) {
            idle();
            try {
                TrueTime.now();
                return;
            } catch (IllegalStateException e) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("TrueTime never initialized");
    }

    /** Idles the main looper until the task completes. */
    static <T> T await(Task<T> task) {
        // At most 100 passes, so a task that never completes fails the assert instead of hanging
        // the test.
        for (int i = 0; i < 100 && !task.isComplete(); i++) {
            idle();
        }
        assertTrue("task did not complete", task.isComplete());
        // getResult throws if the task failed, which fails the test with the task's error.
        return task.getResult();
    }

    /**
     * Signs up through the auth stand-in, marks the address verified as following the mailed link
     * would, and stores users/uid the way SignUpActivity writes it.
     */
    FirebaseUser signIn(String email, String nickname, long status) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        await(auth.createUserWithEmailAndPassword(email, "secret1"));
        // The flag is set on the account, and reload refreshes the current user so it reports the
        // address as verified.
        auth.markEmailVerified(email);
        await(auth.getCurrentUser().reload());
        FirebaseUser user = auth.getCurrentUser();
        Map<String, Object> doc = new HashMap<>();
        doc.put("uid", user.getUid());
        doc.put("nickname", nickname);
        // The stored status is what the admin screens check. The tests use 9 or more for an admin.
        doc.put("status", status);
        doc.put("mapper", false);
        doc.put("last-publications", "");
        doc.put("info", "");
        await(FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(doc));
        return user;
    }

    /** A map as PublishActivity builds it, stored in the given collection under its id. */
    MapInfo storeMap(String collection, String id, String name, long likes, long dislikes, long downloads, long time, String authorUid) {
        MapInfo map = new MapInfo();
        map.setName(name);
        map.setShortDescription(name + " short");
        map.setMain(name + " main");
        map.setLikes(likes);
        map.setDislikes(dislikes);
        map.setDownloads(downloads);
        map.setTime(time);
        map.setAuthorUid(authorUid);
        map.setAuthorId(authorUid);
        // The share-text form with the id last. iconName equals the document id, which makes the
        // icon path maps-icons/<id>.png.
        map.setMapId("mode=1\nhash=abc\nid=" + id);
        map.setIconName(id);
        map.setMeta("VER");
        map.setLinks(new String[]{""});
        // The score is derived from the counts set above, so it must run after them and before
        // toMap.
        map.calculateScore();
        // The document id is the given id, whatever the map-id text holds.
        await(FirebaseFirestore.getInstance().collection(collection).document(id).set(map.toMap()));
        return map;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}

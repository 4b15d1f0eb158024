/*
 * Runs an example launch of SplashActivity through Robolectric, with drive.DriveServer serving a
 * new temporary directory. It runs the pending main-thread work and prints the text of every
 * visible view in the latest dialog. Printing walks the view tree depth first and skips hidden
 * branches whole.
 */
package com.dorbevo.bsmaps;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): launches SplashActivity as Android launches it, with the stand-ins
 * from stubs/ and Drive routed to the local stand-in, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A fresh temporary directory gives each run an empty Drive folder.
        drive.DriveServer.start(Files.createTempDirectory("drive").toFile());
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // On a first launch the splash shows its consent dialog, so that dialog is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== SplashActivity ==");
        print(dialog.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view also hides its children, so the whole branch is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // CompoundButton is tested first because it extends Button; a checkbox prints "[ ] "
            // and a plain button "[button] ".
            String kind = view instanceof CompoundButton ? "[ ] " : view instanceof Button ? "[button] " : "";
            System.out.println(kind + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

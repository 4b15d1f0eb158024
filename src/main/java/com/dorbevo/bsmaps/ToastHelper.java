/*
 * Shows a toast with the given text and duration in the given context.
 */
package com.dorbevo.bsmaps;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    static void showToast(String s, int duration, Context context) {
        Toast.makeText(context, s, duration).show();
    }
}

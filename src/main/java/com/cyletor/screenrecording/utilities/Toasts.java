/*
 * Shows toasts on the application context. The int overloads resolve a string resource first, and
 * the one-argument overloads use Toast.LENGTH_SHORT.
 */
package com.cyletor.screenrecording.utilities;

import android.widget.Toast;

import com.cyletor.screenrecording.ScreenRecordingApp;

public class Toasts {

        public static void showToast(int stringToToast) {
            showToast(stringToToast, Toast.LENGTH_SHORT);
        }

        public static void showToast(int stringToToast, int toastDuration) {
            String toastString = ScreenRecordingApp.getInstance().getString(stringToToast);
            showToast(toastString, toastDuration);
        }

        public static void showToast(String stringToToast) {
            showToast(stringToToast, Toast.LENGTH_SHORT);
        }

        public static void showToast(String stringToToast, int toastDuration) {
            // The application context keeps the toast independent of any activity, and a Toast
            // must be shown from a thread that has a Looper.
            Toast.makeText(ScreenRecordingApp.getInstance().getApplicationContext(), stringToToast, toastDuration).show();
        }

}

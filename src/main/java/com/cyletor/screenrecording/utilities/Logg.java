/*
 * Writes debug log lines tagged with the app's package name, formatting each message with
 * String.format under Locale.US.
 */
package com.cyletor.screenrecording.utilities;

import android.util.Log;

import com.cyletor.screenrecording.ScreenRecordingApp;

import java.util.Locale;

public class Logg {

    public final static String packageName = ScreenRecordingApp.getInstance().getPackageName();

    public static void d(String format, Object... args){
        Log.d(packageName, String.format(Locale.US, format, args));
    }

}

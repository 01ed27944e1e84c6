/*
 * Creates and drives an android.preference.PreferenceManager through its non-public constructor
 * and methods, so a Fragment other than the framework's can host preferences. Nearly every call
 * goes through invoke, which finds a method by exact name and parameter types on
 * PreferenceManager, makes it accessible and calls it on the given manager. Inflation,
 * setPreferences, the click listener and the lifecycle and result dispatches are thin wrappers
 * over invoke, so they share its failure handling.
 */
package com.cyletor.screenrecording.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyletor.screenrecording.ScreenRecordingApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reaches the hidden members of the framework PreferenceManager by reflection, so that a support
 * Fragment can own one. A failed call is reported and gives null (false for setPreferences).
 */
public class PreferenceManagerCompat {

    /**
     * Gets tree clicks from the proxy built in setOnPreferenceTreeClickListener; its boolean goes
     * back to the framework as the listener's result.
     */
    public interface PreferenceFragmentHolder {
        boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference);
    }

    /**
     * A missing method and an exception thrown inside the method both end up reported and give
     * null; a void method also gives null on success.
     */
    public static Object invoke(PreferenceManager manager, String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod matches only methods declared on PreferenceManager with exactly
            // these types, so primitives must be given as int.class, as the wrappers do.
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(manager, args);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            ScreenRecordingApp.getInstance().sendEvent("Exception", "Failed to call PreferenceManager." + name, e.toString());
            return null;
        }
    }

    /**
     * The activity and firstRequestCode go to the hidden constructor; null comes back when it
     * cannot be found or called.
     */
    public static PreferenceManager newInstance(Activity activity, int firstRequestCode) {
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, firstRequestCode);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            ScreenRecordingApp.getInstance().sendEvent("Exception", "Failed to create PreferenceManager", e.toString());
            return null;
        }
    }

    /**
     * The hidden setFragment takes the framework PreferenceFragment, which a support Fragment is
     * not, so the manager is left without one. It only needs it for preferences that open
     * fragments, and this app has none.
     */
    public static void setFragment(PreferenceManager manager, PreferenceFragment fragment) {
    }

    public static PreferenceScreen inflateFromIntent(PreferenceManager manager, Intent intent, PreferenceScreen screen) {
        // Casting null is allowed, so a failed call yields a null screen rather than an exception
        // here.
        return (PreferenceScreen) invoke(manager, "inflateFromIntent",
                new Class<?>[]{Intent.class, PreferenceScreen.class}, intent, screen);
    }

    public static PreferenceScreen inflateFromResource(PreferenceManager manager, Activity activity, int resId, PreferenceScreen screen) {
        return (PreferenceScreen) invoke(manager, "inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class}, activity, resId, screen);
    }

    public static PreferenceScreen getPreferenceScreen(PreferenceManager manager) {
        return (PreferenceScreen) invoke(manager, "getPreferenceScreen", new Class<?>[0]);
    }

    public static boolean setPreferences(PreferenceManager manager, PreferenceScreen screen) {
        // Boolean.TRUE.equals maps both a false result and a failed call's null to false, with no
        // unboxing of null.
        return Boolean.TRUE.equals(invoke(manager, "setPreferences", new Class<?>[]{PreferenceScreen.class}, screen));
    }

    /**
     * The framework's listener interface is hidden, so a Proxy of it hands clicks to the holder.
     * A null holder removes the listener.
     */
    public static void setOnPreferenceTreeClickListener(PreferenceManager manager, final PreferenceFragmentHolder holder) {
        try {
            // The listener type is a nested interface of PreferenceManager, so it is found by its
            // binary name with $.
            Class<?> listenerClass = Class.forName("android.preference.PreferenceManager$OnPreferenceTreeClickListener");
            Object listener = null;
            if (holder != null) {
                // The proxy is defined in the interface's class loader so the framework can call
                // it as that listener type.
                listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onPreferenceTreeClick")) {
                            // The framework passes the screen, then the clicked preference.
                            return holder.onPreferenceTreeClick((PreferenceScreen) args[0], (Preference) args[1]);
                        }
                        // Any other call, such as the Object methods, is made on the holder
                        // itself.
                        return method.invoke(holder, args);
                    }
                });
            }
            // A null holder passes null, which clears the listener; a failure of this call is
            // reported by invoke, not by the catch below.
            invoke(manager, "setOnPreferenceTreeClickListener", new Class<?>[]{listenerClass}, listener);
        } catch (ClassNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            ScreenRecordingApp.getInstance().sendEvent("Exception", "Failed to find OnPreferenceTreeClickListener", e.toString());
        }
    }

    /**
     * Activity results and the stop and destroy events reach the manager through these hidden
     * methods, each failure reported by invoke.
     */
    public static void dispatchActivityResult(PreferenceManager manager, int requestCode, int resultCode, Intent data) {
        invoke(manager, "dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public static void dispatchActivityStop(PreferenceManager manager) {
        invoke(manager, "dispatchActivityStop", new Class<?>[0]);
    }

    public static void dispatchActivityDestroy(PreferenceManager manager) {
        invoke(manager, "dispatchActivityDestroy", new Class<?>[0]);
    }
}

/*
 * Static helpers shared by the Robolectric tests: they reach the application, run the main looper,
 * and find and tap settings rows. They also play the system's part by answering capture consent
 * and starting the services the app requested. Helpers that cause work call idle() before
 * returning, so callers can assert at once. consent() builds the result Intent that answerConsent
 * delivers; runService takes the next started-service Intent on each call, so calls must follow
 * the order in which the app started services.
 */
package com.cyletor.screenrecording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;

/**
 * Does the host's part for the tests: the user's capture consent, and running the services the
 * app asks for.
 */
public class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The consent result the system gives: a projection token as the extra MediaProjectionManager
     * reads.
     */
    public static Intent consent() throws Exception {
        // Loaded by name because IMediaProjection is a hidden interface that is not part of the
        // public SDK.
        final Class<?> projectionClass = Class.forName("android.media.projection.IMediaProjection");
        // A one-element array lets the Binder, built first, return the proxy that is only created
        // afterwards.
        final Object[] projection = new Object[1];
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection[0];
            }
        };
        // asBinder gives the token back, isValid and canProjectVideo answer true, and every other
        // method returns false for boolean, 0 for int and null for anything else.
        projection[0] = Proxy.newProxyInstance(projectionClass.getClassLoader(), new Class<?>[]{projectionClass}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (method.getName().equals("asBinder")) return token;
            if (method.getName().equals("isValid") || method.getName().equals("canProjectVideo")) return true;
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
        });
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Answers the consent screen the activity asked for. */
    public static void answerConsent(Activity activity, int resultCode, Intent data) {
        // Takes the activity started for result most recently in the queue, so it must be called
        // after the activity asked for consent; if nothing was started for result, the request is
        // null.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, resultCode, data);
        idle();
    }

    /** Runs the next service start the app asked for on the given (or a new) service. */
    public static <T extends android.app.Service> ServiceController<T> runService(Class<T> type, ServiceController<T> controller) {
        Intent intent = shadowOf(app()).getNextStartedService();
        // With no controller a new service is built and created; passing the controller back sends
        // later starts to the same instance, as the system would.
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
        }
        // Each start uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
        return controller;
    }

    public static SettingsFragment settingsFragment(MainActivity activity) {
        // Returns the first SettingsFragment among the activity's fragments and fails the test if
        // there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                return (SettingsFragment) fragment;
            }
        }
        throw new AssertionError("No settings fragment");
    }

    /** Taps the row of the preference with this key on the settings screen. */
    public static void clickPreference(SettingsFragment fragment, String key) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter's items rather than visible children, so a row that is off screen is
        // still found; its view is built fresh for the click.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    public static void idle() {
        // Runs every main-looper task that is due now, including tasks posted while it runs; tasks
        // posted with a delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the Encoder's thread finish the file and report back on the main looper. */
    public static void waitForRecordingToFinish() throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds; if recording is still on after that it
        // returns anyway, leaving the caller's assertions to fail.
        for (int i = 0; i < 400 && RecordingService.IsRecording(); i++) {
            Thread.sleep(25);
            idle();
        }
    }
}

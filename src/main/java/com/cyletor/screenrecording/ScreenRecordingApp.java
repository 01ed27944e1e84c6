/*
 * Holds app-wide shared objects: an Otto event bus, a connection object that tracks whether the
 * recording service is bound, and Firebase Analytics. The constructor stores itself in the static
 * instance, so getInstance returns it once the process has created the application. onCreate sets
 * up analytics, registers the class for activity lifecycle callbacks, and creates the recording
 * notification channel on Android O and newer. Each resumed activity is logged as an analytics
 * event named with its simple class name.
 */
package com.cyletor.screenrecording;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Bus;

public class ScreenRecordingApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in the constructor; stays null until the application object has been created.
     */
    public static ScreenRecordingApp instance;
    public Bus mBus;
    public RecordingServiceConnection mRecordingServiceConnection;

    public static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * Tracks only whether the service is bound; the binder passed to onServiceConnected is not
     * kept.
     */
    public static class RecordingServiceConnection implements ServiceConnection {
        public boolean mConnected;

        public RecordingServiceConnection() {
            mConnected = false;
        }

        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            mConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mConnected = false;
        }
    }

    public enum TrackerName {
        APP_TRACKER,
    }

    public ScreenRecordingApp() {
        mBus = new Bus();
        mRecordingServiceConnection = new RecordingServiceConnection();

        instance = this;
    }

    public FirebaseAnalytics firebaseAnalytics;

    public static ScreenRecordingApp getInstance() {
        return instance;
    }

    /**
     * Notification channels exist only from API 26, so older versions skip this. The channel ID is
     * the one RecordingService uses. Running it again updates the existing channel rather than
     * adding a second one.
     */
    public final void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(RecordingService.NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public Bus getBus() {
        return mBus;
    }

    public RecordingServiceConnection getRecordingServiceConnection() {
        return mRecordingServiceConnection;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        sendEvent("ActivityResumed", "Activity", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Analytics is set before callbacks are registered because onActivityResumed calls
        // sendEvent, which uses this field.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        registerActivityLifecycleCallbacks(this);

        ensureNotificationChannel();
    }

    /**
     * Sends a one-entry bundle. This needs onCreate to have run first, since firebaseAnalytics is
     * null before then.
     */
    public void sendEvent(String eventName, String key, long value) {
        Bundle bundle = new Bundle();
        bundle.putLong(key, value);

        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public void sendEvent(String eventName, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);

        firebaseAnalytics.logEvent(eventName, bundle);
    }
}

/*
 * Runs a single screen recording inside a started service. StartScreenRecording sends the
 * Recording and the capture consent, and onStartCommand goes foreground when the notification
 * setting is on, redeems the consent for a MediaProjection and posts startCapture after the
 * optional countdown. startCapture starts the microphone recorder when the Recording has an audio
 * path, prepares the Encoder, aims a mirroring virtual display at its surface and starts it. A
 * stop intent, screen off or the projection ending leads to stopRecording, which releases the
 * capture and asks the Encoder to finish. OnEncodingFinished then saves a successful Recording,
 * posts the result on the bus and stops the service.
 */
package com.cyletor.screenrecording;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyletor.screenrecording.data.Recording;
import com.cyletor.screenrecording.data.RecordingEvents;
import com.cyletor.screenrecording.premium.Premium;
import com.cyletor.screenrecording.settings.Settings;
import com.cyletor.screenrecording.utilities.Logg;
import com.cyletor.screenrecording.utilities.ThumbnailHelper;

import java.util.concurrent.TimeUnit;

/**
 * Records the screen: the MediaProjection mirrors the screen into a virtual display drawn on the
 * Encoder's input surface. Start and stop arrive as intents; the outcome goes out on the app's bus.
 */
public class RecordingService extends Service implements Encoder.EncoderListener {
    /**
     * Channel for the ongoing notification, which is built and shown only when
     * SHOW_RECORDING_NOTIFICATION is on.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.cyletor.screenrecording.RecordingService.NOTIFICATION_CHANNEL_ID";
    public static final int NOTIFICATION_ID = 1;
    public static final String ACTION_STOP = "com.cyletor.screenrecording.RecordingService.ACTION_STOP";
    public static final String EXTRA_RECORDING = "com.cyletor.screenrecording.RecordingService.EXTRA_RECORDING";
    public static final String EXTRA_RESULT_CODE = "com.cyletor.screenrecording.RecordingService.EXTRA_RESULT_CODE";
    public static final String EXTRA_DATA = "com.cyletor.screenrecording.RecordingService.EXTRA_DATA";

    /**
     * True from the start of capture until the recording has finished or failed.
     */
    public static boolean sRecording = false;

    /**
     * Taken from the start intent; its Width, Height, VideoPath and AudioPath drive the capture,
     * and it is what gets saved once encoding succeeds.
     */
    public Recording mRecording;
    /**
     * Set in onStartCommand, nulled when released or when the system stops it; a null here makes
     * startCapture fail the start.
     */
    public MediaProjection mMediaProjection;
    public VirtualDisplay mVirtualDisplay;
    public MediaRecorder mMediaRecorder;
    /**
     * Non-null from startCapture until encoding finishes or the start fails; stopRecording does
     * nothing while it is null.
     */
    public Encoder mEncoder;
    /**
     * Lets releaseCapture, which can run twice for one recording, unregister the receiver only
     * once.
     */
    public boolean mScreenOffReceiverRegistered;
    /**
     * Main-looper handler, so the delayed start and the projection callbacks both run on the main
     * thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    public MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The system (or the user, from the status bar) stopped the projection.
            Logg.d("RecordingService::onProjectionStopped()");
            mMediaProjection = null;
            stopRecording();
        }
    };

    /**
     * Registered only while recording with STOP_RECORDING_WITH_SCREEN_OFF on; the action check
     * ignores any other broadcast.
     */
    public BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                stopRecording();
            }
        }
    };

    public Runnable mStartCapture = new Runnable() {
        @Override
        public void run() {
            startCapture();
        }
    };

    /**
     * Uses the application context, so callers need none; the consent's result code and data pass
     * through untouched for onStartCommand to redeem.
     */
    public static void StartScreenRecording(Recording recording, int resultCode, Intent data) {
        Context context = ScreenRecordingApp.getInstance();
        Intent intent = new Intent(context, RecordingService.class);
        intent.putExtra(EXTRA_RECORDING, recording);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_DATA, data);
        context.startService(intent);
    }

    /**
     * The stop goes out as an intent, so it reaches the running instance through onStartCommand.
     */
    public static void StopScreenRecording() {
        Context context = ScreenRecordingApp.getInstance();
        context.startService(new Intent(context, RecordingService.class).setAction(ACTION_STOP));
    }

    public static boolean IsRecording() {
        return sRecording;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no consent, so there is nothing to start.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(intent.getAction())) {
            stopRecording();
            return START_NOT_STICKY;
        }

        mRecording = (Recording) intent.getSerializableExtra(EXTRA_RECORDING);

        // The foreground start must come before the projection is taken from the consent.
        if (Settings.SHOW_RECORDING_NOTIFICATION.get()) {
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.recording_notification_title))
                    .setContentText(getString(R.string.recording_notification_text))
                    .setSmallIcon(R.drawable.ic_camera_white_24dp)
                    .setOngoing(true)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        }

        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A missing result code reads as 0; when no projection comes back, startCapture turns the
        // null into a failed start.
        mMediaProjection = projectionManager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_DATA));

        // Same rule as MainActivity's countdown: the delay applies only when premium is unlocked.
        long countDown = Premium.isPremiumUnlocked() ? Settings.RECORDING_DELAY_LENGTH.get() : 0;
        // The setting counts seconds, so 3 becomes a 3000 ms delay; without premium the 0 is still
        // posted, so capture starts on a later main-loop turn, not inside this call.
        mHandler.postDelayed(mStartCapture, TimeUnit.SECONDS.toMillis(countDown));

        return START_NOT_STICKY;
    }

    /**
     * Each step depends on the one before, and an exception from any of them goes to one cleanup
     * path that tears down the half-started capture.
     */
    public final void startCapture() {
        Logg.d("RecordingService::startCapture()");
        try {
            if (mMediaProjection == null) {
                throw new IllegalStateException("No media projection for the capture consent");
            }
            // Must be registered before the virtual display is created.
            mMediaProjection.registerCallback(mProjectionCallback, mHandler);

            // The microphone goes to its own MPEG-4 AAC file at AudioPath, which the Encoder is
            // then given to mux in.
            if (mRecording.AudioPath != null) {
                mMediaRecorder = new MediaRecorder();
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setOutputFile(mRecording.AudioPath);
                mMediaRecorder.prepare();
                mMediaRecorder.start();
            }

            // Prepared before the virtual display is made, because the display draws into the
            // Encoder's input surface.
            mEncoder = new Encoder(this, mRecording.Width, mRecording.Height);
            mEncoder.setOutputPath(mRecording.VideoPath);
            mEncoder.setAudioPath(mRecording.AudioPath);
            mEncoder.addEncoderListener(this);
            mEncoder.prepare();

            // The display takes the recording's size and the screen's density, and AUTO_MIRROR
            // fills it with the screen's content.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenRecording", mRecording.Width, mRecording.Height,
                    getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mEncoder.getSurface(), null, null);

            // Started last, once its surface has a display drawing into it.
            mEncoder.start();
        } catch (Exception e) {
            // Whatever step failed is reported to Crashlytics and the app's events before the
            // partial capture is undone.
            FirebaseCrashlytics.getInstance().recordException(e);
            ScreenRecordingApp.getInstance().sendEvent("Exception", "Failed to start recording " + e.getMessage(), e.toString());

            // releaseCapture leaves the Encoder alone, so it is released here; nulling it makes
            // any later stopRecording return early.
            releaseCapture();
            if (mEncoder != null) {
                mEncoder.releaseEncoder();
                mEncoder = null;
            }
            // Listeners learn of the failure on the bus; sRecording was never set, so the app
            // still sees no recording.
            ScreenRecordingApp.getInstance().getBus().post(new RecordingEvents.RecordingFailedToStartEvent());
            stopForeground(true);
            stopSelf();
            return;
        }

        // The PiP overlay starts only after every capture step succeeded; the first flag follows
        // ADJUST_CAMERA_WHILE_RECORDING and the second is always false here.
        if (Settings.ENABLE_PIP.get()) {
            PIPOverlayService.start(this, Settings.ADJUST_CAMERA_WHILE_RECORDING.get(), false);
        }

        if (Settings.STOP_RECORDING_WITH_SCREEN_OFF.get()) {
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            mScreenOffReceiverRegistered = true;
        }

        // Set last, so IsRecording and stopRecording see a running capture only once every step
        // above has worked.
        sRecording = true;
        ScreenRecordingApp.getInstance().getBus().post(new RecordingEvents.RecordingStartedEvent());
    }

    /**
     * Releases everything but the Encoder. The audio file is complete once the recorder stops,
     * before the Encoder muxes it in.
     */
    public final void releaseCapture() {
        // Each resource is null-checked and nulled after release, so running from stopRecording
        // and again from OnEncodingFinished releases nothing twice.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }

        if (mMediaProjection != null) {
            // Unregistered first, so stopping it does not call back into stopRecording.
            mMediaProjection.unregisterCallback(mProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        // MediaRecorder.stop throws a RuntimeException when it cannot finish the file; that is
        // reported, and release still runs.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                ScreenRecordingApp.getInstance().sendEvent("Exception", "Failed to stop audio recorder", e.toString());
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        // Stopped whether or not the overlay was started.
        stopService(new Intent(this, PIPOverlayService.class));

        if (mScreenOffReceiverRegistered) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiverRegistered = false;
        }
    }

    /**
     * Only a capture that has started is stopped. The Encoder finishes the file on its own thread
     * and reports back through OnEncodingFinished.
     */
    public final void stopRecording() {
        Logg.d("RecordingService::stopRecording()");
        // Returns early before capture has started, after a failed start, after encoding finished,
        // and on a repeated stop.
        if (mEncoder == null || !sRecording) {
            return;
        }

        releaseCapture();
        // The display and projection go first, so no more frames reach the surface, then the
        // Encoder is told to finish; sRecording stays true until it reports.
        mEncoder.stop();
    }

    @Override
    public void OnEncodingFinished(boolean success) {
        // The Encoder may end by itself mid-recording; after a stop everything is already released.
        releaseCapture();
        // Cleared only here, so the recording counts as running while the Encoder completes the
        // file.
        sRecording = false;
        mEncoder = null;

        // A thumbnail is made either way, but only a successful recording is added to
        // RecordingManager.
        ThumbnailHelper.GenerateThumbnail(mRecording);
        if (success) {
            RecordingManager.getInstance(this).addRecording(mRecording);
        }

        ScreenRecordingApp.getInstance().getBus().post(new RecordingEvents.RecordingFinishedEvent(success));

        // Leaving the foreground removes the notification; the service then stops itself.
        stopForeground(true);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

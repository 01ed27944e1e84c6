/*
 * Robolectric tests of the whole recording flow, from the button through the consent to
 * RecordingService and back, on a portrait screen. Settings are written to the default shared
 * preferences before launch, and TestHost helpers answer the consent, run the service's start
 * intents and wait for encoding to end. record clicks the button, accepts the consent and runs the
 * start; stop clicks again, delivers the stop to the same service controller and waits. The tests
 * cover resolution, refusal, countdown, failure to start, notification, screen off, PiP, audio and
 * encoder failure.
 */
package com.cyletor.screenrecording;

import static com.cyletor.screenrecording.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.cyletor.screenrecording.data.Resolution;
import com.cyletor.screenrecording.premium.Premium;
import com.cyletor.screenrecording.settings.Settings;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class RecordingFlowTest {
    MainActivity activity;
    Button button;

    @Before
    public void setUp() {
        // Static state from another test would make the app think a recording is running.
        RecordingManager.sInstance = null;
        RecordingService.sRecording = false;
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = activity.findViewById(R.id.recordingButton);
    }

    static void set(String key, String value) {
        // commit writes synchronously, so the value is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    static void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
    }

    ServiceController<RecordingService> record() throws Exception {
        button.performClick();
        answerConsent(activity, Activity.RESULT_OK, consent());
        // A null controller makes runService create the service that handles the start intent.
        return runService(RecordingService.class, null);
    }

    void stop(ServiceController<RecordingService> service) throws Exception {
        button.performClick();
        // Passing the existing controller delivers the stop intent to the running service instead
        // of a new one.
        runService(RecordingService.class, service);
        waitForRecordingToFinish();
    }

    @Test
    public void recordsAtChosenResolutionAndAddsRecording() throws Exception {
        set(Settings.RECORDING_RESOLUTION.getKey(), new Gson().toJson(new Resolution(640, 360)));
        launch();

        ServiceController<RecordingService> service = record();

        assertEquals(activity.getString(R.string.stop_recording), button.getText().toString());
        assertTrue(RecordingService.IsRecording());
        // Portrait device: the landscape setting is rotated.
        assertEquals(360, service.get().mVirtualDisplay.getDisplay().getWidth());
        assertEquals(640, service.get().mVirtualDisplay.getDisplay().getHeight());

        button.performClick();
        // Between the stop request and the Encoder's report, the button shows the stopping text.
        assertEquals(activity.getString(R.string.stopping), button.getText().toString());
        runService(RecordingService.class, service);
        waitForRecordingToFinish();
        assertFalse(RecordingService.IsRecording());

        assertEquals(activity.getString(R.string.start_recording), button.getText().toString());
        assertEquals(1, RecordingManager.getInstance(activity).mRecordings.size());
        // The saved recording keeps the rotated width of 360.
        assertEquals(360, RecordingManager.getInstance(activity).mRecordings.get(0).Width);
    }

    @Test
    public void refusedConsentGivesToastAndButtonBack() {
        launch();
        button.performClick();
        // The button is disabled while the consent is pending.
        assertFalse(button.isEnabled());

        answerConsent(activity, Activity.RESULT_CANCELED, null);

        assertEquals(activity.getString(R.string.failed_to_start_recording_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.start_recording), button.getText().toString());
        // A refused consent starts no service.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void countdownDelaysCaptureWhenPremium() throws Exception {
        // An ad watch stamped now is the premium state under which the countdown applies.
        Premium.AD_WATCH_TIMESTAMP.set(System.currentTimeMillis());
        set(Settings.RECORDING_DELAY_LENGTH.getKey(), "3");
        ShadowSettings.setCanDrawOverlays(true);
        launch();

        button.performClick();
        // The button counts down from the RECORDING_DELAY_LENGTH value of 3.
        assertEquals("Starting in 3", button.getText().toString());
        answerConsent(activity, Activity.RESULT_OK, consent());
        runService(RecordingService.class, null);
        // With overlays allowed, a countdown overlay service is started too.
        assertEquals(CountdownOverlayService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // After 1 of the 3 seconds the capture has not started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(button.getText().toString().startsWith("Starting in"));
        assertFalse(RecordingService.IsRecording());

        // Three seconds in all reach the 3000 ms delay posted by onStartCommand, so capture is
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(RecordingService.IsRecording());
        // The button only switches to the stop text one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.stop_recording), button.getText().toString());
    }

    @Test
    public void missingProjectionFailsToStart() throws Exception {
        launch();
        button.performClick();
        // An accepted result with an empty Intent gives no projection, so startCapture takes its
        // failure path.
        answerConsent(activity, Activity.RESULT_OK, new Intent());
        ServiceController<RecordingService> service = runService(RecordingService.class, null);

        assertFalse(RecordingService.IsRecording());
        // The failed start stops the service itself and hands the button back, enabled.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(activity.getString(R.string.start_recording), button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void notificationOnAppChannelOnlyWhenSet() throws Exception {
        launch();
        ServiceController<RecordingService> service = record();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification uses the service's channel, and that channel must already exist in the
        // NotificationManager.
        assertEquals(RecordingService.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        stop(service);

        set(Settings.SHOW_RECORDING_NOTIFICATION.getKey(), false);
        service = record();
        assertTrue(RecordingService.IsRecording());
        // With the notification turned off, recording still works but nothing goes to the
        // foreground.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void screenOffStopsOnlyWhenSet() throws Exception {
        launch();
        ServiceController<RecordingService> service = record();
        // With the setting off by default, no receiver is registered and screen off is ignored.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(RecordingService.IsRecording());
        stop(service);

        set(Settings.STOP_RECORDING_WITH_SCREEN_OFF.getKey(), true);
        record();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        waitForRecordingToFinish();
        assertFalse(RecordingService.IsRecording());
        assertEquals(activity.getString(R.string.start_recording), button.getText().toString());
    }

    @Test
    public void pipOverlayShownForTheRecording() throws Exception {
        set(Settings.ENABLE_PIP.getKey(), true);
        set(Settings.ADJUST_CAMERA_WHILE_RECORDING.getKey(), true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        launch();

        ServiceController<RecordingService> service = record();
        // Both flags on make the service start PIPOverlayService with editing allowed and the save
        // button hidden.
        assertEquals(PIPOverlayService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(PIPOverlayService.mAllowEditing);
        assertFalse(PIPOverlayService.mShowSave);

        stop(service);
        // Stopping the recording stops the overlay service through releaseCapture.
        assertEquals(PIPOverlayService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void audioRecordedToTheRecordingsAudioPath() throws Exception {
        set(Settings.RECORD_AUDIO.getKey(), true);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        // Registers a camera and a high-quality camcorder profile, so the audio setup of a
        // recording has a profile to work with.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 640, 360, 3, 128000, 44100, 1));
        launch();

        ServiceController<RecordingService> controller = record();
        RecordingService service = controller.get();
        String audioPath = service.mRecording.AudioPath;
        assertTrue(audioPath.endsWith("_audio.m4a"));
        // The Encoder is given the same path the microphone recorder writes to.
        assertEquals(audioPath, service.mEncoder.audioPath);
        ShadowMediaRecorder recorder = shadowOf(service.mMediaRecorder);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(audioPath, recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        stop(controller);
        // After the stop, the recorder has been stopped and released, and the saved recording
        // keeps the audio path.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(audioPath, RecordingManager.getInstance(activity).mRecordings.get(0).AudioPath);
    }

    @Test
    public void encoderFailureReleasesTheCapture() throws Exception {
        // No camcorder profile: the Encoder's audio track setup fails on its own thread.
        set(Settings.RECORD_AUDIO.getKey(), true);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();

        // The failure may already have been reported while the start was handled.
        RecordingService service = record().get();
        // Waits for the Encoder's failure report, which runs OnEncodingFinished.
        waitForRecordingToFinish();

        assertEquals(activity.getString(R.string.start_recording), button.getText().toString());
        // The failure path released the recorder, projection and display, and no recording was
        // added.
        assertNull(service.mMediaRecorder);
        assertNull(service.mMediaProjection);
        assertNull(service.mVirtualDisplay);
        assertTrue(RecordingManager.getInstance(activity).mRecordings.isEmpty());
    }
}

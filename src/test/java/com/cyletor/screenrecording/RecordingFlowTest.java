package com.cyletor.screenrecording;

import static com.cyletor.screenrecording.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.Button;

import com.cyletor.screenrecording.data.Resolution;
import com.cyletor.screenrecording.settings.Settings;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class RecordingFlowTest {
    MainActivity activity;
    Button button;

    @Before
    public void setUp() {
        RecordingManager.sInstance = null;
        RecordingService.sRecording = false;
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = activity.findViewById(R.id.recordingButton);
    }

    @Test
    public void recordsAtChosenResolutionAndAddsRecording() throws Exception {
        Settings.RECORDING_ORIENTATION.get();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(Settings.RECORDING_RESOLUTION.getKey(), new Gson().toJson(new Resolution(640, 360)))
                .putString(Settings.RECORDING_ORIENTATION.getKey(), "ORIENTATION_CURRENT").commit();
        launch();

        button.performClick();
        answerConsent(activity, Activity.RESULT_OK, consent());
        ServiceController<RecordingService> service = runService(RecordingService.class, null);

        assertEquals(activity.getString(R.string.stop_recording), button.getText().toString());
        assertTrue(RecordingService.IsRecording());
        // Portrait device: the landscape setting is rotated.
        assertEquals(360, service.get().mVirtualDisplay.getDisplay().getWidth());
        assertEquals(640, service.get().mVirtualDisplay.getDisplay().getHeight());

        button.performClick();
        assertEquals(activity.getString(R.string.stopping), button.getText().toString());
        runService(RecordingService.class, service);
        waitForRecordingToFinish();

        assertEquals(activity.getString(R.string.start_recording), button.getText().toString());
        assertEquals(1, RecordingManager.getInstance(activity).mRecordings.size());
        assertEquals(360, RecordingManager.getInstance(activity).mRecordings.get(0).Width);
    }

    @Test
    public void refusedConsentGivesToastAndButtonBack() {
        launch();
        button.performClick();
        assertFalse(button.isEnabled());

        answerConsent(activity, Activity.RESULT_CANCELED, null);

        assertEquals(activity.getString(R.string.failed_to_start_recording_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.start_recording), button.getText().toString());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}

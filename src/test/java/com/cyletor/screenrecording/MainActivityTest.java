/*
 * Robolectric tests of MainActivity: its tabs and recording button, the one-time What's New
 * dialog, the Credits and Help menu items, and a refused permission stopping the start. Each test
 * builds a fresh activity through its full lifecycle and inspects the started intents or the
 * views.
 */
package com.cyletor.screenrecording;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Button;

import com.cyletor.screenrecording.data.Recording;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTabsButtonAndMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs posted main-looper work so the tabs are in place before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Recordings", tabs.getTabAt(0).getText().toString());
        assertEquals("Settings", tabs.getTabAt(1).getText().toString());

        Button button = activity.findViewById(R.id.recordingButton);
        assertEquals(activity.getString(R.string.start_recording), button.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, so the button must carry a left
        // icon.
        assertNotNull(button.getCompoundDrawables()[0]);
    }

    @Test
    public void whatsNewShowsOnceWhenRecordingsExist() throws Exception {
        // A fresh manager with one recording; the dialog only appears when recordings exist.
        RecordingManager.sInstance = null;
        RecordingManager.getInstance(TestHost.app()).addRecording(new Recording("/none.mp4", 640, 360));

        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WhatsNewDialog));
        // A second launch with the same stored state must not show the dialog again.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(second.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WhatsNewDialog));
    }

    @Test
    public void menuOpensCreditsAndHelp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_credits));
        assertShows(shadowOf(activity).getNextStartedActivity(), CreditsActivity.class, R.string.credits_text);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help));
        assertShows(shadowOf(activity).getNextStartedActivity(), HelpActivity.class, R.string.help_text);
    }

    static void assertShows(Intent intent, Class<? extends Activity> type, int text) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Expects the content's first child to be a container whose first child is the TextView
        // holding the text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void refusedPermissionStartsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.recordingButton).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetPermissionsActivity.class.getName(), request.getComponent().getClassName());

        GetPermissionsActivity permissions = Robolectric.buildActivity(GetPermissionsActivity.class, request).setup().get();
        // The trampoline itself asks for permissions through the system request action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(permissions).getNextStartedActivity().getAction());
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying the storage permission is fed straight into the trampoline's result callback.
        permissions.onRequestPermissionsResult(GetPermissionsActivity.REQUEST_CODE_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.failed_to_get_required_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(permissions.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());
        // The cancelled result is handed back to MainActivity by hand, which then must start
        // nothing further.
        activity.onActivityResult(GetPermissionsActivity.REQUEST_CODE_GET_PERMISSIONS, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Checks the recordings list under Robolectric. Before each test a fresh RecordingManager
 * singleton is given one saved recording, whose video is a real file of zeroed bytes in the
 * directory FileUtilities.GetStorageDirectory gives. The tests then check that recordings persist
 * and are ordered after a manager reload, and that rows show the right size, resolution and
 * duration text. They also check the view and share intents built from a content URI, scanning on
 * share, the row's context after the activity is recreated, and confirmed deletion.
 * ScanWithoutMediaUri replaces the media scanner with one that reports no media URI, to drive the
 * share fallback.
 */
package com.cyletor.screenrecording;

import static com.cyletor.screenrecording.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.cyletor.screenrecording.data.Recording;
import com.cyletor.screenrecording.utilities.FileUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {
    /**
     * The recording setUp saves before each test; in the tests that open MainActivity it is the
     * only row, so row() at position 0 reaches it.
     */
    Recording recording;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton makes getInstance build a new manager, so a manager left by an
        // earlier test is not reused.
        RecordingManager.sInstance = null;
        // 1280 x 720, 45000 ms long and 1500 bytes on disk, which the list is expected to show as
        // 45 seconds and 1.5 KB.
        recording = saved("a", 1280, 720, 45000, 1500);
    }

    /**
     * Writes a file of the given size so the row has a real size to show, then builds the
     * Recording with a thumbnail path beside the video and adds it through the current manager;
     * the thumbnail file itself is not created here.
     */
    static Recording saved(String name, int width, int height, long length, int bytes) throws Exception {
        File video = new File(FileUtilities.GetStorageDirectory(), name + "_screenRecording.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[bytes]);
        }
        Recording recording = new Recording(video.getPath(), width, height);
        recording.ThumbnailPath = new File(video.getParent(), name + "_thumbnail.png").getPath();
        recording.Length = length;
        RecordingManager.getInstance(app()).addRecording(recording);
        return recording;
    }

    /**
     * The cast throws ClassCastException if the view with this id is not a TextView, and
     * findViewById gives null, and so a NullPointerException, if the row has no such id.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a new view at position 0 instead of reading a laid-out child, so no
     * layout pass is needed.
     */
    View row(MainActivity activity) {
        ListView list = activity.findViewById(R.id.recordingsList);
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void savedRecordingsSurviveNewestFirst() throws Exception {
        // 2,500,000 bytes is expected as 2.5 MB, so sizes use 1000-based units (1024-based would
        // give about 2.38 MB); 150000 ms is 2.5 minutes and is expected to read as 2 minutes.
        Recording newer = saved("b", 640, 360, 150000, 2_500_000);
        // One second later than the first recording, so newest-first order is certain;
        // saveRecordings is called after this so the stored copy has the changed time.
        newer.TimeMS = recording.TimeMS + 1000;
        RecordingManager.getInstance(app()).saveRecordings();

        // Dropping the singleton again forces the next getInstance to load what saveRecordings
        // stored, which is what this test relies on.
        RecordingManager.sInstance = null;
        RecordingManager manager = RecordingManager.getInstance(app());
        assertEquals(2, manager.mRecordings.size());
        // The later TimeMS comes first even though it was added second.
        assertEquals(newer.VideoPath, manager.mRecordings.get(0).VideoPath);

        ListView list = new ListView(app());
        // Rows are built with getAdapter(null) and a bare ListView on the application, with no
        // activity involved.
        View first = manager.getAdapter(null).getView(0, null, list);
        assertEquals("2.5 MB", text(first, R.id.size));
        assertEquals("640 x 360", text(first, R.id.resolution));
        assertEquals("2 minutes", text(first, R.id.duration));
        View second = manager.getAdapter(null).getView(1, null, list);
        // Same 1000-based units: 1500 bytes gives 1.5 KB.
        assertEquals("1.5 KB", text(second, R.id.size));
        assertEquals("45 seconds", text(second, R.id.duration));
    }

    @Test
    public void tappingRowViewsThroughProvider() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(activity).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.cyletor.screenrecording.ScreenRecorderFileProvider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareScansTheFile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = row(activity).findViewById(R.id.videoToolbar);
        // performIdentifierAction runs the menu item's action as a tap would, without showing the
        // menu.
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);

        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(recording.VideoPath));
    }

    /** A media scan that finishes without giving the file a media URI. */
    @Implements(MediaScannerConnection.class)
    public static class ScanWithoutMediaUri {
        /**
         * Calls back at once, on the caller's thread, with only the first path and a null URI, so
         * the app takes its no-media-URI branch.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], null);
        }
    }

    @Test
    @Config(shadows = ScanWithoutMediaUri.class)
    public void shareWithoutMediaUriSendsProviderUri() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = row(activity).findViewById(R.id.videoToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.cyletor.screenrecording.ScreenRecorderFileProvider", stream.getAuthority());
    }

    @Test
    public void rowsKeepNoDestroyedActivity() {
        RecordingManager.sInstance = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        controller.recreate();

        assertTrue(first.isDestroyed());
        assertNotSame(first, row(controller.get()).getContext());
    }

    @Test
    public void confirmedDeleteRemovesRowAndFiles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = row(activity).findViewById(R.id.videoToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work the delete posted to the main looper run before anything is checked.
        idle();

        ListView list = activity.findViewById(R.id.recordingsList);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(new File(recording.VideoPath).exists());
        // The stored list must be the text [] after the only recording is removed.
        assertEquals("[]", app().getSharedPreferences(RecordingManager.TAG, Context.MODE_PRIVATE)
                .getString(RecordingManager.RECORDINGS_KEY, null));
    }
}

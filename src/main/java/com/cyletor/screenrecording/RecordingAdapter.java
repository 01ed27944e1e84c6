/*
 * Fills each row of the recordings list with a recording's thumbnail, date, duration, file size
 * and resolution, and handles the row's toolbar actions. Viewing and sharing open a chooser for
 * the video through a FileProvider content URI with read permission granted. Delete asks for
 * confirmation and then hands the recording to RecordingManager. Every action needs an activity
 * set through setActivity that is neither finishing nor destroyed, and does nothing otherwise.
 */
package com.cyletor.screenrecording;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.core.content.FileProvider;

import com.cyletor.screenrecording.data.Recording;
import com.cyletor.screenrecording.utilities.Logg;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecordingAdapter extends ArrayAdapter<Recording> {
    /**
     * Used instead of the adapter's context to start choosers and show dialogs. It is set from
     * RecordingManager.getAdapter.
     */
    public Activity mActivity;

    public RecordingAdapter(Context context, int resource, List<Recording> objects) {
        super(context, resource, objects);
    }

    /**
     * Uses decimal units of 1000. Example: 1500 gives log ratio 1.06, so exp is 1 and the prefix
     * is K, giving "1.5 KB". 999 gives "999 B".
     */
    public static String getHumanReadableByteCount(long bytes) {
        int unit = 1000;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here because bytes is at least 1000. The largest long gives exp 6,
        // which is still inside the six prefix letters.
        String pre = "" + "KMGTPE".charAt(exp-1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Recording recording = getItem(position);

        FrameLayout frameLayout = (FrameLayout)convertView;

        // The toolbar menu is inflated only when a new row is created. A recycled row already has
        // it.
        if (frameLayout == null){
            frameLayout = (FrameLayout)View.inflate(getContext(), R.layout.recording_view, null);
            Toolbar toolbar = frameLayout.findViewById(R.id.videoToolbar);
            toolbar.inflateMenu(R.menu.menu_recording);
        }

        ImageView thumbnail = frameLayout.findViewById(R.id.thumbnail);
        TextView filename = frameLayout.findViewById(R.id.filename);
        TextView duration = frameLayout.findViewById(R.id.duration);
        TextView size = frameLayout.findViewById(R.id.size);
        TextView resolution = frameLayout.findViewById(R.id.resolution);

        Toolbar toolbar = frameLayout.findViewById(R.id.videoToolbar);

        // The listener is replaced on every bind because it captures this position's recording.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_view){
                    ScreenRecordingApp.getInstance().sendEvent("Recording List", "Clicked view", null);
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()){

                        File file = new File(recording.VideoPath);
                        Context context = getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // The authority is the package name plus ".ScreenRecorderFileProvider".
                        // The granted read permission lets the chosen viewer open the file.
                        Uri videoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".ScreenRecorderFileProvider", file);

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(videoUri, "video/*");

                        mActivity.startActivity(Intent.createChooser(intent, context.getString(R.string.view)));
                    }
                }
                else if (item.getItemId() == R.id.action_share){
                    ScreenRecordingApp.getInstance().sendEvent("Recording List", "Clicked share", null);
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()){
                        // The scan is meant to supply a media URI for sharing. When it reports
                        // none, the provider's content URI is used instead, since a file URI may
                        // not leave the app.
                        MediaScannerConnection.scanFile(mActivity, new String[] { recording.VideoPath }, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Logg.d("onScanCompleted uri " + uri);
                                        if (uri == null){
                                            uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".ScreenRecorderFileProvider", new File(recording.VideoPath));
                                        }
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.setDataAndType(uri,"video/*");
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        mActivity.startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.share)));
                                    }
                                });
                    }
                }
                else if (item.getItemId() == R.id.action_delete){
                    ScreenRecordingApp.getInstance().sendEvent("Recording List", "Clicked delete", null);
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()){
                        // Deletion happens only after the positive button. deleteRecording removes
                        // the entry from this adapter and deletes the files.
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.delete_recording)
                                .setMessage(String.format(Locale.US, getContext().getString(R.string.delete_recording_confirmation), recording.VideoPath))
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        RecordingManager.getInstance(mActivity).deleteRecording(recording);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null).setIcon(R.drawable.ic_delete_grey_36dp).show();
                    }
                }
                // Returns true for every menu item, matched or not.
                return true;
            }
        });

        // The image is cleared when there is no thumbnail, so a recycled row does not keep the
        // previous recording's picture.
        if (recording.ThumbnailPath != null){
            thumbnail.setImageURI(Uri.parse(recording.ThumbnailPath));
        }
        else{
            thumbnail.setImageDrawable(null);
        }

        // The pattern contains a newline, so the date and the time show on two lines.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd\nh:mm a");
        Date date = new Date(recording.TimeMS);
        filename.setText(formatter.format(date));


        String durationStr;
        long durationMS = recording.getLength();
        long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMS);
        // Under a minute shows whole seconds. Otherwise it shows whole minutes, rounded down, so
        // 119 seconds shows as 1 minute.
        if (durationSeconds < 60){
            durationStr = ScreenRecordingApp.getInstance().getString(R.string.seconds_format, durationSeconds);
        }
        else{
            long durationMinutes = TimeUnit.MILLISECONDS.toMinutes(durationMS);
            durationStr = ScreenRecordingApp.getInstance().getString(R.string.minutes_format, durationMinutes);
        }

        duration.setText(durationStr);
        size.setText(getHumanReadableByteCount(recording.getFileSize()));
        resolution.setText(String.format(getContext().getString(R.string.video_resolution_detail), recording.Width, recording.Height));


        // Tapping the row itself does the same as the view action.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenRecordingApp.getInstance().sendEvent("Recording List", "Clicked on recording", null);
                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()){

                    File file = new File(recording.VideoPath);
                    Context context = getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    Uri videoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".ScreenRecorderFileProvider", file);

                    intent.setDataAndType(videoUri, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    mActivity.startActivity(Intent.createChooser(intent, context.getString(R.string.view)));
                }
            }
        });

        return  frameLayout;
    }

    /**
     * The adapter is shared, so each call replaces the activity used by every row.
     */
    public void setActivity(Activity activity){
        mActivity = activity;
    }
}

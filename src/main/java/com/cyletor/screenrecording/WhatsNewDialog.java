/*
 * Shows a what's-new dialog at most once per VERSION. showIfNecessary compares the stored seen
 * version with VERSION. When it is behind, the dialog appears only if RecordingManager already
 * holds recordings, and VERSION is then saved as seen either way. Users with no recordings at that
 * point never see the dialog for this version.
 */
package com.cyletor.screenrecording;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.cyletor.screenrecording.settings.IntegerSetting;

public class WhatsNewDialog extends DialogFragment {
    public final static int VERSION = 1;
    /**
     * Its default is given as "0", so a user with nothing stored reads a value below VERSION 1 and
     * runs the check once.
     */
    public final static IntegerSetting VERSION_SEEN = new IntegerSetting("VERSION_SEEN", "0");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.whats_new_dialog_title)
                .setMessage(R.string.whats_new_dialog_message)
                .setPositiveButton(R.string.whats_new_dialog_positive, null)
                .create();

        return dialog;
    }

    public static void showIfNecessary(AppCompatActivity activity) {
        if (VERSION_SEEN.get() < VERSION) {
            if (RecordingManager.getInstance(activity).mRecordings.size() > 0) {
                WhatsNewDialog dialog = new WhatsNewDialog();

                dialog.show(activity.getSupportFragmentManager(), null);
            }

            VERSION_SEEN.setValue(VERSION);
        }
    }
}

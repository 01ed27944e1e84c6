/*
 * Shows a two-button alert that asks whether to watch an ad, and carries the premium item name in
 * the fragment arguments for event logging. A button click reports that button's id to the
 * listener. A dismissal with no button clicked reports -3 instead, so the listener hears about
 * each way the prompt can close.
 */
package com.cyletor.screenrecording.premium;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyletor.screenrecording.R;
import com.cyletor.screenrecording.ScreenRecordingApp;

public class PromptWatchAdDialog extends DialogFragment implements DialogInterface.OnClickListener{

    /**
     * Key for the premium item string in the fragment arguments. newInstance writes it and
     * getPremiumItem reads it.
     */
    private static final String EXTRA_PREMIUM_ITEM = "EXTRA_PREMIUM_ITEM";
    public interface WatchAdDialogListener {
        void onDismiss(int which);
    }

    public WatchAdDialogListener mListener;
    /**
     * Set by onClick so that onDismiss, which also runs when a button closes the dialog, does not
     * report the same close a second time.
     */
    public boolean mClickedButton;

    public PromptWatchAdDialog() {}

    /**
     * The item goes into an arguments Bundle rather than a constructor, so it survives when the
     * framework recreates the fragment.
     */
    public static PromptWatchAdDialog newInstance(String premiumItem) {
        PromptWatchAdDialog instance = new PromptWatchAdDialog();

        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_PREMIUM_ITEM, premiumItem);
        instance.setArguments(arguments);

        return instance;
    }

    /**
     * Returns an empty string when the fragment was built without newInstance or without the item
     * key.
     */
    public String getPremiumItem() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(EXTRA_PREMIUM_ITEM)) {
            return arguments.getString(EXTRA_PREMIUM_ITEM);
        }
        return "";
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is called before mClickedButton is set. The flag only needs to be true by
        // the time onDismiss runs.
        if (mListener != null) {
            mListener.onDismiss(which);
        }
        mClickedButton = true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        //Log dialog entered
        ScreenRecordingApp.getInstance().sendEvent("Premium", "Entered Prompt Watch Ad Dialog", getPremiumItem());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unlock_premium_dialog_title)
                .setMessage(R.string.unlock_premium_dialog_message)
                .setPositiveButton(R.string.unlock_premium_dialog_positive, this)
                .setNegativeButton(R.string.unlock_premium_dialog_negative, this)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mClickedButton && mListener != null) {
            mListener.onDismiss(-3); //arbitrary negative to distinguish from -1 and -2
        }
    }

    public void setListener(WatchAdDialogListener listener) {
        mListener = listener;
    }

}

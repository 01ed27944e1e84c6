/*
 * Turns a dialog-style settings row into a launcher for the ad unlock screen, passing the row's
 * key as the premium item. Nothing starts if the owning activity is finishing or destroyed.
 */
package com.cyletor.screenrecording.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;

import androidx.appcompat.app.AppCompatActivity;

import com.cyletor.screenrecording.premium.UnlockPremiumActivity;

public class DummyPremiumPreference extends DialogPreference {
    public AppCompatActivity mActivity;
    public String mKey;

    public DummyPremiumPreference(AppCompatActivity parent, String key) {
        super(parent);
        mActivity = parent;
        mKey = key;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public void showDialog(Bundle state) {
        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            Intent startUnlock = new Intent(mActivity, UnlockPremiumActivity.class);
            // This literal must match UnlockPremiumActivity.EXTRA_PREMIUM_ITEM, or the unlock
            // screen logs an empty item.
            startUnlock.putExtra("EXTRA_PREMIUM_ITEM", getKey());
            mActivity.startActivity(startUnlock);
        }
    }
}

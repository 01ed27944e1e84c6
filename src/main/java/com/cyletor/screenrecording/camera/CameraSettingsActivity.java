/*
 * Hosts the camera settings screen and places a banner ad in its ad frame. The activity registers
 * on the app's event bus in onCreate and unregisters in onDestroy. It starts the
 * picture-in-picture overlay service in onResume and stops it in onPause, so the overlay follows
 * the screen's visible lifetime. A settings-saved event posted on the bus closes the activity.
 */
package com.cyletor.screenrecording.camera;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.cyletor.screenrecording.PIPOverlayService;
import com.cyletor.screenrecording.R;
import com.cyletor.screenrecording.ScreenRecordingApp;
import com.squareup.otto.Subscribe;

public class CameraSettingsActivity extends AppCompatActivity {
    public static final String MAIN_AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String TEST_AD_ID = "ca-app-pub-3940256099942544/6300978111";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Registration lets onSettingsSaved receive bus events. It must stay paired with the
        // unregister call in onDestroy.
        ScreenRecordingApp.getInstance().getBus().register(this);

        FrameLayout adLayout = findViewById(R.id.adFrame);
        AdView adView = new AdView(this);
        // The ad view is built in code and added to the frame, so the layout only needs to provide
        // the empty container.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(MAIN_AD_ID);
        adLayout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ScreenRecordingApp.getInstance().getBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping here and starting again in onResume means the overlay runs only while this
        // screen is in the foreground.
        stopService(new Intent(this, PIPOverlayService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        PIPOverlayService.start(this, true, true);
    }

    @Subscribe
    public void onSettingsSaved(PIPOverlayService.SaveSettingsEvent saveSettingsEvent) {
        // A save from the overlay ends the settings flow by closing this screen.
        finish();
    }
}

/*
 * Runs the main screen: a record button that starts or stops screen capture, tabbed pages for
 * recordings and settings, and a banner ad. A click first checks the permissions derived from
 * current settings and, if any are missing, routes through GetPermissionsActivity, whose return
 * lands in onActivityResult. Starting asks MediaProjectionManager for capture consent; on approval
 * onActivityResult builds a Recording with timestamped paths and a resolution, hands it to
 * RecordingService, and may start a countdown ticking on mHandler. Button state comes from
 * recordingActive, set by bus events while resumed and from RecordingService.IsRecording() on
 * resume, and from mRunnable, which owns the button text while a countdown runs.
 */
package com.cyletor.screenrecording;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyletor.screenrecording.data.Orientation;
import com.cyletor.screenrecording.data.Recording;
import com.cyletor.screenrecording.data.RecordingEvents;
import com.cyletor.screenrecording.data.Resolution;
import com.cyletor.screenrecording.premium.Premium;
import com.cyletor.screenrecording.settings.Settings;
import com.cyletor.screenrecording.utilities.FileUtilities;
import com.cyletor.screenrecording.utilities.Logg;
import com.cyletor.screenrecording.utilities.Toasts;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    public static final String APP_AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    public static final String MAIN_AD_ID =  "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String TEST_AD_ID = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Request code for the capture consent dialog; permission results use
     * GetPermissionsActivity.REQUEST_CODE_GET_PERMISSIONS instead.
     */
    public static final int CAPTURE_REQUEST_CODE = 100;

    //Screen Recording Variables
    public Recording currentRecording;
    public MediaProjectionManager mediaProjectionManager;
    public boolean recordingActive = false;
    public Button mRecordingButton;
    /**
     * Countdown length in milliseconds; the countdown ends at mCountDownStart plus this value.
     */
    public long mCountDownLength;
    public long mCountDownStart;
    /**
     * Set on the first onResume so that later resumes can compare premium state against
     * mLastPremiumValue.
     */
    public boolean mCheckedPremium;
    public boolean mLastPremiumValue;

    public FragmentAdapter fragmentAdapter;

    //View Variables
    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Created with the activity on the main thread, so posted countdown ticks run where the button
     * can be updated.
     */
    public Handler mHandler = new Handler();

    /**
     * Polls about every 100 ms by posting a fresh instance and storing it in mRunnable, so a
     * non-null mRunnable means a countdown is live.
     */
    public class CountdownRunnable implements Runnable{

        @Override
        public void run() {
            // Truncates to whole seconds: with 5,000 ms length and 2,500 ms elapsed, 2,500 ms
            // remain and timeLeft is 2; 500 ms remaining gives 0, and so does 500 ms overdue,
            // since division truncates toward zero.
            long timeLeft = TimeUnit.MILLISECONDS.toSeconds((mCountDownStart + mCountDownLength) - System.currentTimeMillis());

            // The countdown stops early once a RecordingStartedEvent has set recordingActive.
            if(!recordingActive && timeLeft >= 0){

                ScreenRecordingApp.getInstance().getBus().post(new CountdownOverlayService.CountdownUpdateEvent(timeLeft));

                //Show at least 1 on the button while still counting down
                if(timeLeft < 1){
                    timeLeft = 1;
                }

                mRecordingButton.setText(getString(R.string.starting_in, timeLeft));
                mRunnable = new CountdownRunnable();
                mHandler.postDelayed(mRunnable, 100);
            }
            else{
                // Cleared before updateRecordingButton so that later setRecording calls update the
                // button again.
                mRunnable = null;
                updateRecordingButton();
                stopService(new Intent(getApplicationContext(), CountdownOverlayService.class));
            }
        }
    }

    public CountdownRunnable mRunnable;

    /**
     * Derived from current settings on each call, with storage always first; the overlay entry
     * appears twice when both picture-in-picture and a delay are on, which only repeats the same
     * check.
     */
    public final String[] getRequiredPermissions() {
        List<String> requirements = new ArrayList<>();
        requirements.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(Settings.ENABLE_PIP.get()){
            requirements.add(android.Manifest.permission.CAMERA);
            requirements.add(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        }

        // A nonzero delay requires the overlay entry even when the delay is not applied because
        // premium is locked.
        if(Settings.RECORDING_DELAY_LENGTH.get() > 0){
            requirements.add(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        }


        if(Settings.RECORD_AUDIO.get()){
            requirements.add(android.Manifest.permission.RECORD_AUDIO);
        }

        return requirements.toArray(new String[requirements.size()]);
    }

    /**
     * Stopping is delegated to RecordingService; starting only opens the consent dialog, and the
     * real start happens in onActivityResult.
     */
    public final void toggleRecording() {
        Logg.d("MainActivity::onClickRecord()");

        //User wants to stop recording
        if (recordingActive){
            // The button stays disabled until a RecordingFinishedEvent reaches
            // setRecording(false).
            mRecordingButton.setText(R.string.stopping);
            mRecordingButton.setEnabled(false);
            RecordingService.StopScreenRecording();
        }
        else //User wants to start recording
        {
            ScreenRecordingApp.getInstance().sendEvent("Request Recording", "Settings", Settings.getRecordingSettingMatrix());

            // Non-premium users always get zero delay; onActivityResult recomputes the same
            // expression to decide whether to run the countdown.
            long countDown = Premium.isPremiumUnlocked() ? Settings.RECORDING_DELAY_LENGTH.get() : 0;

            if(countDown > 0){
                mRecordingButton.setText(getString(R.string.starting_in, countDown));
            }
            else{
                mRecordingButton.setText(R.string.starting);
            }

            // Stays disabled until the capture result, a recording event or the failure path
            // re-enables it.
            mRecordingButton.setEnabled(false);

            try {
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), CAPTURE_REQUEST_CODE);
            } catch (Exception e){
                Toasts.showToast(R.string.failed_to_start_recording_toast);
                ScreenRecordingApp.getInstance().sendEvent("Exception", "Failed to start capture request activity " + e.getMessage(), e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
                // No capture result follows, so the button is given back here.
                setRecording(false);
            }
        }
    }

    public final void updateRecordingButton() {
            // Does nothing until onCreate has found the button.
            if(mRecordingButton != null) {
            //Adjust buttons based on current state if activity is in the foreground
            mRecordingButton.setText(recordingActive ? R.string.stop_recording : R.string.start_recording);
            mRecordingButton.setEnabled(true);
        }
    }

    /**
     * During a countdown the runnable owns the button text and refreshes it when it ends, so only
     * the flag is stored here.
     */
    public final void setRecording(boolean recording) {
        recordingActive = recording;

        //If we're not timing down still, update button
        if(mRunnable == null){
            updateRecordingButton();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (CAPTURE_REQUEST_CODE == requestCode)
        {
            if(resultCode == RESULT_OK){

                File location = FileUtilities.GetStorageDirectory();
                // One postfix is shared by the video, thumbnail and audio paths so that the files
                // of one capture pair up; Locale.US keeps the digits ASCII.
                String datePostfix = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date(System.currentTimeMillis()));
                String outputPath = String.format(Locale.US, "%s/%s_screenRecording.mp4", location.getPath(), datePostfix);
                Resolution resolution = Settings.getRecordingResolution(this);

                Configuration configuration = getResources().getConfiguration();

                String orientation = Settings.RECORDING_ORIENTATION.get();
                // Only the current setting in portrait maps to portrait; current in landscape
                // stays unchanged and the resolution is not rotated.
                if(orientation.equals(Orientation.ORIENTATION_CURRENT) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
                    orientation = Orientation.ORIENTATION_PORTRAIT;
                }

                if(orientation.equals(Orientation.ORIENTATION_PORTRAIT)){
                    resolution.rotate();
                }

                //Create recording info object to communicate with service
                currentRecording = new Recording(outputPath, resolution.Width, resolution.Height);
                // Thumbnail and optional audio paths sit in the same directory as the video.
                currentRecording.ThumbnailPath = String.format(Locale.US,"%s/%s_thumbnail.png", location.getPath(), datePostfix);

                if(Settings.RECORD_AUDIO.get()){
                    currentRecording.AudioPath = String.format(Locale.US, "%s/%s_audio.m4a", location.getPath(), datePostfix);
                }

                //Start screen recording through service...
                RecordingService.StartScreenRecording(currentRecording, resultCode, data);

                //If there's a countdown, start this guy
                long countDown = Premium.isPremiumUnlocked() ? Settings.RECORDING_DELAY_LENGTH.get() : 0;

                if(countDown > 0){
                    //Start counting down...
                    CountdownOverlayService.start(this, countDown);

                    // For example, a delay of 5 gives 5,000 ms, measured from now.
                    mCountDownLength = TimeUnit.SECONDS.toMillis(countDown);
                    mCountDownStart = System.currentTimeMillis();

                    mRunnable = new CountdownRunnable();

                    // The first tick runs 100 ms later and then reposts itself.
                    mHandler.postDelayed(mRunnable, 100);
                }

            }
            else{
                //User cancelled stream request
                Toasts.showToast(R.string.failed_to_start_recording_toast, Toast.LENGTH_LONG);

                // Reported as an exception event with no extra detail.
                ScreenRecordingApp.getInstance().sendEvent("Exception", "Failed start recording", null);

                // No recording started, so the flag is cleared and the button re-enabled.
                setRecording(false);
            }
        }
        else if (requestCode == GetPermissionsActivity.REQUEST_CODE_GET_PERMISSIONS) {

            // The result code is ignored and permissions are re-checked directly; if any are still
            // missing, nothing happens and the button stays as it was.
            if(GetPermissionsActivity.hasPermissions(this, getRequiredPermissions())){
                toggleRecording();
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.recordingButton:
                String[] permissions = getRequiredPermissions();
                // Permissions are checked before both starting and stopping.
                if(GetPermissionsActivity.hasPermissions(MainActivity.this, permissions)){
                    toggleRecording();
                }
                else{

                    for(String permission: permissions){
                        Logg.d("requesting permission %s", permission);
                    }

                    // Starts GetPermissionsActivity without a target intent, so it only returns
                    // RESULT_OK and the toggle happens in onActivityResult.
                    startActivityForResult(GetPermissionsActivity.getIntent(MainActivity.this, permissions), GetPermissionsActivity.REQUEST_CODE_GET_PERMISSIONS);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        //Create mediaProjectionManager to handle streaming
        mediaProjectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);

        //Create Ad Bar
        FrameLayout adFrame = findViewById(R.id.adFrame);

        // Built in code and added to the frame, using MAIN_AD_ID as the unit.
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(MAIN_AD_ID);
        adFrame.addView(adView);

        adView.loadAd(new AdRequest.Builder().build());

        //Create view pager to flip between recordings and settings
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(fragmentAdapter);

        tabLayout.setupWithViewPager(viewPager);

        //If premium was previously unlocked, add a warning icon to the settings tab
        TabLayout.Tab settingsTab = tabLayout.getTabAt(1);
        // Tab 1 is the settings page, per FragmentAdapter.
        if(settingsTab != null && Premium.wasPremiumPreviouslyUnlocked()){
            settingsTab.setIcon(R.drawable.ic_warning_white_18dp);
        }


        mRecordingButton = findViewById(R.id.recordingButton);
        mRecordingButton.setOnClickListener(this);
        // Places the camera icon to the left of the button text, with 2 px of padding.
        mRecordingButton.setCompoundDrawablePadding(2);
        mRecordingButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white_24dp, 0,0,0);

        //Initialize record button
        updateRecordingButton();

        WhatsNewDialog.showIfNecessary(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.action_credits){
            Intent creditsIntent = new Intent(this, CreditsActivity.class);
            startActivity(creditsIntent);
            return true;
        }
        else if(id == R.id.action_help){
            Intent helpIntent = new Intent(this, HelpActivity.class);
            startActivity(helpIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the register in onResume, so bus events reach this activity only while it is
        // resumed.
        ScreenRecordingApp.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void onRecordingFailedToStart(RecordingEvents.RecordingFailedToStartEvent e)
    {
        setRecording(false);
    }

    @Subscribe
    public void onRecordingFinished(RecordingEvents.RecordingFinishedEvent e)
    {
        setRecording(false);
    }

    @Subscribe
    public void onRecordingStarted(RecordingEvents.RecordingStartedEvent e)
    {
        setRecording(true);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Catches up on state changes whose events were missed while unregistered.
        setRecording(RecordingService.IsRecording());

        ScreenRecordingApp.getInstance().getBus().register(this);

        //If the premium state changed since the last check, recreate the activity
        if(mCheckedPremium && mLastPremiumValue != Premium.isPremiumUnlocked()){
            //Call recreate after a slight delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, 200);
        }

        // The first resume only records the value, so it never triggers a recreate.
        mCheckedPremium = true;
        mLastPremiumValue = Premium.isPremiumUnlocked();
    }

    /**
     * Serves exactly two pages: recordings at index 0 and settings at index 1.
     */
    public class FragmentAdapter extends FragmentStatePagerAdapter{

        public FragmentAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Any index other than 0 yields settings, and getCount limits indices to 0 and 1.
            if(i == 0){
                return new RecordingFragment();
            }
            else{
                return new SettingsFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position){
            if(position == 0){
                return getString(R.string.recordings_title);
            }
            else{
                return getString(R.string.recording_settings_title);
            }
        }
    }
}

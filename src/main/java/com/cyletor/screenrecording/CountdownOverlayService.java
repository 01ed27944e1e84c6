/*
 * Shows a large number centred over other apps as a countdown. start stores the seconds in a
 * static field and starts the service. onCreate reads that field, adds a TextView window that
 * takes no focus or touches, and registers on the app's event bus. After that, each posted
 * CountdownUpdateEvent changes the digit or hides it, and onDestroy unregisters and removes the
 * window.
 */
package com.cyletor.screenrecording;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.squareup.otto.Subscribe;

public class CountdownOverlayService extends Service
{    
    /**
     * Read by onCreate, so it must be set before the service is created. onCreate runs once per
     * service instance, so a second start while the service is running does not change the digit
     * already shown.
     */
    public static long countdownSeconds;

    public CountdownOverlayService()
    {
        super();
    }

    /**
     * Static method used to start the Service.
     *
     * @param context - used to start the Service.
     */
    public static void start(Context context, long countdownSeconds)
    {
        Intent intent = new Intent(context, CountdownOverlayService.class);
        // Assigned before startService so the value is already in place when onCreate reads it;
        // the intent itself carries no extras.
        CountdownOverlayService.countdownSeconds = countdownSeconds;
        context.startService(intent);
    }

    public static class CountdownUpdateEvent
    {
        public long seconds;

        public CountdownUpdateEvent(long s)
        {
            seconds = s;
        }
    }

    public WindowManager windowManager;
    public TextView countdownView;

    @Subscribe
    public void onCountdownUpdated(CountdownUpdateEvent cue)
    {
        final long seconds = cue.seconds;

        if (countdownView != null)
        {
            // A count of zero or less hides the view instead of showing it, and the window stays
            // added until onDestroy. For example, updates 3, 2, 1, 0 show "3", "2", "1", then
            // nothing.
            if (seconds < 1)
            {
                countdownView.setVisibility(View.INVISIBLE);
            }
            else
            {
                countdownView.setText(Long.toString(seconds));
            }
        }
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        countdownView = new TextView(this);
        countdownView.setText(Long.toString(countdownSeconds));
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 112);
        countdownView.setAlpha(1.0f);
        countdownView.setTextColor(getResources().getColor(R.color.colorPrimaryLight));

        // TYPE_APPLICATION_OVERLAY exists only from Android O on; older releases get TYPE_PHONE
        // instead.
        int layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;

        // Not focusable and not touchable, so key and touch input go to the windows beneath the
        // countdown.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;

        windowManager.addView(countdownView, params);

        // Registration comes after the view is added, so any event delivered finds countdownView
        // already set.
        ScreenRecordingApp.getInstance().getBus().register(this);
    }

    /**
     * Stop the Service.
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ScreenRecordingApp.getInstance().getBus().unregister(this);

        // The null check and the reset keep removeView from running twice for the same view.
        if (countdownView != null)
        {
            windowManager.removeView(countdownView);
            countdownView = null;
        }
    }

    /**
     * Overridden method from the {@link Service} Class; binding is not supported.
     *
     * @param intent - intent that was passed to the {@link Service}.
     * @return null.
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Do nothing.
        return null;
    }
}

/*
 * Shows the camera preview in a floating window drawn over other apps, and optionally lets the
 * user move it, resize it and switch cameras by touch. The static start method sets the two mode
 * flags before asking the system to start the service, and onCreate reads them. onCreate opens the
 * camera, adds the card window, sizes it with updateOverlayLayout and then binds the preview
 * holder. Drags, pinches and configuration broadcasts write size and position into Settings,
 * separately for portrait and landscape, and then call updateOverlayLayout again. onDestroy
 * removes every window that was created and releases the camera.
 */
package com.cyletor.screenrecording;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.cyletor.screenrecording.camera.Cameras;
import com.cyletor.screenrecording.settings.Settings;
import com.cyletor.screenrecording.utilities.AspectRatios;
import com.cyletor.screenrecording.utilities.Logg;
import com.cyletor.screenrecording.utilities.Toasts;

public class PIPOverlayService extends Service implements View.OnTouchListener, View.OnClickListener{
    /**
     * Static so that start can set them before the instance exists. onCreate reads both, but
     * onTouch reads mAllowEditing on every event, so a later start call while the service runs
     * still changes whether touches edit.
     */
    public static boolean mShowSave;
    public static boolean mAllowEditing;

    public TextView guideText;
    public Button saveButton;
    public ImageView imageView;

    public WindowManager windowManager;

    public Camera camera;
    public CardView cardView;
    public ScaledTextureView cameraPreview;
    public CameraViewHolder cameraHolder;

    public GestureDetector gestureDetector;

    public ScaleGestureDetector scaleDetector;

    /**
     * Chooses which of the two Settings sets (portrait or landscape) every size and position read
     * or write uses.
     */
    public final boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    /**
     * Handles pinch gestures on the card by scaling the stored size for the current orientation.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        public float previousSpanX;
        public float previousSpanY;


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float currentX = detector.getCurrentSpanX();
            float currentY = detector.getCurrentSpanY();

            // Ratios are taken against the span of the previous scale event, not against the span
            // at gesture start, so the size changes step by step. Example: spans going from 200 to
            // 220 and from 100 to 110 give 1.1 and 1.1, so a stored size of 0.3 becomes 0.33.
            // A previous span of 0 (fingers in line on that axis) gives no ratio, so that axis
            // counts as unchanged.
            float diffX = previousSpanX > 0 ? currentX / previousSpanX : 1;
            float diffY = previousSpanY > 0 ? currentY / previousSpanY : 1;
            // The two axis ratios are averaged, so 1.2 on X and 1.0 on Y give 1.1.
            float total = (diffX + diffY) / 2.0f;

            // The stored size is a fraction of the longest display side, clamped to 0.1 to 1.
            // Example: 0.95 times 1.1 gives 1.045, which is stored as 1.
            float size = Math.min(Math.max((isLandscape()?Settings.PIP_SIZE_LANDSCAPE:Settings.PIP_SIZE_PORTRAIT).get() * total, .1f), 1);

            if (isLandscape())
                Settings.PIP_SIZE_LANDSCAPE.setValue(size);
            else
                Settings.PIP_SIZE_PORTRAIT.setValue(size);

            // The window is laid out again on every scale step, so it follows the fingers while
            // the pinch is still going on.
            updateOverlayLayout();

            Logg.d("diff = ( %f, %f )= %f", diffX, diffY, total);

            // Saved so that the next onScale measures its ratio from this event.
            previousSpanX = currentX;
            previousSpanY = currentY;

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeds the spans so that the first onScale ratio is measured from where the pinch
            // began.
            previousSpanX = detector.getCurrentSpanX();
            previousSpanY = detector.getCurrentSpanY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Only a double tap returns true here, so gestureDetector.onTouchEvent in onTouch reports true
     * just for that gesture, and onTouch then switches the camera.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. On rotation, updateOverlayLayout picks
     * up the size and position stored for the new orientation.
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                Logg.d("received->"+Intent.ACTION_CONFIGURATION_CHANGED);
                updateOverlayLayout();

                if (PIPOverlayService.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    Logg.d("LANDSCAPE");
                }
                else{
                    Logg.d("PORTRAIT");
                }
            }
        }
    };


    /**
     * The flags must be set before startService, because onCreate reads them once the system
     * creates the service.
     */
    public static void start(Context context, boolean allowEditing, boolean showSave){
        mAllowEditing = allowEditing;
        mShowSave = showSave;

        context.startService(new Intent(context, PIPOverlayService.class));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds two extra overlay windows: a save button in the top right corner and a guide text in
     * the centre of the screen. Both are removed in onDestroy.
     */
    public final void addOverlayButtons(){
        saveButton = new Button(this);
        saveButton.setText(R.string.save);
        saveButton.setAlpha(0.8f);
        saveButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The service does not save anything itself. It posts an event on the app's bus
                // for whatever listens there.
                ScreenRecordingApp.getInstance().getBus().post(new SaveSettingsEvent());
            }
        });

        int LAYOUT_FLAG;
        // From Android O onward, overlay windows must use TYPE_APPLICATION_OVERLAY. Earlier
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // NOT_TOUCH_MODAL lets touches outside the button reach the windows behind it, and
        // NOT_FOCUSABLE keeps key input with the app underneath.
        WindowManager.LayoutParams buttonLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        buttonLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        buttonLayoutParams.x = 0;
        buttonLayoutParams.y = 0;
        windowManager.addView(saveButton, buttonLayoutParams);


        guideText = new TextView(this);
        guideText.setText(R.string.camera_settings_guide);
        guideText.setPadding(20, 20, 20, 20);
        guideText.setAlpha(0.8f);
        guideText.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        // The guide text is NOT_TOUCHABLE, so taps on it pass straight through to whatever lies
        // below.
        buttonLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayoutParams.x = 0;
        buttonLayoutParams.y = 0;
        windowManager.addView(guideText, buttonLayoutParams);


    }

    /**
     * Toggles between the front and back camera and rebinds the preview to the newly opened one.
     */
    public final void switchCamera(){

        // The current camera is released first, before the other one is opened.
        cameraHolder.releaseCamera();

        // The toggled facing is stored in Settings whether or not opening succeeds, so the next
        // onCreate and updateOverlayLayout use the new facing.
        if (Settings.CAMERA_FACING.get() == Camera.CameraInfo.CAMERA_FACING_FRONT){
            Settings.CAMERA_FACING.setValue(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        else{
            Settings.CAMERA_FACING.setValue(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        int cameraId = Cameras.findCameraFacing(Settings.CAMERA_FACING.get());

        camera = Cameras.getCameraInstance(cameraId);
        // The other camera may be missing or held by another app. Then the preview stays empty
        // until the next switch.
        if (camera == null){
            Toasts.showToast(R.string.failed_to_acquire_camera);
            return;
        }
        camera.setDisplayOrientation(Cameras.getRotation(cameraId));

        cameraHolder.bind(camera);
    }


    /**
     * Sizes, shapes and positions the card window from Settings and the camera's picture size. It
     * is called after the card is added, after every drag or pinch step, and on configuration
     * changes.
     */
    public final void updateOverlayLayout(){

        // cameraPreview stays null when no camera was acquired in onCreate. In that case no card
        // window exists and nothing is laid out. Nor is it while a camera switch found no camera.
        if (cameraPreview != null && camera != null){
            Camera.Parameters cameraParameters = camera.getParameters();
            Camera.Size pictureSize = cameraParameters.getPictureSize();
            String shape = Settings.PIP_SHAPE.get();

            if (shape.equalsIgnoreCase("circle")){

            }
            else if (shape.equalsIgnoreCase("square")){

            }

            // Rounded shapes get a 32 dp corner radius. Circle gets 360 dp, which together with
            // the square sizing below rounds the card into a circle.
            cardView.setClipChildren(true);
            if (shape.equalsIgnoreCase("rounded_rectangle") || shape.equalsIgnoreCase("rounded_square")){
                float radius32DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32, this.getResources().getDisplayMetrics());
                cardView.setRadius(radius32DP);
            }
            else if (shape.equalsIgnoreCase("circle")){
                float radius360DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,360, this.getResources().getDisplayMetrics());
                cardView.setRadius(radius360DP);
            }

            // Example: a 1080 by 1920 display with a portrait size of 0.3 gives maxDimen 1920 and
            // a box of 576 by 576 pixels.
            float sizePercent = (isLandscape() ? Settings.PIP_SIZE_LANDSCAPE : Settings.PIP_SIZE_PORTRAIT).get();
            int maxDimen = Math.max(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
            int size = (int) (maxDimen * sizePercent);

            // This cast and the updateViewLayout call below need cardView to be already added to
            // the window manager, which is why onCreate calls this method only after addView.
            WindowManager.LayoutParams cameraViewLayoutParams = (WindowManager.LayoutParams) cardView.getLayoutParams();
            ViewGroup.LayoutParams cameraPreviewLayoutParams = cameraPreview.getLayoutParams();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // In landscape the picture size is used as it is. Portrait below swaps it, so a
                // 640 by 480 picture gives a 480 by 640 aspect.
                cameraPreview.setAspectRatio(pictureSize.width, pictureSize.height);

                Rect fittedRect = AspectRatios.getSizeForAspect(size, size, pictureSize.width, pictureSize.height);
                cameraViewLayoutParams.width = fittedRect.width();
                cameraViewLayoutParams.height = fittedRect.height();
                cameraPreviewLayoutParams.width = fittedRect.width();
                cameraPreviewLayoutParams.height = fittedRect.height();
            }
            else {
                cameraPreview.setAspectRatio(pictureSize.height, pictureSize.width);

                Rect fittedRect = AspectRatios.getSizeForAspect(size, size, pictureSize.height, pictureSize.width);
                cameraViewLayoutParams.width = fittedRect.width();
                cameraViewLayoutParams.height = fittedRect.height();
                cameraPreviewLayoutParams.width = fittedRect.width();
                cameraPreviewLayoutParams.height = fittedRect.height();
            }

            // Square shapes keep the shorter side on both axes, so a fitted 432 by 576 becomes 432
            // by 432. Only the card shrinks, and the preview keeps its fitted size inside it.
            if (shape.equalsIgnoreCase("circle") || shape.equalsIgnoreCase("square") || shape.equalsIgnoreCase("rounded_square")){
                int minSize = cameraViewLayoutParams.width < cameraViewLayoutParams.height ? cameraViewLayoutParams.width : cameraViewLayoutParams.height;
                cameraViewLayoutParams.width = minSize;
                cameraViewLayoutParams.height = minSize;
            }

            // Positions are stored in pixels as floats and truncated here. With TOP and LEFT
            // gravity they are offsets from the top left corner.
            Float xPos = (isLandscape() ? Settings.PIP_X_LANDSCAPE : Settings.PIP_X_PORTRAIT).get();
            Float yPos = (isLandscape() ? Settings.PIP_Y_LANDSCAPE : Settings.PIP_Y_PORTRAIT).get();

            cameraViewLayoutParams.x = xPos.intValue();
            cameraViewLayoutParams.y = yPos.intValue();

            windowManager.updateViewLayout(cardView, cameraViewLayoutParams);
            cardView.updateViewLayout(cameraPreview, cameraPreviewLayoutParams);

            // Display orientation is set again because a configuration change may have rotated the
            // screen since the camera was opened.
            int cameraId = Cameras.findCameraFacing(Settings.CAMERA_FACING.get());
            camera.setDisplayOrientation(Cameras.getRotation(cameraId));
        }
    }

    @Override
    public void onCreate(){
        // If no camera is acquired, no card window is created, and cameraPreview and cameraHolder
        // stay null. Later layout calls then do nothing.
        super.onCreate();
        windowManager = (WindowManager)getSystemService(Service.WINDOW_SERVICE);
        gestureDetector = new GestureDetector(this, new GestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());


        int cameraId = Cameras.findCameraFacing(Settings.CAMERA_FACING.get());

        camera = Cameras.getCameraInstance(cameraId);
        if (camera != null){
            camera.setDisplayOrientation(Cameras.getRotation(cameraId));

            cardView = new CardView(this);
            cameraPreview = new ScaledTextureView(this);

            cardView.setOnTouchListener(this);
            cameraPreview.setAlpha(Settings.PIP_OPACITY.get());

            int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Without editing, the card is NOT_TOUCHABLE and touches fall through to the app
            // beneath. With editing, NOT_TOUCH_MODAL takes only the touches that land on the card.
            if (mAllowEditing == false){
                flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            else{
                flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            }

            int LAYOUT_FLAG;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }

            WindowManager.LayoutParams cameraViewLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    flags,
                    PixelFormat.RGBA_8888
            );
            cameraViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Opacity is applied twice, to the whole window and to the preview view.
            cameraViewLayoutParams.alpha = Settings.PIP_OPACITY.get();

            FrameLayout.LayoutParams cameraPreviewLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            cameraPreviewLayoutParams.gravity = Gravity.CENTER;
            cardView.addView(cameraPreview, cameraPreviewLayoutParams);

            windowManager.addView(cardView, cameraViewLayoutParams);

            // Must follow addView, because updateOverlayLayout reads and updates the window's
            // layout params.
            updateOverlayLayout();

            // The holder binds the camera to the texture view. switchCamera later releases and
            // rebinds through this same holder.
            cameraHolder = new CameraViewHolder(cameraPreview);
            cameraHolder.bind(camera);
        }
        else{
            Toasts.showToast(R.string.failed_to_acquire_camera);
        }

        // The save button and guide text are added even when no camera was acquired.
        if (mShowSave){
            addOverlayButtons();
        }

        // Listens for configuration changes so that a rotation lays the card out again.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onClick(View view) {
        Toast.makeText(this,"Overlay button click event",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        // Each window is removed only if it was created. The card window is keyed on
        // cameraPreview, because onCreate creates both together.
        super.onDestroy();

        if (saveButton != null){
            windowManager.removeView(saveButton);
            saveButton = null;
        }

        if (guideText != null){
            windowManager.removeView(guideText);
            guideText = null;
        }

        if (cameraPreview != null){
            windowManager.removeView(cardView);
            cardView = null;
            cameraPreview = null;
        }

        if (imageView != null) {
            windowManager.removeView(imageView);
            imageView = null;
        }

        if (camera != null){
            camera.release();
            camera = null;
        }

        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * State of one drag, recorded on ACTION_DOWN and read on ACTION_MOVE and ACTION_UP.
     */
    public float touchDownRawX, touchDownRawY;
    public int startX, startY;
    public boolean dragged;

    /**
     * Posted on the app's bus when the overlay's save button is tapped.
     */
    public class SaveSettingsEvent {
        public SaveSettingsEvent() {
        }
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mAllowEditing){
            // The scale detector sees every event so that it can notice a second finger. While a
            // pinch is in progress, taps and drags are ignored.
            scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress()){
                // a double tap switches between front and back camera
                if (gestureDetector.onTouchEvent(event)){
                    switchCamera();
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN){
                    touchDownRawX = event.getRawX();
                    touchDownRawY = event.getRawY();
                    dragged = false;

                    int[] pos = new int[2];
                    // The drag starts from the preview's current place on screen, not from the
                    // stored setting.
                    cameraPreview.getLocationOnScreen(pos);
                    startX = pos[0];
                    startY = pos[1];
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE){
                    float currentX = event.getRawX();
                    float currentY = event.getRawY();
                    float dx = currentX - touchDownRawX;
                    float dy = currentY - touchDownRawY;

                    // Raw screen coordinates are used because the window itself moves under the
                    // finger. Example: starting at x 100 and moving 30 pixels right stores 130.
                    float moveToXPos = startX + dx;
                    float moveToYPos = startY + dy;

                    if (isLandscape()){
                        Settings.PIP_X_LANDSCAPE.setValue(moveToXPos);
                        Settings.PIP_Y_LANDSCAPE.setValue(moveToYPos);
                    }
                    else{
                        Settings.PIP_X_PORTRAIT.setValue(moveToXPos);
                        Settings.PIP_Y_PORTRAIT.setValue(moveToYPos);
                    }
                    updateOverlayLayout();

                    dragged = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    // Consumes the release only after a drag, so a plain tap is left unconsumed.
                    if (dragged){
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

/*
 * Attaches a Camera's live preview to a scaled texture view. bind stores the camera, then either
 * starts the preview at once when the view's surface texture already exists, or registers this
 * object as the texture listener so that onSurfaceTextureAvailable starts it later. When the
 * texture is destroyed, the camera is released.
 */
package com.cyletor.screenrecording;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.cyletor.screenrecording.utilities.Logg;

import java.io.IOException;

public class CameraViewHolder implements SurfaceHolder.Callback, Camera.ErrorCallback, TextureView.SurfaceTextureListener
{
	public ScaledTextureView textureView;
	
	public Camera camera;
	
	public CameraViewHolder(ScaledTextureView textureView)
	{
		this.textureView = textureView;
	}
	
	public final void startPreview(SurfaceTexture surfaceTexture)
	{
		// The preview is drawn into the view's own surface texture. If attaching it throws, the
		// error callback is never set and the preview is not started.
		try {
			camera.setPreviewTexture(textureView.getSurfaceTexture());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		camera.setErrorCallback(this);
		
		camera.startPreview();
	}
	
	public void bind(Camera camera)
	{
		this.camera = camera;
		
		// bind must be called before any texture callback can reach this object, because
		// startPreview uses the stored camera.
		if (textureView.isAvailable())
		{
			this.startPreview(textureView.getSurfaceTexture());
		}
		else 
		{
			textureView.setSurfaceTextureListener(this);
		}
	}
	
	@Override
	public void onError(int error, Camera camera) {
		Logg.d("onError( %d )", error);
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		this.startPreview(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	/**
	 * Returning true tells the TextureView to release the surface texture itself. The camera is
	 * released here because its preview target is going away.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		this.releaseCamera();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
	
	public void releaseCamera()
	{
		if (camera != null)
			camera.release();
	}
}

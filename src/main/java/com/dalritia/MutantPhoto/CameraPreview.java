package com.dalritia.MutantPhoto;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;


/**
 * Shows the camera's live picture: hands its surface to the camera and starts the preview once the
 * surface exists, and restarts it when the surface changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private String TAG = "CameraPreview";
	
	private Camera mCamara;
	
	public CameraPreview(Context context, Camera camera)
	{
		super(context);
		mCamara = camera;
		
		getHolder().addCallback(this);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		startPreview(holder);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// With no surface there is nothing to show the preview on, so the camera is left as it is.
		if(holder.getSurface() == null)
			return;
		
		try 
		{
			// Any failure to stop is ignored so the preview is always restarted on the changed
			// surface.
			mCamara.stopPreview();
		} 
		catch(Exception e) { }
		
		startPreview(holder);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
	
	private void startPreview(SurfaceHolder holder)
	{
		try 
		{
			mCamara.setPreviewDisplay(holder);
			mCamara.startPreview();
		} 
		catch(IOException e) 
		{
			// A preview that can't start is only logged; exceptions other than IOException reach
			// the caller.
			Log.d(TAG, "Preview not started: " + e.getMessage());
		}
	}
}

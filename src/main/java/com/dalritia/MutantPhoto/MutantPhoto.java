/*
 * Shows a full-screen camera dialog for Unity, with a square overlay image above a live preview,
 * and writes one captured photo to a path Unity supplies. Unity calls _ShowCamera to open it,
 * _SetFrame to swap the overlay and _Liberate to close it, and each of these hops to the UI
 * thread. showCamera picks a camera and wires the buttons, and updateCamera opens the camera and
 * sizes the layout. The touch listener and picture callback report back to the take_photo object
 * as changeFrame, PhotoCanceled or PhotoSeted messages. The static saveImage stores a bitmap as a
 * PNG in a subfolder of a pictures directory.
 */
package com.dalritia.MutantPhoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;


public class MutantPhoto {
		
	private String TAG = "MutantPhoto";
	
	private Dialog popupDialog;
	
	/**
	 * Taken from Unity at construction and used for UI-thread posts, screen orientation, display
	 * size and as the dialog's context.
	 */
	private Activity unity_activity;
	
	private Camera mCamara;
	private Camera.Parameters mParams;
	private CameraPreview mPreview;
	
	private int num_camaras;
	private int actual_camera;
	/**
	 * Camera ids found by showCamera; -1 means no camera with that facing was seen.
	 */
	private int front_camera = -1;
	private int back_camera = -1;
	private boolean flash_activado;
	
	/**
	 * Destination path for the captured photo, set by _ShowCamera and read when the picture
	 * callback writes the file.
	 */
	private String url;
	
	private ImageView bt_capture;
	private ImageView bt_change_camera;
	private ImageView bt_flash;
	private ImageView bt_next_frame;
	private ImageView bt_prev_frame;
	private ImageView bt_back;
	
	/**
	 * Overlay view; it stays null until showCamera runs, so _SetFrame calls made before that are
	 * dropped.
	 */
	private ImageView camera_frame;

	MutantPhoto()
	{
        this.unity_activity = UnityPlayer.currentActivity;
	}
	
	/**
	 * Stores the output path on the calling thread, then builds the non-cancelable dialog on the
	 * UI thread; showCamera must run after setContentView so its findViewById lookups find the
	 * layout's views.
	 */
	public void _ShowCamera(String _url)
    {
  		url = _url;
  		
		unity_activity.runOnUiThread(new java.lang.Runnable() 
        {
			@Override
			public void run() 
			{
				popupDialog = new Dialog(unity_activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				popupDialog.setCancelable(false);
				
				popupDialog.setContentView(R.layout.camera);
				
				popupDialog.show();
				
				showCamera();
			}
		});
				
	}
	
	
	/**
	 * Decoding runs on the calling thread, and only setImageBitmap is posted to the UI thread,
	 * because views may only be touched there.
	 */
	public void _SetFrame(byte[] frame_texture, int frame_size)
	{
		Bitmap frame = BitmapFactory.decodeByteArray(frame_texture, 0, frame_size);
		
		unity_activity.runOnUiThread(new java.lang.Runnable() 
        {
			@Override
			public void run() 
			{
				if(camera_frame != null)
					camera_frame.setImageBitmap(frame);
			}
		});
	}

	public void _Liberate()
	{
		unity_activity.runOnUiThread(new java.lang.Runnable() 
        {
			@Override
			public void run() 
			{
				// Exceptions from stopping or releasing, including when no camera was ever opened,
				// are swallowed so the dialog is still dismissed.
				try 
				{
					mCamara.stopPreview();
					mCamara.release();
				} 
				catch(Exception e) { }
				
				FrameLayout preview = (FrameLayout) popupDialog.findViewById(R.id.camera_preview);
				
				if(mPreview != null)
					preview.removeAllViews();
				
				popupDialog.dismiss();
			}
		});
	}
	
	private void showCamera()
	{
				
		// Forces portrait, which matches the fixed 90-degree preview rotation and the width-based
		// sizing below.
		unity_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		Display display = unity_activity.getWindowManager().getDefaultDisplay();
		int screen_width = display.getWidth();
		
		//Frame
		camera_frame = (ImageView) popupDialog.findViewById(R.id.camera_frame);
		// Makes the overlay square by setting its height to the screen width.
		camera_frame.getLayoutParams().height = screen_width;
		
		
		num_camaras = Camera.getNumberOfCameras();
		
		// With no cameras nothing is opened and no button gets a listener, leaving only the empty
		// dialog.
		if(num_camaras > 0)
		{
	        // Find the front and back camera ids
	        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	        
	        // Every camera that does not face front counts as the back camera, and when several
	        // share a facing the highest id wins.
	        for(int i=0; i < num_camaras; i++)
	        {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
	            	front_camera = i;
	            else
	            	back_camera = i;
	        }
	        
	        // Starts on the front camera when one exists, otherwise on the back camera.
	        actual_camera = (front_camera != -1) ? front_camera : back_camera;
	        flash_activado = false;
	            
			//Abrir camara.
			updateCamera();
			
			// Parameters exist only after updateCamera opens the camera, so flash and button setup
			// must follow it.
			setFlash(flash_activado);

			setButtonsaction();
			updateButtonsStatus();
			
			//first frame
			UnityPlayer.UnitySendMessage("take_photo", "changeFrame", "0");
		}
	}
	
	private void updateCamera()
	{
		FrameLayout preview = (FrameLayout) popupDialog.findViewById(R.id.camera_preview);
		
		// The previous camera must be released before Camera.open, since a held camera cannot be
		// opened again; on the first call mCamara is null and the resulting exception is ignored.
		try 
		{
			mCamara.stopPreview();
			mCamara.release();
		} 
		catch(Exception e) { }
		
		if(mPreview != null)
			preview.removeAllViews();
		
		mCamara = Camera.open(actual_camera);
		mParams = mCamara.getParameters(); 
		mPreview = new CameraPreview(unity_activity, mCamara);

		preview.addView(mPreview);
		setCameraDisplayOrientation(unity_activity, actual_camera, mCamara);
		
		// Prefer the last supported preview size with a 4:3 aspect ratio
		List<Camera.Size> resolutions = mParams.getSupportedPreviewSizes();
		// Falls back to the first listed size when none is 4:3; otherwise the last 4:3 size in
		// list order wins. Example: 640x480 gives 1.33333 times 100000, which rounds to 133333 and
		// matches.
		Camera.Size preview_size = resolutions.get(0);
		float ratio_scale = 100000f;
		
		for (Camera.Size this_size : resolutions)
		{
			int scaled_ratio = Math.round(((float)this_size.width / this_size.height) * ratio_scale);
			
			if(this_size != null && scaled_ratio == 133333 )
			{
				preview_size = this_size;
			}
		}
		
		mParams.setPreviewSize(preview_size.width, preview_size.height);
		// The preview size is applied before startPreview, as devices may refuse it during a preview.
		mCamara.setParameters(mParams);
		
		mCamara.startPreview();
		
		//Resize Preview
		Display display = unity_activity.getWindowManager().getDefaultDisplay();
		int screen_width = display.getWidth();
		// The int division truncates before Math.round sees the value. The 90-degree rotation maps
		// the sensor width to screen height, so a 720-pixel-wide screen with a 640x480 preview
		// gives 720*640/480 = 960.
		int preview_height = Math.round(screen_width * preview_size.width / preview_size.height);
		
		preview.getLayoutParams().height = preview_height;
		
		//Resize headerBar for buttons
		RelativeLayout header_bar = (RelativeLayout) popupDialog.findViewById(R.id.header_bar);
		
		double header_scale = 0.07812423095691;
		
		// The header height scales with the preview's height, which is the dimension laid across
		// the screen width after rotation.
		header_bar.getLayoutParams().height = (int)Math.round( header_scale * preview_size.height );
	}
	
	private void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera)
	{
		// Both branches yield 90, so front and back previews are rotated the same way.
		int rotation = 90;
	    
	    if(cameraId == front_camera)
	    	rotation = 90;
	    
	    camera.setDisplayOrientation(rotation);
	}
	
	private void setButtonsaction()
	{
		// All six buttons share one listener, which tells them apart by object identity.
		bt_capture = (ImageView) popupDialog.findViewById(R.id.button_capture);
		bt_capture.setOnTouchListener(onTouchListener);
		
		bt_change_camera = (ImageView) popupDialog.findViewById(R.id.button_camera);
		bt_change_camera.setOnTouchListener(onTouchListener);
		
		bt_flash = (ImageView) popupDialog.findViewById(R.id.button_flash);
		bt_flash.setOnTouchListener(onTouchListener);
		
		bt_next_frame = (ImageView) popupDialog.findViewById(R.id.button_next);
		bt_next_frame.setOnTouchListener(onTouchListener);
		
		bt_prev_frame = (ImageView) popupDialog.findViewById(R.id.button_anterior);
		bt_prev_frame.setOnTouchListener(onTouchListener);
		
		bt_back = (ImageView) popupDialog.findViewById(R.id.button_back);
		bt_back.setOnTouchListener(onTouchListener);
	}
	
	/**
	 * Requests the "on" or "off" mode only if the camera lists it, and reapplies the parameters
	 * either way. A null list means there is no flash control, and nothing is changed.
	 */
	private void setFlash(boolean _status)
	{
		List<String> flash_modes;
		flash_modes = mParams.getSupportedFlashModes();
		
	    if (flash_modes != null)
	    {
	        // Check the different modes for the flash
	        
	        String new_mode = "off";
	        
	        if(_status)
	        	new_mode = "on";
	        
	        if(flash_modes.contains(new_mode))
	        	mParams.setFlashMode(new_mode);
	        
	        mCamara.setParameters(mParams);
	    }
	}
	
	private void updateButtonsStatus()
	{
		List<String> flash_modes;
		flash_modes = mParams.getSupportedFlashModes();
		
		if(flash_modes == null)
		{
			// mutate gives this view its own drawable state, so the dimmed alpha does not spread
			// to other users of the same drawable; removing the listener disables the button.
			bt_flash.getDrawable().mutate().setAlpha(70);
			bt_flash.setOnTouchListener(null);
		}
		else
		{
			// Re-enables the flash button, which a camera without flash may have disabled earlier,
			// and shows the image for the current flash state.
			bt_flash.setOnTouchListener(onTouchListener);
			
			if(flash_activado)
				bt_flash.setImageResource(R.drawable.frame_flash_b);
			else
				bt_flash.setImageResource(R.drawable.frame_flash_a);
		}
		
		// With fewer than two cameras the switch button is dimmed and disabled. It is not
		// re-enabled, since the camera count does not change.
		if(num_camaras < 2)
		{
			bt_change_camera.getDrawable().mutate().setAlpha(70);
			bt_change_camera.setOnTouchListener(null);
		}
	}
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() 
    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			ImageView this_view = (ImageView) v;
			
			// normal is the resting image and pressed is the image shown while the button is held.
			int normal=0, pressed=0;
			
			if(v == bt_capture)
			{
				normal = R.drawable.frame_camera_a;
				pressed = R.drawable.frame_camera_b;
			}
			else if(v == bt_change_camera)
			{
				normal = R.drawable.frame_flip_a;
				pressed = R.drawable.frame_flip_b;
			}
			else if(v == bt_flash)
			{
				// The images are swapped because normal is applied after click toggles the state.
				// With flash off, normal is frame_flash_b, which is the image updateButtonsStatus
				// shows once flash is on.
				if(flash_activado)
				{
					normal = R.drawable.frame_flash_a;
					pressed = R.drawable.frame_flash_b;
				}
				else
				{
					normal = R.drawable.frame_flash_b;
					pressed = R.drawable.frame_flash_a;
				}
			}
			else if(v == bt_next_frame)
			{
				normal = R.drawable.camera_arrowb_a;
				pressed = R.drawable.camera_arrowb_b;
			}
			else if(v == bt_prev_frame)
			{
				normal = R.drawable.camera_arrow_a;
				pressed = R.drawable.camera_arrow_b;
			}
			else if(v == bt_back)
			{
				normal = R.drawable.m_b_back_a;
				pressed = R.drawable.m_b_back_b;
			}
			
			switch(event.getAction()) 
			{
	            case MotionEvent.ACTION_DOWN:
	            	this_view.setImageResource(pressed);
					break;
				// Any move restores the resting image, so the pressed look lasts only until the
				// finger moves.
				case MotionEvent.ACTION_MOVE:
					this_view.setImageResource(normal);
		            break;
				// Every ACTION_UP triggers click, wherever the touch ends.
				case MotionEvent.ACTION_UP:
				
				click(this_view);
				
				//Restaurar Button
	            this_view.setImageResource(normal);
				break;
			}
			
			// Consuming every event is what lets the later MOVE and UP events of the gesture reach
			// this listener.
			return true;
		}
		
		private void click(ImageView v)
		{
			if(v == bt_capture)
			{
              	// The third argument is the JPEG callback, so mPicture receives compressed image
              	// bytes; no shutter or raw callback is used.
              	mCamara.takePicture(null, null, mPicture);
			}
			else if(v == bt_change_camera)
			{
				//cambiar camara
				actual_camera = (actual_camera == front_camera) ? back_camera : front_camera;
				
				Log.d(TAG, "bt_change_camera: " + actual_camera);
				
				updateCamera();
				setFlash(flash_activado);
				updateButtonsStatus();
			}
			else if(v == bt_flash)
			{
				flash_activado = !flash_activado;
				Log.d(TAG, "bt_flash: " + flash_activado);
				// The button image is updated by the restore step in onTouch, not here.
				setFlash(flash_activado);
			}
			else if(v == bt_next_frame)
			{
				//cargar el siguiente frame...
				UnityPlayer.UnitySendMessage("take_photo", "changeFrame", "1");
			}
			else if(v == bt_prev_frame)
			{
				//cargar el anterior frame...
				UnityPlayer.UnitySendMessage("take_photo", "changeFrame", "-1");
			}
			else if(v == bt_back)
			{
				UnityPlayer.UnitySendMessage("take_photo", "PhotoCanceled", "");
			}
		}
    };
      
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() 
	{ 
		@Override 
		public void onPictureTaken(byte[] data, Camera camera) { 

			// Front-camera shots are decoded, turned 180 degrees and re-encoded as PNG, so the
			// file holds PNG bytes. Back-camera shots are written exactly as the JPEG data
			// arrives.
			if(actual_camera == front_camera)
			{
				Bitmap foto = BitmapFactory.decodeByteArray(data , 0, data .length); 
                foto = RotateBitmap(foto, 180f);
                
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                foto.compress(Bitmap.CompressFormat.PNG, 100, stream);
                data = stream.toByteArray();
			}
			
			File pictureFile = new File(url);
			
			// On a write failure the error is logged and Unity is not told, so no PhotoSeted
			// message arrives.
			try (FileOutputStream fos = new FileOutputStream(pictureFile))
			{ 
			fos.write(data); 
			} catch(Exception e) 
			{
				Log.d("File not saved: ", e.getMessage()); 
				return;
			}
			
			// The message tag tells Unity whether the image came from the front camera.
			if(actual_camera == front_camera)
				UnityPlayer.UnitySendMessage("take_photo", "PhotoSeted", "reflect#0.0");
			else
				UnityPlayer.UnitySendMessage("take_photo", "PhotoSeted", "normal#0.0");
			
		}
	};
	
	private Bitmap RotateBitmap(Bitmap source, float angle)
	{
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      // createBitmap sizes the result to the rotated bounds, with filtering turned on.
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	 }
	
	public static String saveImage(Bitmap imagen, String _game_name)
	{
		FileOutputStream ostream;
		String url = "";
		
		try 
		{
			
		File appSzenesFolder = getOrCreatePictureDirectory("JetBee");
		
		Date date = new Date();
		
		// Names the file by seconds since the epoch. For example, a getTime() of 1234567 ms yields
		// 1234 and, for game name "game", the file "game1234.png". Two saves in the same second
		// share a name, and the later one overwrites the earlier.
		String appSzenesFileName = _game_name + date.getTime() / 1000 + ".png";
		      
		File appSzenesFile = new File(appSzenesFolder, appSzenesFileName );
		appSzenesFile.createNewFile();
		url = appSzenesFolder.toString() + "/" + appSzenesFileName;
		      
		ostream = new FileOutputStream(appSzenesFile);
		imagen.compress(Bitmap.CompressFormat.PNG, 100, ostream);
	    ostream.close();
	    	      
		//Sincronizar el archivo creado, para que se pueda ver
		MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[] { appSzenesFile.toString() }, null, null);
		} 
		catch (IOException e) 
		{
			url = "";
		}
		
		// Returns an empty string when an IOException happens partway through.
		return url;
	}
	
	/**
	 * Returns the named subfolder under a pictures root, creating both as needed, or null when the
	 * subfolder cannot be created.
	 */
	public static File getOrCreatePictureDirectory(String directoryName) 
    {
		File dir;

		// Two device products use a fixed media path, and all others use the shared public
		// pictures directory.
		if(Build.PRODUCT.equals("NOOKcolor")) 
		{
			dir = new File("/mnt/media");
		}
		else if(Build.PRODUCT.equals("NOOKTablet")) 
		{
			dir = new File("/mnt/media");
		}
		else 
		{
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}

		// The root is created first, and its result is ignored; only the subfolder check decides
		// success.
		dir.mkdirs();

		dir = new File(dir, directoryName);
		if (dir.exists() || dir.mkdirs()) 
		{
			return dir;
		}
		else 
		{
			return null;
		}
	}
}

// Stand-in for the device's camera under Robolectric, compiled with the tests only: a shadow of
// android.hardware.Camera whose takePicture hands the JPEG callback the bytes of the scene put before
// the lens, where Robolectric's own ShadowCamera hands it empty bytes, and which, like many devices,
// refuses a new preview size while the preview runs. Register it with
// @Config(shadows = ShadowSceneCamera.class).
package com.dalritia.MutantPhoto;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera
{
	private static byte[] scene = new byte[0];

	@RealObject
	private Camera camera;
	
	private String previewSize;

	public static void setScene(byte[] jpeg)
	{
		scene = jpeg;
	}

	@Override
	@Implementation
	protected void startPreview()
	{
		super.startPreview();
		previewSize = camera.getParameters().get("preview-size");
	}
	
	@Override
	@Implementation
	protected void setParameters(Camera.Parameters params)
	{
		if(isPreviewing() && !params.get("preview-size").equals(previewSize))
			throw new RuntimeException("setParameters failed");
		
		super.setParameters(params);
	}
	
	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
	{
		// No JPEG callback goes to the base, so it cannot hand back empty bytes before the scene.
		super.takePicture(shutter, raw, null);
		
		if(jpeg != null)
			jpeg.onPictureTaken(scene, camera);
	}
}

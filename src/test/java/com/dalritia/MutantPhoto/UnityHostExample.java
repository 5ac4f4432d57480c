package com.dalritia.MutantPhoto;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;

import com.lorlato.KiipPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;


/**
 * Plays Unity's part for both plug-ins on Android's host here, Robolectric, and prints every message
 * and log line. It is no test: the README's start command runs it, with its inputs as -D properties.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		// Every log line, the game's messages included, goes to standard output.
		ShadowLog.stream = System.out;
		
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		
		// Without -Dframe the frame is the capture button's own image.
		byte[] frame = Files.readAllBytes(Paths.get(System.getProperty("frame", "src/main/res/drawable/frame_camera_a.png")));
		
		MutantPhoto photo = new MutantPhoto();
		// Nothing is captured here, as no button is pressed, so the photo path is never written.
		photo._ShowCamera(System.getProperty("photo", "target/photo.jpg"));
		// Answers the "changeFrame" message with the frame's bytes.
		photo._SetFrame(frame, frame.length);
		photo._Liberate();
		
		// Saving needs the external storage state set to mounted above.
		String saved = MutantPhoto.saveImage(BitmapFactory.decodeByteArray(frame, 0, frame.length), System.getProperty("game", "example"));
		System.out.println("Saved frame: " + saved);
		
		KiipPlugin kiip = KiipPlugin.instance();
		// The default key and secret are not empty, so the session starts.
		kiip.init(System.getProperty("key", "key"), System.getProperty("secret", "secret"));
		// The value is parsed as a double and must be a number.
		kiip.saveMoment(System.getProperty("moment", "level"), Double.parseDouble(System.getProperty("value", "2.0")));
		kiip.endSession();
	}
	
	private static void addCamera(int id, int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}
}

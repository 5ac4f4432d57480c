/*
 * Robolectric tests of MutantPhoto, the camera dialog a Unity game drives, and of its static
 * saveImage. Most tests first register fake cameras through show, which calls _ShowCamera with a
 * file in a temporary folder and returns the newest dialog. Buttons are then driven by dispatching
 * touch down and up events. Results are read back from the written file, from the private mCamara
 * field, and from the lines the UnityPlayer stub logs under the tag Unity. ShadowSceneCamera,
 * named in the Config, feeds each capture the JPEG bytes set with setScene and rejects a new
 * preview size while the preview runs.
 */
package com.dalritia.MutantPhoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSceneCamera.class)
public class MutantPhotoTest
{
	/**
	 * Facing values handed to show; the position of each argument becomes that camera's id, so
	 * show(BACK, FRONT) makes camera 0 the back one and camera 1 the front one.
	 */
	private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

	/**
	 * Gives each test a fresh folder, so the photo file does not exist until a capture writes it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private MutantPhoto photo;
	/**
	 * Path handed to _ShowCamera; the capture tests read the photo back from here.
	 */
	private File photoFile;

	@Before
	public void setUp() throws Exception
	{
		// A set-up Activity is published through the UnityPlayer stub's static field before
		// MutantPhoto is built; the display width checked in the first test comes from this
		// Activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		photo = new MutantPhoto();
		photoFile = new File(folder.getRoot(), "photo");
	}

	@Test
	public void showCameraOpensFrontCameraAndAsksForFirstFrame()
	{
		Dialog dialog = show(BACK, FRONT);

		assertTrue(dialog.isShowing());
		// Id 1 is the front camera here, so the front one is chosen even though the back one is
		// registered first.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters params = camera().getParameters();
		assertEquals("off", params.getFlashMode());
		assertEquals(640, params.getPreviewSize().width);
		assertEquals(480, params.getPreviewSize().height);
		ImageView frame = (ImageView) dialog.findViewById(R.id.camera_frame);
		// The frame view's layout height is set to the display's width.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), frame.getLayoutParams().height);
		// Showing sends exactly one message: a request for frame 0.
		assertEquals(list("take_photo.changeFrame(0)"), messages());

		// The preview view hands its surface to the camera once the surface exists.
		CameraPreview preview = (CameraPreview) ((FrameLayout) dialog.findViewById(R.id.camera_preview)).getChildAt(0);
		// The registered callbacks are run by hand; CameraPreview then gives this holder to
		// setPreviewDisplay and starts the preview, which the two asserts read from the camera's
		// shadow.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		assertEquals(holder, shadowOf(camera()).getPreviewDisplay());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void showCameraWithoutCamerasShowsOnlyTheDialog()
	{
		// With no camera info registered the dialog still shows, mCamara stays null and no frame
		// request goes out.
		assertTrue(show().isShowing());
		assertNull(camera());
		assertTrue(messages().isEmpty());
	}

	@Test
	public void backCameraIsUsedWhenThereIsNoFrontOne()
	{
		show(BACK);

		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void previewSizeIsTheLastFourByThreeElseTheFirst()
	{
		addCamera(0, FRONT);
		addCamera(1, BACK);
		// Camera 0 offers no 4:3 size, so the first, 1280x720, is expected. Camera 1 offers
		// 320x240 and 800x600 at 4:3, so the later of them, 800x600, is expected after the switch.
		Camera.open(0).getParameters().set("preview-size-values", "1280x720,1920x1080");
		Camera.open(1).getParameters().set("preview-size-values", "320x240,1280x720,800x600,1920x1080");

		Dialog dialog = show();
		assertEquals(1280, camera().getParameters().getPreviewSize().width);

		press(dialog, R.id.button_camera);
		assertEquals(800, camera().getParameters().getPreviewSize().width);
	}

	@Test
	public void setFrameShowsThePngAndClearsOnBadBytes()
	{
		Dialog dialog = show(FRONT);
		byte[] png = encode(Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
		ImageView frame = (ImageView) dialog.findViewById(R.id.camera_frame);

		// The 5-pixel width proves the PNG bytes were decoded into the frame view.
		photo._SetFrame(png, png.length);
		assertEquals(5, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());

		// Three bytes that form no image leave a BitmapDrawable holding no bitmap, not the
		// previous picture.
		photo._SetFrame(new byte[] { 1, 2, 3 }, 3);
		assertNull(((BitmapDrawable) frame.getDrawable()).getBitmap());
	}

	@Test
	public void captureWithFrontCameraWritesTurnedPng() throws Exception
	{
		Dialog dialog = show(FRONT);
		Bitmap scene = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// Scene is 16x8: blue over x 0 to 8, red over the rest.
		new Canvas(scene).drawRect(0, 0, 8, 8, blue);
		ShadowSceneCamera.setScene(encode(scene, Bitmap.CompressFormat.JPEG));

		press(dialog, R.id.button_capture);

		byte[] png = Files.readAllBytes(photoFile.toPath());
		// The saved file starts with the PNG signature, so a front-camera capture is re-encoded
		// rather than copied.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(16, saved.getWidth());
		// The halves have swapped: x=2 was blue and is now red, and x=13 was red and is now blue.
		// The thresholds of 200 leave room for JPEG loss.
		assertTrue(Color.red(saved.getPixel(2, 4)) > 200);
		assertTrue(Color.blue(saved.getPixel(13, 4)) > 200);
		// A front-camera capture is reported with "reflect#0.0".
		assertEquals(list("take_photo.changeFrame(0)", "take_photo.PhotoSeted(reflect#0.0)"), messages());
	}

	@Test
	public void captureWithBackCameraWritesTheJpegAsItCame() throws Exception
	{
		Dialog dialog = show(BACK);
		byte[] jpeg = encode(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG);
		ShadowSceneCamera.setScene(jpeg);

		press(dialog, R.id.button_capture);

		// A back-camera capture is written byte for byte as received and reported with
		// "normal#0.0".
		assertArrayEquals(jpeg, Files.readAllBytes(photoFile.toPath()));
		assertEquals(list("take_photo.changeFrame(0)", "take_photo.PhotoSeted(normal#0.0)"), messages());
	}

	@Test
	public void switchButtonOpensTheOtherCamera()
	{
		Dialog dialog = show(FRONT, BACK);

		press(dialog, R.id.button_camera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Exactly one child means the old preview view was replaced, not joined by a second one.
		assertEquals(1, ((FrameLayout) dialog.findViewById(R.id.camera_preview)).getChildCount());

		press(dialog, R.id.button_camera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void switchIsDisabledWithOneCameraAndFlashWithoutFlashModes()
	{
		addCamera(0, BACK);
		// One camera and no flash-mode list: both buttons should stay dimmed at alpha 70 and
		// ignore presses.
		Camera.open(0).getParameters().remove("flash-mode-values");
		Dialog dialog = show();
		Camera opened = camera();

		for(int id : new int[] { R.id.button_camera, R.id.button_flash })
		{
			ImageView button = (ImageView) dialog.findViewById(id);
			assertEquals(70, button.getDrawable().getAlpha());
			press(dialog, id);
			assertEquals(70, button.getDrawable().getAlpha());
		}
		// The same Camera object is still held, so the switch press did not reopen anything.
		assertEquals(opened, camera());
	}

	@Test
	public void flashButtonTurnsFlashOnAndOff()
	{
		// The front camera has no flash modes; the button takes touches again on the back one.
		addCamera(0, FRONT);
		addCamera(1, BACK);
		Camera.open(0).getParameters().remove("flash-mode-values");
		Dialog dialog = show();
		// Switches to camera 1, the back one, whose flash modes were left in place.
		press(dialog, R.id.button_camera);
		ImageView flash = (ImageView) dialog.findViewById(R.id.button_flash);
		assertEquals(color(R.drawable.frame_flash_a), color(flash));

		// Each press toggles between "on" with image b and "off" with image a.
		press(dialog, R.id.button_flash);
		assertEquals("on", camera().getParameters().getFlashMode());
		assertEquals(color(R.drawable.frame_flash_b), color(flash));

		press(dialog, R.id.button_flash);
		assertEquals("off", camera().getParameters().getFlashMode());
		assertEquals(color(R.drawable.frame_flash_a), color(flash));
	}

	@Test
	public void frameAndBackButtonsMessageTheGameAndShowPressedImages()
	{
		Dialog dialog = show(FRONT, BACK);
		ShadowSceneCamera.setScene(encode(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG));
		// Each row holds a view id, the image shown at rest and the image shown while the view is
		// held.
		int[][] buttons = {
			{ R.id.button_next, R.drawable.camera_arrowb_a, R.drawable.camera_arrowb_b },
			{ R.id.button_anterior, R.drawable.camera_arrow_a, R.drawable.camera_arrow_b },
			{ R.id.button_back, R.drawable.m_b_back_a, R.drawable.m_b_back_b },
			{ R.id.button_capture, R.drawable.frame_camera_a, R.drawable.frame_camera_b },
			{ R.id.button_camera, R.drawable.frame_flip_a, R.drawable.frame_flip_b },
		};

		for(int[] button : buttons)
		{
			ImageView view = (ImageView) dialog.findViewById(button[0]);
			assertEquals(color(button[1]), color(view));
			touch(view, MotionEvent.ACTION_DOWN);
			assertEquals(color(button[2]), color(view));
			touch(view, MotionEvent.ACTION_UP);
			assertEquals(color(button[1]), color(view));
		}

		// Next sends 1 and anterior sends -1 after the initial 0, back sends PhotoCanceled, and
		// capture sends PhotoSeted with "reflect" because camera 0 faces front. The switch press
		// adds no message.
		assertEquals(list("take_photo.changeFrame(0)", "take_photo.changeFrame(1)", "take_photo.changeFrame(-1)",
				"take_photo.PhotoCanceled()", "take_photo.PhotoSeted(reflect#0.0)"), messages());
	}

	@Test
	public void liberateReleasesCameraAndDismissesDialog()
	{
		Dialog dialog = show(FRONT);
		Camera opened = camera();

		// Releasing should free the camera, stop its preview, empty the preview layout and dismiss
		// the dialog.
		photo._Liberate();

		assertTrue(shadowOf(opened).isReleased());
		assertFalse(shadowOf(opened).isPreviewing());
		assertEquals(0, ((FrameLayout) dialog.findViewById(R.id.camera_preview)).getChildCount());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void saveImageWritesPngIntoJetBeeAndScansIt() throws Exception
	{
		// saveImage is run with external storage marked as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long before = System.currentTimeMillis() / 1000;

		String path = MutantPhoto.saveImage(Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888), "game");

		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "JetBee");
		File saved = new File(path);
		assertEquals(dir, saved.getParentFile());
		// The name is the prefix, the seconds since the epoch, then ".png"; stripping "game" from
		// the start and ".png" from the end turns "game123.png" into 123.
		long seconds = Long.parseLong(saved.getName().replaceAll("^game|\\.png$", ""));
		// The timestamp must fall between the seconds read before and after the call.
		assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
		byte[] png = Files.readAllBytes(saved.toPath());
		assertEquals(6, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// The written path must also have been handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
	}

	/**
	 * Registers one camera per argument with ids 0, 1 and so on in order. With no arguments
	 * nothing is registered, so tests that add cameras themselves call show().
	 */
	private Dialog show(int... facings)
	{
		for(int i = 0; i < facings.length; i++)
			addCamera(i, facings[i]);
		photo._ShowCamera(photoFile.getPath());
		return ShadowDialog.getLatestDialog();
	}

	private Camera camera()
	{
		// Reads MutantPhoto's private mCamara by reflection: the camera held now, or null when
		// none was opened.
		return ReflectionHelpers.getField(photo, "mCamara");
	}

	private static void addCamera(int id, int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * A down event followed by an up event, which is a tap.
	 */
	private static void press(Dialog dialog, int id)
	{
		View view = dialog.findViewById(id);
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
	}

	private static void touch(View view, int action)
	{
		// Event at time 0 and position 0,0 with no meta state, sent through the view's normal
		// touch dispatch.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Images are compared by their top-left pixel only, so two images with the same corner colour
	 * count as equal.
	 */
	private int color(int drawable)
	{
		return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
	}

	private static int color(ImageView view)
	{
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 keeps JPEG colours close enough for the threshold checks.
		bitmap.compress(format, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Messages the UnityPlayer stub logged, in order, each as "object.method(message)".
	 */
	private static List<String> messages()
	{
		List<String> messages = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	private static List<String> list(String... items)
	{
		return Arrays.asList(items);
	}
}

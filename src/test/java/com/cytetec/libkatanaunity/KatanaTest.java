/*
 * Robolectric tests of Katana and the VideoCamera view it adds. Before each test, setUp gives the
 * shadow camera a 60°×45° field of view and registers a gyroscope. start() initializes Katana,
 * takes its view as the content's first child, and emits a 640×480 surface change so the preview
 * runs. It also pulls out the private camera, so frame() can push zeroed NV21 buffers through the
 * preview callback. A Recorder listener keeps the frames and poses that come back, and the tests
 * check initialize, focal length, screen orientation, listener fan-out, stop and start, and
 * uninitialize.
 */
package com.cytetec.libkatanaunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KatanaTest {

	/**
	 * Callbacks are kept in arrival order, so poses.get(0) belongs to the first frame pushed.
	 */
	private static class Recorder implements IKatanaListener {
		final List<RGBFrame> frames = new ArrayList<>();
		final List<CameraPose> poses = new ArrayList<>();

		public void onRGBFrame(RGBFrame frame) {
			frames.add(frame);
		}

		public void onCameraPose(CameraPose pose) {
			poses.add(pose);
		}
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
	private final Katana katana = new Katana();
	private final Recorder recorder = new Recorder();
	private VideoCamera videoCamera;
	private Camera camera;

	/**
	 * The angles go in through a camera that is opened and then released; initialize reads them
	 * later, and blank strings make it fail.
	 */
	private static void setFieldOfView(String horizontal, String vertical) {
		Camera device = Camera.open();
		Camera.Parameters params = device.getParameters();
		params.set("horizontal-view-angle", horizontal);
		params.set("vertical-view-angle", vertical);
		device.setParameters(params);
		device.release();
	}

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
	}

	/** Unity's initialize, then the surface that Android gives the laid-out view. */
	private void start() {
		assertTrue(katana.initialize(activity, recorder, 0));
		videoCamera = (VideoCamera) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		((ShadowSurfaceView) Shadow.extract(videoCamera)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
		camera = ReflectionHelpers.getField(videoCamera, "camera");
	}

	/**
	 * A 640×480 NV21 buffer is 640×480×3/2 = 460800 bytes; it is returned so a test can check that
	 * the same array is handed back to the camera.
	 */
	private byte[] frame() {
		byte[] data = new byte[640 * 480 * 3 / 2];
		shadowOf(camera).invokePreviewCallback(data);
		return data;
	}

	@Before
	public void setUp() {
		// This runs before every test, so initialize finds a field of view and the gyroscope
		// exists before the view's GyroRotation is created.
		setFieldOfView("60", "45");
		sensors().addSensor(gyroscope);
	}

	@Test
	public void initializeAddsThePreviewAndFailsWithoutAFieldOfView() {
		start();
		assertTrue(shadowOf(camera).isPreviewing());

		setFieldOfView("", "");
		Katana failed = new Katana();
		// Blank view angles make initialize return false, and uninitialize must still run after
		// that failure.
		assertFalse(failed.initialize(activity, recorder, 0));
		failed.uninitialize();
	}

	@Test
	public void focalLengthComesFromTheNarrowerViewAngle() {
		// The narrower 45° angle gives a half-angle of 22.5° over 240 px, so 240 / tan 22.5° ≈ 240
		// / 0.4142 ≈ 579.4.
		float expected = (float) (240 / Math.tan(Math.toRadians(22.5)));
		assertTrue(katana.initialize(activity, recorder, 0));
		assertEquals(expected, katana.getFocalLength(), 1e-3f);

		// Swapping the angles gives the same focal length, so the smaller angle is used whichever
		// axis it is on.
		setFieldOfView("45", "60");
		Katana turned = new Katana();
		assertTrue(turned.initialize(activity, recorder, 0));
		assertEquals(expected, turned.getFocalLength(), 1e-3f);
	}

	@Test
	public void screenOrientationSetsTheSizeAndTurnsTheUpVector() {
		start();
		katana.setScreenOrientation(1, 1920, 1080);
		frame();
		// In both calls screenWidth ends up as the third argument.
		assertEquals(1080, (int) ReflectionHelpers.getField(videoCamera, "screenWidth"));
		katana.setScreenOrientation(3, 1080, 1920);
		frame();
		assertEquals(1920, (int) ReflectionHelpers.getField(videoCamera, "screenWidth"));
		// Orientation code 5 leaves both stored sizes unchanged.
		katana.setScreenOrientation(5, 100, 100);
		assertEquals(1920, (int) ReflectionHelpers.getField(videoCamera, "screenWidth"));
		assertEquals(1080, (int) ReflectionHelpers.getField(videoCamera, "screenHeight"));

		// The pose from the orientation-1 frame has up x = -1, and the pose from the orientation-3
		// frame has up y = 1.
		assertEquals(-1, recorder.poses.get(0).ux, 1e-6f);
		assertEquals(1, recorder.poses.get(1).uy, 1e-6f);
	}

	@Test
	public void eachFrameReachesEveryListenerTurnedByTheGyroscope() {
		Recorder second = new Recorder();
		start();
		videoCamera.registerListener(second);
		// 2 rad/s about x for 0.25 s after a first event at rest
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
				.setValues(new float[] { 0, 0, 0 }).setTimestamp(1000000000L).build());
		// 2 rad/s × 0.25 s is 0.5 rad about x, so the forward vector should have fy = -sin 0.5 ≈
		// -0.479 and fz = cos 0.5 ≈ 0.878.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
				.setValues(new float[] { 2, 0, 0 }).setTimestamp(1250000000L).build());
		byte[] data = frame();

		for (Recorder each : new Recorder[] { recorder, second }) {
			assertEquals(640, each.frames.get(0).width);
			assertEquals(480, each.frames.get(0).height);
			// An RGB frame holds 3 bytes per pixel: 640×480×3 = 921600.
			assertEquals(921600, each.frames.get(0).rgb.length);
			assertEquals(1, each.poses.get(0).state);
			assertEquals(-Math.sin(0.5), each.poses.get(0).fy, 1e-5);
			assertEquals(Math.cos(0.5), each.poses.get(0).fz, 1e-5);
		}
		List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
		// The processed preview array is added back as the last callback buffer, so the camera
		// reuses it.
		assertSame(data, buffers.get(buffers.size() - 1));
	}

	@Test
	public void unregisteredListenersGetNoFrames() {
		Recorder second = new Recorder();
		start();
		videoCamera.registerListener(second);
		// Only recorder is removed; unregisterAllListeners below drops second as well.
		videoCamera.unregisterListener(recorder);
		frame();
		assertEquals(0, recorder.frames.size());
		assertEquals(1, second.frames.size());

		videoCamera.unregisterAllListeners();
		frame();
		assertEquals(1, second.frames.size());
	}

	@Test
	public void framesAreDroppedWhileStopped() {
		start();
		// While stopped, frames are dropped, and start resumes delivery.
		videoCamera.stop();
		frame();
		assertEquals(0, recorder.frames.size());

		videoCamera.start();
		frame();
		assertEquals(1, recorder.frames.size());
	}

	@Test
	public void uninitializeReleasesTheCameraAndGyroscopeOnce() {
		start();
		// After start, the view's GyroRotation is the registered sensor listener.
		GyroRotation gyroRotation = ReflectionHelpers.getField(videoCamera, "mGyroRotation");
		assertTrue(sensors().hasListener(gyroRotation));
		katana.uninitialize();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(sensors().hasListener(gyroRotation));
		assertNull(videoCamera.getParent());

		// A second uninitialize after release must not throw.
		katana.uninitialize();
	}
}

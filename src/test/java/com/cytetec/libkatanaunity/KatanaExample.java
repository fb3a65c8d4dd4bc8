package com.cytetec.libkatanaunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does Unity's part (its activity, a listener, the calls a game makes) and the device's
 * (a camera with a field of view, a gyroscope, the preview surface, gyroscope events and frames).
 */
@RunWith(RobolectricTestRunner.class)
public class KatanaExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Robolectric keeps these view angles for the camera that initialize opens later; without
		// them initialize fails, as KatanaTest shows.
		Camera device = Camera.open();
		Camera.Parameters params = device.getParameters();
		params.set("horizontal-view-angle", "60");
		params.set("vertical-view-angle", "45");
		device.setParameters(params);
		device.release();
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		// The gyroscope must be registered before initialize, or the rotation never leaves
		// identity.
		shadowOf(sensorManager).addSensor(gyroscope);

		IKatanaListener listener = new IKatanaListener() {
			public void onRGBFrame(RGBFrame frame) {
				// rgb holds three bytes per pixel; & 0xff prints each as 0 to 255 rather than as a
				// signed byte.
				System.out.printf("RGB frame %dx%d, %d bytes, first pixel (%d, %d, %d)%n", frame.width, frame.height,
						frame.rgb.length, frame.rgb[0] & 0xff, frame.rgb[1] & 0xff, frame.rgb[2] & 0xff);
			}

			public void onCameraPose(CameraPose pose) {
				System.out.printf("pose state %d, t (%.3f, %.3f, %.3f), f (%.3f, %.3f, %.3f), u (%.3f, %.3f, %.3f)%n",
						pose.state, pose.tx, pose.ty, pose.tz, pose.fx, pose.fy, pose.fz, pose.ux, pose.uy, pose.uz);
			}
		};

		Katana katana = new Katana();
		System.out.println("initialize: " + katana.initialize(activity, listener, 0));
		System.out.println("focal length: " + katana.getFocalLength());
		// Orientation code 3 with the portrait size 1080x1920.
		katana.setScreenOrientation(3, 1080, 1920);

		ViewGroup content = activity.findViewById(android.R.id.content);
		VideoCamera videoCamera = (VideoCamera) content.getChildAt(0);
		((ShadowSurfaceView) Shadow.extract(videoCamera)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1920, 1080);
		Camera camera = ReflectionHelpers.getField(videoCamera, "camera");

		// a red NV21 frame: Y 81, then V 240 and U 90 for each 2x2 block
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, 0, 640 * 480, (byte) 81);
		for (int i = 640 * 480; i < frame.length; i += 2) {
			frame[i] = (byte) 240;
			frame[i + 1] = (byte) 90;
		}
		// the phone turns at 0.5, 0.5 and 1 rad/s about its x, y and z axes, an event each 0.1 s and a frame after each
		for (int i = 1; i <= 3; i++) {
			// Timestamps are in nanoseconds, so 100000000 is 0.1 s; the first event only sets the
			// start time and adds no turn.
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
					.setValues(new float[] { 0.5f, 0.5f, 1 }).setTimestamp(i * 100000000L).build());
			shadowOf(camera).invokePreviewCallback(frame);
		}
		// Releases the camera and the gyroscope listener and removes the preview view.
		katana.uninitialize();
	}
}

/*
 * Robolectric tests that drive GyroRotation with gyroscope events about z through the shadow
 * SensorManager and check the 3x3 row-major matrix that getOrientation returns. They expect these
 * behaviours: reading the matrix resets it to identity, onPause drops what was gathered, and the
 * first event after a resume adds nothing. The sensor matrix is remapped for each display
 * rotation, and without a registered gyroscope the orientation stays identity.
 */
package com.cytetec.libkatanaunity;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GyroRotationTest {

	private static final float[] IDENTITY = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	private final Context context = RuntimeEnvironment.getApplication();
	private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
	/**
	 * The gyroscope must be added to this shadow before GyroRotation is built, as the first test
	 * does; the last test leaves it out.
	 */
	private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

	/**
	 * Timestamps are nanoseconds, so 250000000 apart is 0.25 s.
	 */
	private void send(float rateZ, long timestamp) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
				.setValues(new float[] { 0, 0, rateZ }).setTimestamp(timestamp).build());
	}

	@Test
	public void integratesRatesUntilReadOrPaused() {
		sensors.addSensor(gyroscope);
		GyroRotation rotation = new GyroRotation(context, Surface.ROTATION_0);
		rotation.onResume();
		// 2 rad/s about z for 0.25 s after a first event at rest: 0.5 rad
		send(0, 1000000000L);
		send(2, 1250000000L);
		float c = (float) Math.cos(0.5);
		float s = (float) Math.sin(0.5);
		// The expected matrix is a turn of 0.5 rad about z: c ≈ 0.8776 and s ≈ 0.4794, in the
		// layout { c, s, 0, -s, c, 0, 0, 0, 1 }.
		assertArrayEquals(new float[] { c, s, 0, -s, c, 0, 0, 0, 1 }, rotation.getOrientation(), 1e-5f);
		// A second read gives exact identity, so each getOrientation call consumes the rotation
		// gathered so far.
		assertArrayEquals(IDENTITY, rotation.getOrientation(), 0);

		send(2, 1500000000L);
		rotation.onPause();
		send(2, 1750000000L);
		// The 0.5 rad from the event at 1.5 s is not kept across onPause, and the event while
		// paused adds nothing.
		assertArrayEquals(IDENTITY, rotation.getOrientation(), 0);

		// the first event after a resume spans the pause and adds nothing
		rotation.onResume();
		send(2, 2000000000L);
		// Only this event adds 2 rad/s × 0.25 s = 0.5 rad, so the same matrix as before is
		// expected.
		send(2, 2250000000L);
		assertArrayEquals(new float[] { c, s, 0, -s, c, 0, 0, 0, 1 }, rotation.getOrientation(), 1e-5f);
	}

	@Test
	public void remapsForEachDisplayRotation() {
		int[] displayRotations = { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
		// Each row is sensorR {1..9} remapped for one display rotation; for example, ROTATION_90
		// swaps the first two rows and columns of [1 2 3; 4 5 6; 7 8 9].
		float[][] expected = {
				{ 1, -2, -3, -4, 5, 6, -7, 8, 9 },
				{ 5, 4, 6, 2, 1, 3, 8, 7, 9 },
				{ 1, -2, 3, -4, 5, -6, 7, -8, 9 },
				{ 5, 4, -6, 2, 1, -3, -8, -7, 9 } };
		for (int i = 0; i < displayRotations.length; i++) {
			GyroRotation rotation = new GyroRotation(context, displayRotations[i]);
			// The private sensorR field is set directly, so only the remap in getOrientation is
			// tested, with no events.
			ReflectionHelpers.setField(rotation, "sensorR", new float[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
			assertArrayEquals(expected[i], rotation.getOrientation(), 0);
		}
	}

	@Test
	public void staysIdentityWithoutAGyroscope() {
		GyroRotation rotation = new GyroRotation(context, Surface.ROTATION_0);
		rotation.onPause();
		rotation.onResume();
		rotation.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyroscope)
				.setValues(new float[] { 0, 0, 2 }).setTimestamp(1000000000L).build());
		assertArrayEquals(IDENTITY, rotation.getOrientation(), 0);
	}
}

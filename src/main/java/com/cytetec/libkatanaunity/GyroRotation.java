/*
 * Integrates gyroscope angular speed into a row-major 3x3 rotation matrix that can be read once
 * and then starts again from identity. Registration starts in onResume, after which each sensor
 * event turns the angular speed and the time since the previous event into a small rotation that
 * is multiplied onto sensorR. getOrientation copies sensorR, remapped for the display rotation
 * captured at construction, and then resets it, so each call returns only the rotation since the
 * previous call, resume or pause. onPause unregisters the listener and also resets the matrix.
 */
package com.cytetec.libkatanaunity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class GyroRotation implements SensorEventListener {

    /**
     * Sensor event timestamps are in nanoseconds; multiplying by this factor converts a timestamp
     * difference to seconds.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Passed to registerListener as the sampling period in microseconds.
     */
    private static final int SENSOR_DELAY_MICROS = 10 * 1000; // 10ms

    private Context context;

    private SensorManager mSensorManager;
    private Sensor mSensor;
	
	/**
	 * Chosen once, in the constructor, from the Surface rotation constant; getOrientation uses it
	 * to pick its remapping.
	 */
	private int displayRotationDegree;
	
    /**
     * Quaternion in x, y, z, w order, with cos of the half angle last, as
     * getRotationMatrixFromVector reads it.
     */
    private float[] deltaRotationVector = new float[4];
	
	/**
	 * At or below this angular speed the axis is left un-normalized.
	 */
	private static final float EPSILON = 0.000000001f;
	
	/**
	 * Row-major; reset to identity by onPause, onResume and every getOrientation call.
	 */
	private float[] sensorR = new float[9];                  // accumulated gyroscope orientation matrix
	float[] deltaRotationMatrix = new float[9];
	
    private long timeStampGyroscope = 0;
	private long timeStampGyroscopeOld = 0;
    
	public GyroRotation(Context context, int displayRotation) {
        this.context = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		
		// Any value other than the four Surface constants is treated as 0 degrees.
		switch (displayRotation) {
		
		case Surface.ROTATION_0:
			displayRotationDegree = 0;
			break;
		case Surface.ROTATION_90:
			displayRotationDegree = 90;
			break;
		case Surface.ROTATION_180:
			displayRotationDegree = 180;
			break;	
		case Surface.ROTATION_270:
			displayRotationDegree = 270;
			break;
		default:
			displayRotationDegree = 0;
			break;	
		}
    }

    /**
     * Called when the accuracy of a sensor has changed.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The previous timestamp is not cleared here; onResume clears it.
     */
    public void onPause() {
		// set to default identity matrix
		sensorR[0] = 1;
		sensorR[1] = 0;
		sensorR[2] = 0;
		sensorR[3] = 0;
		sensorR[4] = 1;
		sensorR[5] = 0;
		sensorR[6] = 0;
		sensorR[7] = 0;
		sensorR[8] = 1;
		
        if (mSensor != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    public void onResume() {
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor,
                    SENSOR_DELAY_MICROS);
			// With the previous timestamp cleared, the first event after resume gets dT 0 and adds
			// no rotation.
			timeStampGyroscopeOld = 0;
			
			// set to default identity matrix
			sensorR[0] = 1;
			sensorR[1] = 0;
			sensorR[2] = 0;
			sensorR[3] = 0;
			sensorR[4] = 1;
			sensorR[5] = 0;
			sensorR[6] = 0;
			sensorR[7] = 0;
			sensorR[8] = 1;
        }
    }

    /**
     * Called when sensor values have changed.
     *
     * @param event contains the new sensor value and must not be modified.
     */
    public void onSensorChanged(SensorEvent event) {
        if (mSensor == null) {
            return;
        }

        // Only gyroscope events change the matrix; other event types are ignored.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            timeStampGyroscope = event.timestamp;
            updateRotationMatrix(event.values);
        }
    }
    
    private void updateRotationMatrix(float[] vGyroscope) {
        // dT represents the time interval between two positions. The first event after construction
        // or resume has no earlier position, so it adds no rotation.
        float dT = (timeStampGyroscopeOld == 0) ? 0 : (timeStampGyroscope - timeStampGyroscopeOld) * NS2S;
        // Stored now so that the next event measures its interval from this one.
        timeStampGyroscopeOld = timeStampGyroscope;

        // Calculate the angular speed for 'this' axis.
        float omegaX = vGyroscope[0];
        float omegaY = vGyroscope[1];
        float omegaZ = vGyroscope[2];


        // Normalize the rotation vector if it's big enough to get the axis
        // (that is, EPSILON should represent your maximum allowable margin of error)
        float omegaMagnitude = (float) Math.sqrt(Math.pow(omegaX, 2) + Math.pow(omegaY, 2) + Math.pow(omegaZ, 2));
        // Skipping normalization also avoids dividing by zero; the angle is then nearly zero, so
        // sin is near 0, cos near 1 and the step is close to identity.
        if (omegaMagnitude > EPSILON) {
            omegaX /= omegaMagnitude;
            omegaY /= omegaMagnitude;
            omegaZ /= omegaMagnitude;
        }

        // The angle is speed times time: at 2 rad/s with timestamps 10,000,000 ns apart, dT is
        // 0.01 s, theta is 0.02 rad and thetaOverTwo is 0.01.
        float thetaOverTwo = omegaMagnitude * dT / 2.0f;
        float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
        deltaRotationVector[0] = sinThetaOverTwo * omegaX;
        deltaRotationVector[1] = sinThetaOverTwo * omegaY;
        deltaRotationVector[2] = sinThetaOverTwo * omegaZ;
        deltaRotationVector[3] = cosThetaOverTwo;

        SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaRotationVector);
        
        // Right-multiplying adds this step to the rotation gathered since the last reset.
        multipleDeltaMatrix(deltaRotationMatrix); 
    }
	
	// sensorR = sensorR * mRot
	private void multipleDeltaMatrix(float[] mRot) {
        // Temporaries are needed because each row of sensorR is read by three results; writing
        // sensorR[0] first would corrupt result1 and result2.
        float result0;
        float result1;
        float result2;
        float result3;
        float result4;
        float result5;
        float result6;
        float result7;
        float result8;
        result0 = this.sensorR[0] * mRot[0] + this.sensorR[1] * mRot[3] + this.sensorR[2] * mRot[6];
        result1 = this.sensorR[0] * mRot[1] + this.sensorR[1] * mRot[4] + this.sensorR[2] * mRot[7];
        result2 = this.sensorR[0] * mRot[2] + this.sensorR[1] * mRot[5] + this.sensorR[2] * mRot[8];
        result3 = this.sensorR[3] * mRot[0] + this.sensorR[4] * mRot[3] + this.sensorR[5] * mRot[6];
        result4 = this.sensorR[3] * mRot[1] + this.sensorR[4] * mRot[4] + this.sensorR[5] * mRot[7];
        result5 = this.sensorR[3] * mRot[2] + this.sensorR[4] * mRot[5] + this.sensorR[5] * mRot[8];
        result6 = this.sensorR[6] * mRot[0] + this.sensorR[7] * mRot[3] + this.sensorR[8] * mRot[6];
        result7 = this.sensorR[6] * mRot[1] + this.sensorR[7] * mRot[4] + this.sensorR[8] * mRot[7];
        result8 = this.sensorR[6] * mRot[2] + this.sensorR[7] * mRot[5] + this.sensorR[8] * mRot[8];
        this.sensorR[0] = result0;
        this.sensorR[1] = result1;
        this.sensorR[2] = result2;
        this.sensorR[3] = result3;
        this.sensorR[4] = result4;
        this.sensorR[5] = result5;
        this.sensorR[6] = result6;
        this.sensorR[7] = result7;
        this.sensorR[8] = result8;
    }
	
	/**
	 * Returns a new array each call and then resets sensorR.
	 */
	public float[] getOrientation() {
		float[] result = new float[9];
		
	
		// remap the accumulated rotation matrix for the current display rotation
		switch (this.displayRotationDegree) {

		// 90 degrees swaps the first two rows and the first two columns, with no sign changes.
		case 90:
			result[0] = sensorR[4];
			result[1] = sensorR[3];
			result[2] = sensorR[5];

			result[3] = sensorR[1];
			result[4] = sensorR[0];
			result[5] = sensorR[2];

			result[6] = sensorR[7];
			result[7] = sensorR[6];
			result[8] = sensorR[8];
			break;

		// 180 degrees keeps positions and negates entries (0,1), (1,0), (1,2) and (2,1), the same
		// as conjugating by diag(1, -1, 1).
		case 180:
			result[0] = sensorR[0];
			result[1] = -sensorR[1];
			result[2] = sensorR[2];

			result[3] = -sensorR[3];
			result[4] = sensorR[4];
			result[5] = -sensorR[5];

			result[6] = sensorR[6];
			result[7] = -sensorR[7];
			result[8] = sensorR[8];
			break;	
		// 270 degrees applies the 90-degree swap and then negates the cross terms between z and
		// the other two axes.
		case 270:
			result[0] = sensorR[4];
			result[1] = sensorR[3];
			result[2] = -sensorR[5];

			result[3] = sensorR[1];
			result[4] = sensorR[0];
			result[5] = -sensorR[2];

			result[6] = -sensorR[7];
			result[7] = -sensorR[6];
			result[8] = sensorR[8];
			
			break;
		// 0 degrees and any other value negate entries (0,1), (0,2), (1,0) and (2,0), the same as
		// conjugating by diag(-1, 1, 1).
		default:
			result[0] = sensorR[0];
			result[1] = -sensorR[1];
			result[2] = -sensorR[2];

			result[3] = -sensorR[3];
			result[4] = sensorR[4];
			result[5] = sensorR[5];

			result[6] = -sensorR[6];
			result[7] = sensorR[7];
			result[8] = sensorR[8];
			break;	
		}
		
	
		// set to default identity matrix
		sensorR[0] = 1;
		sensorR[1] = 0;
		sensorR[2] = 0;
		sensorR[3] = 0;
		sensorR[4] = 1;
		sensorR[5] = 0;
		sensorR[6] = 0;
		sensorR[7] = 0;
		sensorR[8] = 1;
		
		
		return result;
	}
}

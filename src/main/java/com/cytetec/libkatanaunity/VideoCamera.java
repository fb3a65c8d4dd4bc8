/*
 * Opens the default camera and shows its preview in this SurfaceView. Once the surface has a size,
 * the preview is set to NV21 at 640x480 using one callback buffer. For each frame, the gyroscope
 * rotation since the previous frame goes to native code together with the screen fields; native
 * code fills the RGB buffer and returns a pose, and both go to every listener. One lock guards the
 * listener list, the screen fields and frame delivery. create must succeed before the surface
 * callbacks, start, stop or destroy can use the camera.
 */
package com.cytetec.libkatanaunity;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class VideoCamera extends SurfaceView   
	implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	private static final String TAG = "Unity";
	
	private Context context;
	private SurfaceHolder mHolder;
	private GyroRotation mGyroRotation;

	/**
	 * The preview size is fixed; both buffers and the focal length are derived from it.
	 */
	private int width = 640;
	private int height = 480;
	private float focalLength;

	private int screenOrientation = 0;
	private int screenWidth;
	private int screenHeight;

	private Camera camera;
	private byte[] frameBufferYUV;
	private byte[] frameBufferRGB;
	
	private boolean running = false;
	/**
	 * Frame delivery holds this lock, so registering listeners or changing the screen orientation
	 * waits until the current frame is finished.
	 */
	private Object lock = new Object();

	private ArrayList<IKatanaListener> listeners = new ArrayList<IKatanaListener>();
	
	public void registerListener(IKatanaListener listener) {
		synchronized (lock) {
			listeners.add(listener);
		}
	}
	
	public void unregisterListener(IKatanaListener listener) {
		synchronized (lock) {
			
			// Compares by identity and removes only the first match; a listener that was added
			// twice needs two calls.
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i) == listener) {
					listeners.remove(i);
					break;
				}
			}
		}
	}	
	
	public void unregisterAllListeners() {
		synchronized (lock) {
			listeners.clear();
		}
	}	
	
	public float getFocalLength() {
		return focalLength;
	}
	
	public VideoCamera(Context context){
		super(context);
		
		this.context = context;
	}

	public boolean create() {
		
		// NV21 uses 1.5 bytes per pixel (640*480*3/2 = 460800) and RGB uses 3 (921600).
		frameBufferYUV = new byte[width * height * 3 / 2];
		frameBufferRGB = new byte[width * height * 3];
		
		try {
			camera = Camera.open();
			
			Camera.Parameters params = camera.getParameters();
			float hfov = params.getHorizontalViewAngle();
			float vfov = params.getVerticalViewAngle();
			float fov = (vfov < hfov) ? vfov : hfov;
			
			// Pinhole model: half the image height over the tangent of half the angle, where
			// fov*PI/360 is that half angle in radians. For example, 60 degrees gives 240/tan(30°)
			// ≈ 415.7 pixels.
			focalLength = (height * 0.5f) / (float)Math.tan(fov * Math.PI / 360);
			
			nativeSetCalibrationParams(focalLength);
		}
		catch (Exception e){
			// This also catches a null camera, because getParameters would throw on it.
			Log.e(TAG, "Could not open camera: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
	
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = mWindowManager.getDefaultDisplay();

		// Read only once; GyroRotation keeps this value for its lifetime.
		int displayRotation = mDisplay.getRotation();
		
		mGyroRotation = new GyroRotation(context, displayRotation);
		
		return true;
	}
	
	private void ListSupportedPreviewSizes() {
		Camera.Parameters params = camera.getParameters();
		
        // Check what resolutions are supported by your camera
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        // Iterate through all available resolutions
        for (Camera.Size size : sizes){
            Log.i(TAG, "Supported size: " + size.width + " x " + size.height); 
        }
	}
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		Log.d(TAG, "surfaceCreated...");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
		Log.d(TAG, "surfaceChanged, format: " + format + ", w: " + w + ", h: " + h);

	    if (mHolder.getSurface() == null) {
	      // preview surface does not exist
	      return;
	    }

	    // stop preview before making changes
	    try {
	      // stop clears running and resets the gyroscope before the parameters change.
	      stop();
	    } catch (Exception e) {
	      // ignore: tried to stop a non-existent preview
	    }

	    try {

	    	// There is one buffer, and the camera can fill it again only after onPreviewFrame
	    	// hands it back.
	    	camera.addCallbackBuffer(frameBufferYUV);
	    	
			Camera.Parameters params = camera.getParameters();
	    	params.setPreviewFormat(ImageFormat.NV21);
	        // Must match the width and height used to size frameBufferYUV in create.
	        params.setPreviewSize(width, height);
	         
	        camera.setParameters(params);

			
	        camera.setPreviewCallbackWithBuffer(this);
	        camera.setPreviewDisplay(mHolder);
	        
	     
	        start();
	        
		} catch (Exception e) {
			Log.e(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed...");

	}

	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		if (!running) {
			return;
		}

		// Because getOrientation resets after each read, this is the rotation since the previous
		// frame or since start.
		float[] gyroR = mGyroRotation.getOrientation();
		
		synchronized (lock) {
			
			// Reading the screen fields under the lock keeps them consistent with
			// setScreenOrientation; native code writes frameBufferRGB.
			IKatanaListener.CameraPose cameraPose = nativeGetCameraPose(data, frameBufferRGB, screenWidth, screenHeight, screenOrientation, gyroR);
			
			for (IKatanaListener listener : listeners) {
				if (listener != null) {
					// Each listener gets a new wrapper around the same frameBufferRGB, whose
					// contents are overwritten when the next frame is converted.
					listener.onRGBFrame(new IKatanaListener.RGBFrame(width, height, frameBufferRGB));
					listener.onCameraPose(cameraPose);
				}
			}
		}
		
		// Handing the buffer back lets the camera fill it with the next frame.
		camera.addCallbackBuffer(data);
	}

	public void setScreenOrientation(int screenOrientation, int screenWidth, int screenHeight) {
		
		synchronized (lock) {
			
			this.screenOrientation = screenOrientation;
			
			// Any value other than 1 to 4 stores the orientation but keeps the previous width and
			// height. Example: 1080x1920 with orientation 3 stores width 1920 and height 1080.
			switch (screenOrientation) {
			
				// portrait orientations: width is the shorter side
				case 1:
				case 2: {
					this.screenWidth = Math.min(screenWidth, screenHeight);
					this.screenHeight = Math.max(screenWidth, screenHeight);
				}
				break;
				
				// landscape orientations: width is the longer side
				case 3:
				case 4: {
					this.screenWidth = Math.max(screenWidth, screenHeight);
					this.screenHeight = Math.min(screenWidth, screenHeight);
				}
				break;
			}
		}
	}	
	
	public void start() {
		camera.startPreview();
		
		mGyroRotation.onResume();
		// Set last, so frames are processed only after the preview has started and the gyroscope
		// has been reset.
		running = true;
	}

	public void stop() {
		// Cleared first, so a frame that arrives during shutdown is skipped.
		running = false;
		
		mGyroRotation.onPause();
		camera.stopPreview();
	}

	public void destroy() {
		
		mGyroRotation.onPause();
		stop();
		
		unregisterAllListeners();
		
		// The preview callback is cleared before the camera is released.
		camera.setPreviewCallback(null);
		camera.release();
	}

	
	
	public native void nativeSetCalibrationParams(float focalLength);
	public native IKatanaListener.CameraPose nativeGetCameraPose(byte[] frameYUV, byte[] frameRGB, int screenWidth, int screenHeight, int screenOrientation, float[] gyroRotation);
}

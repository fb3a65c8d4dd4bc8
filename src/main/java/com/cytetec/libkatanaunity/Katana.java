/*
 * Entry point that creates the camera view, attaches it to the Activity's content area, registers
 * the listener and then starts native processing. The camera is torn down by uninitialize.
 */
package com.cytetec.libkatanaunity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Katana {
	
	private final static String TAG = "Unity";

	private final static int MY_CAMERA_REQUEST_CODE = 100;
	
  	static {
       	// Runs once, when the class is initialized, so the native methods below are bound before
       	// any call to them.
       	System.loadLibrary("KatanaUnity");
    }
	
	private VideoCamera videoCamera;
		
	public boolean initialize(Context context, IKatanaListener listener, int slamProfile) {
		
		videoCamera = new VideoCamera(context);
		
		if (!videoCamera.create()) {
			return false;
		}
		
		videoCamera.registerListener(listener);

		// The context must be an Activity, or this cast throws.
		View decorView = ((Activity)context).getWindow().getDecorView();
		ViewGroup contentParent = decorView.findViewById(android.R.id.content);
		contentParent.addView(videoCamera);
		
		// Runs only after the camera has opened and its view is attached; a false result here
		// leaves that view attached.
		return nativeInitialize(slamProfile);
	}
	
	/**
	 * Clearing videoCamera makes a repeated call do nothing. After a failed initialize the view was
	 * never added and nothing is shut down.
	 */
	public void uninitialize() {			
		
		if (videoCamera != null && videoCamera.getParent() != null) {
			videoCamera.destroy();
			((ViewGroup)videoCamera.getParent()).removeView(videoCamera);
			videoCamera = null;
			nativeUninitialize();
		}
	}
	
	public float getFocalLength() {
		// Requires a prior successful initialize; until then videoCamera is null.
		return videoCamera.getFocalLength();
	}
	
	public void setScreenOrientation(int screenOrientation, int screenWidth, int screenHeight) {
		videoCamera.setScreenOrientation(screenOrientation, screenWidth, screenHeight);
	}
	
	public native boolean nativeInitialize(int slamProfile);
	public native void nativeUninitialize();
}

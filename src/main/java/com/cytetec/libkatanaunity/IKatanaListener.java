/*
 * Callback contract through which VideoCamera hands each processed preview frame to consumers: an
 * RGBFrame that refers to the given byte array without copying it, followed by the CameraPose
 * returned by native code.
 */
package com.cytetec.libkatanaunity;

public interface IKatanaListener {

	class RGBFrame {
		public int width;
		public int height;
		public byte rgb[];
		
		public RGBFrame(int width, int height, byte rgb[])
		{
			this.width = width;
			this.height = height;
			this.rgb = rgb;
		}
	}
	
	class CameraPose {
		public int state;
		
		public float tx;
		public float ty;
		public float tz;
		
		public float fx;
		public float fy;
		public float fz;
		
		public float ux;
		public float uy;
		public float uz;
	}
	
	void onRGBFrame(RGBFrame frame);
	
	void onCameraPose(CameraPose pose);
}

/*
 * Stand-in for the native tracker libKatanaUnity.so, the vendor's SLAM engine, which can't be had
 * here. It converts the NV21 preview frame to RGB for real and turns the camera's orientation by
 * the gyroscope rotation of each frame; it does no visual tracking, so the position stays at zero.
 */
#include <jni.h>

#define WIDTH 640
#define HEIGHT 480

static int tracking = 0;
static float focalLength = 0;
/* row-major 3x3 rotation, index = row * 3 + column */
static float orientation[9] = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

static unsigned char clamp(float value) {
	return value < 0 ? 0 : value > 255 ? 255 : (unsigned char)value;
}

/* NV21: a Y plane of WIDTH x HEIGHT bytes, then one V,U pair for each 2x2 block. BT.601 full-range. */
static void nv21ToRGB(const unsigned char *yuv, unsigned char *rgb) {
	const unsigned char *vu = yuv + WIDTH * HEIGHT;
	for (int y = 0; y < HEIGHT; y++) {
		for (int x = 0; x < WIDTH; x++) {
			float Y = yuv[y * WIDTH + x];
			int i = (y / 2) * WIDTH + (x / 2) * 2;
			float V = vu[i] - 128.0f;
			float U = vu[i + 1] - 128.0f;
			unsigned char *pixel = rgb + (y * WIDTH + x) * 3;
			pixel[0] = clamp(Y + 1.402f * V);
			pixel[1] = clamp(Y - 0.344f * U - 0.714f * V);
			pixel[2] = clamp(Y + 1.772f * U);
		}
	}
}

/* orientation = orientation x delta */
static void rotate(const float *delta) {
	float result[9];
	for (int r = 0; r < 3; r++)
		for (int c = 0; c < 3; c++)
			result[r * 3 + c] = orientation[r * 3] * delta[c] + orientation[r * 3 + 1] * delta[3 + c]
					+ orientation[r * 3 + 2] * delta[6 + c];
	for (int i = 0; i < 9; i++)
		orientation[i] = result[i];
}

static void setVector(JNIEnv *env, jclass poseClass, jobject pose, const char *names[3], const float axis[3]) {
	for (int r = 0; r < 3; r++) {
		float value = orientation[r * 3] * axis[0] + orientation[r * 3 + 1] * axis[1] + orientation[r * 3 + 2] * axis[2];
		(*env)->SetFloatField(env, pose, (*env)->GetFieldID(env, poseClass, names[r], "F"), value);
	}
}

JNIEXPORT jboolean JNICALL Java_com_cytetec_libkatanaunity_Katana_nativeInitialize(JNIEnv *env, jobject self, jint slamProfile) {
	static const float identity[9] = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	for (int i = 0; i < 9; i++)
		orientation[i] = identity[i];
	tracking = 1;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cytetec_libkatanaunity_Katana_nativeUninitialize(JNIEnv *env, jobject self) {
	tracking = 0;
}

JNIEXPORT void JNICALL Java_com_cytetec_libkatanaunity_VideoCamera_nativeSetCalibrationParams(JNIEnv *env, jobject self, jfloat focal) {
	focalLength = focal;
}

JNIEXPORT jobject JNICALL Java_com_cytetec_libkatanaunity_VideoCamera_nativeGetCameraPose(JNIEnv *env, jobject self,
		jbyteArray frameYUV, jbyteArray frameRGB, jint screenWidth, jint screenHeight, jint screenOrientation, jfloatArray gyroRotation) {
	jbyte *yuv = (*env)->GetByteArrayElements(env, frameYUV, NULL);
	jbyte *rgb = (*env)->GetByteArrayElements(env, frameRGB, NULL);
	nv21ToRGB((const unsigned char *)yuv, (unsigned char *)rgb);
	(*env)->ReleaseByteArrayElements(env, frameRGB, rgb, 0);
	(*env)->ReleaseByteArrayElements(env, frameYUV, yuv, JNI_ABORT);

	jfloat *delta = (*env)->GetFloatArrayElements(env, gyroRotation, NULL);
	rotate(delta);
	(*env)->ReleaseFloatArrayElements(env, gyroRotation, delta, JNI_ABORT);

	/* the screen's up axis for Unity's orientation codes: 1 portrait, 2 portrait upside down,
	   3 landscape left, 4 landscape right */
	static const float ups[5][3] = { { 0, 1, 0 }, { -1, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 } };
	static const float forward[3] = { 0, 0, 1 };
	static const char *f[3] = { "fx", "fy", "fz" };
	static const char *u[3] = { "ux", "uy", "uz" };

	jclass poseClass = (*env)->FindClass(env, "com/cytetec/libkatanaunity/IKatanaListener$CameraPose");
	jobject pose = (*env)->NewObject(env, poseClass, (*env)->GetMethodID(env, poseClass, "<init>", "()V"));
	(*env)->SetIntField(env, pose, (*env)->GetFieldID(env, poseClass, "state", "I"), tracking ? 1 : 0);
	setVector(env, poseClass, pose, f, forward);
	setVector(env, poseClass, pose, u, ups[screenOrientation >= 1 && screenOrientation <= 4 ? screenOrientation : 0]);
	return pose;
}

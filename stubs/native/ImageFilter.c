/*
 * Stand-in for libImageFilter, the native photo filter library that
 * com.nhn.android.common.image.filter.ImageFilter loads with System.loadLibrary("ImageFilter")
 * (it can't be had here). The two pixel conversions are done for real; filter() applies one plain
 * colour transform per filter number 0-37 (saturation, contrast, brightness, channel gains and
 * posterising) and answers FILTER_ERR_NOT_SUPPORT for any other number. The start point and
 * intensity arguments are not used. Built by the Maven build with gcc into target/native.
 */
#include <jni.h>

#define FILTER_ERR_OK 0
#define FILTER_ERR_INVALID_PARAM 1
#define FILTER_ERR_NOT_SUPPORT 2

/* One colour transform: saturation (0 = grey), contrast around mid grey, brightness shift,
 * red/green/blue gains, and the number of levels per channel (0 = not posterised). */
typedef struct {
	float saturation, contrast, brightness, red, green, blue;
	int levels;
} Tone;

static const Tone TONES[] = {
	{ 1.2f, 1.1f,   0, 1.00f, 1.05f, 0.90f, 0 }, /*  0 SIPZASU */
	{ 1.3f, 1.3f, -10, 1.05f, 1.00f, 0.85f, 0 }, /*  1 LOMO */
	{ 0.8f, 0.9f,  20, 1.10f, 1.00f, 1.05f, 0 }, /*  2 BBOSHASI */
	{ 0.0f, 1.2f,   0, 1.00f, 1.00f, 1.00f, 0 }, /*  3 INKWELL */
	{ 1.6f, 1.1f,   0, 1.00f, 1.00f, 1.00f, 0 }, /*  4 VIVID */
	{ 0.0f, 0.9f,  10, 1.07f, 0.95f, 0.80f, 0 }, /*  5 VINTAGE */
	{ 0.0f, 1.8f,  30, 1.00f, 1.00f, 1.00f, 0 }, /*  6 PENCIL */
	{ 1.2f, 1.0f,   0, 1.00f, 1.00f, 1.00f, 6 }, /*  7 PAINT */
	{ 1.4f, 1.2f,   0, 1.00f, 1.00f, 1.00f, 4 }, /*  8 CARTOON */
	{ 0.9f, 0.9f,  15, 1.10f, 1.00f, 0.85f, 0 }, /*  9 NASHVILLE */
	{ 0.0f, 2.5f,  40, 1.00f, 1.00f, 1.00f, 0 }, /* 10 SKETCH */
	{ 0.0f, 2.0f,  20, 1.00f, 1.00f, 1.05f, 0 }, /* 11 PENCIL2 */
	{ 1.1f, 1.1f,  15, 1.00f, 1.00f, 1.00f, 0 }, /* 12 CLEAR */
	{ 1.1f, 0.9f,  25, 1.00f, 1.00f, 1.00f, 0 }, /* 13 PHOTOGENIC */
	{ 0.7f, 0.9f,   5, 0.95f, 1.00f, 1.00f, 0 }, /* 14 CALM */
	{ 0.6f, 0.9f,   5, 0.90f, 1.00f, 1.15f, 0 }, /* 15 BLUE_VINTAGE */
	{ 0.8f, 1.3f,  -5, 1.10f, 1.00f, 0.90f, 0 }, /* 16 BRANNAN */
	{ 1.0f, 1.0f,   5, 1.12f, 1.02f, 0.88f, 0 }, /* 17 WARM */
	{ 0.0f, 1.0f,   0, 1.00f, 1.00f, 1.00f, 0 }, /* 18 BLACKANDWHITE */
	{ 1.5f, 1.4f,   0, 1.00f, 1.00f, 1.00f, 0 }, /* 19 TOY */
	{ 0.8f, 0.8f,  20, 1.05f, 1.00f, 1.00f, 0 }, /* 20 TENDER */
	{ 1.3f, 1.6f, -10, 1.00f, 0.95f, 1.00f, 0 }, /* 21 NERVOUS */
	{ 0.6f, 0.8f, -10, 1.00f, 1.00f, 1.00f, 0 }, /* 22 TONEDOWN */
	{ 0.5f, 1.5f, -20, 1.00f, 0.95f, 0.85f, 0 }, /* 23 GRUNGE */
	{ 1.2f, 1.2f, -15, 1.00f, 1.05f, 0.95f, 0 }, /* 24 DIANA */
	{ 1.0f, 0.7f,  30, 1.00f, 1.00f, 1.00f, 0 }, /* 25 BOKEH */
	{ 1.1f, 0.7f,  20, 1.05f, 1.00f, 1.05f, 0 }, /* 26 BOKEH2 */
	{ 1.3f, 1.2f,  10, 1.00f, 1.00f, 1.00f, 0 }, /* 27 BRICONSAT */
	{ 1.0f, 1.3f,   0, 1.00f, 1.00f, 1.00f, 0 }, /* 28 AUTOLEVEL */
	{ 1.0f, 1.0f,   0, 0.95f, 1.00f, 1.08f, 0 }, /* 29 WHITEBALANCE */
	{ 1.2f, 1.1f,   0, 1.00f, 1.00f, 1.00f, 8 }, /* 30 FISHEYE */
	{ 0.0f, 2.2f,  10, 1.00f, 1.00f, 1.00f, 3 }, /* 31 SKETCH2 */
	{ 0.0f, 1.6f,   0, 1.05f, 1.00f, 0.90f, 4 }, /* 32 ENGRAVING */
	{ 1.1f, 1.0f,  10, 1.08f, 1.00f, 0.92f, 0 }, /* 33 SOLE */
	{ 0.9f, 1.1f,   5, 1.10f, 1.05f, 0.90f, 0 }, /* 34 SIESTA */
	{ 1.5f, 1.0f,  15, 1.08f, 0.95f, 1.08f, 0 }, /* 35 CANDY */
	{ 0.4f, 0.9f,  10, 1.00f, 1.02f, 1.00f, 0 }, /* 36 ZEN */
	{ 0.7f, 1.2f,   0, 1.00f, 1.00f, 1.02f, 0 }, /* 37 CHIC */
};

static unsigned char clamp(float v) {
	return (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v + 0.5f);
}

static float tone(const Tone *t, float channel, float luma, float gain) {
	float v = (luma + (channel - luma) * t->saturation - 128) * t->contrast + 128 + t->brightness;
	v *= gain;
	if (t->levels > 1) {
		float step = 255.0f / (t->levels - 1);
		v = (int) (clamp(v) / step + 0.5f) * step;
	}
	return v;
}

JNIEXPORT jint JNICALL Java_com_nhn_android_common_image_filter_ImageFilter_filter(JNIEnv *env, jobject self,
		jint nFilter, jbyteArray input, jbyteArray output, jint width, jint height, jint inputPitch,
		jint outputPitch, jint x, jint y, jint intensity) {
	if (nFilter < 0 || nFilter >= (jint) (sizeof(TONES) / sizeof(TONES[0]))) {
		return FILTER_ERR_NOT_SUPPORT;
	}
	if (input == NULL || output == NULL || width <= 0 || height <= 0 || inputPitch < width * 3
			|| outputPitch < width * 3 || (*env)->GetArrayLength(env, input) < inputPitch * height
			|| (*env)->GetArrayLength(env, output) < outputPitch * height) {
		return FILTER_ERR_INVALID_PARAM;
	}
	const Tone *t = &TONES[nFilter];
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	for (int row = 0; row < height; row++) {
		unsigned char *src = (unsigned char *) in + row * inputPitch;
		unsigned char *dst = (unsigned char *) out + row * outputPitch;
		for (int col = 0; col < width; col++, src += 3, dst += 3) {
			float luma = 0.299f * src[0] + 0.587f * src[1] + 0.114f * src[2];
			dst[0] = clamp(tone(t, src[0], luma, t->red));
			dst[1] = clamp(tone(t, src[1], luma, t->green));
			dst[2] = clamp(tone(t, src[2], luma, t->blue));
		}
	}
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	return FILTER_ERR_OK;
}

/* Packed ARGB ints, rowStride / 4 pixels per row, to R, G, B bytes, rowStride / 4 * 3 per row. */
JNIEXPORT void JNICALL Java_com_nhn_android_common_image_filter_ImageFilter_convertARGBtoRGB24(JNIEnv *env,
		jobject self, jintArray input, jbyteArray output, jint width, jint height, jint rowStride) {
	int pixels = rowStride / 4;
	if (width > pixels || (*env)->GetArrayLength(env, input) < pixels * (height - 1) + width
			|| (*env)->GetArrayLength(env, output) < pixels * 3 * height) {
		return;
	}
	jint *in = (*env)->GetIntArrayElements(env, input, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	for (int row = 0; row < height; row++) {
		for (int col = 0; col < width; col++) {
			jint argb = in[row * pixels + col];
			jbyte *rgb = out + (row * pixels + col) * 3;
			rgb[0] = (jbyte) (argb >> 16);
			rgb[1] = (jbyte) (argb >> 8);
			rgb[2] = (jbyte) argb;
		}
	}
	(*env)->ReleaseIntArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
}

/* The reverse of convertARGBtoRGB24; every pixel comes out opaque. */
JNIEXPORT void JNICALL Java_com_nhn_android_common_image_filter_ImageFilter_convertRGB24toARGB(JNIEnv *env,
		jobject self, jbyteArray input, jintArray output, jint width, jint height, jint rowStride) {
	int pixels = rowStride / 4;
	if (width > pixels || (*env)->GetArrayLength(env, input) < pixels * 3 * height
			|| (*env)->GetArrayLength(env, output) < pixels * (height - 1) + width) {
		return;
	}
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jint *out = (*env)->GetIntArrayElements(env, output, NULL);
	for (int row = 0; row < height; row++) {
		for (int col = 0; col < width; col++) {
			unsigned char *rgb = (unsigned char *) in + (row * pixels + col) * 3;
			out[row * pixels + col] = (jint) (0xFF000000u | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
		}
	}
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, output, out, 0);
}

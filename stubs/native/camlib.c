/*
 * Stand-in for the native library camlib behind com.solbevex.camlib.CamLib: only adpcmEncode and
 * adpcmDecode, 4-bit ADPCM with the same tables and nibble order as the app's Java
 * RecordButton.adpcm_encode and AudioTasckBin.adpcm_decode. PCM is 16-bit little-endian; the
 * predictor and step index are read from and written back to the int[1] arrays.
 */
#include <jni.h>
#include <stdlib.h>

static const int step_table[89] = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21,
		23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
		107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
		371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
		1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
		3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
		10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
		27086, 29794, 32767 };

static const int index_adjust[8] = { -1, -1, -1, -1, 2, 4, 6, 8 };

static int clamp_index(int index)
{
	return index < 0 ? 0 : (index > 88 ? 88 : index);
}

static int clamp_sample(int sample)
{
	return sample > 32767 ? 32767 : (sample < -32768 ? -32768 : sample);
}

/* src: PCM bytes; dest: one byte per two samples, the even sample in the high nibble. */
JNIEXPORT void JNICALL Java_com_solbevex_camlib_CamLib_adpcmEncode(JNIEnv *env, jclass cls,
		jbyteArray src, jbyteArray dest, jintArray valpred, jintArray index_ref)
{
	jsize src_len = (*env)->GetArrayLength(env, src);
	jsize dest_len = (*env)->GetArrayLength(env, dest);
	int count = src_len / 2 < dest_len * 2 ? src_len / 2 : dest_len * 2;
	jbyte *pcm = malloc(src_len + 1);
	jbyte *out = calloc(dest_len + 1, 1);
	jint pre_sample, index;
	int i;

	(*env)->GetByteArrayRegion(env, src, 0, src_len, pcm);
	(*env)->GetIntArrayRegion(env, valpred, 0, 1, &pre_sample);
	(*env)->GetIntArrayRegion(env, index_ref, 0, 1, &index);
	for (i = 0; i < count; i++) {
		int cur_sample = (short) ((pcm[2 * i] & 0xff) | ((pcm[2 * i + 1] & 0xff) << 8));
		int delta = cur_sample - pre_sample;
		int sb = 0;
		int code;

		if (delta < 0) {
			delta = -delta;
			sb = 8;
		}
		code = 4 * delta / step_table[index];
		if (code > 7) {
			code = 7;
		}
		delta = (step_table[index] * code) / 4 + step_table[index] / 8;
		if (sb) {
			delta = -delta;
		}
		pre_sample = clamp_sample(pre_sample + delta);
		index = clamp_index(index + index_adjust[code]);
		if (i & 1) {
			out[i >> 1] |= (code | sb);
		} else {
			out[i >> 1] = (jbyte) ((code | sb) << 4);
		}
	}
	(*env)->SetByteArrayRegion(env, dest, 0, (count + 1) / 2, out);
	(*env)->SetIntArrayRegion(env, valpred, 0, 1, &pre_sample);
	(*env)->SetIntArrayRegion(env, index_ref, 0, 1, &index);
	free(pcm);
	free(out);
}

/* src: codes, high nibble first; dest: 16-bit little-endian PCM, four bytes per code byte. */
JNIEXPORT void JNICALL Java_com_solbevex_camlib_CamLib_adpcmDecode(JNIEnv *env, jclass cls,
		jbyteArray src, jbyteArray dest, jintArray valpred, jintArray index_ref)
{
	jsize src_len = (*env)->GetArrayLength(env, src);
	jsize dest_len = (*env)->GetArrayLength(env, dest);
	int count = src_len * 2 < dest_len / 2 ? src_len * 2 : dest_len / 2;
	jbyte *codes = malloc(src_len + 1);
	jbyte *pcm = malloc(dest_len + 1);
	jint pre_sample, index;
	int n;

	(*env)->GetByteArrayRegion(env, src, 0, src_len, codes);
	(*env)->GetIntArrayRegion(env, valpred, 0, 1, &pre_sample);
	(*env)->GetIntArrayRegion(env, index_ref, 0, 1, &index);
	for (n = 0; n < count; n++) {
		int byte = codes[n >> 1] & 0xff;
		int code = (n & 1) ? (byte & 0x0f) : (byte >> 4);
		int sign = code & 8;
		int eplc;

		code &= 7;
		eplc = (step_table[index] * code) / 4 + step_table[index] / 8;
		if (sign) {
			eplc = -eplc;
		}
		pre_sample = clamp_sample(pre_sample + eplc);
		pcm[n << 1] = (jbyte) (pre_sample & 0xff);
		pcm[(n << 1) + 1] = (jbyte) ((pre_sample >> 8) & 0xff);
		index = clamp_index(index + index_adjust[code]);
	}
	(*env)->SetByteArrayRegion(env, dest, 0, count * 2, pcm);
	(*env)->SetIntArrayRegion(env, valpred, 0, 1, &pre_sample);
	(*env)->SetIntArrayRegion(env, index_ref, 0, 1, &index);
	free(codes);
	free(pcm);
}

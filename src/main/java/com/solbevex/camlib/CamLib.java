/*
 * Exposes a native camera library to Java: the static initializer loads it once, and every method
 * is a static native call, most of them taking an int camera id.
 */
package com.solbevex.camlib;

public class CamLib {

	static {
		// Runs when the class initializes, before any native method can be called; if the library
		// is missing, an UnsatisfiedLinkError is thrown and the class fails to load.
		System.loadLibrary("camlib");
	}

	public static native int initIpcamLib(Integer listen_port, Integer p2pPort, String location, String code, int buffTime, int maxCamera);

	public static native int ptzControl(int id, int value, int size);

	public static native int speak(int id, byte[] bytes);

	public static native int startRecord(int id, int sps, int pps, String recordPath);

	public static native int stopRecord(int id, int type);

	public static native int startSpeak(int id, int type);

	public static native int stopSpeak(int id);

	public static native int connectCamera(int id, int timeout, int retry);

	public static native int disconnectCamera(int id);

	public static native int deleteCamera(int id);

	public static native int playVideo(int id, int type);

	public static native int playAudio(int id, int type);

	public static native int stopVideo(int id);

	public static native int stopAudio(final int id);

	public static native int getProperties(int id, byte[] props, int size);

	public static native int alterResolution(int id, int width, int height);

	public static native void deinitIpcamLib();

	/**
	 * Because valpred and index are passed as arrays, native code can change their contents and
	 * the caller sees the change; adpcmDecode takes the same pair.
	 */
	public static native void adpcmEncode(byte[] src, byte[] dest, int[] valpred, int[] index);

	public static native void adpcmDecode(byte[] src, byte[] dest, int[] valpred, int[] index);

	public static native int setAudioBuffer(int id, int ms);

}

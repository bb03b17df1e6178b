package cn.tornerio.kido.util;

/**
 * Byte helpers for the PCM audio the recorder reads.
 */
public class LibcMisc {

	/** 16 位小端 PCM 字节转为采样，从 offset 开始 */
	public static short[] get_short_array(byte[] raw, int offset) {
		short[] out = new short[(raw.length - offset) / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (short) ((raw[offset + 2 * i] & 0xff) | (raw[offset + 2 * i + 1] << 8));
		}
		return out;
	}
}

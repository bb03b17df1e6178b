/*
 * Mutable holder for an audio sample and index, each starting at 0.
 */
package com.solbevex.camlib;

public class RefInteger {

	/** 音频样本 **/
	public int sample = 0;

	/** 音频索引 **/
	public int index = 0;

}

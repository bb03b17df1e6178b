package cn.tornerio.kido.entity;

/**
 * Formats a length in seconds for display.
 */
public class ShowTime {

	/** 秒数显示为 分:秒，如 97 → 01:37 */
	public static String showTimePlay(int seconds) {
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}

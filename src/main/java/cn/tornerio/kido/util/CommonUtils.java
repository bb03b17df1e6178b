package cn.tornerio.kido.util;

/**
 * Guards a button against repeated taps.
 */
public class CommonUtils {

	private static long lastClickTime;

	/** true 表示距上一次点击不到 time 毫秒 */
	public static synchronized boolean isFastDoubleClick(long time) {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < time) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}

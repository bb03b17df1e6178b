/*
 * Converts each character of a name to its first toneless, lower-case pinyin reading, and keeps
 * characters that have no reading, such as letters and digits, as they are.
 */
package cn.tornerio.kido.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Spells a contact's name in pinyin, so that contacts sort and index by letter.
 */
public class PinYing {

	public static String getPinYin(String name) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A polyphonic character takes its first reading. A null or empty array, or a thrown
			// conversion error, keeps the character itself, so 小A becomes xiaoA.
			sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
		}
		return sb.toString();
	}
}

package cn.tornerio.kido.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a built-in audio resource to a file the player can read, and one stream into another.
 */
public class FileHelp {

	/** 把 raw 资源复制到本地，返回文件路径 */
	public static String copyDataBase(int rawId, Context context) {
		File dir = new File(context.getFilesDir(), "inlay");
		dir.mkdirs();
		File file = new File(dir, rawId + ".bin");
		try {
			copy(context.getResources().openRawResource(rawId), new FileOutputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file.getPath();
	}

	/** 把 in 全部写进 out，然后关掉两者 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
	}
}

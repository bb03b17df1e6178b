package cn.tornerio.kido.util;

import android.os.Environment;

import java.io.File;

/**
 * Folders and server addresses. The addresses are read here only: each can be changed by a system
 * property, and by default they point at this machine.
 */
public class Constant {

	/** 接口地址 (kido.api) */
	public static final String API = System.getProperty("kido.api", "http://127.0.0.1:8085/robot/api");
	/** 推送长连接 (kido.socket.host, kido.socket.port) */
	public static final String SOCKET_HOST = System.getProperty("kido.socket.host", "127.0.0.1");
	public static final int SOCKET_PORT = Integer.getInteger("kido.socket.port", 5228);
	/** 设备热点上的地址 (kido.device) */
	public static final String DEVICE = System.getProperty("kido.device", "http://127.0.0.1:8086");

	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/kido";
	/** 头像等图片 */
	public static final String IMAGES_PATH = ROOT_PATH + "/images";
	/** 收到的语音 */
	public static final String RECORD_ROOT_PATH_RECEIVE = ROOT_PATH + "/record/receive";
	/** 发送的语音 */
	public static final String RECORD_ROOT_PATH_SEND = ROOT_PATH + "/record/send";

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 删除文件或文件夹及其内容 */
	public static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteFile(f);
				}
			}
		}
		file.delete();
	}
}

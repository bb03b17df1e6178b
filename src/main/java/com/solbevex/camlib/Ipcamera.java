/*
 * Holds one camera's connection settings and live state as public mutable fields, and defines int
 * code tables for statuses, error results, event kinds, permissions, alarms, network modes and
 * disk state. Some tables reuse values: STOP, DISCONNECTED and ERROR_OK are all 0, and VERIFYING
 * and PLAYING are both 2, so a code must be read together with the field or parameter it arrives
 * in. Permissions are single bits meant to be combined with OR, so VIDEO_PERMISSION |
 * SPEAK_PERMISSION gives 0x11. Each callback method either does nothing or prints to standard
 * output. playRecord, pausePlayRecord and continuePlayRecord return 0 without doing anything else.
 */
package com.solbevex.camlib;

import android.annotation.SuppressLint;

import java.io.Serializable;

/**
 * Turns off Android lint's InlinedApi and NewApi checks for the whole class.
 */
@SuppressLint({"InlinedApi", "NewApi"})
public class Ipcamera implements Serializable {

	/** 已停止对设备的播放 **/
	public static final int STOP = 0;

	/** 正在请求设备 **/
	public static final int REQUESTING = 1;

	// Has the same value, 1, as REQUESTING, so a status of 1 cannot tell the two apart.
	public static final int CONNCTING = 1;

	/** 设备请求失败或中断 **/
	public static final int CONFAIL = 6;

	/** 设备已收到请求，正在验证设备合法性 **/
	public static final int VERIFYING = 2;

	/** P2P连接中 **/
	public static final int P2P_CONNECTING = 4;

	/** 设备连接成功 **/
	public static final int CONNECTED = 3;

	/** P2P连接失败 **/
	public static final int P2P_CONFAIL = 5;

	/** 设备已收到开始播放请求 **/
	public static final int PLAYING = 2;

	/** 已断开连接 **/
	public static final int DISCONNECTED = 0;

	// Success is 0 and every error code below is negative, for example ERROR_CONN_TIMEOUT is -13.
	// The codes are not declared in numeric order: -15 and -16 come after -23.
	public static final int ERROR_OK = 0;

	/** 未知错误类型 **/
	public static final int ERROR_UNKNOWN = -1;

	/** 未实现 **/
	public static final int ERROR_NO_IMPLEMENT = -2;

	/** 内部错误 **/
	public static final int ERROR_INTERNAL = -3;

	/** 本地阻塞 **/
	public static final int ERROR_BLOCKED = -4;

	/** 参数越界 **/
	public static final int ERROR_OUT_OF_RANGE = -5;

	/** 错误的参数 **/
	public static final int ERROR_BAD_PARAM = -6;

	/** 错误的状态 **/
	public static final int ERROR_BAD_STATUS = -7;

	/** 错误的ID **/
	public static final int ERROR_BAD_ID = -8;

	/** 错误的报文 **/
	public static final int ERROR_BAD_PACKET = -9;

	/** 连接中断 **/
	public static final int ERROR_CONN_ABORTED = -10;

	/** 连接关闭 **/
	public static final int ERROR_CONN_CLOSED = -11;

	/** 连接失败 **/
	public static final int ERROR_CONN_FAILED = -12;

	/** 连接超时 **/
	public static final int ERROR_CONN_TIMEOUT = -13;

	/** 设备端认证失败 **/
	public static final int ERROR_DEVICE_BAD_AUTH = -14;

	/** 设备端参数错误 **/
	public static final int ERROR_DEVICE_BAD_PARAM = -17;

	/** 设备端禁止 **/
	public static final int ERROR_DEVICE_FORBIDDEN = -18;

	/** 设备端操作失败 **/
	public static final int ERROR_DEVICE_OPERATION_FAIL = -19;

	/** 设备端处于错误的状态 **/
	public static final int ERROR_DEVICE_BAD_STATUS = -20;

	/** 未知的设备端错误 **/
	public static final int ERROR_DEVICE_UNKNOWN = -21;

	/** 请求超时 **/
	public static final int ERROR_REQ_TIMEOUT = -22;

	/** 重复请求 **/
	public static final int ERROR_DOUBLE_REQUEST = -23;

	/** 连接设备数达到上限 **/
	public static final int ERROR_DEVICE_TOO_MANY_SESSIONS = -15;

	/** 设备端内部错误 **/
	public static final int ERROR_DEVICE_INTERNAL = -16;

	/** 摄像机状态改变 **/
	public static final int CAMERA_STATUS_CHANGED = 0;

	/** 视频播放状态 **/
	public static final int VIDEO_STATUS_CHANGED = 1;

	/** 音频播放状态 **/
	public static final int AUDIO_STATUS_CHANGED = 2;

	/** 语音播放状态 **/
	public static final int SPEAK_STATUS_CHANGED = 3;

	/** 视频数据 **/
	public static final int VIDEO_DATA = 4;

	/** 音频数据 **/
	public static final int AUDIO_DATA = 5;

	/** 视频统计信息 **/
	public static final int CLIENT_VIDEO_STATISTIC = 6;

	/** 录像状态改变 **/
	public static final int RECORD_STATUS_CHANGE = 7;

	/** 回放录像状态改变 **/
	public static final int PLAY_RECORD_STATUS_CHANGE = 8;

	/** P2P连接状态改变 **/
	public static final int P2P_CONNECT_STATUS_CHANGED = 9;

	/** 监控状态 **/
	public static final int MONITORED_STATUS_CHANGED = 100;

	/** 播放统计 **/
	public static final int CAMERA_STATISTIC = 101;

	/** 设置参数结果 **/
	public static final int SET_PARAMETERS_RESULT = 102;

	/** 获取参数结果 **/
	public static final int GET_PARAMETERS_RESULT = 103;

	/** 获取属性信息 **/
	public static final int GET_PROPERTISE_RESULT = 104;

	/** 监控状态 **/
	public static final int MONITORED_STATUS_RESULT = 105;
	/** 云台控制 **/
	public static final int PTZ_CONTROL_RESULT = 106;

	/** 搜索摄像机结果 **/
	public static final int CAMERAS_SEARCH = 200;

	/** 配置摄像机联网状态 **/
	public static final int SET_CAMERA_NET = 201;

	/** 硬盘空间不足 **/
	public static final int DISK_SPACE_WARNING = 202;

	/** 录像完成 **/
	public static final int RECORD_COMPLETED = 203;

	/** 缺省报警温度 **/
	public static final int DEF_ALARM_TEMPER = 204;

	/** 有视频浏览权限 **/
	public static final int VIDEO_PERMISSION = 0x01;

	/** 有语音对话权限 **/
	public static final int AUDIO_PERMISSION = 0x08;

	/** 有语音广播权限 **/
	public static final int SPEAK_PERMISSION = 0x10;

	/** 有设备管理权限 **/
	public static final int CONTROL_PERMISSION = 0x20;

	/** 正常状态 **/
	public static final int ALARM_NONE = 0;

	/**
	 * 运动侦测报警
	 * 
	 **/
	public static final int ALARM_DETECT = 1;

	/**
	 * 外部触发报警(红外)
	 * 
	 **/
	public static final int ALARM_TRIGGER = 2;

	/**
	 * 声音报警
	 * 
	 **/
	public static final int ALARM_SOUND = 3;

	/** 网络环境0x00表示没有网络连接 **/
	public static final int NET_NONE = 0x00;

	/** 0x01表示局域网 **/
	public static final int NET_LAN = 0x01;

	/** 0x02表示P2P **/
	public static final int NET_P2P = 0x02;

	/** 0x03表示DDNS **/
	public static final int NET_DDNS = 0x03;

	/** 硬盘异常 **/
	public static final int DISK_ERROR = -1;

	/** 硬盘正常 **/
	public static final int DISK_NORMAL = 0;

	// Unlike the int event codes above, this one is a String.
	public static final String SEARCHING_ENVENT = "searched event";

	/** 摄像机id **/
	public String id = "";

	/** 摄像机名称 **/
	public String alias = "";

	/** 摄像机群组id **/
	public int group;

	public int mode;

	/** 摄像机予以连接的地址或域名 **/
	public String host = "";

	/** 摄像机监听的端口 **/
	public int port = 0;

	/** 是否使用ssl加密传输 **/
	public int ssl = 0;

	/** 摄像机登录用户名 **/
	public String user = "";

	/** 摄像机登录密码 **/
	public String pwd = "";

	/** P2P连接密钥 **/
	public String key = null;

	/** DDNS host名称 **/
	public String ddns_host = "";

	/** DDNS端口 **/
	public int ddns_port;

	/** 开启重连 **/
	public byte reconnectable;

	/** 重连间隔 **/
	public int recon_interval;

	/** 摄像机状态 **/
	public int camera_status;

	/** 视频状态 **/
	public int video_status;

	/** 音频状态 **/
	public int audio_status;

	/** 语音对讲状态 **/
	public int speak_status;

	/** 录像状态 **/
	public int record_status;

	/** 播放录像状态 **/
	public int play_record_status;

	/** 机器型号类型 **/
	public int model;

	/** 码流 **/
	public int stream;

	/** 摄像机接入的网络环境 **/
	public int internet_mode;

	/** 缓存时间 **/
	public int buffer_time = 100;

	/** 视频速度 **/
	public int video_speed = 15;

	/** 报警状态 **/
	public int alarm_status;

	/** 当前wifi的信号强度 **/
	public int wifi_signal_level;

	/** 有线网络状态 **/
	public int lan_status;

	/** 硬盘状态 **/
	public int disk_status;

	/** 温度状态 **/
	public int temperature_status;

	public int uid;

	/** 搜索到的摄像机信息 **/
	public CamSearchedInfo wifi_info;

	// params, props, wifi_info and listener are object references with no initializer, so each is
	// null until something assigns it.
	public CamParaments params;
	public CamProperties props;
	/** 错误编号 **/
	public int error;
	public CamMsgListener listener;

	// The body is empty, so a camera status change has no effect unless a subclass overrides this
	// method.
	public void cameraStatusChangedCallback(int status, int error) {
	}

	public void videoStatusChangedCallback(int status, int error) {
		// Nothing separates the status from "error is", so status 2 with error -13 prints
		// "videoStatusChangedCallback is 2error is -13". The audio and speak callbacks below
		// format their output the same way.
		System.out.println("videoStatusChangedCallback is " + status + "error is " + error);
	}

	public void audioStatusChangedCallback(int status, int error) {
		System.out.println("audioStatusChangedCallback is " + status + "error is " + error);
	}

	public void speakStatusChangedCallback(int status, int error) {
		System.out.println("speakStatusChangedCallback is " + status + "error is " + error);
	}

	// Ignores all five arguments and returns 0, the ERROR_OK value, so a caller that checks the
	// result always sees success.
	public int playRecord(int id, int stream, String path, int buffer_ms, int need_buffer) {
		return 0;
	}

	// The body is empty. It receives an int array along with the destination and source width and
	// height.
	public void videoDataCallback(int desWidth, int desHeight, int sWidth, int sHeight, int[] data) {
	}

	// The body is empty. Its sample and index parameters have the same names as the two fields of
	// RefInteger.
	public void audioDataCallback(int sample, int index, byte[] data, int len) {
	}

	public void recordResultCallback(int result) {
		// Only prints the result code. The same holds for setParamsResultCallback and
		// ptzControlResultCallback, and none of the three stores anything.
		System.out.println("recordResultCallback -> " + result);
	}

	public void setParamsResultCallback(int result) {
		System.out.println("setParamsResultCallback -> " + result);
	}

	public void ptzControlResultCallback(int result) {
		System.out.println("ptzControlResultCallback -> " + result);
	}

	public void monitorStatusResultCallback(int result) {
	}

	// This method and getPropsResultCallback both take a byte array plus a separate length, and
	// neither reads them here.
	public void getParamsResultCallback(byte[] content, int len) {
	}

	public void getPropsResultCallback(byte[] content, int len) {
	}

	public void cameraStatisticCallback(int videoRecNum, int videoRecBytes, int audioRecSample, int audioRecBytes, int audioSendSample, int audioSendBytes) {
	}

	public void monitoredStatusChangedCallback(byte[] content, int len) {
	}

	// The argument order is cmd, len, data, so the length comes before the array, unlike the other
	// byte-array callbacks where it follows.
	public void serialCallback(int cmd, int len, byte[] data) {
	}

	// Because it is static synchronized, it locks on Ipcamera.class, so calls from any thread run
	// one at a time across all instances. Being static, it cannot reach instance fields.
	public static synchronized void searchResultCallback(int cmd, CamSearchedInfo info) {
	}

	public void playRecordStatusChangedCallback(int status, int error) {
	}

	// pausePlayRecord and continuePlayRecord both return 0 and leave play_record_status and every
	// other field unchanged.
	public int pausePlayRecord() {
		return 0;
	}

	public int continuePlayRecord() {
		return 0;
	}

	// The body is empty, so play_record_status keeps whatever value it had.
	public void stopPlayRecord() {
	}

	// Starts as true and is private, so only code inside Ipcamera can change it.
	private boolean ptz_control_ok = true;
}

/*
 * Holds app-wide state for the whole process. onCreate stores the running instance in a static
 * field and sets up the global image loader with default settings. Five unread counters are plain
 * longs. Only unMessage and unReadNews go through setters that call GainToken.Sava, so their add
 * methods also save each new value; this class saves none of the other three. Two flags start as
 * true and tell callers whether the chat and system message screens are closed.
 */
package cn.tornerio.kido.activity;

import android.app.Application;

import cn.tornerio.kido.bean.GainToken;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loader and keeps the unread counters. unMessage (system
 * messages and news) and unReadNews are stored per phone under "MessageIndex" and "newsIndex", the
 * keys login reads back.
 */
public class YuDouApp extends Application {

	/**
	 * Set in onCreate, so Instance() returns null until the platform has created the application
	 * object.
	 */
	private static YuDouApp instance;

	/** 未读语音 */
	private long unReadMsg;
	/** 消息页未读总数 */
	private long unMessage;
	/** 未读新闻 */
	private long unReadNews;
	/** 未读系统消息 */
	private long unReadSys;
	/** 通知栏里未处理的条数 */
	private long unNocationRead;
	/** 聊天页未打开时计未读语音 */
	private boolean chatClosed = true;
	/** 系统消息页未打开时计未读系统消息 */
	private boolean systemMessagesClosed = true;

	public static YuDouApp Instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The library must be initialised before any image is displayed through ImageLoader.
		// createDefault uses the library's default cache and thread settings.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public long getUnReadMsg() {
		return unReadMsg;
	}

	public void setUnReadMsg(long unReadMsg) {
		this.unReadMsg = unReadMsg;
	}

	public void addUnreadMsg() {
		// Unlike addUnMessage, this changes only the field and saves nothing.
		unReadMsg++;
	}

	public long getUnMessage() {
		return unMessage;
	}

	public void setUnMessage(long unMessage) {
		this.unMessage = unMessage;
		// Saving on every change keeps the stored count equal to the field. For example,
		// addUnMessage with the count at 4 stores 5 under MessageIndex.
		GainToken.Sava(this, "MessageIndex", unMessage);
	}

	public void addUnMessage() {
		// Goes through the setter rather than ++ so that the new value is saved as well.
		setUnMessage(unMessage + 1);
	}

	public long getUnReadNews() {
		return unReadNews;
	}

	public void setUnReadNews(long unReadNews) {
		this.unReadNews = unReadNews;
		GainToken.Sava(this, "newsIndex", unReadNews);
	}

	public void addUnReadNews() {
		// Same pattern as addUnMessage: unReadNews 0 becomes 1 and is stored under newsIndex.
		setUnReadNews(unReadNews + 1);
	}

	public long getUnReadSys() {
		return unReadSys;
	}

	public void setUnReadSys(long unReadSys) {
		this.unReadSys = unReadSys;
	}

	public void addUnReadSys() {
		unReadSys++;
	}

	public long getUnNocationRead() {
		return unNocationRead;
	}

	public void setUnNocationRead(long unNocationRead) {
		this.unNocationRead = unNocationRead;
	}

	public void addUnNocation() {
		unNocationRead++;
	}

	public boolean isChatClosed() {
		return chatClosed;
	}

	public void setChatClosed(boolean chatClosed) {
		this.chatClosed = chatClosed;
	}

	public boolean isSystemMessagesClosed() {
		return systemMessagesClosed;
	}

	public void setSystemMessagesClosed(boolean systemMessagesClosed) {
		this.systemMessagesClosed = systemMessagesClosed;
	}
}

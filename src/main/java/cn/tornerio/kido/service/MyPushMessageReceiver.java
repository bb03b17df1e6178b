/*
 * A push receiver. On a successful bind, errorCode 0, it sends the push userId and channelId to
 * the server through BaiduYunHttp, along with the saved token. Failed binds and unbind are
 * ignored. showNotification is a static helper that needs only a Context; it posts or replaces the
 * single notification with id 0.
 */
package cn.tornerio.kido.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.StartoverActivity;
import cn.tornerio.kido.bean.BaiduYunHttp;
import cn.tornerio.kido.bean.GainToken;

import com.baidu.android.pushservice.PushMessageReceiver;

/**
 * Receives the push service's bind result and registers the channel with the server; posts the
 * notification (id 0) for messages that arrive while the app is in the background.
 */
public class MyPushMessageReceiver extends PushMessageReceiver {

	private static final String CHANNEL = "kido";

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		if (errorCode == 0) {
			BaiduYunHttp.getBaiduReceiver(GainToken.Get(context, "token"), userId, channelId);
		}
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
	}

	/** 通知栏显示未处理的消息数，点击打开应用 */
	public static void showNotification(Context context, long count) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists only updates its name, so doing it on every call
		// is allowed. NotificationChannel needs API 26 or later.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT));
		Intent intent = new Intent(context, StartoverActivity.class);
		// Request code 0 with no extras means every notification reuses the same PendingIntent,
		// which opens StartoverActivity. FLAG_IMMUTABLE is required from API 31 on.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		// The cast in setNumber wraps counts above Integer.MAX_VALUE; the content text still shows
		// the full long.
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.kido_icon)
				.setContentTitle("语兜")
				.setContentText("您有" + count + "条新消息")
				.setNumber((int) count)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		// The fixed id 0 replaces the previous notification, so only the newest count is shown.
		nm.notify(0, notification);
	}
}

// Stand-in for the Baidu push SDK's PushManager: startWork binds this install (its own user and
// channel ids, made once and kept) and stopWork unbinds it; each result goes to the app's
// PushMessageReceiver as a broadcast within the app's package.
package com.baidu.android.pushservice;

import java.security.SecureRandom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
		if (sp.getString(PushMessageReceiver.EXTRA_USER_ID, null) == null) {
			SecureRandom random = new SecureRandom();
			sp.edit()
					.putString(PushMessageReceiver.EXTRA_USER_ID,
							String.valueOf(random.nextLong() & Long.MAX_VALUE))
					.putString(PushMessageReceiver.EXTRA_CHANNEL_ID,
							String.valueOf(random.nextLong() & Long.MAX_VALUE))
					.commit();
		}
		Intent intent = result(context, PushMessageReceiver.METHOD_BIND);
		intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey);
		intent.putExtra(PushMessageReceiver.EXTRA_USER_ID,
				sp.getString(PushMessageReceiver.EXTRA_USER_ID, null));
		intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID,
				sp.getString(PushMessageReceiver.EXTRA_CHANNEL_ID, null));
		context.sendBroadcast(intent);
	}

	public static void stopWork(Context context) {
		context.sendBroadcast(result(context, PushMessageReceiver.METHOD_UNBIND));
	}

	private static Intent result(Context context, String method) {
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_METHOD, method);
		intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
		return intent;
	}
}

/*
 * Entry screen for the message area: it shows unread badges for system messages and news, from the
 * counters in YuDouApp, and opens the list screens for each. Badges are recomputed in onResume and
 * also updated live by a receiver on action test2: boat 1 refreshes the system badge and boat 2
 * the news badge.
 */
package cn.tornerio.kido.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * @Description:语讯 的子界面入口
 */
public class MessageHomeActivity extends BaseActivity {

	/**
	 * Static, so the receiver's inner class and any instance write to the views last injected.
	 */
	@ViewInject(R.id.text_SysNumber)
	static TextView text_SysNumber;

	@ViewInject(R.id.text_NewsNumber)
	static TextView text_NewsNumber;
	MyReceivers receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_home);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
	}

	
	
	@OnClick(R.id.rela_Messages)
	public void relaMessages(View v) {
		
		startActivity(MessageActivity.class);

	}

	@OnClick(R.id.rela_system)
	public void relaSystem(View v) {
		
		startActivity(SystemMessageActivity.class);
	}

	private Handler myHandler;
	
	@Override
	protected void init() {
		myHandler=TabsActivity.getHandler();
		receiver = new MyReceivers();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.test2");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back saves isBox as true and closes every registered activity before the default
			// back handling.
			GainToken.saveQidong("isBox", true, MessageHomeActivity.this);
			 ExitApplication.getInstance().exit();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		long unReadSys = YuDouApp.Instance().getUnReadSys();
		// A count of zero or less hides the badge; otherwise the number is shown.
		if (unReadSys > 0) {
			text_SysNumber.setVisibility(View.VISIBLE);
			text_SysNumber.setText(unReadSys+"");
		}else{
			text_SysNumber.setVisibility(View.INVISIBLE);
		}
		long unReadNews=YuDouApp.Instance().getUnReadNews();
		if (unReadNews > 0) {
			text_NewsNumber.setVisibility(View.VISIBLE);
			text_NewsNumber.setText(unReadNews+"");
			
		}else{
			text_NewsNumber.setVisibility(View.INVISIBLE);
		}
		
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver!=null)
			unregisterReceiver(receiver);
	}
	
	/**
	 * Registered in init and unregistered in onDestroy.
	 */
	public class MyReceivers extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			int p=intent.getIntExtra("boat", 0);

			// The receiver only shows or updates a badge when the count is positive; it never
			// hides one, and onResume does that.
			if (p == 1) {
				long unReadSys = YuDouApp.Instance().getUnReadSys();
				if (unReadSys > 0) {
					text_SysNumber.setVisibility(View.VISIBLE);
					text_SysNumber.setText(unReadSys+"");
				}
			}
			if (p == 2) {
				long unReadNews=YuDouApp.Instance().getUnReadNews();
				if (unReadNews > 0) {
					text_NewsNumber.setVisibility(View.VISIBLE);
					text_NewsNumber.setText(unReadNews+"");
					
				}
				
			}
			
		}
	}
	
}

/*
 * Personal home tab that shows the stored user's nickname and avatar and, when a group record
 * exists, the group avatar. groupShow picks which rows show, from whether a group exists and
 * whether the user owns it. It runs on every resume and whenever a broadcast with action test
 * arrives carrying boat 5. The user is looked up again from UserBean by the saved phone at each of
 * these points, so profile changes made elsewhere appear on return.
 */
package cn.tornerio.kido.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.ExitApplication;
import cn.tornerio.kido.util.ImageTools;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MeHomeActivity extends BaseActivity {
	private UserBean bean;
	private GroupBean groupBean;
	@ViewInject(R.id.textView_headName)
	TextView textView_headName;

	@ViewInject(R.id.imageView_head)
	public static ImageView imageView_head;

	@ViewInject(R.id.text_manager)
	TextView text_manager;

	@ViewInject(R.id.rela_yudou)
	RelativeLayout rela_yudou;

	@ViewInject(R.id.imageView_heads)
	ImageView imageView_heads;

	private DisplayImageOptions options;
	User user;

	String phone;
	MyReceiver receiver;
	boolean isOwner = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_me);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back saves isBox as true and closes every registered activity; the event still goes
			// on to the base handler.
			GainToken.saveQidong("isBox", true, MeHomeActivity.this);
			ExitApplication.getInstance().exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void init() {
		options = ImageTools.instances(10);
		bean = UserBean.getInstance(this);
		phone = GainToken.Get(getApplicationContext(), "phone");
		// The nickname is read without a null check, so a stored user for the saved phone is
		// required here.
		user = bean.query(phone);
		textView_headName.setText(user.getNickname());
		// One receiver object is kept for the activity and unregistered in onDestroy.
		if (receiver == null) {
			receiver = new MyReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.test");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		user = bean.query(phone);
		// Cached for relaYudou, which passes the value as it was at the last onStart.
		isOwner = user.getIsOwner();
		String headImg = user.getHeadImg();
		// Loads the avatar only for a real value; empty strings and the literal text "null" leave
		// the current image as is.
		if (headImg != null && !"".equals(headImg) && !"null".equals(headImg)) {
			ImageLoader.getInstance().displayImage(user.getHeadImg(),
					imageView_head, options);
		}
		groupBean = GroupBean.getInstance(this);
		GroupMessaging group = groupBean.query();
		if (group != null) {
			String headImage = group.getGroupPath();
			if (headImage != null && !"".equals(headImage)
					&& !"null".equals(headImage)) {
				ImageLoader.getInstance().displayImage(headImage,
						imageView_heads, options);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiver != null)
			unregisterReceiver(receiver);
	}

	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int p = intent.getIntExtra("boat", 0);
			// Only boat 5 refreshes the rows; other values on the same action are ignored.
			if (p == 5) {
				groupShow();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		groupShow();

	}

	/**
	 * No group: both rows hidden. Group and owner: both rows shown. Group and not owner: the
	 * manager row is hidden and the yudou row shown.
	 */
	public void groupShow() {
		user = bean.query(phone);
		GroupBean groupBean = GroupBean.getInstance(this);
		GroupMessaging group = groupBean.query();
		if (group != null) {
			if (!user.getIsOwner()) {
				text_manager.setVisibility(View.GONE);
				rela_yudou.setVisibility(View.VISIBLE);
			} else {
				text_manager.setVisibility(View.VISIBLE);
				rela_yudou.setVisibility(View.VISIBLE);
			}
		} else {
			text_manager.setVisibility(View.GONE);
			rela_yudou.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.rela_me)
	public void relaMe(View v) {
		Intent intent = new Intent(MeHomeActivity.this,
				PersonalDetailsActivity.class);
		intent.putExtra("type", 0);
		intent.putExtra("phone", phone);
		startActivity(intent);

	}

	@OnClick(R.id.rela_yudou)
	public void relaYudou(View v) {
		Intent intent = new Intent(MeHomeActivity.this,
				LanguageDetalsActivity.class);
		intent.putExtra("type", isOwner);
		startActivity(intent);
	}

	@OnClick(R.id.rela_feedback)
	public void relaFeedback(View v) {
		startActivity(UserFeedbackActivity.class);
	}

	@OnClick(R.id.rela_set)
	public void relaSet(View v) {
		startActivity(SettingActivity.class);
	}

}

/*
 * Entry screen offering registration and login. init creates the image and voice record
 * directories, and the two buttons start PhoneVerificationActivity or MainActivity. Any key press
 * stores the isBox flag before the default key handling runs.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.util.Constant;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

public class LoginInfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);

		init();
	}

	/**
	 * 创建语音照片文件等等
	 */
	public void createFile() {
		// Each directory is created with its parents only when it is missing; any failure is
		// printed and startup continues without it.
		try {
			File imagesDir = new File(Constant.IMAGES_PATH);
			if (!imagesDir.exists()) {
				imagesDir.mkdirs();
			}
			File receiveDir = new File(Constant.RECORD_ROOT_PATH_RECEIVE);
			if (!receiveDir.exists()) {
				receiveDir.mkdirs();
			}
			File sendDir = new File(Constant.RECORD_ROOT_PATH_SEND);
			if (!sendDir.exists()) {
				sendDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void init() {
		createFile();
	}

	@OnClick(R.id.textview_regest)
	// 注册
	public void regis(View v) {
		Intent phoneIntent = new Intent(LoginInfoActivity.this,
				PhoneVerificationActivity.class);
		startActivity(phoneIntent);
	}

	/**
	 * 登陆
	 * 
	 * @param v
	 */
	@OnClick(R.id.textview_login)
	public void login(View v) {
		// This screen is not finished, so it stays below MainActivity in the back stack.
		Intent mainIntent = new Intent(LoginInfoActivity.this, MainActivity.class);

		startActivity(mainIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The flag is written before super.onKeyDown, so it is stored even when the key also
		// finishes the activity.
		GainToken.saveQidong("isBox", true, LoginInfoActivity.this);
		return super.onKeyDown(keyCode, event);
	}

}

/*
 * Shows the settings screen: three on/off switches saved as stored longs, entry points to password
 * change and about pages, clearing of recorded audio, and logout. Switch states are read in init
 * and flipped and saved on each click. Clearing and logout go through ShowDialog, which reports
 * back to myHandler. There, code 0 wipes stored credentials, stops push, unbinds the push
 * receiver, returns to login and deletes audio files, and code 2001 deletes the current phone's
 * audio files and rows.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.BaiduYunHttp;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.dialog.ShowDialog;
import cn.tornerio.kido.util.Constant;
import cn.tornerio.kido.util.ExitApplication;

import com.baidu.android.pushservice.PushManager;

import java.io.File;
import java.util.List;

public class SettingActivity extends BaseActivity implements OnClickListener {
	private RelativeLayout rela_clear;
	private RelativeLayout rela_about;
	private Button btn_tuiSong;
	private Button btn_voice;
	private Button btn_vibrate;
	private Button btn_exit;
	private RelativeLayout rela_updatePwd;
	private RelativeLayout rela_Back;
	/**
	 * Switch state values: 0 shows the switch as on, any other value as off.
	 */
	private long ts_type;
	private long vc_type;
	private long bt_type;

	private String phone;
	private ShowDialog dialog;
	private List<String> list;
	AudioBean audioBean ;
	private Handler myHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// The token is read before the stored credentials are cleared, because the push
				// unbinding below still needs it.
				String token = GainToken.Get(getApplicationContext(),
						"token");
				GainToken.SavaPhone(null, getApplicationContext());
				GainToken.Sava(getApplicationContext(), "token", null);
				GainToken.Sava(getApplicationContext(), "phone", null);
				GainToken.Sava(getApplicationContext(), "pwd", null);
				PushManager.stopWork(getApplicationContext());
				BaiduYunHttp.unbundlingBaiduReceiver(token);
				ExitApplication.getInstance().exit();
				Intent intent = new Intent(SettingActivity.this,
						LoginInfoActivity.class);
				// Together with ExitApplication's exit, clearing the top leaves the login screen
				// in front.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				// The package is set because Android 5.0 and later reject implicit intents in
				// stopService.
				Intent intentServices = new Intent(
						"MySocketService").setPackage(getPackageName());
				stopService(intentServices); // 停止后台Service
				// 删除文件
				clearFile();
				Log.i("Mytest", "退出用户登入");
				break;
			case 1:
					dialog.dismiss();
				break;
			case 2001:// 清除成功
				audioBean = AudioBean.getInstance(SettingActivity.this);
				// Collects the file paths of this phone's audio rows, deletes any files that still
				// exist, then removes those rows.
				List<String> mlist = audioBean.queryNotShou(phone);
				for (String path : mlist) {
					if (path != null && !"".equals(path)) {
						File file = new File(path);
						if (file.exists()) {
							Constant.deleteFile(file);
						}
					}
				}
				audioBean.deletePhone(phone);
				showShortToast("清除成功");
				// Refreshes the audio list in MicShowActivity if it is present, so it stops
				// showing deleted items.
				if (MicShowActivity.mAdapter != null) {
					MicShowActivity.mAdapter.configShow();
				}

				break;
			case 2002:// 取消

				dialog.dismiss();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		ExitApplication.getInstance().addActivity(this);
		findViewById();
		init();
		setListener();
	}

	protected void findViewById() {
		// Created here because the dialog must exist before the clear and logout clicks can show
		// it.
		dialog = new ShowDialog(this, myHandler);
		btn_tuiSong = (Button) findViewById(R.id.btn_tuiSong);
		btn_voice = (Button) findViewById(R.id.btn_voice);
		btn_vibrate = (Button) findViewById(R.id.btn_vibrate);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		rela_updatePwd = (RelativeLayout) findViewById(R.id.rela_updatePwd);
		rela_clear = (RelativeLayout) findViewById(R.id.rela_clear);
		rela_about = (RelativeLayout) findViewById(R.id.rela_about);

		rela_Back = (RelativeLayout) findViewById(R.id.rela_Back);
	}

	protected void setListener() {

		rela_Back.setOnClickListener(this);
		btn_tuiSong.setOnClickListener(this);
		btn_voice.setOnClickListener(this);
		btn_vibrate.setOnClickListener(this);
		rela_updatePwd.setOnClickListener(this);
		rela_clear.setOnClickListener(this);
		rela_about.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
	}

	@Override
	protected void init() {

		phone = GainToken.Get(getApplicationContext(), "phone");

		ts_type = GainToken.GetLong(getApplicationContext(), "ts_type");
		vc_type = GainToken.GetLong(getApplicationContext(), "vc_type");
		bt_type = GainToken.GetLong(getApplicationContext(), "bt_type");

		if (ts_type == 0) {// 打开
			btn_tuiSong.setBackgroundResource(R.drawable.switch_open2x);

		} else {
			btn_tuiSong.setBackgroundResource(R.drawable.switch_close2x);
		}
		if (vc_type == 0) { // 打开
			btn_voice.setBackgroundResource(R.drawable.switch_open2x);

		} else {
			btn_voice.setBackgroundResource(R.drawable.switch_close2x);

		}
		if (bt_type == 0) {// 打开
			btn_vibrate.setBackgroundResource(R.drawable.switch_open2x);

		} else {
			btn_vibrate.setBackgroundResource(R.drawable.switch_close2x);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rela_Back:
			finish();
			break;
		case R.id.btn_tuiSong:

			// Each switch click flips 1 to 0 or any other value to 1, updates the switch image and
			// saves the new value under the same key init reads.
			if (ts_type == 1) {
				btn_tuiSong.setBackgroundResource(R.drawable.switch_open2x);
				ts_type = 0;
				showShortToast("开启推送");
			} else { // 关闭
				btn_tuiSong.setBackgroundResource(R.drawable.switch_close2x);
				ts_type = 1;
				showShortToast("关闭推送");
			}

			GainToken.Sava(getApplicationContext(), "ts_type", ts_type);

			break;
		case R.id.btn_voice:
			if (vc_type == 1) { // 打开
				btn_voice.setBackgroundResource(R.drawable.switch_open2x);
				vc_type = 0;
				showShortToast("开启声音");
			} else { // 关闭
				btn_voice.setBackgroundResource(R.drawable.switch_close2x);
				vc_type = 1;
				showShortToast("关闭声音");
			}
			GainToken.Sava(getApplicationContext(), "vc_type", vc_type);
			break;
		case R.id.btn_vibrate:
			if (bt_type == 1) { // 打开
				btn_vibrate.setBackgroundResource(R.drawable.switch_open2x);
				bt_type = 0;
				showShortToast("开启震动");
			} else { // 关闭
				btn_vibrate.setBackgroundResource(R.drawable.switch_close2x);
				bt_type = 1;
				showShortToast("关闭震动");
			}
			GainToken.Sava(getApplicationContext(), "bt_type", bt_type);
			break;

		case R.id.rela_updatePwd:
			startActivity(UpdatePwdActivity.class);
			break;

		case R.id.rela_clear:
			// The confirmation dialog's answer comes back as a message to myHandler.
			View view = View.inflate(this, R.layout.back_dialog, null);
			dialog.showExitGroup(view, 1);
			break;

		case R.id.rela_about:
			startActivity(AboutActivity.class);
			break;
		case R.id.btn_exit:
			exit();
			break;

		}
	}

	/**
	 * 清除文件
	 */
	public void clearFile() {
		// One timestamp serves as the cutoff for both the query and the delete, so the rows
		// removed match the files just deleted.
		long time = System.currentTimeMillis();
		audioBean = AudioBean.getInstance(SettingActivity.this);
		List<String> mlist = audioBean.queryNotAll(time);
		for (String path : mlist) {
			if (path != null && !"".equals(path)) {
				File file = new File(path);
				if (file.exists()) {
					Constant.deleteFile(file);
				}
			}
		}
		audioBean.deleteNotAll(time);
	}

	/**
	 * 退出登录的Dialog
	 */
	@SuppressWarnings("deprecation")
	public void exit() {
		View view = View.inflate(this, R.layout.exit_system, null);
		dialog.showExit(view);
	}
}

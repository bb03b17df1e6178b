/*
 * Registers a new account or resets a password for the phone number passed in the launching
 * intent, using the password and six-digit SMS code the user types. The intent's "type" extra
 * chooses the mode, the screen title and the purpose value sent when a new code is requested. A
 * background thread posts the form to the API and reports back through the shared Handler, whose
 * message codes pick the toast and the next screen. A Timer also counts down the "get code again"
 * link once per second through the same Handler.
 */
package cn.tornerio.kido.activity;

import cn.tornerio.kido.util.Constant;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.KickingUserHttp;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.util.CommonUtils;
import cn.tornerio.kido.util.ExitApplication;
import cn.tornerio.kido.util.JSONTools;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SetPassWordActivity extends BaseActivity {
	@ViewInject(R.id.btn_queding)
	Button btn_queding;
	@ViewInject(R.id.edi_password)
	EditText edi_password;
	@ViewInject(R.id.edi_yanzheng)
	EditText edi_yanzheng;

	@ViewInject(R.id.imageView_eye)
	ImageView imageView_eye;
	@ViewInject(R.id.imageView_left)
	ImageView imageView_left;
	// 手机号码
	private String phone;
	/**
	 * Current countdown task. A cancelled TimerTask cannot be scheduled again, so each resend
	 * creates a new one.
	 */
	private MytimerTask task;
	@ViewInject(R.id.TextView1)
	TextView textView1;
	@ViewInject(R.id.text_setPwd_phone)
	TextView text_setPwd_phone;
	@ViewInject(R.id.text_time)
	TextView text_time;
	private Timer timer;

	/**
	 * Purpose value sent with a code request: "find" for a reset, "register" otherwise. It stays
	 * empty if the intent has no extras.
	 */
	private String regist="";

	private CustomProgressDialog progressDialog = null;

	/**
	 * Also selects the endpoint in MyThread and the success message (2 or 12).
	 */
	int type = 0;// 0：设置密码 1：重置密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_password);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
	}

	@OnClick(R.id.btn_queding)
	public void btnQueding(View v) {
		// Trimmed, so surrounding spaces don't count toward the six-character minimum.
		String pwd = edi_password.getText().toString().trim();
		if(pwd.length()<6){
			showShortToast("密码位数不正确");
		}else{
			if (!CommonUtils.isFastDoubleClick(5000)) {
				// A code of the wrong length disables the confirm button until a field watcher
				// sees new text and enables it again.
				if (IsVerification() == false) {// 验证码位数不正确
					btn_queding.setEnabled(false);
				} else {
					startProgressDialog();
					MyThread mt = new MyThread();
					mt.start();
				}
			}
		}
	}

	@OnClick(R.id.imageView_left)
	public void imageViewLeft(View v) {
		finish();
	}

	@OnClick(R.id.imageView_eye)
	public void imageViewEye(View v) {
		showOrHidePassword(edi_password, imageView_eye);
	}


	@OnClick(R.id.text_time)
	public void textTime(View v) {
		// Value 10 is passed along with the handler. Case 10 of the handler restarts the countdown
		// and disables this link.
		if (CommonUtils.isFastDoubleClick(5000) == false) {
			KickingUserHttp.getYanZhengMa(phone, regist,
					handler, 10);
		}
	}

	public void startProgressDialog() {
		// Created lazily and set back to null on stop, so each load gets a fresh dialog.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void init() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			phone = bundle.getString("phone");
			// Unboxes the extra, so a bundle without an Integer "type" throws here.
			type = (Integer) bundle.get("type");
			if (type == 1) {
				textView1.setText("重置密码");
				regist = "find";
			} else {
				textView1.setText("设置密码");
				regist = "register";
			}
		}
		task = new MytimerTask();
		timer = new Timer();
		// Runs as soon as the screen opens, so the resend link stays disabled until the first
		// countdown ends.
		timer.schedule(task, 1000, 1000);
		text_time.setEnabled(false);
		// Both watchers set the confirm button from their own field only, so the latest edit
		// decides. For example, typing a password while the code field is empty still enables the
		// button.
		edi_yanzheng.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (edi_yanzheng.getText().toString().trim().equals("")) {
					btn_queding.setEnabled(false);
					btn_queding
							.setBackgroundResource(R.drawable.all_buttons);

				} else {
					btn_queding.setEnabled(true);
					btn_queding.setBackgroundResource(R.drawable.login_blue_selector);
				}
			}
		});
		text_setPwd_phone.setText(phone);
		edi_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (edi_password.getText().toString().trim().equals("")) {
					btn_queding.setEnabled(false);
					btn_queding
							.setBackgroundResource(R.drawable.all_buttons);

				} else {
					btn_queding.setEnabled(true);
					btn_queding.setBackgroundResource(R.drawable.login_blue_selector);
				}
			}
		});
	}

	/**
	 * 注册验证数据
	 * 
	 * @return false：验证码不是6位 ， true：验证码为6位
	 */
	public boolean IsVerification() {
		String captcha = edi_yanzheng.getText().toString().trim();
		boolean bl = true;
		// 验证码
		if (captcha.length() != 6) {
			showShortToast("验证码不正确");
			return bl = false;
		}
		return bl;
	}

	class MyThread extends Thread {
		public void run() {
			try {
				String pwd = edi_password.getText().toString().trim();
				String codes = edi_yanzheng.getText().toString().trim();
				String path = "";
				// Type 0 registers; any other value resets the password.
				if (type == 0) {
					path = Constant.API + "/user/register?phone=" + phone;
				} else {
					path = Constant.API + "/user/password/reset?phone=" + phone;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("password", pwd);
				params.put("captcha", codes);
				JSONObject object = JSONTools.getJSONObject(path, 5000, "POST",
						params);
				// Code 0 means success: a registration sends its token as message 2 and a reset
				// sends 12. Other server codes pass through as the message value, so 40003 and
				// 40007 get their own toasts and the rest fall to the default case.
				int code = object.getInt("code");
				if (code == 0) {
					if (type == 0) {
						handler.sendMessage(handler.obtainMessage(2, object.getString("token")));
					} else {
						handler.sendMessage(handler.obtainMessage(12));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(code));
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(3));
			}
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			case 2:
				stopProgressDialog();
				showShortToast("注册成功");
				// The same token is stored under both "reToken" and "token", and the password is
				// saved twice, through saveUser and through Sava.
				GainToken.Sava(getApplicationContext(), "reToken",
						String.valueOf(msg.obj));
				GainToken.Sava(getApplicationContext(), "token",String.valueOf(msg.obj));
				GainToken.saveUser("pwd",edi_password.getText().toString().trim(),getApplicationContext());
				String pwd = edi_password.getText().toString().trim();
				GainToken.Sava(getApplicationContext(), "pwd", pwd);
				startActivity(SetPersonalActivity.class);
				break;
			case 40003:
				stopProgressDialog();
				showShortToast("用户已注册");
				break;
			case 3:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			case 40007:
				stopProgressDialog();
				showShortToast("验证码输入有误");
				break;
			case 12:
				stopProgressDialog();
				showShortToast("密码修改成功");
				startActivity(LoginInfoActivity.class);
				break;
			case 10:
				// The timer is null after onDestroy, so a late reply schedules nothing.
				if (timer != null) {
					task = new MytimerTask();
					timer.schedule(task, 1000, 1000);
				}
				text_time.setBackgroundResource(R.drawable.time_box);
				text_time.setEnabled(false);
				showShortToast("验证码已发送");
				break;
			case 1:// 设置时间
				// Holds the value the task has just decremented, so the first tick shows 59.
				int k = (int) msg.obj;
				String sTime = "重新获取" + "  " + k;
				text_time.setText(sTime);
				// Tests the field, not k. On the sixtieth tick index reaches 0, the label resets
				// and index goes back to 60. Only the task is cancelled, so the Timer stays usable
				// for the next resend.
				if (index <= 0) {
					index = 60;
					text_time.setEnabled(true);
					text_time.setText("重新获取");
					text_time.setBackgroundResource(R.drawable.common_button_normal2x);
					task.cancel();
				}
				break;
			default:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Cancelling the Timer drops any pending tick. Setting it to null stops case 10 from
		// scheduling a new task.
		timer.cancel();
		timer = null;
		super.onDestroy();
	}

	/**
	 * Seconds left on the countdown. The Timer thread decrements it and the handler resets it to
	 * 60.
	 */
	private int index = 60;

	class MytimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread, so the UI update is passed to the handler as message 1.
			index--;
			handler.sendMessage(handler.obtainMessage(1, index));
		}
	}

}

/*
 * First registration step. It validates a phone number, asks the server for a "register"
 * verification code, and on success stores the phone and opens the password screen with type 0.
 * The next button is enabled only while the trimmed input is 11 characters, and a tap still runs
 * isMobileNO before any request. While a request runs, the progress dialog shows and the button is
 * disabled; the handler always dismisses the dialog and re-enables the button before acting on the
 * result code.
 */
package cn.tornerio.kido.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.KickingUserHttp;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 注册第一步：输入手机号获取验证码，然后进入 SetPassWordActivity（type 0）设置密码。
 */
public class PhoneVerificationActivity extends BaseActivity {

	@ViewInject(R.id.edi_phone)
	EditText edi_phone;

	@ViewInject(R.id.Image_phone_exit)
	ImageView Image_phone_exit;

	@ViewInject(R.id.btn_phone_next)
	Button btn_phone_next;

	private CustomProgressDialog progressDialog = null;

	private String phone;

	@OnClick(R.id.rela_back)
	public void relaBack(View v) {
		finish();
	}

	@OnClick(R.id.Image_phone_exit)
	public void imagePhoneExit(View v) {
		edi_phone.setText("");
	}

	@OnClick(R.id.text_service)
	public void textService(View v) {
		startActivity(RegisterServiceActivity.class);
	}

	@OnClick(R.id.text_conceal)
	public void textConceal(View v) {
		startActivity(RegisterConcealActivity.class);
	}

	@OnClick(R.id.btn_phone_next)
	public void btnPhoneNext(View v) {
		phone = edi_phone.getText().toString().trim();
		// isMobileNO can reject text that passed the 11-character check, in which case no request
		// is sent.
		if (!isMobileNO(phone)) {
			showLongToast("手机格式输入有误!");
		} else {
			startProgressDialog();
			// Prevents duplicate code requests while waiting; re-enabled in the handler for every
			// outcome.
			btn_phone_next.setEnabled(false);
			// Reply code 1 means the code was sent; other what values carry a server or error
			// code.
			KickingUserHttp.getYanZhengMa(phone, "register", handler, 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_verification);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
	}

	@Override
	protected void init() {
		edi_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				String text = edi_phone.getText().toString().trim();
				// INVISIBLE hides the clear icon without giving up its space when the field is
				// empty.
				Image_phone_exit.setVisibility(text.equals("") ? View.INVISIBLE : View.VISIBLE);
				// 11位号码才能获取验证码
				if (text.length() != 11) {
					btn_phone_next.setEnabled(false);
					// The grey background goes with the disabled state and the blue selector with
					// the enabled one.
					btn_phone_next.setBackgroundResource(R.drawable.all_buttons);
				} else {
					btn_phone_next.setEnabled(true);
					btn_phone_next.setBackgroundResource(R.drawable.login_blue_selector);
				}
			}
		});
	}

	public void startProgressDialog() {
		// Created lazily and reused until stopProgressDialog discards it; the next request builds
		// a new one.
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

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			stopProgressDialog();
			btn_phone_next.setEnabled(true);
			switch (msg.what) {
			case 1:
				// 记下注册中的手机号：设置密码、个人资料和自动登录都按它存取
				GainToken.SavaPhone(phone, getApplicationContext());
				GainToken.Sava(getApplicationContext(), "phone", phone);
				GainToken.saveUser("phone", phone, getApplicationContext());
				showShortToast("验证码已发送");
				Bundle bundle = new Bundle();
				// Type 0 tells SetPassWordActivity that this is a new registration.
				bundle.putInt("type", 0);
				bundle.putString("phone", phone);
				startActivity(SetPassWordActivity.class, bundle);
				break;
			case 40003:
				showShortToast("该手机号已注册");
				break;
			case -1:
				showShortToast("系统繁忙");
				break;
			// Any unlisted code, including unexpected server codes, is reported as a network
			// timeout.
			default:
				showShortToast("网络超时");
				break;
			}
		}
	};
}

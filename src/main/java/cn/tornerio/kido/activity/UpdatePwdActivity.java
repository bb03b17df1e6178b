/*
 * Changes the password. It checks the three fields locally, sends the old and new passwords with
 * the saved token, and on success stores the new password for automatic login. An expired token
 * (40008) triggers a re-login; its reply, code 1 with the new token, resends the same request. The
 * dialog stays up through that retry.
 */
package cn.tornerio.kido.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.KickingUserHttp;
import cn.tornerio.kido.dialog.CustomProgressDialog;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 修改密码：原密码、新密码、确认新密码
 */
public class UpdatePwdActivity extends BaseActivity {

	@ViewInject(R.id.edi_oldPwd)
	EditText edi_oldPwd;
	@ViewInject(R.id.edi_newPwd)
	EditText edi_newPwd;
	@ViewInject(R.id.edi_againPwd)
	EditText edi_againPwd;

	private String token;
	private String oldPwd;
	private String newPwd;

	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_pwd);
		ViewUtils.inject(this);
		init();
	}

	@Override
	protected void init() {
		token = GainToken.Get(getApplicationContext(), "token");
	}

	@OnClick(R.id.rela_back)
	public void relaBack(View v) {
		finish();
	}

	@OnClick(R.id.btn_updatePwd)
	public void btnUpdatePwd(View v) {
		oldPwd = edi_oldPwd.getText().toString().trim();
		newPwd = edi_newPwd.getText().toString().trim();
		String again = edi_againPwd.getText().toString().trim();
		// Checks stop at the first failure; e.g. a new password "abc12" fails the length check
		// before the two entries are compared.
		if ("".equals(oldPwd)) {
			showShortToast("原密码不能为空");
		} else if (newPwd.length() < 6) {
			showShortToast("新密码不能少于6位");
		} else if (!newPwd.equals(again)) {
			showShortToast("两次输入的密码不一致");
		} else {
			startProgressDialog();
			KickingUserHttp.updatePwd(token, oldPwd, newPwd, handler);
		}
	}

	public void startProgressDialog() {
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
			switch (msg.what) {
			case 0:
				stopProgressDialog();
				// 自动登录用新密码
				GainToken.saveUser("pwd", newPwd, getApplicationContext());
				GainToken.Sava(getApplicationContext(), "pwd", newPwd);
				showShortToast("密码修改成功");
				finish();
				break;
			case 40008:// token 过期，重新登录后再提交
				ConverstationBean.againLogin(UpdatePwdActivity.this, handler, 1);
				break;
			case 1:
				token = (String) msg.obj;
				// oldPwd and newPwd still hold the values from the tap, so the retry sends exactly
				// the same request.
				KickingUserHttp.updatePwd(token, oldPwd, newPwd, handler);
				break;
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			case 100:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			// Any other reply code is reported as a wrong old password.
			default:
				stopProgressDialog();
				showShortToast("原密码错误");
				break;
			}
		}
	};
}

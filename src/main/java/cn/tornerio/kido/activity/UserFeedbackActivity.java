/*
 * Sends the trimmed feedback text with the saved token and closes on success. An expired token
 * (40008) starts a re-login; its reply, code 1 carrying the new token, resends the stored content.
 * The progress dialog stays visible until a final outcome arrives.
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
 * 意见反馈
 */
public class UserFeedbackActivity extends BaseActivity {

	@ViewInject(R.id.edi_feedback)
	EditText edi_feedback;

	private String token;
	private String content;

	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_feedback);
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

	@OnClick(R.id.btn_feedback)
	public void btnFeedback(View v) {
		content = edi_feedback.getText().toString().trim();
		// Whitespace-only input is rejected too, because it is trimmed first.
		if ("".equals(content)) {
			showShortToast("反馈内容不能为空");
		} else {
			startProgressDialog();
			KickingUserHttp.feedBack(token, content, handler);
		}
	}

	public void startProgressDialog() {
		// Built once per submission and discarded by stopProgressDialog, so a later tap creates a
		// new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在提交...");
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
				showShortToast("提交成功，感谢您的反馈");
				finish();
				break;
			case 40008:// token 过期，重新登录后再提交
				ConverstationBean.againLogin(UserFeedbackActivity.this, handler, 1);
				break;
			case 1:
				// The new token is kept for any later submission from this screen.
				token = (String) msg.obj;
				KickingUserHttp.feedBack(token, content, handler);
				break;
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			case 100:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			default:
				// Unlisted codes show a generic failure and leave the text in place for another
				// try.
				stopProgressDialog();
				showShortToast("提交失败");
				break;
			}
		}
	};
}

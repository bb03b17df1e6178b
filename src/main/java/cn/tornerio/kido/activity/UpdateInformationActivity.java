/*
 * Edits a display name: type 0 (the default) renames the user and type 1 renames the current
 * group. The trimmed input is checked for emptiness and width, then submit() sends the matching
 * request. On success the handler stores the name locally and returns it to the caller. On an
 * expired-token reply it logs in again, takes the new token from the reply and calls submit() once
 * more, keeping the progress dialog up throughout.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.GroupMembershipHttp;
import cn.tornerio.kido.bean.HeadToSubmit;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.entity.GroupMessaging;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 修改名称：type 0 为自己的昵称，type 1 为群名称。保存成功后把新名称以 "name" 返回。
 */
public class UpdateInformationActivity extends BaseActivity {

	@ViewInject(R.id.text_update_title)
	TextView text_update_title;

	@ViewInject(R.id.edi_update_name)
	EditText edi_update_name;

	private int type = 0;// 0：昵称 1：群名称
	private String name;
	private String token;
	private String phone;
	private GroupMessaging group;

	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_information);
		ViewUtils.inject(this);
		init();
	}

	@Override
	protected void init() {
		type = getIntent().getIntExtra("type", 0);
		// Read once here; the token is replaced after each re-login.
		token = GainToken.Get(getApplicationContext(), "token");
		phone = GainToken.Get(getApplicationContext(), "phone");
		if (type == 1) {
			text_update_title.setText("修改群名称");
		}
		// An optional current name is prefilled with the cursor at its end.
		String nickname = getIntent().getStringExtra("nickname");
		if (nickname != null) {
			edi_update_name.setText(nickname);
			edi_update_name.setSelection(edi_update_name.getText().length());
		}
	}

	@OnClick(R.id.rela_back)
	public void relaBack(View v) {
		finish();
	}

	@OnClick(R.id.Image_update_exit)
	public void imageUpdateExit(View v) {
		edi_update_name.setText("");
	}

	@OnClick(R.id.text_update_save)
	public void textUpdateSave(View v) {
		name = edi_update_name.getText().toString().trim();
		if (name.length() <= 0) {
			showShortToast("名称不能为空");
		} else if (!isNickNameNO(name)) {
			showShortToast("名称不能大于10个字节");
		} else {
			startProgressDialog();
			submit();
		}
	}

	/**
	 * 提交新名称
	 */
	public void submit() {
		if (type == 1) {
			// Re-read on every submit, including retries, and kept in the field for the success
			// branch.
			group = GroupBean.getInstance(getApplicationContext()).query();
			// Success comes back as 6.
			GroupMembershipHttp.setGroupName(name, group.getGroupId(), token,
					group.getBirthday(), handler, 6);
		} else {
			// 身份不变，随昵称一起提交
			String identity = UserBean.getInstance(getApplicationContext())
					.query(phone).getIdentity();
			// Success comes back as 3.
			HeadToSubmit.commitID(token, name, identity, handler);
		}
	}

	/**
	 * 昵称宽度：汉字算2，其余按字节数，不超过10（与 SetPersonalActivity 相同）
	 */
	public boolean isNickNameNO(String nickName) {
		int width = 0;
		for (char c : nickName.toCharArray()) {
			// getBytes uses the platform charset (UTF-8 on Android), so a Chinese character is 3
			// bytes and counts 2. E.g. "ab中文" measures 1 + 1 + 2 + 2 = 6 and passes, while six
			// Chinese characters measure 12 and fail.
			int length = String.valueOf(c).getBytes().length;
			width = width + (length == 3 ? 2 : length);
		}
		return width <= 10;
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

	/**
	 * 3：昵称已保存；6：群名称已保存；50、30：token 过期，重新登录后（51、31）再提交
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// Writes the new nickname onto the stored user row for this phone.
				UserBean.getInstance(getApplicationContext()).updateHead(null, name, null, phone);
				back();
				break;
			case 6:
				// Renames the group cached by submit() and writes it back, then updates the group
				// name on user records with this group id.
				group.setGroupName(name);
				GroupBean.getInstance(getApplicationContext()).insert(group);
				UserBean.getInstance(getApplicationContext()).updateGroupName(name, group.getGroupId());
				back();
				break;
			case 50:
				ConverstationBean.againLogin(UpdateInformationActivity.this, handler, 51);
				break;
			case 30:
				ConverstationBean.againLogin(UpdateInformationActivity.this, handler, 31);
				break;
			case 51:
			case 31:
				// The fresh token replaces the old one so the retried request uses it.
				token = (String) msg.obj;
				submit();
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
				// Any unlisted code dismisses the dialog and keeps the screen open for another
				// try.
				stopProgressDialog();
				showShortToast("修改失败");
				break;
			}
		}
	};

	/**
	 * 修改成功，返回新名称
	 */
	public void back() {
		stopProgressDialog();
		showShortToast("修改成功");
		Intent intent = new Intent();
		intent.putExtra("name", name);
		// The caller gets RESULT_OK with the trimmed name under "name"; leaving through the back
		// bar sets no result.
		setResult(RESULT_OK, intent);
		finish();
	}
}

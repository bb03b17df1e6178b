/*
 * Looks up a group by the text typed into edit_phones, or opens CaptureActivity with type 3 to
 * find one another way. imageViewFind shows a progress dialog and asks GroupMembershipHttp for the
 * group using the stored token, with 0 as the success code. The handler closes the dialog for
 * every reply. A 0 reply is turned into a GroupMessaging and passed, together with its id, to
 * GroupMessagingShowActivity. The codes 100, -1 and 40061 each show their own message.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupMembershipHttp;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.filck.CaptureActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class AddLanguageActivity extends BaseActivity {

	@ViewInject(R.id.edit_phones)
	EditText edit_phones;

	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_language);
		ViewUtils.inject(this);
	}

	@Override
	protected void init() {

	}

	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();

	}

	/**
	 * 关闭dialog
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Dropping the reference makes the next startProgressDialog create a new dialog rather
			// than reshowing the dismissed one.
			progressDialog = null;
		}
	}

	@OnClick(R.id.imageView_find)
	public void imageViewFind(View v) {
		startProgressDialog();
		// The text is trimmed but not checked, so an empty query is still sent to the server.
		String phone = edit_phones.getText().toString().trim();
		String token = GainToken.Get(getApplicationContext(), "token");
		GroupMembershipHttp.getGroupMessaging(phone, token, handler, 0);
	}

	@OnClick(R.id.imageView_left)
	public void imageViewLeft(View v) {
		this.finish();
	}

	@OnClick(R.id.rela_findLanguage)
	public void rela_findLanguage(View v) {
		Intent intent = new Intent(AddLanguageActivity.this, CaptureActivity.class);
		intent.putExtra("type", 3);
		startActivity(intent);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				stopProgressDialog();
				// msg.obj is expected to be the JSON reply object; getGroup turns it into the
				// GroupMessaging that is serialized into the extras.
				GroupMessaging group = GroupMembershipHttp.getGroup((JSONObject) msg.obj);
				Intent mIntent = new Intent(AddLanguageActivity.this, GroupMessagingShowActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("group", group);
				mBundle.putString("groupId", group.getGroupId());
				mIntent.putExtras(mBundle);
				startActivity(mIntent);
				break;
			case 100:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			case 40061:
				stopProgressDialog();
				showShortToast("用户不是群主");
				break;
			// Every other what value, including unlisted server codes, is reported as the group
			// not existing.
			default:
				stopProgressDialog();
				showShortToast("没有此群");
				break;
			}
		};
	};
	
}

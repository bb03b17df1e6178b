/*
 * Lets a group member invite someone by phone number: the typed number is looked up on the server
 * with the stored token, and a found user is parsed from the JSON reply and passed, with the group
 * id and phone, to InvitesShowInfoActivity. When the lookup returns code 11 the handler logs in
 * again, receives the new token as code 12 and repeats the same lookup.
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
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitesPhoneActivity extends BaseActivity {
	@ViewInject(R.id.editText_invPhone)
	EditText editText_invPhone;

	String token;
	String phone;
	String groupId;
	private CustomProgressDialog progressDialog = null;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invites_member);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();

	}

	// 点击返回
	@OnClick(R.id.rela_back2)
	public void relaBack2(View v) {
		finish();
	}

	// 从通讯录选择号码
	@OnClick(R.id.rela_invitesAddress)
	public void relaInvitesAddress(View v) {
		// 处理跳转到下一个页面
		Intent intent = new Intent(this, AddressBookActivity.class);
		startActivityForResult(intent, 200);
	}

	// 跳转到显示和判断数据
	@OnClick(R.id.imageView_invites)
	public void imageViewInvites(View v) {
		// 获取编辑框手机号进行判断
		phone = editText_invPhone.getText().toString().trim();
		// Input is trimmed first, so a blank field counts as empty and shows a prompt instead of
		// sending a request.
		if (phone == "" || phone.length() <= 0) {
			showShortToast("请输入对方号码");
		} else {
			// 调用http查看用户和是否在数据库中正常的话跳转
			UserBean.getInvitesUser(phone, token, handler, 0);
			// The dialog starts after the request is issued; the handler's result cases stop it.
			startProgressDialog();
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected void init() {
		// 获取传值进行加载
		Intent intent = getIntent();
		// The extra key is read as gourpId, so the starting intent must use that exact spelling or
		// groupId stays null.
		groupId = intent.getExtras().getString("gourpId");
		token = GainToken.Get(this, "token");
	}

	// 处理数据
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙！");
				break;
			case 11:// 超时操作
					// 调用获取toke 的方法
				ConverstationBean.againLogin(InvitesPhoneActivity.this,
						handler, 12);
				break;
			case 0:
				// 释放进度对话框
				stopProgressDialog();
				try {
					// msg.obj is the JSON reply as a string; if it does not parse, the stack trace
					// is printed and no screen opens.
					JSONObject ob = new JSONObject(((String) (msg.obj)));
					// 解析json得到user
					User user = analysisJson(ob);
					Intent mIntent = new Intent(InvitesPhoneActivity.this,
							InvitesShowInfoActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("User", user);
					mBundle.putString("groupId", groupId);
					mBundle.putString("phone", phone);
					mIntent.putExtras(mBundle);
					startActivity(mIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 12:
				// 获取传过来的token
				token = ((String) msg.obj);
				// 再次执行用户加入群，邀请http的访问
				UserBean.getInvitesUser(phone, token, handler, 0);
				break;
			case 40060:// 邀请查询不到该用户
				stopProgressDialog();
				showShortToast("没有此用户！");
				break;

			// Every unlisted code, including other server errors, is shown as a network timeout.
			default:
				showShortToast("网络超时");
				stopProgressDialog();
				break;

			}

		}
	};

	/*
	 * 将json串中的昵称、身份和头像取出放入user中
	 */
	public User analysisJson(JSONObject json) {
		// All three keys are read before any setter runs, so if nickname, identity or headImg is
		// missing, getString throws, the exception is dropped and a User with none of the three
		// fields set is returned.
		User user = new User();
		try {
			String nickname = json.getString("nickname");
			String identity = json.getString("identity");
			String headImg = json.getString("headImg");
			user.setNickname(nickname);
			user.setIdentity(identity);
			user.setHeadImg(headImg);
		} catch (Exception e) {
		}
		return user;

	}

}

/*
 * Login screen that pre-fills the saved phone and password, checks that neither is empty, and
 * starts a token request whose result comes back to the handler as message 0. On success the
 * handler saves the credentials and token, may request news since the last stored item (message
 * 5), and requests the user profile (message 10). If the user has a group it requests the group
 * members (message 11); after that it starts the socket service and opens TabsActivity. The phone
 * and pwd fields, set by checkAll, and token and groupId, set by the handler, carry state between
 * these asynchronous steps. Error codes dismiss the progress dialog and show a toast.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.NewsBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.entity.News;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.service.SocketService;
import cn.tornerio.kido.util.ExitApplication;

import com.baidu.android.pushservice.PushManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

import org.json.JSONObject;

/**
 * 账号登录
 */
public class MainActivity extends BaseActivity {
	@ViewInject(R.id.ediText_phones)
	EditText ediText_phones;

	@ViewInject(R.id.Image_activation_exit)
	RelativeLayout Image_activation_exit;

	@ViewInject(R.id.ediText_password)
	EditText ediText_password;

	@ViewInject(R.id.image_main_eye)
	RelativeLayout image_main_eye;

	@ViewInject(R.id.image_main_eyes)
	ImageView image_main_eyes;

	public static SocketService socketService = null;
	/**
	 * Filled by checkAll just before the login request and read later by the handler, so they hold
	 * the values the request was made with.
	 */
	String phone = "";
	String pwd = "";
	/**
	 * Password text captured in beforeTextChanged so afterTextChanged can tell how many characters
	 * one edit removed.
	 */
	private String oldString;
	private CustomProgressDialog progressDialog = null;
	private NewsBean newsBean;
	/**
	 * token is set by message 0 and groupId by message 10; the calls for messages 10 and 11 read
	 * them afterwards.
	 */
	private String token, groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Registers with ExitApplication so that the exit() call after the group download (message
		// 11) also closes this screen.
		ExitApplication.getInstance().addActivity(this);

		// Injection must run before init(), which uses the injected views.
		ViewUtils.inject(this);
		init();

	}

	@OnClick(R.id.image_main_eye)
	public void imageMainEye(View v) {

		showOrHidePassword(ediText_password, image_main_eyes);

	}

	@OnClick(R.id.imageView_left)
	public void imageViewLeft(View v) {

		finish();

	}

	@OnClick(R.id.Image_activation_exit)
	public void ImageActivationExit(View v) {

		ediText_phones.setText("");

	}

	@OnClick(R.id.text_login)
	public void btnLogin(View v) {

		btnLogin();

	}

	@OnClick(R.id.text_forgetPwd)
	public void textForgetPwd(View v) {

		startActivity(FindPwdActivity.class);

	}

	@Override
	protected void init() {
		/** 隐藏-和显示内容 */
		newsBean = NewsBean.getInstance(getApplicationContext());
		// These are the values saved by saveUser after the last successful login.
		ediText_phones.setText(GainToken.getUser(getApplicationContext(),
				"phone"));
		ediText_password.setText(GainToken.getUser(getApplicationContext(),
				"pwd"));

		ediText_phones.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				String s = ediText_phones.getText().toString().trim();

				// The clear button shows only while the phone field has focus and holds non-blank
				// text; losing focus always hides it.
				if (hasFocus) {
					if (s.length() > 0) {
						Image_activation_exit.setVisibility(View.VISIBLE);
					} else {
						Image_activation_exit.setVisibility(View.INVISIBLE);
					}
				} else {
					Image_activation_exit.setVisibility(View.INVISIBLE);
				}

			}
		});

		ediText_phones.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Runs on every edit whatever the focus, so typing into an empty field shows the
				// button and deleting the last character hides it.
				if (ediText_phones.getText().toString().trim().equals(""))
					Image_activation_exit.setVisibility(View.INVISIBLE);
				else
					Image_activation_exit.setVisibility(View.VISIBLE);
			}
		});

		/**
		 * 删除一个字符时清空整个密码
		 */
		ediText_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				oldString = s.toString();

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Deleting exactly one character wipes the whole password, e.g. "abcd" to "abc"
				// gives 1 and clears it. Pasting or removing two at once does not. The setText("")
				// here fires the watcher again ("abc" to "" gives 3), so it does not loop.
				int removed = oldString.length() - s.toString().length();
				if (removed == 1) {
					ediText_password.setText("");

				}
			}
		});
	}

	/**
	 * 登陆事件
	 */
	public void btnLogin() {

		// Runs only when both fields are non-empty; the result arrives asynchronously as message 0
		// or an error code on the handler.
		if (checkAll()) {
			startProgressDialog();
			GainToken.againLogin(phone, pwd, handler, MainActivity.this, 0);
		}
	}

	/**
	 * 判断输入项是否符合
	 */
	public boolean checkAll() {

		// Checks the phone before the password, so only one toast shows; both trimmed values are
		// kept in fields for the handler.
		boolean flag = false;
		phone = ediText_phones.getText().toString().trim();
		pwd = ediText_password.getText().toString().trim();

		if ("".equals(phone)) {
			showShortToast("手机号码不能为空");
		} else if ("".equals(pwd)) {
			showShortToast("密码不能为空");
		} else {
			flag = true;
		}
		return flag;
	}

	/** 开启进度条 */
	public void startProgressDialog() {
		// The dialog is created lazily, and stopProgressDialog nulls it, so each login after a
		// failure builds a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	/** 关闭进度条 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 显示的handler。
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 login ok, 5 news list, 10 user info, 11 group members, 18 pushed
			// news; -1, 100, 40004 and any other code are failures.
			switch (msg.what) {
			case 0:
				token = (String) msg.obj;
				Log.i("Mytest", "登入-------》token");

				GainToken.SavaPhone(phone, MainActivity.this);
				YuDouApp.Instance().setUnMessage(
						GainToken.GetLong(getApplicationContext(),
								"MessageIndex")
				);
				YuDouApp.Instance().setUnReadNews(
						GainToken.GetLong(getApplicationContext(), "newsIndex"));
				long ts_type = GainToken.GetLong(getApplicationContext(),
						"ts_type");
				// News is fetched only when the stored ts_type is 0, starting from the time of the
				// newest stored item for this phone; its reply is message 5.
				if (0 == ts_type) {
					String createDate = newsBean.queryLastTime(phone);
					long lastTimeStamp = NewsBean.getLongTimeStamp(createDate);
					NewsBean.getNewsHttp(
							token,
							lastTimeStamp,
							handler,
							5);
				}
				// Passes this handler, so the profile reply comes back as message 10; the dialog
				// stays up until that chain ends.
				GainToken.getUserInFo(token, this, 10);
				// Saves the token and phone for other screens and the credentials used to pre-fill
				// this form next time.
				GainToken.Sava(MainActivity.this, "token", token);
				GainToken.Sava(getApplicationContext(), "phone", phone);
				GainToken.saveUser("phone", phone, getApplicationContext());
				GainToken.saveUser("pwd", pwd, getApplicationContext());
				PushManager.startWork(getApplicationContext(),
						0,
						"YOUR_BAIDU_PUSH_API_KEY");
				break;
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			case 100:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			case 40004:// 帐号或者密码错误
				stopProgressDialog();
				showShortToast("帐号或者密码错误");
				break;
			// Stores each downloaded news item; the dialog is left open because the profile chain
			// still ends the login.
			case 5:
				JSONObject objects = (JSONObject) msg.obj;
				List<News> list = NewsBean.jsonNewsMessage(objects,
						MainActivity.this, this);
				int total = list.size();
				Log.i("Mytest", "下载了---》" + total);

				for (int i = 0; i < total; i++) {
					News news = list.get(i);
					newsBean.insert(news);

				}
				break;
			// 下载好友和群的接口的回调
			case 10:
				JSONObject object = (JSONObject) msg.obj;
				// Replaces the stored user: the table is cleared first so only the logged-in user
				// remains before the insert.
				User us = GainToken.addDB(object, phone, MainActivity.this);
				UserBean userBean = UserBean.getInstance(MainActivity.this);
				userBean.delete();
				userBean.insert(us);
				// With a group, the dialog stays open and the group request continues as message
				// 11. Without one, the service and TabsActivity start here, and exit() is not
				// called.
				if (us.getGourpId() != null) {

					groupId = us.getGourpId();
					GainToken.getGroupInFo(token, us.getGourpId(), this, 11);

				} else {
					Intent intent = new Intent("MySocketService").setPackage(getPackageName());
					startService(intent);
					stopProgressDialog();
					Intent intents = new Intent(MainActivity.this,
							TabsActivity.class);
					intents.putExtra("type", 1);
					startActivity(intents);
				}
				break;
			// 获取群和群头像的信息
			case 11:
				// Inserts each group member, starts the socket service, opens the tabs with type
				// 1, then exit() closes every registered activity, this one included.
				stopProgressDialog();
				JSONObject sj = (JSONObject) msg.obj;
				List<User> lt = GainToken.GroupUserInfO(sj, groupId);
				UserBean userBeans = UserBean
						.getInstance(getApplicationContext());
				for (int i = 0; i < lt.size(); i++) {
					userBeans.insert(lt.get(i));
				}
				Intent intent = new Intent("MySocketService").setPackage(getPackageName());
				startService(intent);
				Intent intents = new Intent(MainActivity.this, TabsActivity.class);
				intents.putExtra("type", 1);
				startActivity(intents);
				ExitApplication.getInstance().exit();
				break;

			// 系统消息和新闻消息的监听方法
			case 18:

				// Bumps both unread counters, then broadcasts action test2 with boat 2, which
				// MessageHomeActivity's receiver handles by refreshing its news badge.
				YuDouApp.Instance().addUnMessage();
				YuDouApp.Instance().addUnReadNews();
				Intent broadcast = new Intent();
				broadcast.putExtra("boat", 2);
				broadcast.setAction("android.intent.action.test2");
				getApplicationContext().sendBroadcast(broadcast);

				News nw = (News) msg.obj;
				newsBean.insert(nw);
				break;
			// Any code not listed above is treated like a timeout.
			default:
				stopProgressDialog();
				Log.i("Mytest", "失败=============》" + msg.what);
				showShortToast("网络超时");
				break;
			}
		}
	};
}

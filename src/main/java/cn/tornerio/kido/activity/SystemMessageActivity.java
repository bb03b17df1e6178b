/*
 * Lists the stored system messages for the current phone and handles replies to them. init clears
 * the unread system counter, loads token, phone and group id, fills the adapter, and registers a
 * receiver that reloads the list on "android.intent.action.test2". The adapter, dialog and network
 * helpers post back to the shared handler, which dispatches on msg.what: 21/31 store the message
 * and re-login, 22/32 send the reply with the fresh token, 10 and 11 rebuild local user and member
 * rows, 8 clears history, and other codes show toasts. onDestroy marks the screen closed and
 * unregisters the receiver.
 */
package cn.tornerio.kido.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.adapter.SystemMessageAdapter;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.SystemMessageBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.dialog.ShowDialog;
import cn.tornerio.kido.entity.SystemMessage;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description:系统消息界面
 */
public class SystemMessageActivity extends BaseActivity {

	private ShowDialog dialog;
	@ViewInject(R.id.imageView_clear)
	Button imageView_clear;
	@ViewInject(R.id.listView_systemMes)
	ListView listView_systemMes;
	public SystemMessageAdapter adapter;
	private CustomProgressDialog progressDialog = null;
	private String phone;
	public List<SystemMessage> lt;
	private SystemMessage sys;
	private String answer;
	private int position;
	private String token;
	private String groupId;
	MyReceivers receiver;

	// 消息监听器
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message closes any progress dialog first; the later calls in some cases find
			// progressDialog null and do nothing.
			stopProgressDialog();
			switch (msg.what) {
			case 0:
				stopProgressDialog();
				// msg.obj is the raw response text; addGroupDB only rewrites the user table when
				// its code is 0.
				addGroupDB(String.valueOf(msg.obj));
				showShortToast("发送成功");

				break;
			case 8:
				// 删除消息记录成功
				lt.clear();
				adapter.notifyDataSetChanged();
				SystemMessageBean.getInstance(SystemMessageActivity.this)
						.deleteSys(phone);
				imageView_clear.setEnabled(false);
				showShortToast("删除成功");
				break;
			case 9:
				dialog.dismiss();
				break;
			case 10:
				// 修改本地数据库
				JSONObject object = (JSONObject) msg.obj;
				// Builds the user from the response, calls delete() before inserting it, and uses
				// its group id to request group info, which returns as case 11.
				User us = GainToken.addDB(object, phone,
						SystemMessageActivity.this);
				UserBean userBean = UserBean
						.getInstance(SystemMessageActivity.this);
				userBean.delete();
				userBean.insert(us);
				groupId = us.getGourpId();
				GainToken.getGroupInFo(token, us.getGourpId(), this, 11);

				break;
			case 11:
				// 添加群成员加入数据库
				JSONObject sj = (JSONObject) msg.obj;
				// Each member parsed for groupId is inserted one by one; duplicates are not
				// checked here.
				List<User> members = GainToken.GroupUserInfO(sj, groupId);
				UserBean userBeans = UserBean.getInstance(getApplicationContext());
				for (int i = 0; i < members.size(); i++) {
					userBeans.insert(members.get(i));
				}
				stopProgressDialog();
				showShortToast("发送成功");
				break;
			case 21:
				// First step of replying to an invite: keep the message, answer and row, log in
				// again, and continue in case 22 with the fresh token.
				Object[] ob = (Object[]) msg.obj;
				sys = (SystemMessage) ob[0];
				answer = (String) ob[1];
				position = (Integer) ob[2];
				ConverstationBean.againLogin(SystemMessageActivity.this,
						handler, 22);
				break;
			case 22:
				token = (String) msg.obj;
				SystemMessageBean.invitesForGroup(token, sys, answer,
						handler, SystemMessageActivity.this, 10, position);
				break;
			case 31:
				// Same pattern as case 21, but the reply continues through applyGroup in case 32,
				// which is given no result code.
				Object[] obs = (Object[]) msg.obj;
				sys = (SystemMessage) obs[0];
				answer = (String) obs[1];
				position = (Integer) obs[2];
				ConverstationBean.againLogin(SystemMessageActivity.this,
						handler, 32);
				break;
			case 32:
				token = (String) msg.obj;
				SystemMessageBean.applyGroup(token, sys, answer,
						handler, SystemMessageActivity.this, position);
				break;
			// These two codes only show toasts, one for a full group and one for a dissolved
			// group.
			case 40064:
				stopProgressDialog();
				showShortToast("群成员已满");
				break;

			case 40065:
				stopProgressDialog();
				showShortToast("群已解散");
				break;
			case 77:
				// This local position hides the field of the same name and is passed to
				// adapter.setIsCons.
				int position = (Integer) msg.obj;
				adapter.setIsCons(position);
				break;

			case 100:
				stopProgressDialog();
				showShortToast("网络超时");
				break;

			// Any other code is reported as a network timeout.
			default:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_message);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		dialog = new ShowDialog(this, handler);

		init();

	}

	@Override
	protected void init() {
		// Marks the screen open and moves its unread system count out of the overall unread total;
		// e.g. 3 system out of 10 unread leaves 0 and 7.
		YuDouApp.Instance().setSystemMessagesClosed(false);
		long unreadSys = YuDouApp.Instance().getUnReadSys();
		YuDouApp.Instance().setUnReadSys(0L);
		YuDouApp.Instance().setUnMessage(YuDouApp.Instance().getUnMessage() - unreadSys);
		token = GainToken.Get(getApplicationContext(), "token");
		phone = GainToken.Get(getApplicationContext(), "phone");
		UserBean userBean = UserBean.getInstance(SystemMessageActivity.this);
		User us = userBean.query(phone);
		// us is used without a null check, so a user row for the stored phone must already exist.
		groupId = us.getGourpId();
		SystemMessageBean bean = new SystemMessageBean(SystemMessageActivity.this);
		lt = bean.query(phone);
		adapter = new SystemMessageAdapter(lt, this, handler, token);
		listView_systemMes.setAdapter(adapter);
		// An empty list starts with the clear button disabled; the receiver re-enables it.
		if (lt.size() <= 0) {
			imageView_clear.setEnabled(false);
		}
		receiver = new MyReceivers();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.test2");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
	}

	public class MyReceivers extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Mytest", "消息广播,,,,,,,,,,,,,");
			SystemMessageBean bean = new SystemMessageBean(SystemMessageActivity.this);
			// Replaces lt with a fresh query, notifies the adapter, hands it the new list through
			// setCopy, and jumps to the first row.
			lt = bean.query(phone);
			adapter.notifyDataSetChanged();
			adapter.setCopy(lt);
			listView_systemMes.setSelection(0);
			imageView_clear.setEnabled(true);

		}

	}

	/**
	 * 返回键
	 * 
	 * @param v
	 */
	@OnClick(R.id.imageView_msgleft)
	public void imageViewLeft(View v) {
		finish();
	}

	/**
	 * 清除通知
	 * 
	 * @param v
	 */
	@OnClick(R.id.imageView_clear)
	public void imageView_clear(View v) {
		View view = View.inflate(this, R.layout.customdialog, null);
		// ShowDialog was built with this activity's handler, so it can report back through
		// handleMessage.
		dialog.showClearSys(view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reverses the setSystemMessagesClosed(false) call made in init.
		YuDouApp.Instance().setSystemMessagesClosed(true);
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	public void startProgressDialog() {
		// Created lazily and reused until stopProgressDialog drops it, so each stop followed by a
		// start builds a new dialog.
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

	public void addGroupDB(String str) {
		// For code 0, delete() is called and one User is inserted per entry of the users array,
		// each tagged with the current groupId. A missing key or bad JSON throws and is only
		// printed, which can leave the table partly refilled.
		try {
			JSONObject jsonObject = new JSONObject(str);
			int code = jsonObject.getInt("code");
			if (code == 0) {
				UserBean bean = UserBean.getInstance(SystemMessageActivity.this);
				bean.delete();

				String users = jsonObject.getString("users");
				JSONArray array = new JSONArray(users);
				for (int i = 0; i < array.length(); i++) {
					JSONObject ob = array.getJSONObject(i);
					User user = new User();
					user.setPhone(ob.getString("phone"));
					user.setUserId(ob.getString("userId"));
					user.setNickname(ob.getString("nickname"));
					user.setGourpId(groupId);
					user.setHeadImg(ob.getString("headImg"));
					user.setIsOwner(ob.getBoolean("isOwner"));
					user.setIdentity(ob.getString("identity"));
					user.setBirthday(ob.getString("birthday"));
					bean.insert(user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

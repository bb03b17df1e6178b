/*
 * Group settings screen that reads the stored group, the current user and all members from local
 * tables and shows the group name and a member grid; getData builds this and runs again when a
 * broadcast asks for a reload. The dialog, the grid adapter and the network calls all get the same
 * Handler, which removes members, clears chat audio and quits or dissolves the group. Codes 18 and
 * 45 make the handler log in again and repeat the quit or the kick with the fresh token kept in
 * the token field.
 */
package cn.tornerio.kido.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.adapter.GridViewGroupAdapter;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.GroupMembershipHttp;
import cn.tornerio.kido.bean.KickingUserHttp;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.dialog.ShowDialog;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.Constant;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class GroupMessageActivity extends BaseActivity {
	private GridViewGroupAdapter adapter;
	@ViewInject(R.id.gridView_chengyuan)
	GridView gridView_chengyuan;

	@ViewInject(R.id.rela_groupName)
	RelativeLayout rela_groupName;
	@ViewInject(R.id.text_groupName)
	TextView text_groupName;
	private GroupBean groupBean;
	private UserBean userBean;
	private CustomProgressDialog progressDialog = null;
	private String phone;
	private String token;
	/**
	 * Set from the current user's row in getData; it decides whether the group name row is
	 * tappable, which exit dialog mode is used and which toast follows a successful quit.
	 */
	boolean isOwner = false;
	MyReceivers receiver;
	@ViewInject(R.id.iamge_yindaoyu)
	ImageView iamge_yindaoyu;

	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_message);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		ExitApplication.getInstance().addChatActivity(this);
		gridView_chengyuan.setSelector(new ColorDrawable(Color.TRANSPARENT));
		init();
	}

	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Works in place by swapping each user whose phone matches with whatever sits at index 0; e.g.
	 * [A, B, C] with C matching becomes [C, B, A], and with several matches the last one ends up
	 * first. Throws when the list is null or empty, or when no phone matches.
	 */
	public static LinkedList<User> checkName(LinkedList<User> users,
			String phone) throws Exception {
		boolean flag = true;
		if (users == null || users.size() <= 0) {
			throw new Exception("集合为空");
		}
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getPhone().equals(phone)) {
				flag = false;
				// 将查到的user中插到第一位
				User temp = users.get(0);
				users.set(0, users.get(i));
				users.set(i, temp);
			}
		}
		if (flag) {
			throw new Exception("集合中查无此人");
		}
		return users;

	}

	@OnClick(R.id.rela_back)
	public void relaBack(View v) {
		finish();
	}

	@OnClick(R.id.rela_groupName)
	public void relaGoupName(View v) {
		String nickname = text_groupName.getText().toString();
		Intent nickIntent = new Intent(GroupMessageActivity.this,
				UpdateInformationActivity.class);
		nickIntent.putExtra("nickname", nickname);
		nickIntent.putExtra("type", 1);
		startActivityForResult(nickIntent, 100);
	}

	@OnClick(R.id.rela_setBackgroud)
	public void relaSetBackgroud(View v) {
		startActivity(SetBackgroudActivity.class);
	}

	@OnClick(R.id.btnExitGroup)
	public void btnExitGroup(View v) {
		View view = View.inflate(this, R.layout.back_dialog, null);
		// isOwner holds the owner flag from getData: mode 2 for the owner, 0 for a member.
		if (isOwner == true) {
			dialog.showExitGroup(view, 2);
		} else {
			dialog.showExitGroup(view, 0);
		}
	}

	@OnClick(R.id.rela_clean)
	public void relaClean(View v) {
		View view = View.inflate(this, R.layout.back_dialog, null);
		dialog.showExitGroup(view, 1);

	}

	@OnClick(R.id.iamge_yindaoyu)
	public void iamge_yindaoyu(View v) {
		iamge_yindaoyu.setVisibility(View.GONE);
	}

	private LinkedList<User> lt;
	User us;
	private User user;
	private AudioBean audioBean;
	@Override
	protected void init() {
		
		// The guide overlay is shown only while the stored yindao3 flag is missing or empty;
		// saving 1 right away keeps it hidden on later visits.
		String yindao3 = GainToken.getUser(GroupMessageActivity.this, "yindao3");
		if (yindao3 == null || "".equals(yindao3)) {
			iamge_yindaoyu.setVisibility(View.VISIBLE);
			GainToken.saveUser("yindao3", "1", getApplicationContext());
		}
		
		// The dialog shares this activity's handler, so its buttons report back through the cases
		// below; it must exist before any click handler uses it.
		dialog = new ShowDialog(this, handler);
		token = GainToken.Get(getApplicationContext(), "token");
		phone = GainToken.Get(getApplicationContext(), "phone");
		audioBean = AudioBean.getInstance(this);
		groupBean = GroupBean.getInstance(this);
		// 调用加载数据的主要方法
		getData();
		// 注册广播接收器
		receiver = new MyReceivers();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.test5");
		// Unregistered in onDestroy; a test5 broadcast with boat=1 makes getData rebuild the
		// screen.
		registerReceiver(receiver, filter);

	}

	// 获取数据
	public void getData() {
		userBean = UserBean.getInstance(this);
		GroupMessaging group = groupBean.query();
		text_groupName.setText(group.getGroupName());
		// 查看此用户是否是群主
		us = userBean.query(phone);
		isOwner = us.getIsOwner();
		if (isOwner!=true) {//若不是群主则不能改群名称
			rela_groupName.setEnabled(false);
		}else {
			rela_groupName.setEnabled(true);
		}

		// 集合中插入用户
		lt = userBean.queryAll();
		// 进行处理 将自己从集合中提出来检索到自己list就往前放，查无此人提出异常
		try {
			// If the list is empty or the current user is absent, the exception is swallowed and
			// lt keeps its queried order.
			lt = checkName(lt, phone);
		} catch (Exception e) {
			// 这里暂时不需要输出异常
		}
		// This local us shadows the field; the entry with id 1 goes at position 0 ahead of the
		// members, so a found current user sits at position 1.
		User us = new User();
		us.setUserId("1");
		lt.addFirst(us);
		adapter = new GridViewGroupAdapter(lt, group, this, isOwner, handler);
		gridView_chengyuan.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so any intent returned under code 100 updates the label.
		if (requestCode == 100 && data != null) {
			String name = data.getStringExtra("name");
			text_groupName.setText(name);
		}
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// obj is [members list, position]: the member is removed from the user and audio
			// tables and from the list the adapter shows, then the grid is redrawn.
			case 0:
				stopProgressDialog();
				Object obj[] = (Object[]) msg.obj;
				List<User> list = (List<User>) obj[0];
				int position = (Integer) obj[1];
				UserBean be = UserBean.getInstance(GroupMessageActivity.this);
				be.delete(list.get(position).getUserId());
				audioBean.delete(list.get(position).getUserId(),phone);
				list.remove(position);
				adapter.refreshUI();
				showShortToast("删除成功");
				break;
			case 18:
				// Logs in again and has the new token delivered as what=19, where the quit request
				// is repeated.
				ConverstationBean.againLogin(GroupMessageActivity.this, this, 19);
				break;
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			case 19:
				token = (String) msg.obj;
				GainToken.Sava(getApplicationContext(), "token", token);
				GroupMembershipHttp.quitGroup(us.getGourpId(), token, handler);
				break;
			case 2001: {
				AudioBean audioBean = AudioBean.getInstance(GroupMessageActivity.this);
				// Deletes each non-empty stored path that exists as a file, then this phone's
				// audio rows, and refreshes the mic screen's adapter when one exists.
				List<String> mlist = audioBean.queryNotShou(phone);
				for (String path : mlist) {
					if(path!=null&&!"".equals(path)){
						File file = new File(path);
						if(file.exists()){
							Constant.deleteFile(file);
						}
					}
				}
				audioBean.deletePhone(phone);
				GroupMessageActivity.this.showShortToast("清除成功");
				if (MicShowActivity.mAdapter!=null) {
					MicShowActivity.mAdapter.configShow();
				}
				break;
			}
			case 2002:
				dialog.dismiss();
				break;
			case 1:// 退群成功
				UserBean userBean = UserBean
						.getInstance(getApplicationContext());
				groupBean = GroupBean.getInstance(getApplicationContext());
				audioBean = AudioBean.getInstance(getApplicationContext());
				// 删除管理的user的表
				userBean.notDeletePhone(phone);
				groupBean.delete();
				audioBean.deletePhone(phone);
				// 释放进度对话框
				stopProgressDialog();
				if (isOwner) {
					showShortToast("解散群成功");
				}else {
				showShortToast("退群成功");}
				finish();
				ExitApplication.getInstance().exitChat();
				break;
			case 4:
				// 退出群
				startProgressDialog();
				GroupMembershipHttp.quitGroup(us.getGourpId(), token, handler);
				break;
			case 5:
				dialog.dismiss();
				break;
			case 45:
				// 保存待踢出的成员后重新获取token
				Object object[] = (Object[]) msg.obj;
				lts = (List<User>) object[0];
				post = (Integer) object[1];
				ConverstationBean.againLogin(GroupMessageActivity.this, this, 46);
				break;
			// Sends the kick with the fresh token and the list and position stored in case 45.
			case 46:
				token = (String) msg.obj;
				KickingUserHttp.KickingUser(token, lts, post, handler);
				break;
			case 100:
				showShortToast("网络超时");
				stopProgressDialog();				
				break;
			default:
				stopProgressDialog();
				showShortToast("操作失败");
				break;
			}
		}
	};
	private ShowDialog dialog;
	/**
	 * post and lts carry the kick target from case 45 to case 46 across the re-login round trip.
	 */
	private int post;
	private List<User> lts;
	
	public class MyReceivers extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only boat=1 reloads; a missing extra reads as 0 and is ignored.
			int boat = intent.getIntExtra("boat", 0);
			if (boat == 1) {
				// 调用加载数据方法
				getData();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}

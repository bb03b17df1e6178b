/*
 * Shows a group that the user may join: init reads the group id and a serialized GroupMessaging
 * from the intent, loads the group's head image asynchronously using the image cache directory and
 * shows the group name. The join button sends an application with the stored token, and the
 * handler turns each result code into a toast, dismissing the progress dialog first.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupMembershipHttp;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.util.AsysncImageLoad;
import cn.tornerio.kido.util.Constant;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

public class GroupMessagingShowActivity extends BaseActivity {

	@ViewInject(R.id.imageView_head)
	ImageView imageView_head;
	@ViewInject(R.id.textView_groupName)
	TextView textView_groupName;

	String groupId;
	String token;
	String phone;
	private CustomProgressDialog progressDialog = null;

	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();

	}

	/**
	 * Does nothing when no dialog exists, which lets every handler case call it whether or not a
	 * dialog was started.
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupmessaging_show);
		ViewUtils.inject(this);
		init();

	}
	@OnClick(R.id.btnAddGroup)
	public void btnAddGroup(View v){
		// 调用 申请加入群的http
		GroupMembershipHttp.applForEnterGroup(groupId, token, handler);
	}
	@Override
	protected void init() {
		// 取出token
		token = GainToken.Get(getApplicationContext(), "token");
		// 获取传值进行加载
		Intent intent = getIntent();
		// init expects the starting intent to carry both a groupId extra and a group extra.
		groupId = intent.getExtras().getString("groupId");
		GroupMessaging groupMess = (GroupMessaging) intent.getSerializableExtra("group");
		String headImage= groupMess.getGroupPath();
		File file = new File(Constant.IMAGES_PATH);
		// The literal string null is treated like an empty path, so the layout's own image stays.
		if (headImage != null && !"".equals(headImage)&&!"null".equals(headImage)) {
			AsysncImageLoad asysncImageLoad = new AsysncImageLoad(file,
					this);
			asysncImageLoad.asyncImageLoad(imageView_head, headImage);
		}
		textView_groupName.setText(groupMess.getGroupName());

	}

	// 处理数据
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 shows a busy message, 0 success, 40064 a full group, 40065 a dissolved group and
			// 100 a timeout; any other code shows a generic failure.
			switch (msg.what) {
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			case 0:// 申请成功
				stopProgressDialog();
				showShortToast("申请成功");
				break;
			case 40064:// 群成员已满
				// 请求加群失败
				stopProgressDialog();// 释放对话框
				showShortToast("群成员已满");
				break;
			case 40065:// 群已解散
				// 请求加群失败
				stopProgressDialog();// 释放对话框
				showShortToast("群已解散");
				break;
			case 100:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			default:
				stopProgressDialog();
				showShortToast("操作失败");
				break;

			}

		}
	};
}

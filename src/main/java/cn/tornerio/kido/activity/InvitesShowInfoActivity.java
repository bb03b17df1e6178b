/*
 * Shows the profile of a user handed over in the launching intent and lets the caller invite that
 * user's phone number into a group. init reads the token, group id, phone and User from the intent
 * and fills the views through changeView. The invite button calls InvitesPhoneBean.Invites, and
 * its result arrives as a code on handler. A 40008 reply starts a re-login that answers with code
 * 11, which stores the fresh token and sends the same invitation again.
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
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.InvitesPhoneBean;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.AsysncImageLoad;
import cn.tornerio.kido.util.CommonUtils;
import cn.tornerio.kido.util.Constant;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

import org.json.JSONObject;

public class InvitesShowInfoActivity extends BaseActivity {

	@ViewInject(R.id.imageView_Head)// 头像
	ImageView imageView_Head;
	@ViewInject(R.id.textView_nickname)
	// 昵称
	TextView textView_nickname;
	@ViewInject(R.id.textView_idNumber)
	// 身份号
	TextView textView_idNumber;
	/**
	 * Group id and phone are set once in init and reused unchanged when code 11 repeats the
	 * invitation.
	 */
	String groupId;
	String token;
	String phone;

	@OnClick(R.id.imageView_left)
	public void imageView_left(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invites_showinfo);

		ViewUtils.inject(this);
		init();
	}

	@Override
	protected void init() {
		token = GainToken.Get(getApplicationContext(), "token");
		Intent intent = getIntent();
		Bundle bun = intent.getExtras();
		groupId = bun.getString("groupId");
		phone = bun.getString("phone");

		User user = (User) intent.getSerializableExtra("User");

		changeView(user);
	}

	/**
	 * Each case handles a result code from InvitesPhoneBean or ConverstationBean; codes without a
	 * case are ignored and show no message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 11:// 重新登录后再次邀请
				token = (String) msg.obj;
				InvitesPhoneBean.Invites(groupId, token, phone, handler);
				break;

			case -1:// 服务端故障
				showLongToast("系统繁忙");
				break;

			case 100:// 网络超时
				showLongToast("网络超时");
				break;
			case 40062:// 用户已加入其他群
				showLongToast("用户已加入其他群");
				break;
			case 0:// 邀请加入群
				showLongToast("邀请已发送");
				break;
			case 40008:// 重新登录
				ConverstationBean
						.againLogin(InvitesShowInfoActivity.this, handler,
								11);

				break;

			default:
				break;

			}

		};
	};

	@OnClick(R.id.btn_ivites)
	public void btnIvites(View v) {
		// The request goes out only when isFastDoubleClick(10000) reports no recent click, so
		// repeated taps do not send duplicate invitations.
		if (!CommonUtils.isFastDoubleClick(10000)) {
			InvitesPhoneBean.Invites(groupId, token, phone, handler);
		}
	}

	@OnClick(R.id.rela_Back)
	public void relaBack(View v) {
		finish();
	}

	/**
	 * 显示用户头像、昵称和身份号
	 * 
	 * @param user
	 */
	public void changeView(User user) {

		File file = new File(Constant.IMAGES_PATH);
		// A head image that is null, empty or the literal text "null" is skipped, and the layout's
		// default image stays in place.
		if (user.getHeadImg() != null && !"".equals(user.getHeadImg())
				&& !"null".equals(user.getHeadImg())) {
			AsysncImageLoad asysncImageLoad = new AsysncImageLoad(file, this);
			asysncImageLoad.asyncImageLoad(imageView_Head, user.getHeadImg());

		}
		textView_nickname.setText(user.getNickname());
		textView_idNumber.setText(user.getIdentity());

	}

	public User analysisJson(JSONObject json) {

		User user = new User();

		try {
			// All three keys are read before any setter runs, so a single missing key throws,
			// leaves every field of the returned User unset, and the error is only printed.
			String nickname = json.getString("nickname");
			String identity = json.getString("identity");
			String headImg = json.getString("headImg");

			user.setNickname(nickname);
			user.setIdentity(identity);
			user.setHeadImg(headImg);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return user;
	}
}

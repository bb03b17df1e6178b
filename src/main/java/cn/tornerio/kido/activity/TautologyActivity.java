/*
 * Waits for the device named by the drivedId extra to come online, showing a progress bar and an
 * animation. A Timer ticks once a second, polling WifiBean.IsConnWifi every fourth tick, and posts
 * a timeout once the count passes 100. mHandler runs on the main thread: a success reply stops the
 * timer and requests user info, and the user record is stored before the socket service and
 * TabsActivity are started; a timeout switches the screen to its failure layout with a retry
 * button. The timer must be cancelled on back, timeout and destroy, which closeTimer handles.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.bean.WifiBean;
import cn.tornerio.kido.dialog.CustomDialog;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.ExitApplication;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TautologyActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	/**
	 * Shared with MytimerTask as the tick count and also used as the progress value, one step per
	 * second.
	 */
	private int i = 0;
	private Button btn_Tautology;
	private TextView text_chaoshi;
	private ImageView imageView_back;
	private ImageView image_driverList;
	private LinearLayout linear_number;
	private ProgressBar prog_show;
	private Timer timer;
	private MytimerTask timerTask;
	private String token, drivedId;
	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tautology_activate);
		ExitApplication.getInstance().addActivity(this);
		ExitApplication.getInstance().addActivationActivity(this);
		findViewById();
		init();
		setListener();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This button only becomes visible after a timeout (case 15).
		case R.id.btn_Tautology:
			CustomDialog customDialog = new CustomDialog(this,
					R.style.mystyle, R.layout.customdialog,
					1);
			customDialog.show();
			break;
		case R.id.imageView_back:
			// Stops the polling before leaving so no more status checks are sent.
			closeTimer();
			finish();
			break;
		default:
			break;
		}
	}

	protected void findViewById() {
		btn_Tautology = (Button) findViewById(R.id.btn_Tautology);
		text_chaoshi = (TextView) findViewById(R.id.text_chaoshi);
		imageView_back = (ImageView) findViewById(R.id.imageView_back);
		image_driverList = (ImageView) findViewById(R.id.image_driverList);
		linear_number = (LinearLayout) findViewById(R.id.linear_number);
		prog_show = (ProgressBar) findViewById(R.id.prog_show);
	}

	protected void setListener() {
		imageView_back.setOnClickListener(this);
		btn_Tautology.setOnClickListener(this);
	}

	@Override
	protected void init() {
		Intent intent = getIntent();
		drivedId = intent.getStringExtra("drivedId");
		token = GainToken.Get(getApplicationContext(), "token");
		
		// First tick after 1 s, then one per second on the Timer's own thread.
		timer = new Timer();
		timerTask = new MytimerTask();
		timer.schedule(timerTask, 1000, 1000);
		// Hidden until a timeout shows it.
		btn_Tautology.setVisibility(View.GONE);

		// The drawable set on image_driverList must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		animationDrawable = (AnimationDrawable) image_driverList.getDrawable();
		animationDrawable.start();
	}
	
	@Override
	protected void onDestroy() {
		closeTimer();
		super.onDestroy();
	}

	public void closeTimer(){
		// Cancelling an already cancelled Timer or TimerTask has no effect, so back, timeout and
		// onDestroy can all call this.
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	class MytimerTask extends TimerTask {
		@Override
		public void run() {
			// 超时则通知激活失败
			if (i > 100) {
				mHandler.sendMessage(mHandler.obtainMessage(15));
			}
			// 每4秒查询一次设备连接状态
			if( i%4 == 0){
				WifiBean.IsConnWifi(token, drivedId, mHandler);
			}
			i++;
			prog_show.setProgress(i);
		}
	}

	/**
	 * Receives the timer's timeout (15) and the status and user-info replies; case 0 passes this
	 * handler to getUserInFo so the user record comes back as what 10.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				closeTimer();
				GainToken.getUserInFo(token, this, 10);
				break;
			case 10: // 跳过去
				showShortToast("激活成功");
				animationDrawable = (AnimationDrawable) image_driverList
						.getDrawable();
				animationDrawable.stop();
				String phone = GainToken.GetPhone(getApplicationContext());
				JSONObject object = (JSONObject) msg.obj;
				User us = GainToken.addDB(object, phone, TautologyActivity.this);
				
				UserBean userBean = UserBean.getInstance(TautologyActivity.this);
				// delete() runs before insert, so the fresh record replaces what was stored.
				userBean.delete();
				
				userBean.insert(us);
				
				Intent intent = new  Intent("MySocketService").setPackage(getPackageName());  
				startService(intent);
				
				timer.cancel();
				startActivity(TabsActivity.class);
				// TabsActivity is started before exit() closes the activities registered with
				// ExitApplication.
				ExitApplication.getInstance().exit();
				break;

			case 15:
				// Swaps the waiting views for the failure layout and the retry button.
				closeTimer();
				prog_show.setVisibility(View.GONE);
				linear_number.setVisibility(View.VISIBLE);
				btn_Tautology.setVisibility(View.VISIBLE);
				image_driverList.setVisibility(View.GONE);
				text_chaoshi.setVisibility(View.GONE);
				text_chaoshi.setText("激活失败");
				timer.cancel();

				animationDrawable = (AnimationDrawable) image_driverList
						.getDrawable();
				animationDrawable.stop();
				break;
			case 40055:  //修改成功
				animationDrawable = (AnimationDrawable) image_driverList.getDrawable();
				animationDrawable.stop();
				showShortToast("修改成功");
				startActivity(TabsActivity.class);
				timer.cancel();
				ExitApplication.getInstance().exit();
				break;
			}
		};
	};

	/**
	 * The user row is inserted before the group is parsed, so a missing or bad group key still
	 * leaves the user stored; any JSON error is caught and printed, and the group insert is
	 * skipped.
	 */
	public void getJson(JSONObject ob) {
		String phone = GainToken.GetPhone(getApplicationContext());
		UserBean userBean = UserBean.getInstance(TautologyActivity.this);
		User user = new User();

		GroupBean groupBean = GroupBean.getInstance(TautologyActivity.this);
		GroupMessaging group = new GroupMessaging();
		try {

			user.setNickname(ob.getString("nickname"));
			user.setHeadImg(ob.getString("headImg"));
			user.setIsOwner(true);
			user.setPhone(phone);
			user.setUserId(ob.getString("userId"));
			user.setBirthday(ob.getString("birthday"));
			userBean.insert(user);

			// The group arrives as a string holding JSON, so it is parsed a second time.
			String jsonGroup = ob.getString("group");

			JSONObject groupJS = new JSONObject(jsonGroup);

			group.setGroupId(groupJS.getString("id"));
			group.setGroupName(groupJS.getString("name"));

			group.setPhone(phone);

			group.setDeviceId(drivedId);
			group.setGroupPath(groupJS.getString("headImg"));
			group.setDescription(groupJS.getString("description"));
			// getInt throws if volume or interval is missing or not numeric, which sends control
			// to the catch below.
			group.setVolume(groupJS.getInt("volume"));
			group.setInterval(groupJS.getInt("interval"));
			groupBean.insert(group);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

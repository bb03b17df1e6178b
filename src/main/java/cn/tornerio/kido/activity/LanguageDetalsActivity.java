/*
 * Shows a device group's head image, nickname, birthday, frequency and volume from the local
 * GroupBean record, and lets group owners change them. displayInformation fills the views and sets
 * whether they can be edited through showOrHidd. Taps open ShowDialog, a date picker or other
 * activities, whose choices return on myHandler or in onActivityResult. Results from
 * GroupMembershipHttp and HeadToSubmit arrive on handler, which updates the views and local data
 * on success. Codes 20, 30 and 40 start a re-login whose reply, 21, 31 or 41, carries a new token
 * and repeats the equipment, birthday or head-image request using values kept in fields.
 */
package cn.tornerio.kido.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.GroupMembershipHttp;
import cn.tornerio.kido.bean.HeadToSubmit;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.dialog.CustomDialog;
import cn.tornerio.kido.dialog.ShowDialog;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.ExitApplication;
import cn.tornerio.kido.util.ImageTools;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;

/**
 * 语音信息界面
 * 
 * @Description:语音信息界面
 * @File:LanguageDetalsActivity.java
 * @Fackage:cn.tornerio.kido.activity
 */
public class LanguageDetalsActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.imageView_right1)
	ImageView imageView_right1;
	@ViewInject(R.id.imageView_right2)
	ImageView imageView_right2;
	@ViewInject(R.id.imageView_right3)
	ImageView imageView_right3;
	@ViewInject(R.id.imageView_right4)
	ImageView imageView_right4;
	@ViewInject(R.id.main)
	View parent;
	@ViewInject(R.id.rela_Back)
	// 返回
	RelativeLayout rela_Back;
	@ViewInject(R.id.rela_head)
	// 头像
	RelativeLayout rela_head;
	@ViewInject(R.id.image_language_head)
	ImageView image_language_head;// 头像
	@ViewInject(R.id.rela_laug_nickName)
	// 群昵称
	RelativeLayout rela_laug_nickName;
	@ViewInject(R.id.rela_birthday)
	// 出生日期
	RelativeLayout rela_birthday;
	@ViewInject(R.id.text_birthday)
	TextView text_birthday;// 出生日期
	@ViewInject(R.id.rela_frequency)
	// 频率
	RelativeLayout rela_frequency;
	@ViewInject(R.id.text_frequency)
	TextView text_frequency;// 频率
	@ViewInject(R.id.rela_volume)
	// 音量
	RelativeLayout rela_volume;
	@ViewInject(R.id.text_inputVolume)
	TextView text_inputVolume;// 音量
	@ViewInject(R.id.linean_setShow)
	LinearLayout linean_setShow;
	@ViewInject(R.id.text_showTishi)
	TextView text_showTishi;// 提示信息
	@ViewInject(R.id.rela_Wifi)
	RelativeLayout rela_Wifi;// 配网
	@ViewInject(R.id.rela_numId)
	// 设备号
	RelativeLayout rela_numId;

	private DisplayImageOptions options;
	private Drawable drawable;
	private ShowDialog dialog;
	private int year;
	private int month;
	private int day;
	/**
	 * Path of the last cropped head image, kept so that code 41 can resend the same file after a
	 * re-login.
	 */
	private String picPath;
	String token;
	GroupBean groupBean;
	@ViewInject(R.id.text_luag_nickName)
	TextView text_luag_nickName;// 群昵称

	/**
	 * Birthday text as shown and sent. onDateSet overwrites it before the request, code 3 writes
	 * it to the label and the store, and code 31 resends it.
	 */
	String time;
	// 语音消息实体
	private GroupMessaging group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_information);

		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
		this.dialog = new ShowDialog(this, myHandler);
		setListeners();

	}

	// 设备号
	@OnClick(R.id.rela_numId)
	public void relaNumId(View v) {
		Intent intent = new Intent(this, QrCodeGeneratedActivity.class);
		intent.putExtra("text", group.getDeviceId());
		startActivity(intent);
	}

	// 根据显示值确定本地值
	public int getVolume(String yinpin) {
		int volume = 0;
		if (yinpin.equals("高")) {
			volume = 3;
		} else if (yinpin.equals("中")) {
			volume = 2;
		} else if (yinpin.equals("低")) {
			volume = 1;
		}
		return volume;
	}

	/**
	 * 正常模式 and any unknown label give 0, and 省电模式 gives 5; displayInformation applies the reverse
	 * mapping when it fills the label.
	 */
	public int getInterval(String pinyu) {
		int interval = 0;
		if (pinyu.equals("正常模式")) {
			interval = 0;
		} else if (pinyu.equals("省电模式")) {
			interval = 5;
		}
		return interval;
	}

	protected void onStart() {
		super.onStart();
	}

	@OnClick(R.id.imageView_left)
	public void imageViewLeft(View v) {
		// 返回
		finish();
	}

	/**
	 * Labels last chosen in the dialogs; they reach the views and the local store only when
	 * handler receives code 0.
	 */
	String pinyu;
	String yinliang;
	/**
	 * Numbers from the last equipment request, kept so that code 21 can resend them unchanged
	 * after a re-login.
	 */
	private int interval;
	private int involume;

	@OnClick(R.id.rela_Wifi)
	public void relaWifi(View v) {

		// This local CustomDialog hides the ShowDialog field of the same name and receives only
		// the device id.
		CustomDialog dialog = new CustomDialog(LanguageDetalsActivity.this,
				R.style.mystyle, R.layout.customdialog, 0);
		dialog.setDrivedId(group.getDeviceId());
		dialog.show();
	}

	/**
	 * Any code without a case here shows a generic failure toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 31:// 重新登录后修改出生日期
				token = (String) msg.obj;
				GroupMembershipHttp.setGroupName(group.getGroupName(),
						group.getGroupId(), token, time, handler, 3);

				break;
			case 0:// 设置频繁度和音量
				showShortToast("设置成功");
				// Saves the same numbers that were sent; for example, volume 中 with 省电模式 passes 2
				// and 5 to updateGroupSet.
				GroupBean bean = new GroupBean(getApplicationContext());
				bean.updateGroupSet(getVolume(yinliang), getInterval(pinyu),
						group.getDeviceId());
				text_frequency.setText(pinyu);
				text_inputVolume.setText(yinliang);
				break;

			case 40:// 重新登录
				ConverstationBean.againLogin(LanguageDetalsActivity.this,
						handler, 41);
				break;
			case -1:// 服务端故障
				showShortToast("系统繁忙");
				break;

			case 100:// 网络超时
				showShortToast("网络超时");
				break;

			case 41:// 上传头像验证token
				token = (String) msg.obj;

				// Retries with picPath and drawable from the last setPicToView call, so the user
				// does not have to pick and crop the image again.
				HeadToSubmit.getGroupHeadToPath(token, picPath, handler,
						LanguageDetalsActivity.this, group.getGroupId(),
						drawable);

				break;

			case 1:// 上传头像失败

				showShortToast("上传失败-->" + msg.obj);

				break;
			case 2:
				showShortToast("上传成功");

				// On success, obj is an array that holds the local Drawable at index 0 and the
				// head image URL at index 1.
				Object[] ob = (Object[]) msg.obj;
				String headImg = (String) ob[1];
				Drawable drawableBle = (Drawable) ob[0];

				// 设置头像

				if (headImg != null && !"".equals(headImg)
						&& !"null".equals(headImg)) {
					ImageLoader.getInstance().displayImage(headImg,
							image_language_head, options);
				}

				// The local drawable is set right after the URL load starts, so the new head image
				// appears without waiting for the download.
				image_language_head.setImageDrawable(drawableBle);
				break;
			case 21:
				token = (String) msg.obj;

				GroupMembershipHttp.setGroupEquipment(group.getDeviceId(),
						token, interval, involume, handler, 3);

				break;
			case 30:// 重新登录
				ConverstationBean.againLogin(LanguageDetalsActivity.this,
						handler, 31);
				break;

			case 3:// 修改出生日期成功
				text_birthday.setText(time);
				showShortToast("修改成功");
				// The local birthday is keyed by the signed-in phone that displayInformation read.
				groupBean.updateGroupBir(time, phone);
				break;

			case 20:// 重新登录
				ConverstationBean.againLogin(LanguageDetalsActivity.this,
						handler, 21);
				break;

			default:
				showShortToast("操作失败");
				break;
			}
		};
	};

	/**
	 * 设置监听
	 */
	public void setListeners() {
		rela_Back.setOnClickListener(this);
		rela_volume.setOnClickListener(this);
		rela_birthday.setOnClickListener(this);
		rela_frequency.setOnClickListener(this);
		rela_laug_nickName.setOnClickListener(this);
		rela_head.setOnClickListener(this);

	}

	/**
	 * 控件初始化
	 */
	@Override
	protected void init() {

		options = ImageTools.instances(10);
		token = GainToken.Get(getApplicationContext(), "token");

		displayInformation();

	}

	private String phone;

	// 显示信息
	public void displayInformation() {

		Intent intent = getIntent();
		// Bundle returns the default value when the stored type differs, so an int 1 gives ty 1
		// and type false, while a boolean true gives type true and ty 0.
		boolean type = intent.getBooleanExtra("type", false);
		int ty = intent.getIntExtra("type", 0);

		groupBean = GroupBean.getInstance(this);
		group = groupBean.query();
		String headImage = group.getGroupPath();
		if (headImage != null && !"".equals(headImage)
				&& !"null".equals(headImage)) {
			ImageLoader.getInstance().displayImage(headImage,
					image_language_head, options);
		}

		text_luag_nickName.setText(group.getGroupName());
		time = group.getBirthday();
		text_birthday.setText(group.getBirthday());
		// Only intervals 0 and 5 have labels; any other value keeps the layout's text, which pinyu
		// then captures.
		if (group.getInterval() == 0) {
			text_frequency.setText("正常模式");
		} else if (5 == group.getInterval()) {
			text_frequency.setText("省电模式");
		}

		text_inputVolume.setText(group.getStringVolume());
		// These starting labels let code 0 and the dialogs work before the user changes anything.
		pinyu = text_frequency.getText().toString();
		yinliang = text_inputVolume.getText().toString();
		// 得到该用户在群里面是否拥有管理员权限

		phone = GainToken.Get(getApplicationContext(), "phone");
		UserBean userBean = UserBean.getInstance(this);
		User user = userBean.query(phone);

		// A ty of 1 hides three right-side icons and locks editing regardless of ownership;
		// otherwise editing needs the boolean flag and then the stored owner flag.
		if (1 == ty) {
			imageView_right1.setVisibility(View.INVISIBLE);
			imageView_right2.setVisibility(View.INVISIBLE);
			imageView_right4.setVisibility(View.INVISIBLE);
			showOrHidd(false);

		} else {
			if (!type) {
				showOrHidd(false);
			} else {

				showOrHidd(user.getIsOwner());
			}
		}
	}

	/**
	 * 显示或者影藏修改群信息
	 * 
	 * @param bo
	 */
	public void showOrHidd(boolean bo) {

		// Disabled rows ignore taps, so onClick is never reached for the head, nickname or
		// birthday rows.
		if (!bo) {
			text_showTishi.setVisibility(View.VISIBLE);
			rela_head.setEnabled(false);
			rela_laug_nickName.setEnabled(false);
			rela_birthday.setEnabled(false);
			linean_setShow.setVisibility(View.GONE);
		} else {
			rela_head.setEnabled(true);
			rela_laug_nickName.setEnabled(true);
			rela_birthday.setEnabled(true);
			linean_setShow.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rela_Back:
			finish();
			break;
		case R.id.rela_head:
			// ShowDialog was built with myHandler, so the choices made in it come back there.
			View viewHead = View.inflate(this, R.layout.headphoto_dialog, null);
			dialog.showHead(viewHead);
			break;
		case R.id.rela_laug_nickName:
			laugNickName();
			break;
		case R.id.rela_birthday:
			showBirthday();
			break;
		case R.id.rela_frequency:
			View viewfrequency = View.inflate(this, R.layout.frequency_item,
					null);
			dialog.showFrequency(viewfrequency);
			break;
		case R.id.rela_volume:
			View viewVolume = View.inflate(this, R.layout.volume_item, null);
			dialog.showVolume(viewVolume);
			break;
		default:
			break;
		}
	}

	public void laugNickName() {
		String nickname = text_luag_nickName.getText().toString();
		Intent nickIntent = new Intent(this, UpdateInformationActivity.class);
		nickIntent.putExtra("nickname", nickname);
		nickIntent.putExtra("type", 1);
		startActivityForResult(nickIntent, 4);
	}

	public void showBirthday() {

		final Calendar calendar = Calendar.getInstance();
		// The stored birthday is split on '-' as year, month and day. The month is lowered by one
		// because DatePickerDialog counts months from 0, so a stored month of 3 opens the picker
		// on index 2.
		if (time != null && !"".equals(time)) {
			String[] birthday = time.split("-");
			year = Integer.parseInt(birthday[0]);
			month = Integer.parseInt(birthday[1]) - 1;
			day = Integer.parseInt(birthday[2]);

		} else {
			// 获得年月日
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DATE);

		}
		DatePickerDialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Adding 1 turns picker index 2 back into month 3; no zero padding is
						// added to the month or day.
						time = year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth;

						// The group is reloaded so the request uses the currently stored group
						// name and id.
						group = groupBean.query();
						GroupMembershipHttp.setGroupName(group.getGroupName(),
								group.getGroupId(), token, time, handler, 3);

					}
				}, year, month, day);

		// The window is changed before show, so the dialog opens at the bottom with the custom
		// animation.
		Window window = dateDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.animation);// 添加动画
		dateDialog.show();
	}

	/**
	 * Request codes: 1 is a picked image and 2 is the camera file xiaoma.jpg once a picture is
	 * taken, and both go to cropping. 3 is the cropped result to upload, and 4 is the new
	 * nickname requested by laugNickName.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 1:
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;

		case 2:
			// Only resultCode is checked here because the photo is read from the file rather than
			// from data.
			if (resultCode == RESULT_OK) {
				File temp = new File(Environment.getExternalStorageDirectory()
						+ "/xiaoma.jpg");
				startPhotoZoom(Uri.fromFile(temp));
			}
			break;

		case 3:
			if (data != null) {
				setPicToView(data);
			}
			break;

		case 4:
			if (data != null) {
				String name = data.getStringExtra("name");
				text_luag_nickName.setText(name);
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 将进行剪裁后的图片显示到UI界面上
	 */

	private void setPicToView(Intent picdata) {

		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// The crop result is a Bitmap in the "data" extra. It is written to a file so that
			// HeadToSubmit can upload a path, and the drawable is kept for display after the
			// upload succeeds.
			Bitmap photo = extras.getParcelable("data");
			drawable = new BitmapDrawable(photo);
			picPath = HeadToSubmit.createFile(photo);
			HeadToSubmit.getGroupHeadToPath(token, picPath, handler, this,
					group.getGroupId(), drawable);

		}
	}

	/**
	 * 弹出Dialog的handler
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1:
				paizhao();
				break;
			case 2:
				xiangce();
				break;

			case 3:

				// 上传语音信息-设置
				pinyu = (String) msg.obj;
				interval = getInterval(pinyu);
				involume = getVolume(text_inputVolume.getText().toString());

				GroupMembershipHttp.setGroupEquipment(group.getDeviceId(),
						token, interval, involume, handler, 3);

				break;
			case 4:
				// 上传音量-设置
				yinliang = (String) msg.obj;
				involume = getVolume(yinliang);
				interval = getInterval(text_frequency.getText().toString());
				GroupMembershipHttp.setGroupEquipment(group.getDeviceId(),
						token, interval, involume, handler, 4);

				break;
			case 10:
				dialog.dismiss();
				break;
			}
		};
	};
}

/*
 * Shows and edits a user's profile: nickname, family identity and head photo. The user is loaded
 * from the local UserBean store by phone. When type is 1 it comes instead from the "user"
 * serializable in the "bu" bundle, and the screen stays read-only. The nickname is edited on
 * another screen, whose result returns under request code 4. A new identity, picked from the popup
 * list or entered through ShowDialog, is sent by HeadToSubmit.commitID. A cropped photo is
 * uploaded by HeadToSubmit.getHeadToPath. Both HeadToSubmit calls report back on the handler
 * field, which updates the views, the local store and the progress dialog.
 */
package cn.tornerio.kido.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.adapter.StatusListViewAdapter;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.HeadToSubmit;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.dialog.ShowDialog;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.ExitApplication;
import cn.tornerio.kido.util.ImageTools;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人详细资料
 */
public class PersonalDetailsActivity extends BaseActivity implements View.OnClickListener {
	private ImageView imageView_Head;// 头像图片
	private RelativeLayout rela_personal_head, rela_nickName;// 头像
	private RelativeLayout rela_shenFen;// 身份
	private int type;// 判断哪个页面跳过来的标示符
	private Intent intent;// 从上个页面传过来的
	private DisplayImageOptions options;// 配置
	private LinearLayout linear_add;
	private StatusListViewAdapter adapter;
	@ViewInject(R.id.imageView_right)
	ImageView imageView_right;
	@ViewInject(R.id.imageView_right1)
	ImageView imageView_right1;
	@ViewInject(R.id.imageView_right2)
	ImageView imageView_right2;
	private Map<String, ImageView> map;
	private static final int CAMERAACTIVITY = 1;
	private static final int GALLEYACTIVITY = 2;
	private List<String> lt;
	private ListView listView;
	private View footView;
	private String name;
	String phone;
	private PopupWindow popupWindowStatus;
	private View parent;
	private TextView text_status_exit;
	private String token;

	User user;
	UserBean bean;
	private ShowDialog dialog;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_details);
		// 注入View
		ViewUtils.inject(this);
		// 添加到退出集合
		ExitApplication.getInstance().addActivity(this);
		// Must run before init, which writes the nickname and identity into the text views looked
		// up here.
		findViewById();
		// ShowDialog reports the user's choices on myHandler, whose cases start the camera or
		// gallery, submit a typed identity, or just dismiss.
		dialog = new ShowDialog(this, myHandler);
		intent = getIntent();// 跳转传来
		type = intent.getIntExtra("type", 0);
		phone = intent.getStringExtra("phone");
		// init creates listView and text_status_exit, which setListener uses, so it has to run
		// first.
		init();
		// With type 1 no listeners are attached, so the profile can only be viewed.
		if (type == 1) {
			imageView_right.setVisibility(View.INVISIBLE);
			imageView_right1.setVisibility(View.INVISIBLE);
			imageView_right2.setVisibility(View.INVISIBLE);
		} else {
			setListener();
		}
	}

	@OnClick(R.id.rela_back)
	public void relaBack(View v) {// 点返回键
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rela_personal_head:// 头像
			View view = View.inflate(PersonalDetailsActivity.this,
					R.layout.headphoto_dialog, null);
			dialog.showHead(view);
			break;
		case R.id.rela_nickName:// 昵称修改
			String nickname = textView_nickname.getText().toString();
			Intent nickIntent = new Intent(this, UpdateInformationActivity.class);
			nickIntent.putExtra("nickname", nickname);
			nickIntent.putExtra("type", 0);
			// Request code 4 matches the case in onActivityResult that copies the returned "name"
			// extra into the nickname label.
			startActivityForResult(nickIntent, 4);// 数字是根据请求码收
			break;
		case R.id.rela_shenFen:// 家庭身份
			// Marks the current identity's arrow before the popup list appears.
			showOrHindImage();
			showStatus();
			break;
		case R.id.text_status_exit:
			popupWindowStatus.dismiss();
			break;
		case R.id.Linear_status_add:
			popupWindowStatus.dismiss();
			View addStatusView = View
					.inflate(PersonalDetailsActivity.this,
							R.layout.add_status_item, null);
			dialog.showAddStatus(addStatusView);
			break;
		default:
			break;
		}

	}

	// 联系人昵称
	private TextView textView_nickname;

	// 身份
	private TextView textView_idNumber;

	protected void findViewById() {
		rela_nickName = (RelativeLayout) findViewById(R.id.rela_nickName);
		rela_shenFen = (RelativeLayout) findViewById(R.id.rela_shenFen);
		rela_personal_head = (RelativeLayout) findViewById(R.id.rela_personal_head);// 头像
		textView_idNumber = (TextView) findViewById(R.id.textView_idNumber);
		imageView_Head = (ImageView) findViewById(R.id.imageView_Head);
		textView_nickname = (TextView) findViewById(R.id.textView_nickname);
	}

	// 设置点击事件
	protected void setListener() {
		rela_nickName.setOnClickListener(this);
		rela_personal_head.setOnClickListener(this);
		rela_shenFen.setOnClickListener(this);
		text_status_exit.setOnClickListener(this);
		// 点击关系列表
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
				startProgressDialog();
				// The chosen label is kept in name so the success case 3 on handler can show and
				// store it.
				name = lt.get(position);
				String nickName = textView_nickname.getText().toString().trim();
				HeadToSubmit.commitID(token,nickName, name,
						handler);
				popupWindowStatus.dismiss();
			}

		});
	}

	// 初始化
	@Override
	protected void init() {
		options = ImageTools.instances(10);
		footView = View.inflate(this, R.layout.status_textview, null);
		linear_add = (LinearLayout) footView.findViewById(R.id.Linear_status_add);
		linear_add.setOnClickListener(this);
		getData();
		
		// This token can be replaced later when handler case 22 receives one from a fresh login.
		token = GainToken.Get(getApplicationContext(), "token");
		bean = new UserBean(PersonalDetailsActivity.this);
		user = bean.query(phone);
		if (1 == type) {// 判断从哪里来

			Bundle bu = intent.getBundleExtra("bu");
			// For type 1 the passed user replaces the one just read from the local store.
			user = (User) bu.getSerializable("user");

		}
		textView_nickname.setText(user.getNickname());// 昵称
		textView_idNumber.setText(user.getIdentity());// 身份
		// name starts as the stored identity; the adapter and showOrHindImage compare list labels
		// against it.
		name = textView_idNumber.getText().toString();
		map = new HashMap<String, ImageView>();

		parent = findViewById(R.id.main);
		View viewStatus = View.inflate(this,
				R.layout.status_popupwind_item, null);
		listView = (ListView) viewStatus.findViewById(R.id.listView_status);
		text_status_exit = (TextView) viewStatus.findViewById(R.id.text_status_exit);
		popupWindowStatus = new PopupWindow(viewStatus,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindowStatus.setFocusable(true);
		popupWindowStatus.setAnimationStyle(R.style.animation);
		// A background drawable is set so the focusable popup can be dismissed by touching outside
		// it or pressing back.
		popupWindowStatus.setBackgroundDrawable(new BitmapDrawable());

		parent = findViewById(R.id.main);
		adapter = new StatusListViewAdapter(PersonalDetailsActivity.this, lt,
				map, name);// 关系适配器

		// The footer is added before setAdapter, the order older Android versions require.
		listView.addFooterView(footView);
		listView.setAdapter(adapter);
	}

	// 刷新用户资料并加载头像
	@Override
	protected void onStart() {
		super.onStart();
		
		if (1 != type) {// 判断从哪里来
			// Re-reads the stored user on each start, so a head image saved elsewhere is picked
			// up.
			user = bean.query(phone);
		}
		// A head URL that is null, empty or the literal text "null" is skipped and the current
		// image is left as is.
		if (null != user.getHeadImg() && !"".equals(user.getHeadImg()) && !"null".equals(user.getHeadImg())) {
			ImageLoader.getInstance().displayImage(user.getHeadImg(),
					imageView_Head, options);// 头像下载
		}
	}


	public void getData() {// 关系列表
		lt = new ArrayList<String>();
		lt.add("爸爸");
		lt.add("妈妈");
		lt.add("爷爷");
		lt.add("奶奶");
		lt.add("外公");
		lt.add("外婆");

	}

	/**
	 * 启动进度条
	 */
	protected void startProgressDialog() {
		// One dialog is reused until stopProgressDialog clears it.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	/**
	 * 停止进度条
	 */
	protected void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes the next startProgressDialog build a fresh dialog.
			progressDialog = null;
		}
	}

	private CustomProgressDialog progressDialog = null;// 进度条

	/**
	 * 隐藏或显示箭头
	 */
	public void showOrHindImage() {
		// Only the arrow whose key equals name is shown; for example, with name "妈妈" every other
		// entry is hidden.
		for (String item : map.keySet()) {
			if (name.equals(item)) {
				map.get(item).setVisibility(View.VISIBLE);
			} else
				map.get(item).setVisibility(View.INVISIBLE);
		}

	}

	public void showStatus() {

		popupWindowStatus.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}

	/**
	 * 处理图片
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CAMERAACTIVITY:
				paizhao();// 启动照相机拍照
				break;
			case GALLEYACTIVITY:
				xiangce();// 启动相册
				break;
			// Case 6 carries an identity typed in the add-status dialog and submits it just like a
			// list pick.
			case 6:
				name = (String) msg.obj;
				String nickName = textView_nickname.getText().toString().trim();
				HeadToSubmit.commitID(token,nickName, name,
						handler);
				dialog.dismiss();
				break;
			case 7:// 取消
				dialog.dismiss();
				break;
			case 10://取消
				dialog.dismiss();
				break;

			}

		}

	};

	// 上传头像和提交资料的回调
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes come from HeadToSubmit and the re-login call; most paths end by stopping the
			// progress dialog.
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			case 1:// 上传失败
				stopProgressDialog();
				showShortToast("上传失败");
				break;
			case 2:// 上传头像成功
				showShortToast("上传成功");
				// For code 2, msg.obj is an array of the local drawable and the uploaded image
				// URL; setting the drawable right after starting the download shows the new photo
				// at once.
				Object [] ob=(Object[])msg.obj;
				Drawable drawableBle=(Drawable) ob[0];
				String headImg = (String) ob[1];
				if (null != headImg && !"".equals(headImg) && !"null".equals(headImg)) {
					ImageLoader.getInstance().displayImage(headImg,
							imageView_Head, options);// 头像下载
				}
				imageView_Head.setImageDrawable(drawableBle);
				stopProgressDialog();
				break;
			case 3:// 更改成功
				stopProgressDialog();
				textView_idNumber.setText(name);// 身份
				adapter.name=name;
				UserBean ben=UserBean.getInstance(getApplicationContext());
				// Only the identity is written to the local store; the two nulls leave the other
				// fields untouched by this call.
				ben.updateHead(null, null, name, phone);
				showShortToast("提交成功");
				break;
			case 21:
				// Code 21 asks for a fresh login, and its reply comes back on this same handler as
				// code 22.
				ConverstationBean.againLogin(PersonalDetailsActivity.this, this, 22);
				break;
			case 22:
				token=(String)msg.obj;
				// Retries the upload with the new token, using picPath and drawable kept from the
				// last setPicToView.
				HeadToSubmit.getHeadToPath(token, picPath, handler, PersonalDetailsActivity.this,phone,drawable);
				break;

			case 100:// 超时
				showShortToast("网络超时");
				stopProgressDialog();
				break;

			// 40008 stops the dialog without a toast.
			case 40008:
				stopProgressDialog();
				break;
			default:
				// Any unlisted code is reported as a failure.
				stopProgressDialog();
				showShortToast("操作失败");
				break;
			}
		};
	};
	// 头像肖像
	private String picPath;

	/**
	 * 接收 相册 发还传递来的值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 and 2 pass the picked or captured image to startPhotoZoom, 3 is the crop result
		// and 4 the nickname screen.
		switch (requestCode) {
		case 1:// 相册接收值
			if (data != null) {
				Uri uri = data.getData();
				startPhotoZoom(uri);
			}
			break;
		case 2:// 相机发来的
			if (resultCode == Activity.RESULT_OK) {
				File temp = new File(Environment.getExternalStorageDirectory()
						+ "/xiaoma.jpg");
				startPhotoZoom(Uri.fromFile(temp));
			}
			break;
		case 3:// 图片裁剪返回 的值
			// When crop data is present, the dialog stays up until handler reports the upload
			// result.
			startProgressDialog();
			if (data != null) {

				setPicToView(data);
			} else
				stopProgressDialog();

			break;
		case 4:
			if (data != null) {
				// This local name shadows the identity field, so only the nickname label changes.
				String name = data.getStringExtra("name");

			textView_nickname.setText(name);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 保存裁剪之后的图片数据
	 */
	private Drawable drawable;
	@SuppressLint("NewApi")
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// extractThumbnail scales and centre-crops the returned bitmap to 250×250 before it is
			// written to a file and uploaded.
			Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(photo, 250, 250);
			drawable = new BitmapDrawable(resizeBmp);
			// picPath and drawable are kept in fields so handler case 22 can repeat the upload
			// after a re-login.
			picPath = HeadToSubmit.createFile(resizeBmp);
			HeadToSubmit.getHeadToPath(token, picPath, handler,
					this,phone,drawable);

		}
	}

}

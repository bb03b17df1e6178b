/*
 * Lets the user set a nickname, a family role and a profile photo, then saves them to the server
 * and opens the main tabs. Widgets are looked up first, then init builds the role popup, its list
 * and the token/phone values, and only then are listeners attached. Photo pick, crop and upload
 * run through onActivityResult, setPicToView and HeadToSubmit. HeadToSubmit, UserBean and
 * ConverstationBean report back through handler by message code. After a successful save, a
 * follow-up fetch stores the returned user as the only database row before TabsActivity starts.
 */
package cn.tornerio.kido.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SetPersonalActivity extends BaseActivity implements
		OnClickListener {

	private ImageView imageView_touxiang;
	private EditText ediText_nickName;
	private RelativeLayout rela_back;
	/**
	 * 查看状态  popupwindow
	 */
	private PopupWindow popupWindowStatus;
	/**
	 * Anchor view that the role popup is centred on.
	 */
	private View parent;
	/**
	 * Role choices shown in the popup, filled by getData before the adapter is built.
	 */
	private List<String> lt;
	private ListView listView;
	private StatusListViewAdapter adapter;
	/**
	 * Currently chosen role text; showOrHindImage compares it with the keys of map.
	 */
	private String name;
	/**
	 * 编辑状态
	 */
	private EditText ediText_status;
	/**
	 * Shared with StatusListViewAdapter, keyed by role text; showOrHindImage toggles these image
	 * views.
	 */
	private Map<String,ImageView> map;
	private InputMethodManager imm;
	private TextView text_status_exit;
	/**
	 * Path of the cropped photo file; kept so an upload retried after re-login can resend it.
	 */
	private String picPath;
	private String headImage;
	private ImageView Image_perPhone_exit;
	private ShowDialog dialog;
	/**
	 * Cropped photo, kept for the retried upload and shown once the upload succeeds.
	 */
	private Drawable drawable;
	private String nickName;
	private String status;
	/**
	 * Starts as the stored "reToken" value and is replaced by the token a re-login returns.
	 */
	private String token;
	private String userId;
	private String phone;
	private Button btn_accomplish;
	
	private CustomProgressDialog progressDialog = null;//自定义进度条
	
	/**
	 * Receives the photo-source choice from ShowDialog: 1 opens the camera, 2 the gallery, 10
	 * closes the dialog.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 拍照
				paizhao();
				break;
			case 2:// 相册
				xiangce();
				break;
			case 10:// 取消
				dialog.dismiss();
				break;
			}
		}
	};
	
	/**
	 * Receives replies by code: 1–2 for the photo upload, 3–4 for the profile save, 11 for the
	 * follow-up user fetch, and 21/22 and 50/51 for re-login and retry.
	 */
	Handler handler=new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case 1:
				showShortToast("上传失败-->"+msg.obj);
				break;
			case 2:
				showShortToast("上传成功");
				// On success obj is a two-element array: index 0 is the drawable, index 1 is the
				// uploaded image URL.
				Object[] ob=(Object[])msg.obj;
				headImage=(String)ob[1];
				Drawable drawableBle=(Drawable)ob[0];
			
				// Skips loading when the URL is null, empty or the literal text "null".
				if(headImage!=null&&!"".equals(headImage)&&!"null".equals(headImage)){
					DisplayImageOptions options=ImageTools.instances(10);
					
					ImageLoader.getInstance().displayImage(headImage, imageView_touxiang, options);
				}
				imageView_touxiang.setImageDrawable(drawableBle);
				
				Log.i("Mytest", msg.obj+"");
				
				break;
			case 3:
				
				stopProgressDialog();//移除进度条
				showShortToast("设置个人信息成功");
				// A successful save chains a user fetch whose reply comes back here as code 11.
				UserBean.getInvitesId(token, handler, 11);
				break;
			case 4:
				stopProgressDialog();//移除进度条
				showShortToast("设置个人信息失败");
				break;
				case 11:
				stopProgressDialog();//移除进度条
				JSONObject obs=(JSONObject)msg.obj;
				
				User us=GainToken.addDB(obs, phone,getApplicationContext());
				
				UserBean userBean=UserBean.getInstance(getApplicationContext());
				
				// Deleting before the insert keeps the table at exactly one user row.
				userBean.delete();//增加之间删除数据库中的数据..确保数据库钟有且只有一条数据
				
				userBean.insert(us);
				
				
				startActivity(TabsActivity.class);
				ExitApplication.getInstance().exit();
				break;
			// Each re-login reply code tells which request to retry: 22 repeats the photo upload
			// with the new token, 51 repeats the profile save.
			case 21://如果accesssToken已经过期，就重新登录
				ConverstationBean.againLogin(SetPersonalActivity.this,handler,22);
				break;
			case 22://重新登录之后，重新请求数据
				token=(String)msg.obj;
				HeadToSubmit.getHeadToPath(token,picPath,handler,SetPersonalActivity.this,phone,drawable);
				break;
			case 50://如果accesssToken已经过期，就重新登录
				ConverstationBean.againLogin(SetPersonalActivity.this,handler,51);
				break;
			case 51://重新登录之后，重新提交个人信息
				token=(String)msg.obj;
				HeadToSubmit.commitID(token, nickName, status, handler);
				break;
			}
		};
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViewById must run before init, which reads ediText_status, and init before
		// setListener, which uses listView and text_status_exit created in init.
		setContentView(R.layout.personal_set);
		findViewById();
		ExitApplication.getInstance().addActivity(this);
		init();

		dialog = new ShowDialog(SetPersonalActivity.this, myHandler);
		setListener();
	}
	
	/**
	 * 启动进度条
	 * 
	 */
	public void startProgressDialog(){
		// Built lazily; stopProgressDialog nulls the field, so every start after a stop creates a
		// fresh dialog.
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();

	}
	
	/**
	 * 关闭进度条
	 */
	public void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		
		case R.id.rela_backs:
			finish();
			break;

		case R.id.imageView_touxiang:
		
			showHead();
			
			// Closes the keyboard left open from the nickname field so it does not cover the photo
			// dialog.
			if (imm.isActive()) {
				// 隐藏虚拟键盘
				imm.hideSoftInputFromWindow(ediText_nickName.getWindowToken(), 0);
			}
			
			break;
		case R.id.Image_perPhone_exit:
			ediText_nickName.setText("");
			break;
		case R.id.ediText_status:
			
			
			// Syncs the check marks with the current role before the popup is shown.
			showOrHindImage();
			showStatus();
			if (imm.isActive()) {
				// 隐藏虚拟键盘
				imm.hideSoftInputFromWindow(ediText_nickName.getWindowToken(), 0);
			}

			break;
		case R.id.btn_accomplish:
			// A failed check also disables the button; the nickname TextWatcher enables it again
			// on the next edit of a non-blank name.
			if(!checkAll()){
				btn_accomplish.setEnabled(false);
				return;
			}
			
			// The progress dialog is dismissed by handler on codes 3, 4 or 11.
			startProgressDialog();//开启进度条
			
			btnAccomplish();
			break;
		case R.id.text_status_exit:
			popupWindowStatus.dismiss();
			break;
		}
	}

	
	public void btnAccomplish(){
		status=ediText_status.getText().toString().trim();
		nickName=ediText_nickName.getText().toString().trim();
		 HeadToSubmit.commitID(token, nickName, status, handler);
	}

	/**
	 * Returns true only when the nickname is non-empty, fits isNickNameNO, and the trimmed role is
	 * non-empty; otherwise it shows a toast for the first rule that fails.
	 */
	public boolean checkAll(){
		boolean bol=false;
		String nickName=ediText_nickName.getText().toString();
		if(nickName.length()<=0){
			this.showShortToast("昵称不能为空");
			
		}else if(!this.isNickNameNO(nickName)){
			this.showShortToast("昵称不能大于10个字节");
		}else{
			if(ediText_status.getText().toString().trim().equals("")){
				this.showShortToast("身份不能为空");
			}else{
				bol=true;
			}
		}
		return bol;
	}
	
	protected void findViewById() {
		ediText_nickName=(EditText)findViewById(R.id.ediText_nickName);
		btn_accomplish=(Button)findViewById(R.id.btn_accomplish);
		imageView_touxiang=(ImageView)findViewById(R.id.imageView_touxiang);
		rela_back=(RelativeLayout)findViewById(R.id.rela_backs);
		ediText_status=(EditText)findViewById(R.id.ediText_status);
		Image_perPhone_exit=(ImageView)findViewById(R.id.Image_perPhone_exit);

	}

	protected void setListener() {
		imageView_touxiang.setOnClickListener(this);
		btn_accomplish.setOnClickListener(this);
		rela_back.setOnClickListener(this);
		ediText_status.setOnClickListener(this);

		Image_perPhone_exit.setOnClickListener(this);
		// Choosing a role writes it into the field, records it in name and in the adapter so the
		// selection stays marked, then closes the popup.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				ediText_status.setText(lt.get(position));
				name=ediText_status.getText().toString().trim();
				adapter.name=name;
				popupWindowStatus.dismiss();
			}
		});
		text_status_exit.setOnClickListener(this);
		
		ediText_nickName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			// A blank (trimmed) nickname disables the save button and hides the clear icon; any
			// other text enables both.
			public void afterTextChanged(Editable s) {
				if (ediText_nickName.getText().toString().trim().equals("")) {
					btn_accomplish.setEnabled(false);
					btn_accomplish.setBackgroundResource(R.drawable.all_buttons);
					Image_perPhone_exit.setVisibility(View.INVISIBLE);
				} else {
					btn_accomplish.setEnabled(true);
					btn_accomplish.setBackgroundResource(R.drawable.login_blue_selector);
					Image_perPhone_exit.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void init() {
		token = GainToken.Get(getApplicationContext(), "reToken");
		phone=GainToken.Get(getApplicationContext(), "phone");
		
		getData();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		name = ediText_status.getText().toString().trim();

		map = new HashMap<String, ImageView>();

		// No input type means tapping the role field brings up no keyboard; its click handler
		// opens the popup instead.
		ediText_status.setInputType(InputType.TYPE_NULL);
		View view = View.inflate(this, R.layout.status_popupwind_item, null);
		listView = (ListView) view.findViewById(R.id.listView_status);
		text_status_exit = (TextView) view.findViewById(R.id.text_status_exit);

		popupWindowStatus = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// A focusable popup takes touches, so its list and close button can be used.
		popupWindowStatus.setFocusable(true);
		popupWindowStatus.setAnimationStyle(R.style.animation);

		parent = this.findViewById(R.id.main);

		adapter = new StatusListViewAdapter(this, lt, map, name);
		listView.setAdapter(adapter);
	}
	
	
	public void showOrHindImage() {
		Set<String> set = map.keySet();
		for (String item : set) {
			Log.i("Mytest", item+"--"+name);
			if (name.equals(item)) {
				map.get(item).setVisibility(View.VISIBLE);
			} else {

				map.get(item).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void getData() {
		lt = new ArrayList<String>();
		lt.add("爸爸");
		lt.add("妈妈");
		lt.add("爷爷");
		lt.add("奶奶");
		lt.add("外公");
		lt.add("外婆");
	}

	/**
	 * 状态 popupwind
	 */
	public void showStatus() {
		popupWindowStatus.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
	
	

	/**
	 * 选择头像的Dialog
	 */
	@SuppressWarnings("deprecation")
	public void showHead() {
		View view = View.inflate(this, R.layout.headphoto_dialog, null);
		dialog.showHead(view);
	}

	/**
	 * 判断昵称的输入个数
	 */
	public boolean isNickNameNO(String nickName) {
		// Measures width from each char's encoded byte count: a 3-byte char counts as 2, any other
		// char as its byte length. With 3-byte CJK and 1-byte ASCII, "ab" plus four CJK chars
		// gives 2+8=10 and passes, while six CJK chars give 12 and fail.
		char ss[] = nickName.toCharArray();
		int width = 0;
		for (int i = 0; i < ss.length; i++) {
			char c = ss[i];
			byte[] bb = String.valueOf(c).getBytes();
			if (bb.length == 3) {
				width = width + (bb.length - 1);
			} else {
				width = width + bb.length;
			}
		}
		boolean bo;
		if (width > 10) {
			bo = false;
		} else {
			bo = true;
		}
		return bo;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 is the gallery, 2 the camera, which writes to a fixed file on external
		// storage, and 3 the crop result. The first two hand the image URI on to startPhotoZoom
		// for cropping.
		switch (requestCode) {
		case 1: // 图库
			// A cancelled gallery pick returns null data, so nothing is cropped.
			if (data != null)
				startPhotoZoom(data.getData());
			break;
		case 2: // 拍照
			if (resultCode == RESULT_OK) {
				File temp = new File(Environment.getExternalStorageDirectory()
						+ "/xiaoma.jpg");
				startPhotoZoom(Uri.fromFile(temp));
			}
			break;
		case 3: // 取结果
			if (data != null) {
				setPicToView(data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 设置图片信息
	 * 
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// The cropped bitmap arrives as the "data" extra; it is written to a file and
			// uploaded, with the result reported to handler as code 1 or 2.
			Bitmap photo = extras.getParcelable("data");
		    drawable = new BitmapDrawable(photo);
			picPath = HeadToSubmit.createFile(photo);
			HeadToSubmit.getHeadToPath(token,picPath,handler,SetPersonalActivity.this,phone, drawable);
		}
	}
	
	
}

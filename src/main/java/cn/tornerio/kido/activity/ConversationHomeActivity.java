/*
 * Home screen that starts an update check, listens for app broadcasts and shows either the current
 * group or an empty panel. onCreate asks BaiduYunHttp for version data; the reply reaches handler
 * as what 1102 and is handed to UpdateManager. init registers MyReceiver, whose "boat" extra picks
 * a toast or a refresh. onStart loads the group head image and onResume calls gengXinGroup, which
 * picks the panel and the unread badge. onDestroy stops the socket service and unregisters the
 * receiver.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.BaiduYunHttp;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.VersionInfo;
import cn.tornerio.kido.filck.CaptureActivity;
import cn.tornerio.kido.service.NetworkConnectChangedReceiver;
import cn.tornerio.kido.service.SocketService;
import cn.tornerio.kido.util.ExitApplication;
import cn.tornerio.kido.util.ImageTools;
import cn.tornerio.kido.util.UpdateManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;

public class ConversationHomeActivity extends BaseActivity {

	@ViewInject(R.id.real_convers_main)
	RelativeLayout real_convers_main;
	@ViewInject(R.id.text_new)
	TextView text_new;
	@ViewInject(R.id.text_number)
	TextView text_number;
	@ViewInject(R.id.rela_main)
	RelativeLayout rela_main;
	@ViewInject(R.id.text_gruopName)
	TextView text_gruopName;
	@ViewInject(R.id.image_goupHead)
	ImageView image_goupHead;
	
	@ViewInject(R.id.textView_titleName)
	TextView textView_titleName;
	
	
	/**
	 * Static, so it is shared by every instance and keeps the SocketService object after this
	 * activity is gone.
	 */
	public static SocketService service; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_home);
		ExitApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		// Sent before init, so the receiver is not yet registered when the request goes out.
		BaiduYunHttp.getUpdateManager(handler);
		init();
		service =SocketService.getInstant();
	}
	
	
	// Handles the version info returned by the update check
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1102:
				String json = (String) msg.obj;
				Gson gson = new Gson();
				Type type = new TypeToken<VersionInfo>() {}.getType();
				// The JSON text from the reply is mapped straight onto VersionInfo; UpdateManager
				// decides whether to act on it.
				VersionInfo info  =gson.fromJson(json, type);
				UpdateManager um = new UpdateManager(ConversationHomeActivity.this);
				um.checkUpdate(info);
				break;
			default:
				break;
			}
			
		};
	};
	
	
	private CustomProgressDialog progressDialog = null;
	
	/**
	 * Created lazily and reused. showOrHider always calls stopProgressDialog, which nulls the
	 * field, so a later start builds a new dialog.
	 */
	protected void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}
	
	protected void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@OnClick(R.id.btnFlicking)
	public void btnFlicking(View v){
		startActivity(CaptureActivity.class);
	}
	
	@OnClick(R.id.getForlauge)
	public void getForlauge(View v){
		startActivity(NotFindQrCideActivity.class);
	}
	
	@OnClick(R.id.relaShow)
	public void relaShow(View v){
		startActivity(MicShowActivity.class);
	}
	
	@OnClick(R.id.imageViewAddconver)
	public void imageViewAddconver(View v){
		startActivity(AddLanguageActivity.class);
	}
	
	@Override
	protected void init() {
		// init runs once from onCreate. The receiver registered here is unregistered in onDestroy.
		if(receiver==null){
			receiver = new MyReceiver();
		}
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("android.intent.action.test");
		 registerReceiver(receiver, filter);
		 
		
	}

	MyReceiver receiver;
	public class MyReceiver extends  BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which matches no branch, so the broadcast is ignored. 10
			// and 20 show toasts, 5 and 25 both run gengXinGroup, and 3 updates the unread badge.
			int boat=intent.getIntExtra("boat", 0);
			if(boat==10){
				showShortToast("用户已更新，请从新登入");
			}
			if(boat==20){
				showShortToast("数据加载超时");
			}
			if(boat==3){
				long num =YuDouApp.Instance().getUnReadMsg();
				Log.i("Mytest", "Conversation------------->" + num);
				// Unlike gengXinGroup, a count of 0 leaves the badge as it is instead of hiding
				// it.
				if(num>0){
					text_number.setVisibility(View.VISIBLE);
					text_number.setText(num+"");
				}
			}
			if(boat==5){
				gengXinGroup();
			}
			if(boat==25){
				gengXinGroup();
			}
			
			
		}} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back stores "isBox" as true, then closes every activity registered with ExitApplication.
		// Other keys, such as volume, go on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GainToken.saveQidong("isBox", true, this);
			ExitApplication.getInstance().exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the group panel and unread count follow changes
		// made elsewhere.
		gengXinGroup();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GroupBean groupBean =GroupBean.getInstance(ConversationHomeActivity.this);
		GroupMessaging group =groupBean.query();
		if(group!=null){
			String headImage=group.getGroupPath();
			// Skipped when the path is null, empty or the literal text "null", so the image view
			// keeps its current picture.
			if(headImage!=null&&!"".equals(headImage)&&!"null".equals(headImage)){
				DisplayImageOptions options = ImageTools.instances(5);
				ImageLoader.getInstance().displayImage(headImage, image_goupHead, options);
			}
		}
	}
	
	
	
	/**
	 * Example: no stored group gives type 2, which shows real_convers_main. An unread count of 3
	 * shows "3" on the badge, and 0 hides it.
	 */
	public void  gengXinGroup(){
		GroupBean bean = GroupBean.getInstance(this);
		GroupMessaging group = bean.query();
		if(group!=null){
					showOrHider(1,group.getGroupName());
		}else{
			showOrHider(2,null);
					
		}
		long num =YuDouApp.Instance().getUnReadMsg();
		if(num>0){
			text_number.setVisibility(View.VISIBLE);
			text_number.setText(num+"");
		}else{
			text_number.setVisibility(View.INVISIBLE);
		}
		
		
		
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Before super.onDestroy, this stops the service by action "MySocketService" and calls
		// clearINetWork.
		Intent intentServices =new Intent("MySocketService").setPackage(getPackageName());
		NetworkConnectChangedReceiver.clearINetWork();
		stopService(intentServices);
		super.onDestroy();
		// receiver is set in init, so this unregisters the same object that was registered there.
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Type 1 shows the group panel and hides the empty one, and 2 does the reverse. Any other
	 * value changes no view but still closes the progress dialog.
	 */
	public void showOrHider(int type,String name){
		if(type==1){
			rela_main.setVisibility(View.VISIBLE);
			real_convers_main.setVisibility(View.GONE);
			text_gruopName.setText(name);
		}else if(type==2){
			rela_main.setVisibility(View.INVISIBLE);
			real_convers_main.setVisibility(View.VISIBLE);
		}
		
		stopProgressDialog();
	}
	
	
}

/*
 * Hosts three tab screens (ConversationHomeActivity, MessageHomeActivity and MeHomeActivity) in a
 * TabHost that a RadioGroup switches, but only when a phone is saved; otherwise it opens
 * LoginInfoActivity and finishes. After building the tabs it logs in again in the background, and
 * myHandler chains the replies: the token triggers a user-info request, the user record triggers a
 * group request or the socket service, and the group members trigger the socket service. A static
 * handler and onResume keep the two unread badges in step with the counts held by YuDouApp. The
 * MENU key toggles an exit dialog whose handler clears the stored credentials and returns to
 * login.
 */
package cn.tornerio.kido.activity;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.tornerio.kido.R;
import cn.tornerio.kido.bean.BaiduYunHttp;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.NewsBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.dialog.ShowDialog;
import cn.tornerio.kido.entity.News;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.ExitApplication;

import com.baidu.android.pushservice.PushManager;
import com.tornerio.checkvalidity.CheckValidity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class  TabsActivity extends TabActivity {
	private TabHost tabHost;
	/**
	 * Holds the three tab buttons in tab order, so indexes 0, 1 and 2 line up with the tags
	 * spec_tab1, spec_tab2 and spec_tab3 in the check listener.
	 */
	private List<RadioButton> radioButtons;
	/**
	 * Static so the static handler can reach it; ViewUtils.inject fills it in onCreate and it is
	 * null until then, which is why the handler checks for null.
	 */
	@ViewInject(R.id.texttab_Sysnumber)
	public static TextView texttab_Sysnumber;
	@ViewInject(R.id.texttab_number)
	public static TextView texttab_number;
	private ShowDialog dialog;
	private NewsBean newsBean;
	/**
	 * Filled during the login chain: phone and pwd in replaceUser, token in myHandler case 0, and
	 * groupId in case 10 before case 11 needs it.
	 */
	private String phone,token,pwd,groupId;
	/**
	 * Shared by every instance and handed out by getHandler. Unlike onResume it never hides a
	 * badge, so a zero count leaves the badge's visibility and text as they were until the next
	 * resume.
	 */
	private static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.i("Mytest", "服务进来了。。ni ma de。。。。。！");
			switch (msg.what) {
			case 1:
				//消息数
				long unreadMsg = YuDouApp.Instance().getUnReadMsg();
				if( unreadMsg > 0 && null != texttab_number){
					texttab_number.setVisibility(View.VISIBLE);
					texttab_number.setText(unreadMsg + "");
				}
				break;
			case 2:
				long unMessage = YuDouApp.Instance().getUnMessage();
				//系统消息
				if (unMessage > 0 && null != texttab_Sysnumber) {
					texttab_Sysnumber.setVisibility(View.VISIBLE);
					texttab_Sysnumber.setText(unMessage + "");
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 检验是否拥有权限 GroupChatManager
		new CheckValidity("GroupChatManager", this);
		dialog = new ShowDialog(this, dialogHandler);

		// 打开数据库
		newsBean = NewsBean.getInstance(getApplicationContext());
		
		// A missing or empty saved phone means no one is logged in, so the else branch opens the
		// login screen without building the tabs.
		String oldPhone = GainToken.GetPhone(this);
		if (oldPhone != null && !"".equals(oldPhone)) {
		setContentView(R.layout.activity_home_tab);
		
		// Resets the system-notice count to 0 and cancels the status-bar notification with id 0.
		YuDouApp.Instance().setUnNocationRead(0); // 系统消息标识隐藏
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);
		
		radioButtons = new ArrayList<RadioButton>();
		radioButtons.add((RadioButton) this.findViewById(R.id.tab_one));
		radioButtons.add((RadioButton) this.findViewById(R.id.tab_two));
		radioButtons.add((RadioButton) this.findViewById(R.id.tab_three));

		// Must follow setContentView, because injection looks up the @ViewInject ids in the
		// inflated layout.
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		
		// 实例化tabHost
		tabHost = getTabHost();

		// Each tab hosts a whole activity; its tag is what the radio listener later passes to
		// setCurrentTabByTag, so the strings in both places must match.
		TabHost.TabSpec spec_tab1 = tabHost.newTabSpec("spec_tab1");
		spec_tab1.setIndicator("spec_tab1");
		spec_tab1.setContent(new Intent(this, ConversationHomeActivity.class));
		tabHost.addTab(spec_tab1);

		TabHost.TabSpec spec_tab2 = tabHost.newTabSpec("spec_tab2");
		spec_tab2.setIndicator("spec_tab2");
		spec_tab2.setContent(new Intent(this, MessageHomeActivity.class));
		tabHost.addTab(spec_tab2);

		TabHost.TabSpec spec_tab3 = tabHost.newTabSpec("spec_tab3");
		spec_tab3.setIndicator("spec_tab3");
		spec_tab3.setContent(new Intent(this, MeHomeActivity.class));
		tabHost.addTab(spec_tab3);

		String[] s = { "spec_tab1", "spec_tab2", "spec_tab3" };
		// Runs after the tabs exist and starts the background login whose replies arrive on
		// myHandler.
		replaceUser();   //登录人不同  改变数据

		// 实现radiogroup的监听器 切换不同的界面
		RadioGroup group = (RadioGroup) this.findViewById(R.id.tab_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every button is reset to the R.color.zitihuise color first and then only the
				// checked one is recoloured, so exactly one tab label is highlighted.
				for (RadioButton radioButton : radioButtons) {
					radioButton.setTextColor(getResources().getColor(
							R.color.zitihuise));
				}
				switch (checkedId) {
				case R.id.tab_one:
					tabHost.setCurrentTabByTag("spec_tab1");
					radioButtons.get(0).setTextColor(
							getResources().getColor(R.color.lightskyblue));// 调色板
					break;

				case R.id.tab_two:
					tabHost.setCurrentTabByTag("spec_tab2");
					radioButtons.get(1).setTextColor(
							getResources().getColor(R.color.lightskyblue));// 调色板
					break;
				case R.id.tab_three:
					tabHost.setCurrentTabByTag("spec_tab3");
					radioButtons.get(2).setTextColor(
							getResources().getColor(R.color.lightskyblue));// 调色板
					break;

				default:
					break;
				}
			}
		});
		}else{
			Intent intent = new Intent(this,LoginInfoActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	
	public void replaceUser(){
		// A type extra of 1 skips the re-login; any other value, including a missing extra that
		// defaults to 0, logs in again with the stored phone and password.
		int type = getIntent().getIntExtra("type", 0);
		if( 1 != type ){//非注册  直接登录     更换 
			phone = GainToken.getUser(getApplicationContext(), "phone");
			pwd = GainToken.getUser(getApplicationContext(), "pwd");
			GainToken.againLogin(phone, pwd, myHandler, this,0);
		}

	}
	
	
	
	/**
	 * Each case requests the next step with its own what code: case 0 asks for user info as 10 and
	 * for news as 5, and case 10 asks for group info as 11.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 40004:
				// Clearing the saved phone makes the next onCreate take the login branch; the
				// login screen is started before exit() closes the registered activities.
				GainToken.SavaPhone(null, getApplicationContext());
				Toast.makeText(TabsActivity.this, "帐号或者密码错误", Toast.LENGTH_LONG)
						.show();
				Intent infoIntent = new Intent(TabsActivity.this,
						LoginInfoActivity.class);
				startActivity(infoIntent);
				ExitApplication.getInstance().exit();
				break;
			case 0: // 用户登录
				
				token = (String) msg.obj;
				Log.i("Mytest", "登入-------》token=" + token);
				// 消息数
				long unMessage = GainToken.GetLong(getApplicationContext(),
						"MessageIndex");
				YuDouApp.Instance().setUnMessage(unMessage);
				// 新消息数
				long unReadNews = GainToken.GetLong(getApplicationContext(),
						"newsIndex");
				YuDouApp.Instance().setUnReadNews(unReadNews);
				
				//保存最近一次登入的用户  下次自动登录
				GainToken.SavaPhone(phone,getApplicationContext());	
				GainToken.getUserInFo(token, myHandler, 10);
				//获取最新新闻
				long ts_type = GainToken.GetLong(getApplicationContext(), "ts_type");
				// News is fetched only while the stored ts_type is 0, asking for items newer than
				// the last time stored for this phone.
				if( 0 == ts_type ){
					//获取最新新消息
					String lastTime = newsBean.queryLastTime(phone);
					long timeStamp = NewsBean.getLongTimeStamp(lastTime);
					NewsBean.getNewsHttp(token,timeStamp,myHandler,5);
				}
				// dialogHandler reads this saved token back at logout.
				GainToken.Sava(getApplicationContext(), "token", token);
				GainToken.Sava(getApplicationContext(), "phone", phone);
				// Starts the push service with the application context, so it is not tied to this
				// activity.
				PushManager.startWork(getApplicationContext(),
				0,
				"YOUR_BAIDU_PUSH_API_KEY");
				break;
			case 5:  // 获取最新的新消息
				JSONObject objects = (JSONObject) msg.obj;
				List<News> newsList = NewsBean.jsonNewsMessage(objects,TabsActivity.this,myHandler);
				int total = newsList.size();
				Log.i("Mytest","下载了---》"+total);
				for(int i=0 ; i< total ; i++){
					News n = newsList.get(i);
					newsBean.insert(n);
				}
				break;
			case 10:
				JSONObject object = (JSONObject) msg.obj;
				User us = GainToken.addDB(object, phone,getApplicationContext());
				UserBean userBean = UserBean.getInstance(getApplicationContext());
				// delete() runs before insert, so the fresh record replaces what was stored.
				userBean.delete();
				userBean.insert(us);
				if(null != us.getGourpId()){
					// Kept in a field because case 11 is handled in a later message and needs it
					// for GroupUserInfO.
					groupId = us.getGourpId();
					GainToken.getGroupInFo(token, us.getGourpId(), myHandler,11);
					Intent move = new Intent();
					// Receivers of android.intent.action.test get boat 25 when the user has a
					// group and boat 5 when not.
					move.putExtra("boat", 25);
					move.setAction("android.intent.action.test");
					getApplicationContext().sendBroadcast(move);
				}else{
					
					Intent move = new Intent();
					move.putExtra("boat", 5);
					move.setAction("android.intent.action.test");
					getApplicationContext().sendBroadcast(move);
					
					// With no group there is no member list to wait for, so the socket service
					// starts here; with a group it starts in case 11.
					Intent intent = new  Intent("MySocketService").setPackage(getPackageName());  
					startService(intent);
				}

				Log.i("Mytest","------------>TabActivity--->数据加载完毕1");
				break;
			case 11:
				JSONObject sj = (JSONObject) msg.obj;
				List<User> lt = GainToken.GroupUserInfO(sj,groupId);
				UserBean userBeans = UserBean.getInstance(getApplicationContext());
				// Adds each group member to the user store, after the owner inserted in case 10.
				for(int i=0;i<lt.size();i++){
					userBeans.insert(lt.get(i));
				}
				
				Intent intent = new  Intent("MySocketService").setPackage(getPackageName());  
				startService(intent);
				
				Log.i("Mytest","------------>TabActivity--->数据加载完毕2");
				
				break;
			case 18:  //保存新闻
				News nw = (News)msg.obj;
				newsBean.insert(nw);
				break;
			}
		};
	};
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {// MENU键
			// Only even counts act; the counter starts at 0, so events 0, 2, 4 toggle the dialog
			// and 1, 3, 5 are ignored, giving one toggle per press from its key-down and key-up
			// events.
			if (menuKeyEvents % 2 == 0) {
				if (!dialog.isShowing()) {
					dialog.setFlag(true);
					View view = View.inflate(getApplicationContext(),
							R.layout.exit_system, null);
					dialog.showExit(view);
				} else {
					dialog.dismiss();
				}
			}
			menuKeyEvents++;
			// Returning false without calling super keeps the activity's default MENU handling
			// from running.
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	int menuKeyEvents = 0;

	private Handler dialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: // 退出系统
			    // Read before it is cleared below, so unbundlingBaiduReceiver still gets the old
			    // token.
			    String token = GainToken.Get(getApplicationContext(), "token");
			    
			    // Clearing the phone, token and pwd means the next TabsActivity launch goes
			    // straight to login.
			    GainToken.SavaPhone(null,getApplicationContext());
			    GainToken.Sava(getApplicationContext(), "token", null);
			    GainToken.Sava(getApplicationContext(), "phone", null);
				GainToken.Sava(getApplicationContext(), "pwd", null);	
				GainToken.Sava(TabsActivity.this, "flag", 0L);
				
				PushManager.stopWork(getApplicationContext()); 
				BaiduYunHttp.unbundlingBaiduReceiver(token);
				ExitApplication.getInstance().exit();
				
				Intent intent = new Intent(TabsActivity.this,LoginInfoActivity.class);
				// Clears activities above an existing login screen in the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				Intent intentServices = new Intent("MySocketService").setPackage(getPackageName());
				stopService(intentServices);

				Log.i("Mytest", "退出用户登入");

				break;
			case 1:  //关掉dialog
				dialog.dismiss();
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		// 消息数
		long unReadMsg = YuDouApp.Instance().getUnReadMsg();
		
		// A zero count hides each badge here, so the badges match YuDouApp's counts whenever the
		// tabs come back to the front.
		if( unReadMsg > 0  ){
			texttab_number.setVisibility(View.VISIBLE);
			texttab_number.setText(unReadMsg + "");
		}else{
			texttab_number.setVisibility(View.GONE);
		}
		
		//消息数
		long unMessage = YuDouApp.Instance().getUnMessage();
		
		//系统消息
		if (unMessage > 0 ) {
			texttab_Sysnumber.setVisibility(View.VISIBLE);
			texttab_Sysnumber.setText(unMessage + "");
		}else{
			texttab_Sysnumber.setVisibility(View.GONE);
		}
		super.onResume();
	}
	
	
	/**
	 * 接受别人的推送消息
	 */
	public static Handler getHandler() {
		// Callers post what 1 to refresh the chat badge and what 2 for the system-message badge.
		return handler;
	}
	
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}

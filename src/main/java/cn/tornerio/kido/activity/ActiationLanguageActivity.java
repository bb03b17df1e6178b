/*
 * Guides the user to join the Wi-Fi network of the device named by the drivedId extra, then hands
 * over to binding. init builds two accepted network names from the last six characters of the id.
 * connect triggers WifiAdmin and opens the system Wi-Fi settings for a result, and
 * onActivityResult reads the current SSID back into ssid. confirm moves on to BindingActivity,
 * forwarding drivedId, only when that SSID equals one of the two names. The activity is registered
 * with ExitApplication both as a regular activity and as an activation activity.
 */
package cn.tornerio.kido.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.util.ExitApplication;
import cn.tornerio.kido.util.WifiAdmin;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 激活语兜页面
 * 
 * 
 */
public class ActiationLanguageActivity extends BaseActivity {

	@ViewInject(R.id.Text_Wifi)
	TextView Text_Wifi;
	@ViewInject(R.id.ediText_password)
	EditText ediText_password;
	@ViewInject(R.id.text_tishi)
	TextView text_tishi;
	private WifiAdmin mWifiAdmin;
	private String wifiName;
	private String wifiOrName;
	private WifiManager mWifi;
	private CustomProgressDialog progressDialog = null;
	String id = "";
	private String drivedId;
	/**
	 * Stays empty until the user returns from the Wi-Fi settings, so confirm rejects the step
	 * before then.
	 */
	private String ssid = "";
	static int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_language);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		ExitApplication.getInstance().addActivationActivity(this);
		init();

	}

	@Override
	protected void init() {

		drivedId = getIntent().getStringExtra("drivedId");
		mWifiAdmin = new WifiAdmin(ActiationLanguageActivity.this);
		// drivedId must be present and at least six characters long; a missing extra or a shorter
		// id throws here. Example: id ABC123456 gives suffix 123456, so the names are YuDou_123456
		// and Dou_123456.
		int len = drivedId.length();
		String suffix = drivedId.substring(len - 6, len);
		wifiName = "YuDou_" + suffix;
		wifiOrName = "Dou_" + suffix;
		text_tishi.setText("点击\"选择语兜\"，在网络列表中选择连接" + wifiOrName);
		Text_Wifi.setText("选择语兜");
		Log.i("Mytest", "=====================1");

	}

	@OnClick(R.id.confirm)
	public void confirm(View v) {
		if (ssid != null && (ssid.equals(wifiName) || ssid.equals(wifiOrName))) {
			Intent intent = new Intent(ActiationLanguageActivity.this, BindingActivity.class);
			intent.putExtra("drivedId", drivedId);
			startActivity(intent);
		} else {
			showShortToast("请先按提示将您的手机连接到设备发出的" + wifiName + "网络");
		}
	}

	@OnClick(R.id.regis)
	public void regis(View v) {
		connect();
	}

	@OnClick(R.id.imageViewBack)
	public void imageViewBack(View v) {
		this.finish();
	}

	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();
	}

	/**
	 * Nulling the field makes the next startProgressDialog build a new dialog instead of reshowing
	 * the dismissed one.
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("Mytest", "=====================2");
		// requestCode and resultCode are not checked. The current connection is read however the
		// settings screen was left.
		mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = mWifi.getConnectionInfo();
		ssid = wifiInfo.getSSID();
		// WifiInfo.getSSID wraps a UTF-8 name in double quotes, so the quotes are stripped before
		// comparing with the expected names.
		ssid = ssid.replace("\"", "");
		if (ssid != null && (ssid.equals(wifiName) || ssid.equals(wifiOrName))) {
			Text_Wifi.setText(ssid);
		} else {
			Text_Wifi.setText("请选择语兜");
		}
	}

	public void connect() {
		mWifiAdmin.connect();
		startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
	}
}

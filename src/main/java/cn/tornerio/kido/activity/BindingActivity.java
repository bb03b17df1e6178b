/*
 * Fetches a list of Wi-Fi access points through WifiBean, shows them in a ListView and sends the
 * password for a tapped entry back through WifiBean. A row tap stores its position in index and
 * opens the password dialog; the dialog posts to myHandler, which calls IsSetWifi with
 * list.get(index), the password and the stored user id. Both WifiBean requests report to handler:
 * what 0 carries the list JSON for jsonWifi, 100 returns result code 100 with the device id, and 5
 * opens TautologyActivity. The list is shared by jsonWifi, which refills it, and myHandler, which
 * reads the tapped entry.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.adapter.WifiAdapter;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.WifiBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.dialog.ShowDialog;
import cn.tornerio.kido.entity.Wifi;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingActivity extends BaseActivity {
	private List<Wifi> list;
	private WifiAdapter adapter;
	private ShowDialog dialog;
	@ViewInject(R.id.listView_wifi)
	ListView listView_wifi;
	private EditText edi_pwd;
	/**
	 * Device id from the "drivedId" extra. It goes back as "id" with result 100 and forward as
	 * "drivedId" to TautologyActivity.
	 */
	private String drivedId;
	/**
	 * Position of the last tapped row. myHandler reads it when the password arrives, so it must
	 * still point into the current list.
	 */
	private int index = 0;
	private CustomProgressDialog progressDialog = null;
	private String userId ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_wifi);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		ExitApplication.getInstance().addActivationActivity(this);
		init();
	}
	
	/**
	 * Built once and reused. stopProgressDialog drops the instance, so the next call creates a
	 * fresh dialog.
	 */
	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	
	
	/**
	 * Asks for the access-point list again; the reply goes through handler, which closes the
	 * dialog and refills the list.
	 */
	@OnClick(R.id.button2)
	public void onClick(View v){
		startProgressDialog();
		WifiBean.IsGetWifi(handler);
	}
	public void showDialog() {
		View view = View.inflate(this, R.layout.wifi_diaolog, null);
		dialog.showWifi(view);
	}
	@Override
	protected void init() {
		// myHandler is a field initializer, so it already exists when init runs from onCreate.
		dialog = new ShowDialog(BindingActivity.this, myHandler);
		drivedId =getIntent().getStringExtra("drivedId");
		userId =GainToken.GetUserId(getApplicationContext());
		list = new ArrayList<Wifi>();
		WifiBean.IsGetWifi(handler);
		startProgressDialog();
		listView_wifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					index=position;
					showDialog();
			}
		});
	}
	
	// Receives the password entered in the Wi-Fi dialog (1) or a dismiss request (2)
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String pwd = (String) msg.obj;
				WifiBean.IsSetWifi(list.get(index), handler, pwd,userId);
				break;
			case 2:
				dialog.dismiss();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Every reply closes the progress dialog first. That includes the IsSetWifi replies, for which
	 * no dialog was opened; stopProgressDialog does nothing when none is showing.
	 */
	private  Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			stopProgressDialog();
			JSONObject  object;
			switch (msg.what) {
			case 0:
				try {
				 // String.valueOf turns a null obj into the text "null", which fails to parse, so
				 // only the stack trace is printed and the list is left as it was.
				 object  =new JSONObject(String.valueOf(msg.obj));
				 jsonWifi(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				// The result goes on the launching intent and the activity stays open; only a
				// toast is shown.
				case 100:
					Intent intent = getIntent();
					intent.putExtra("id", drivedId);
					setResult(100, intent);
					showShortToast("请先连接语兜WIFI");
					break;
				case 5:
					Intent tautologyIntent = new Intent(BindingActivity.this, TautologyActivity.class);
					tautologyIntent.putExtra("drivedId", drivedId);
					startActivity(tautologyIntent);
					break;
				// Any other code, including a failed set request, shows the same toast.
				default:
					showShortToast("数据更新失败");
					break;
			}
		};
	};
	
	
	private void jsonWifi(JSONObject obs) {
		try {
			list.clear();
			int error =obs.getInt("error");
			// Entries are read only when error is 0. "ap" is read as text and parsed again as an
			// array. A missing field stops the loop and is told, and no new adapter is set.
			if(error==0){
				String ap =obs.getString("ap");
				JSONArray arr = new JSONArray(ap);
			  for(int i=0; i<arr.length(); i++)
			    {
			      JSONObject ob = arr.getJSONObject(i);
			      String bssid=ob.getString("bssid");
			      String ssid =ob.getString("ssid");
			      int type =ob.getInt("type");
			      int auth =ob.getInt("auth");
			      int encrypt =ob.getInt("encrypt");
			      int rssi =ob.getInt("rssi");
			      // One Wifi per array element, in array order; the adapter rows follow this
			      // order.
			      Wifi wifi =new Wifi(bssid, ssid, type, auth, encrypt, rssi);
			      list.add(wifi);
			    }
				adapter = new WifiAdapter(BindingActivity.this, list);
				listView_wifi.setAdapter(adapter);
			}

		} catch (Exception e) {
			showShortToast("数据更新失败");
		}
		// The shown rows follow the list, which may have been emptied above.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}

/*
 * Shows one row per Wifi in the given list. Row views are reused through a ViewHolder kept in the
 * view's tag. Each bind sets the SSID, the signal as percent text, and whether the lock label is
 * visible, based on auth.
 */
package cn.tornerio.kido.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.entity.Wifi;

import java.util.List;

/**
 * 语兜搜到的 WiFi 列表：名称、信号，需要密码的显示加密
 */
public class WifiAdapter extends BaseAdapter {

	private Context context;
	private List<Wifi> list;

	public WifiAdapter(Context context, List<Wifi> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row is filled fresh on each call because a recycled view still holds the previous
		// item's text.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.wifi_item, null);
			viewHolder.text_wifiName = (TextView) convertView
					.findViewById(R.id.text_wifiName);
			viewHolder.text_wifiSignal = (TextView) convertView
					.findViewById(R.id.text_wifiSignal);
			viewHolder.text_wifiLock = (TextView) convertView
					.findViewById(R.id.text_wifiLock);
			// The holder saves repeating the three findViewById lookups when the view comes back
			// recycled.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Wifi wifi = list.get(position);
		viewHolder.text_wifiName.setText(wifi.getSsid());
		// The value is shown as it is, with a percent sign added. For example, 72 gives 信号 72%. No
		// conversion happens here.
		viewHolder.text_wifiSignal.setText("信号 " + wifi.getRssi() + "%");
		// auth 为 0 是开放网络，不需要密码
		viewHolder.text_wifiLock.setVisibility(wifi.getAuth() == 0 ? View.GONE
				: View.VISIBLE);
		return convertView;
	}

	class ViewHolder {
		TextView text_wifiName;
		TextView text_wifiSignal;
		TextView text_wifiLock;
	}
}

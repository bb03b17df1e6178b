/*
 * Lists plain strings, each with a check icon that is visible only on the row equal to the public
 * name field, which callers can change. Every getView stores the row's string and its icon in the
 * map passed in by the caller. This lets the caller reach the icons directly, without going
 * through the adapter.
 */
package cn.tornerio.kido.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tornerio.kido.R;

import java.util.List;
import java.util.Map;

public class StatusListViewAdapter extends BaseAdapter {

	private Context context;
	private List<String> lt;
	private Map<String, ImageView> map;
	public String name;

	public StatusListViewAdapter(Context context, List<String> lt,
			Map<String, ImageView> map, String name) {
		this.context = context;
		this.lt = lt;
		this.map = map;
		this.name = name;

	}

	@Override
	public int getCount() {
		return lt.size();
	}

	@Override
	public Object getItem(int position) {
		return lt.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.status_item, null);
			viewHolder.imageView_OK = (ImageView) convertView
					.findViewById(R.id.imageView_OK);
			viewHolder.text_status = (TextView) convertView
					.findViewById(R.id.text_SName);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// name.equals is called on name, so name must be non-null; INVISIBLE rather than GONE
		// keeps the row laid out the same whether or not it is checked.
		if (name.equals(lt.get(position))) {
			viewHolder.imageView_OK.setVisibility(View.VISIBLE);

		} else {
			viewHolder.imageView_OK.setVisibility(View.INVISIBLE);
		}
		map.put(lt.get(position), viewHolder.imageView_OK);
		viewHolder.text_status.setText(lt.get(position));

		return convertView;
	}

	class ViewHolder {
		ImageView imageView_OK;
		TextView text_status;
	}
}

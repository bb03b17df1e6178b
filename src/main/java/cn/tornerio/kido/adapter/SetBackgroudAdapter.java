/*
 * Shows drawable resource ids as images, followed by one trailing add cell. The cell at the index
 * given to the constructor is marked with a visible check box. Tapping an image stores that choice
 * and opens MicShowActivity through intCheckBoxs. Tapping the add cell only posts a message to the
 * caller's Handler, which decides what happens next.
 */
package cn.tornerio.kido.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.MicShowActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.util.ExitApplication;

import java.util.List;
import java.util.Map;

public class SetBackgroudAdapter extends BaseAdapter {
	private Context context;
	private List<Integer> lt;
	private Map<Integer, CheckBox> map;
	private Handler handler;
	private int index;

	public SetBackgroudAdapter(Context context, List<Integer> lt,
			Handler handler, int index) {

		this.context = context;
		this.lt = lt;
		this.handler = handler;
		this.index = index;

	}

	@Override
	public int getCount() {
		// One extra slot beyond the list holds the add cell, so 3 image ids give a count of 4.
		return lt.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no image of its own, so its position is clamped to the last id; with 3
		// ids, position 3 returns lt.get(2).
		if (position >= lt.size()) {
			position = lt.size() - 1;
		}
		return lt.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.imageview, null);
			vh = new ViewHolder();
			vh.imageView_setBackgroud = (ImageView) convertView
					.findViewById(R.id.imageView_setBackgroud);
			vh.check_box = (CheckBox) convertView.findViewById(R.id.check_box);
			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// The check box is hidden first because convertView is recycled; without this, a reused
		// cell would keep the mark from the row it showed before.
		vh.check_box.setVisibility(View.GONE);
		// The extra last item is the "add" button
		if (position == lt.size()) {
			vh.imageView_setBackgroud.setImageResource(R.drawable.add_memberx);
			vh.imageView_setBackgroud.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The message has what 0 and carries the boxed position as obj, and for this
					// cell that position always equals lt.size().
					handler.sendMessage(handler.obtainMessage(0, position));
				}
			});
		} else {
			vh.imageView_setBackgroud.setImageResource(lt.get(position));
			vh.imageView_setBackgroud.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					intCheckBoxs(position, lt.get(position));
				}
			});

		}
		// Only the constructor's index gets the mark, and it stays fixed for the adapter's life;
		// an index equal to lt.size() would mark the add cell.
		if (index == position) {
			vh.check_box.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Stores the choice under key "path" as JSON, e.g. position 2 and path 7 give
	 * {"action":"yes","position":2,"path":7}, then opens MicShowActivity and calls exitChat.
	 */
	public void intCheckBoxs(int position, int path) {

		String str = "{\"action\":\"yes\",\"position\":" + position
				+ ",\"path\":" + path + "}";
		GainToken.Sava(context, "path", str);
		Intent intent = new Intent(context, MicShowActivity.class);
		context.startActivity(intent);
		ExitApplication.getInstance().exitChat();
	}

	class ViewHolder {
		ImageView imageView_setBackgroud;
		CheckBox check_box;
	}
}

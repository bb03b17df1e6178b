/*
 * Binds collected stories to list rows: a title, a length shown as minutes and seconds, a checkbox
 * taken from the entity's checked flag, and a play key. The field playing holds the play key of
 * the row that is sounding now; the click handlers and the Handler share it to swap icons.
 * Clicking a key stops any playback, waits 400 ms, then starts this row unless it was the key
 * already playing. Delete removes the story from CollectBean storage and from the list, then
 * rebinds.
 */
package cn.tornerio.kido.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.bean.AudioTasckBin;
import cn.tornerio.kido.bean.CollectBean;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.ShowTime;

import java.util.List;
import java.util.Map;

/**
 * 我的收藏：标题、时长、是否选中；播放；每行的删除按钮放进 mapBtn，编辑时才显示。
 */
public class ConversationSelectAdapter extends BaseAdapter {
	private List<ChatMsgEntity> lt;
	private Context context;
	/**
	 * Owned by the caller and filled here, as rows bind, with position mapped to delete button.
	 * Views are recycled, so one button can sit under several positions.
	 */
	private Map<Integer, Button> mapBtn;
	/** 正在播放的那一行的播放键 */
	private ImageView playing;

	public ConversationSelectAdapter(List<ChatMsgEntity> lt, Context context,
			Map<Integer, Button> mapBtn) {
		this.lt = lt;
		this.context = context;
		this.mapBtn = mapBtn;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.conversation_select_item, null);
			vh = new ViewHolder();
			vh.image_play = (ImageView) convertView.findViewById(R.id.image_play);
			vh.text_title = (TextView) convertView.findViewById(R.id.text_title);
			vh.text_length = (TextView) convertView.findViewById(R.id.text_length);
			vh.check_select = (CheckBox) convertView.findViewById(R.id.check_select);
			vh.btn_deleteItem = (Button) convertView.findViewById(R.id.btn_deleteItem);
			// 编辑中新建的行也显示删除
			for (Button btn : mapBtn.values()) {
				vh.btn_deleteItem.setVisibility(btn.getVisibility());
			}
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		final ChatMsgEntity chat = lt.get(position);
		// A recycled view keeps its button, so the button is re-registered under the position it
		// now shows.
		mapBtn.put(position, vh.btn_deleteItem);
		vh.text_title.setText(chat.getTitle());
		vh.text_length.setText(ShowTime.showTimePlay(chat.getMessTime()));
		vh.check_select.setChecked(chat.isChecked());
		// Set on every bind because a recycled row still carries the previous row's icon. Only the
		// view held in playing shows the stop icon.
		vh.image_play.setImageResource(vh.image_play == playing ? R.drawable.icon_stop
				: R.drawable.icon_star);
		vh.image_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView image = (ImageView) v;
				// Captured before playing is cleared, so a second click on the playing key only
				// stops it.
				boolean same = image == playing;
				if (playing != null) {
					AudioTasckBin.stopPlaying();
					playing.setImageResource(R.drawable.icon_star);
					playing = null;
					try {
						// Waits 400 ms on the UI thread between stopping and starting. An
						// interruption just ends the wait early.
						Thread.sleep(400);
					} catch (Exception e) {
					}
				}
				// 再点一次停止
				if (!same) {
					playing = image;
					image.setImageResource(R.drawable.icon_stop);
					// The handler is passed so that playback can report back. Message 2 with this
					// image as obj resets the icon.
					AudioTasckBin.play_audio(chat.getMessage(), image, handler);
				}
			}
		});
		vh.btn_deleteItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the story from storage by its message value, then removes the row from
				// the list.
				CollectBean.getInstance(context).deleteAll(chat.getMessage());
				lt.remove(chat);
				// Drops the highest position key, which has no row once the list shrinks by one.
				// For example, going from 5 rows to 4 removes key 4.
				mapBtn.remove(lt.size());
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/** 2：播放完了 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Only a finish report for the key still marked as playing clears it. A late report
			// for a key that was already stopped or replaced is ignored.
			if (msg.what == 2 && msg.obj == playing) {
				playing.setImageResource(R.drawable.icon_star);
				playing = null;
			}
		}
	};

	class ViewHolder {
		ImageView image_play;
		TextView text_title, text_length;
		CheckBox check_select;
		Button btn_deleteItem;
	}
}

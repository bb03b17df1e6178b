/*
 * Shows a news feed with two row layouts. Type 1 articles show a picture and text and open
 * NewsDetailActivity. Audio rows have play and stop, a running time display and a collect button.
 * Playback across rows is coordinated through map_icon, map_time and lastIndex, and each play
 * icon's tag holds its state. Starting a clip first stops the row clicked last if its icon still
 * shows stop. The handler field takes playback-end and time-update messages and updates the view
 * they carry.
 */
package cn.tornerio.kido.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.NewsDetailActivity;
import cn.tornerio.kido.bean.AudioTasckBin;
import cn.tornerio.kido.bean.CollectBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.NewsBean;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.News;
import cn.tornerio.kido.entity.ShowTime;
import cn.tornerio.kido.thread.ShowTimeIn;
import cn.tornerio.kido.util.ImageTools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends BaseAdapter {
	/**
	 * Must match the two values getItemViewType returns, 0 and 1, since Android requires view
	 * types from 0 to count - 1.
	 */
	private static final int ITEMCOUNT = 2;
	private List<News> lt;
	private Context context;
	/**
	 * Maps a position to the play icon and time text last bound for that audio row. Entries are
	 * overwritten on each bind and never removed.
	 */
	private Map<Integer, ImageView> map_icon;
	private Map<Integer, TextView> map_time;
	private ShowTimeIn show;
	/**
	 * Position of the audio row clicked last, or -1 before any click; that row's clip is stopped
	 * before another starts.
	 */
	private int lastIndex = -1;
	private NewsBean newsBean;
	private CollectBean collectBean;
	private DisplayImageOptions options;

	public MessageListAdapter(List<News> lt, Context context) {
		this.lt = lt;
		this.context = context;
		map_icon = new HashMap<Integer, ImageView>();
		map_time = new HashMap<Integer, TextView>();
		newsBean = NewsBean.getInstance(context);
		collectBean = CollectBean.getInstance(context);
		options = ImageTools.instances(10);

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
	public int getViewTypeCount() {
		return ITEMCOUNT;
	}

	// 根据数据源的position返回需要显示的的layout的type
	// type的值必须从0开始

	@Override
	public int getItemViewType(int position) {
		News entity = lt.get(position);
		// Type 1 uses the article layout as view type 0, and every other type uses the audio
		// layout as view type 1. Recycled views therefore always carry the holder built for their
		// layout.
		return entity.getType() == 1 ? 0 : 1;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		News news = lt.get(position);
		final int type = news.getType();
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Each layout fills only its own holder fields and leaves the others null, which is
			// why binding below branches on type again.
			if (type == 1) {
				convertView = View.inflate(context,
						R.layout.news_message_item, null);
				viewHolder.imageView_message = (ImageView) convertView
						.findViewById(R.id.imageView_message);
				viewHolder.text_context = (TextView) convertView
						.findViewById(R.id.text_context);
				viewHolder.rela_newsDetail = (RelativeLayout) convertView
						.findViewById(R.id.rela_newsDetail);
			} else {
				convertView = View.inflate(context,
						R.layout.news_audio_item, null);
				viewHolder.image_isPlay = (ImageView) convertView
						.findViewById(R.id.image_isPlay);
				// Play state lives in the icon's tag: 播放 while idle and 停止 while playing.
				viewHolder.image_isPlay.setTag("播放");
				viewHolder.image_playBack = (ImageView) convertView
						.findViewById(R.id.image_playBack);
				viewHolder.text_collect = (TextView) convertView
						.findViewById(R.id.text_collect);
				viewHolder.text_playTime = (TextView) convertView
						.findViewById(R.id.text_playTime);

			}
			viewHolder.text_title = (TextView) convertView
					.findViewById(R.id.text_title);
			viewHolder.textView_time = (TextView) convertView
					.findViewById(R.id.textView_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}

		// Only type 2 is bound as audio; any other type that is not 1 gets the audio layout with
		// just title and time set.
		if (type == 2) {
			map_icon.put(position, viewHolder.image_isPlay);
			map_time.put(position, viewHolder.text_playTime);
			if (lt.get(position).getIs_collected() == 0) {
				viewHolder.text_collect.setText("收藏");
				viewHolder.text_collect.setTextColor(context.getResources()
						.getColor(R.color.lanse));
			} else {
				viewHolder.text_collect.setText("已收藏");
				viewHolder.text_collect.setTextColor(context.getResources()
						.getColor(R.color.huise));
			}
			viewHolder.image_isPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean bo = false;
					ImageView image = (ImageView) v;

					// Tapping row 3 while it plays finds its tag 停止 and stops the countdown and
					// audio, then waits 400 ms. It skips replay because the tapped tag is also 停止
					// and finally resets row 3 to idle, so a second tap stops playback.
					if (lastIndex != -1) {
						if (String.valueOf(map_icon.get(lastIndex).getTag())
								.equals("停止")) {
							show.stopCountdown();
							bo = true;
							AudioTasckBin.stopPlaying();
							try {
								Thread.sleep(400);
							} catch (Exception e) {
							}
						}
					}
					// Only an idle icon starts playback. AudioTasckBin gets the file name, the
					// view and handler, and ShowTimeIn counts the clip length into this row's time
					// text.
					if (String.valueOf(image.getTag()).equals("播放")) {
						AudioTasckBin.play_audio(lt.get(position)
								.getFile_name(), v, handler);
						image.setImageResource(R.drawable.icon_stop);
						image.setTag("停止");
						show = new ShowTimeIn(handler, lt.get(position)
								.getLength(), map_time.get(position));
						show.start();
					}
					// The previous icon is reset after the new one is set, so when both are the
					// same row it ends idle.
					if (bo) {
						map_icon.get(lastIndex).setImageResource(
								R.drawable.icon_star);
						map_icon.get(lastIndex).setTag("播放");
					}
					lastIndex = position;
				}
			});
			viewHolder.text_collect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					TextView text_collect = (TextView) v;
					String collect = text_collect.getText().toString();
					// The label guards against a second insert: once it reads 已收藏, later taps do
					// nothing.
					if (!"已收藏".equals(collect)) {
						text_collect.setText("已收藏");
						text_collect.setTextColor(context.getResources()
								.getColor(R.color.huise));
						// Updates the in-memory item, then the stored news row by id. It then
						// inserts a ChatMsgEntity copy with title, url, file name, length and
						// subtype, with ntype fixed at 1 and image resource at 0.
						lt.get(position).setIs_collected(1);
						newsBean.updateIscollectedById(lt.get(position).getId(),
								1);
						ChatMsgEntity chat = new ChatMsgEntity();
						chat.setTitle(lt.get(position).getTitle());
						chat.setImageUrl(lt.get(position).getUrl()); // 路径
						chat.setMessage(lt.get(position).getFile_name());
						String phone = GainToken.GetPhone(context);
						chat.setImageResour(0);
						chat.setNtype(1);
						chat.setPhone(phone);
						chat.setMessTime(lt.get(position).getLength());
						chat.setSubType(lt.get(position).getSubType());
						collectBean.insert(chat);
					}
				}
			});

			viewHolder.text_playTime.setText(ShowTime.showTimePlay(news
					.getLength()));// 设置时间
			// Clears any background left by a recycled row before a new image may load.
			viewHolder.image_playBack.setBackgroundDrawable(null);
			if (news.getUrl() != null && !"".equals(news.getUrl())
					&& !"null".equals(news.getUrl())) {
				ImageLoader.getInstance().displayImage(news.getUrl(),
						viewHolder.image_playBack, options);
			}
		} else if (type == 1) {
			if (!"".equals(news.getUrl()) && news.getUrl() != null
					&& !"null".equals(news.getUrl())) {
				ImageLoader.getInstance().displayImage(news.getUrl(),
						viewHolder.imageView_message, options);
			}

			viewHolder.text_context.setText("" + news.getContent());
			viewHolder.rela_newsDetail
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent(context,
									NewsDetailActivity.class);
							Bundle mBundle = new Bundle();
							mBundle.putSerializable("news", (Serializable) lt.get(position));
							intent.putExtras(mBundle);
							context.startActivity(intent);
						}
					});
		}

		viewHolder.text_title.setText(news.getTitle());
		viewHolder.textView_time.setText(news.getCreate_date());
		return convertView;
	}

	/**
	 * Swaps the backing list without calling notifyDataSetChanged, so the caller must refresh the
	 * list afterwards.
	 */
	public void setCopy(List<News> lt) {
		this.lt = lt;
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the adapter. what 2 resets the ImageView in obj to idle, and what 10 expects obj to be an
	 * Object array holding a TextView and its new text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // 结束播放
				ImageView image = (ImageView) msg.obj;
				image.setImageResource(R.drawable.icon_star);
				image.setTag("播放");
				break;
			case 10:
				Object[] ob = (Object[]) msg.obj;
				TextView text = (TextView) ob[0];
				String time = (String) ob[1];
				text.setText(time);
				break;
			}
		}

	};

	/**
	 * Holds fields for both layouts; which of them are non-null depends on the layout the row was
	 * inflated with.
	 */
	class ViewHolder {

		private TextView text_title, text_context, textView_time,
				text_playTime, text_collect;
		private RelativeLayout rela_newsDetail;

		private ImageView imageView_message, image_isPlay, image_playBack;

	}
}

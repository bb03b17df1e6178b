/*
 * Runs the group voice chat screen. It lists the stored voice messages for the current phone a
 * page at a time, records and uploads new ones, plays them, and tracks their sent or heard state.
 * Messages live in AudioBean. ChatMsgViewAdapter holds a window of them from index start to the
 * newest: configShow reloads that window and loadMore extends it backward. A new recording is
 * stored as sending, appended, then uploaded, and the upload handler marks it delivered or failed,
 * found by its file path. A broadcast receiver appends incoming messages, marks heard ones, and
 * reloads or closes the screen when group data changes.
 */
package cn.tornerio.kido.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.AudioTasckBin;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.bean.UserFirstBean;
import cn.tornerio.kido.bean.config.InlaySounds;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.ui.RecordButton;
import cn.tornerio.kido.ui.XListView;
import cn.tornerio.kido.util.Constant;
import cn.tornerio.kido.util.ExitApplication;
import cn.tornerio.kido.util.ImageTools;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 语音对讲：群里的语音(分页)、按住录音发送、播放、机器人已听、背景、发送收藏。
 * isReading：收到的语音 0 未听、1 已听；自己的语音 0 发送中、1 发送失败、2 已发送、3 机器人已听。
 */
public class MicShowActivity extends BaseActivity implements XListView.IXListViewListener {

	public static final String RECORD_ROOT_PATH_SEND = Constant.RECORD_ROOT_PATH_SEND;
	/** 每页条数 */
	private static final int PAGE = 10;
	/**
	 * Static, so it holds the adapter of the most recently initialised screen; each init()
	 * replaces it.
	 */
	public static ChatMsgViewAdapter mAdapter;

	@ViewInject(R.id.rela_micShow)
	RelativeLayout rela_micShow;
	@ViewInject(R.id.text_micTitle)
	TextView text_micTitle;
	@ViewInject(R.id.listView_mic)
	XListView listView_mic;
	@ViewInject(R.id.btn_record)
	RecordButton btn_record;

	private String phone;
	private AudioBean audioBean;
	private MyReceiver receiver;

	/**
	 * Timestamp shown above each bubble, formatted in the device's default time zone.
	 */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mic_show);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		// 换背景、退群时由 exitChat 关掉
		ExitApplication.getInstance().addChatActivity(this);
		// A transparent selector keeps pressed rows from drawing the default highlight behind the
		// chat bubbles.
		listView_mic.setSelector(new ColorDrawable(Color.TRANSPARENT));
		init();
	}

	@Override
	protected void init() {
		phone = GainToken.GetPhone(this);
		audioBean = AudioBean.getInstance(this);
		setBackgroud();
		mAdapter = new ChatMsgViewAdapter();
		mAdapter.configShow();
		// 第一次打开：内置故事放进收藏
		if (UserFirstBean.getInstance(this).isFind(phone) == 0) {
			// The phone is recorded first, so the built-in stories are queued only on the first
			// open for this phone.
			UserFirstBean.getInstance(this).insert(phone);
			new InlaySounds(getApplicationContext()).start();
		}
		// Pull-up loading is off; older pages come only from pull-down (onRefresh).
		listView_mic.setPullLoadEnable(false);
		listView_mic.setAdapter(mAdapter);
		listView_mic.setXListViewListener(this);
		// Scrolls to the newest message; after configShow the list holds at most PAGE (10) rows.
		listView_mic.setSelection(mAdapter.getCount());
		btn_record.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {

			@Override
			public void onFinishedRecord(String audioPath, int recordTime) {
				// RecordButton reports "sd" when there is no SD card and null when recording was
				// cancelled; only a real file path is sent.
				if ("sd".equals(audioPath)) {
					showShortToast("没有SD卡，不能录音");
				} else if (audioPath == null) {
					showShortToast("已取消发送");
				} else {
					send(audioPath, recordTime);
				}
			}
		});
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// The "boat" extra on broadcasts with this action selects what MyReceiver does.
		filter.addAction("android.intent.action.test");
		registerReceiver(receiver, filter);
	}

	/** 群设置里选的背景：{"action":"yes","path":图片id} 或 {"action":"no","path":文件} */
	private void setBackgroud() {
		String path = GainToken.Get(this, "path");
		if (path == null || "".equals(path)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(path);
			if ("yes".equals(json.getString("action"))) {
				// "yes" means the stored path is a drawable resource id read as an int.
				rela_micShow.setBackgroundResource(json.getInt("path"));
			} else {
				// createFromPath gives null for a missing or undecodable file, which leaves the
				// background unchanged.
				Drawable drawable = Drawable.createFromPath(json.getString("path"));
				if (drawable != null) {
					rela_micShow.setBackgroundDrawable(drawable);
				}
			}
		} catch (Exception e) {
			// Malformed JSON is logged and the layout's own background kept.
			e.printStackTrace();
		}
	}

	/** 录好的语音(或收藏的故事)存为自己的消息并上传 */
	public void send(String path, int time) {
		// The stored profile for the logged-in phone supplies the sender and the avatar of the
		// right-hand bubble.
		User user = UserBean.getInstance(this).query(phone);
		ChatMsgEntity cme = new ChatMsgEntity();
		cme.setUser(user);
		cme.setPhone(phone);
		cme.setGroupId(groupId());
		cme.setImageUrl(user.getHeadImg());
		cme.setAudiodate(now());
		cme.setAudioTime(System.currentTimeMillis());
		// The local file path is the message body and also the key that the upload handler and
		// mark() use to find this row again.
		cme.setMessage(path);
		cme.setMessTime(time);
		// State 0 (sending) on an own message (isComMeg 1, right side).
		cme.setIsReading(0);
		cme.setIsComMeg(1);
		// Saved before the upload starts, so the message stays listed even if the upload fails.
		audioBean.insert(cme);
		mAdapter.add(cme);
		// The upload runs asynchronously and reports back to handler with what 0 (success) or 1
		// (failure).
		AudioTasckBin.getAudio(GainToken.Get(this, "token"), path, groupId(), handler);
	}

	private String groupId() {
		GroupMessaging group = GroupBean.getInstance(this).query();
		// Null when no group is stored; the message is then saved and uploaded with a null group
		// id.
		return group == null ? null : group.getGroupId();
	}

	/** 上传结果：0 {path, audioId, timestamp}，1 失败的 path */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The timestamp in ob[2] is not read here.
				Object[] ob = (Object[]) msg.obj;
				String path = (String) ob[0];
				audioBean.updateAudioId((String) ob[1], path);
				audioBean.updateTime(2, path, "");
				// Updates rows already loaded in the adapter to state 2 and attaches the server id
				// that read() later matches.
				mAdapter.mark(path, (String) ob[1], 2);
				break;
			case 1:
				audioBean.updateTime(1, (String) msg.obj, "");
				// Failure carries only the path; the bubble switches to state 1 and shows its
				// status in red.
				mAdapter.mark((String) msg.obj, null, 1);
				break;
			}
		}
	};

	@OnClick(R.id.rela_micBack)
	public void relaMicBack(View v) {
		finish();
	}

	@OnClick(R.id.image_groupSet)
	public void imageGroupSet(View v) {
		startActivity(GroupMessageActivity.class);
	}

	@OnClick(R.id.image_collect)
	public void imageCollect(View v) {
		startActivityForResult(new Intent(this, ConversationSelectActivity.class), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker answers with result code 10 and the chosen entity under "chat"; it is re-sent
		// as a new own message with its stored path and duration.
		if (resultCode == 10 && data != null) {
			ChatMsgEntity chat = (ChatMsgEntity) data.getSerializableExtra("chat");
			send(chat.getMessage(), chat.getMessTime());
		}
	}

	@Override
	public void onRefresh() {
		// 下拉：载入更早的一页
		int n = mAdapter.loadMore();
		// n is the number of rows prepended, so selecting it keeps the previously first message in
		// view.
		listView_mic.stopRefresh();
		listView_mic.setSelection(n);
	}

	@Override
	public void onLoadMore() {
		// Pull-up is disabled in init(), so this only resets the footer.
		listView_mic.stopLoadMore();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 打开时不计未读语音，首页角标清零
		YuDouApp.Instance().setChatClosed(false);
		YuDouApp.Instance().setUnReadMsg(0);
	}

	@Override
	protected void onPause() {
		// Reverses onResume: once the screen is paused the chat counts as closed again.
		YuDouApp.Instance().setChatClosed(true);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops any playback, then drops the receiver registered in init().
		AudioTasckBin.stopPlaying();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// boat 3 appends the message in "cm", or reloads when none is attached; 21 marks the
			// row with "audioId" as heard; 5 means group data changed.
			int boat = intent.getIntExtra("boat", 0);
			if (boat == 3) {
				ChatMsgEntity cm = (ChatMsgEntity) intent.getSerializableExtra("cm");
				if (cm != null) {
					mAdapter.add(cm);
				} else {
					mAdapter.configShow();
				}
			} else if (boat == 21) {
				mAdapter.read(intent.getStringExtra("audioId"));
			} else if (boat == 5) {
				// With no stored group left the chat closes; otherwise the title and latest page
				// are reloaded.
				if (GroupBean.getInstance(MicShowActivity.this).query() == null) {
					finish();
				} else {
					mAdapter.configShow();
				}
			}
		}
	}

	/**
	 * 聊天列表：0 收到的语音(左)，1 自己的语音(右)，2 群通知。
	 */
	public class ChatMsgViewAdapter extends BaseAdapter {
		/**
		 * Rows oldest first; index 0 is database row start.
		 */
		private List<ChatMsgEntity> lt = new LinkedList<ChatMsgEntity>();
		/** 列表第一条在表里的位置 */
		private int start;
		private String groupName;
		private DisplayImageOptions options = ImageTools.instances(5);
		/**
		 * One playback handler per adapter, shared by every bubble's play_audio call.
		 */
		private Handler playHandler = new AudioTasckBin().instance();

		/** 重新载入最新一页 */
		public void configShow() {
			GroupMessaging group = GroupBean.getInstance(MicShowActivity.this).query();
			if (group != null) {
				groupName = group.getGroupName();
				text_micTitle.setText(groupName);
			}
			int count = audioBean.getCountAll(phone);
			// E.g. count 25 gives start 15 and loads rows 15–24; count 4 gives start 0 and loads
			// all 4. Earlier pages and appended rows are replaced.
			start = Math.max(0, count - PAGE);
			lt = audioBean.query(phone, start, count - start);
			notifyDataSetChanged();
		}

		/** 载入更早的一页，返回新加的条数 */
		public int loadMore() {
			int old = start;
			// E.g. start 15 becomes 5, rows 5–14 are prepended and 10 is returned; the next call
			// prepends 5 and returns 5, then later calls return 0.
			start = Math.max(0, start - PAGE);
			lt.addAll(0, audioBean.query(phone, start, old - start));
			notifyDataSetChanged();
			return old - start;
		}

		public void add(ChatMsgEntity cme) {
			lt.add(cme);
			notifyDataSetChanged();
			listView_mic.setSelection(lt.size());
		}

		/** 上传后的状态 */
		public void mark(String path, String audioId, int state) {
			for (ChatMsgEntity cme : lt) {
				// Only own messages match, and every such row with this path is updated, e.g. a
				// favourite story sent twice.
				if (path.equals(cme.getMessage()) && cme.getIsComMeg() == 1) {
					cme.setIsReading(state);
					// A failure passes null, keeping any id already set.
					if (audioId != null) {
						cme.setAudioId(audioId);
					}
				}
			}
			notifyDataSetChanged();
		}

		/** 机器人听过了 */
		public void read(String audioId) {
			for (ChatMsgEntity cme : lt) {
				// A null id marks nothing; otherwise each loaded row with that id becomes state 3.
				if (audioId != null && audioId.equals(cme.getAudioId())) {
					cme.setIsReading(3);
				}
			}
			notifyDataSetChanged();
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
		public int getViewTypeCount() {
			// Three types match isComMeg 0, 1 and 2, so a recycled view is only reused for rows of
			// its own layout.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return lt.get(position).getIsComMeg();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatMsgEntity cme = lt.get(position);
			final int type = cme.getIsComMeg();
			ViewHolder vh;
			if (convertView == null) {
				// The layout is chosen only when inflating; reuse still fits because the view type
				// equals isComMeg.
				int layout = type == 0 ? R.layout.chat_item_left
						: type == 1 ? R.layout.chat_item_right : R.layout.chat_item_system;
				convertView = View.inflate(MicShowActivity.this, layout, null);
				vh = new ViewHolder();
				vh.text_time = (TextView) convertView.findViewById(R.id.text_time);
				vh.text_system = (TextView) convertView.findViewById(R.id.text_system);
				vh.text_name = (TextView) convertView.findViewById(R.id.text_name);
				vh.text_length = (TextView) convertView.findViewById(R.id.text_length);
				vh.text_state = (TextView) convertView.findViewById(R.id.text_state);
				vh.image_head = (ImageView) convertView.findViewById(R.id.image_head);
				vh.image_horn = (ImageView) convertView.findViewById(R.id.image_horn);
				vh.linear_bubble = convertView.findViewById(R.id.linear_bubble);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.text_time.setText(cme.getAudiodate());
			// System notices use only the time and text views; the other holder fields stay null
			// there.
			if (type == 2) {
				vh.text_system.setText(cme.getTextSystem());
				return convertView;
			}
			User user = cme.getUser();
			// 机器人发来的没有昵称，显示群名(头像已是群头像)
			String name = user == null || user.getNickname() == null ? groupName : user.getNickname();
			// text_name is null in a layout without that id, so the name is only set where the
			// view exists.
			if (vh.text_name != null) {
				vh.text_name.setText(name);
			}
			String head = cme.getImageUrl();
			// Reset to the default avatar first, so a recycled row never keeps the previous row's
			// picture.
			vh.image_head.setImageResource(R.drawable.default_person2x);
			// An empty URL, or the literal "null", keeps the default avatar.
			if (head != null && !"".equals(head) && !"null".equals(head)) {
				ImageLoader.getInstance().displayImage(head, vh.image_head, options);
			}
			// E.g. 7 is shown as 7''.
			vh.text_length.setText(cme.getMessTime() + "''");
			vh.image_horn.setBackgroundResource(type == 0 ? R.drawable.horn3 : R.drawable.horn3_right2x);
			if (type == 0) {
				// A received message shows a dot until it has been played.
				vh.text_state.setText(cme.getIsReading() == 0 ? "●" : "");
			} else {
				int state = cme.getIsReading();
				// Own states 0–3 show sending, failed, delivered and heard, and any value above 2
				// shows heard; only failure is drawn in red.
				vh.text_state.setText(state == 0 ? "发送中" : state == 1 ? "发送失败" : state == 2 ? "已送达" : "已听");
				vh.text_state.setTextColor(state == 1 ? 0xFFE53935 : 0xFF666666);
			}
			// The listener is rebound on every bind, so it always plays the row currently shown.
			final ImageView horn = vh.image_horn;
			final TextView text_state = vh.text_state;
			vh.linear_bubble.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 再点一次停止
					AudioTasckBin.play_audio(cme.getMessage(), horn, type == 0, playHandler);
					// The first play of an unheard received message marks it heard in memory and
					// in the database, and clears the dot without a full refresh.
					if (type == 0 && cme.getIsReading() == 0) {
						cme.setIsReading(1);
						audioBean.updateTime(1, cme.getMessage(), "");
						text_state.setText("");
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView text_time, text_system, text_name, text_length, text_state;
			ImageView image_head, image_horn;
			View linear_bubble;
		}
	}
}

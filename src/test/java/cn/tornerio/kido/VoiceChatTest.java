/*
 * Exercises recording, sending, playing and collecting voice clips in the chat screen under
 * Robolectric, against servers run by Host. setUp feeds the shadow microphone a generated pattern
 * at about real-time speed, so a recording grows on disk as it would on a phone. record() holds
 * the record button until the new .pcm file in the send folder is long enough, then lifts. Member
 * reads another account's pushes over a raw socket, and row() and state() redraw a chat row to
 * read its status text.
 */
package cn.tornerio.kido;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.tornerio.kido.activity.ConversationHomeActivity;
import cn.tornerio.kido.activity.ConversationSelectActivity;
import cn.tornerio.kido.activity.MicShowActivity;
import cn.tornerio.kido.activity.SetBackgroudActivity;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.CollectBean;
import cn.tornerio.kido.bean.UserFirstBean;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.service.SocketService;
import cn.tornerio.kido.util.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice chat and the collection. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {

	/**
	 * Password for every account in this class.
	 */
	private static final String PWD = "abc123";

	@Before
	public void setUp() throws Exception {
		Host.start();
		// the phone's microphone hears a tone at the rate the app records (8 kHz, 16 bit)
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				for (int i = 0; i < len; i++) {
					// Even bytes are 0 and odd bytes follow (i % 32) * 4 - 64, so for odd i they
					// range from -60 at i = 1 to 60 at i = 31, a repeating sawtooth.
					b[off + i] = (byte) (i % 2 == 0 ? 0 : (i % 32) * 4 - 64);
				}
				try {
					// 16000 bytes are one second at 8000 samples of 2 bytes each, so len / 16 ms
					// paces the data: 3200 bytes take 200 ms.
					Thread.sleep(Math.max(1, len / 16));
				} catch (InterruptedException e) {
					// The interrupt flag is restored so that the recording thread can still see
					// the interruption.
					Thread.currentThread().interrupt();
				}
				return len;
			}
		});
	}

	/** An account whose device has come online for it, so it owns a group; returns its token. */
	private static String owner(String phone) throws Exception {
		// The nickname takes the phone's characters from index 7 on, the last four of an
		// eleven-digit number, so owners get different nicknames.
		String token = Host.register(phone, PWD, "妈妈" + phone.substring(7));
		Host.servers.device.online(userId(token));
		return token;
	}

	private static String userId(String token) throws Exception {
		return Host.api("/user/profiles/get?token=" + token).getString("userId");
	}

	/** The chat, opened as the home screen opens it. */
	private static MicShowActivity openChat() {
		// The chat is built from the exact intent the home screen's relaShow click started, so it
		// gets whatever extras the home screen passes.
		Activity home = Robolectric.buildActivity(ConversationHomeActivity.class).setup().get();
		home.findViewById(R.id.relaShow).performClick();
		return Robolectric.buildActivity(MicShowActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Holds the record button while the microphone gives this many seconds of sound, lifting the finger at liftY. */
	private static void record(MicShowActivity mic, double seconds, float liftY) {
		View button = mic.findViewById(R.id.btn_record);
		// the last indicator's dismissal reaches its listener before the next touch, as on a phone
		shadowOf(Looper.getMainLooper()).idle();
		// The .pcm names present before the press are kept, so the wait only measures the file
		// this press creates.
		Set<String> before = pcmFiles();
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		Host.waitFor("the recording", () -> {
			Set<String> now = pcmFiles();
			now.removeAll(before);
			long size = now.isEmpty() ? 0 : new File(Constant.RECORD_ROOT_PATH_SEND, now.iterator().next()).length();
			// seconds * 16000 is the byte length at 2 bytes per sample: 2 s waits for 32000 bytes.
			// size > 0 makes even a zero-second call wait until the recording has started.
			return size > 0 && size >= seconds * 16000;
		});
		// The lift keeps down time t. liftY 10 stays on the button and sends, while liftY 300 is
		// the lift the cancel test uses.
		button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, liftY, 0));
	}

	private static Set<String> pcmFiles() {
		// list() gives null when the folder is missing, which is treated as no files.
		String[] names = new File(Constant.RECORD_ROOT_PATH_SEND).list((d, n) -> n.endsWith(".pcm"));
		return new HashSet<>(names == null ? Collections.emptyList() : Arrays.asList(names));
	}

	/** The row at this position as the chat list draws it. */
	private static View row(MicShowActivity mic, int position) {
		// A null convertView makes the adapter inflate a fresh row, so the row shows the current
		// data.
		return MicShowActivity.mAdapter.getView(position, null, (ListView) mic.findViewById(R.id.listView_mic));
	}

	private static String state(MicShowActivity mic, int position) {
		return ((TextView) row(mic, position).findViewById(R.id.text_state)).getText().toString();
	}

	/** Taps play and waits until the track the clip went to is let go. */
	private static void playOut(View play) {
		// A concurrent set, since the audio data listener may run off the test thread.
		Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
		play.performClick();
		// Done once at least one track has received data and every such track is back to
		// uninitialized.
		Host.waitFor("the track to be let go", () -> !tracks.isEmpty()
				&& tracks.stream().allMatch(t -> t.getState() == AudioTrack.STATE_UNINITIALIZED));
	}

	private static List<ChatMsgEntity> stored(String phone) {
		// Rows of this phone from offset 0, up to 100.
		return AudioBean.getInstance(Host.context()).query(phone, 0, 100);
	}

	/** The logged-in user's socket service, with the app in front as the service checks. */
	private static void runSocketService() {
		// Only onCreate is run, with a task list whose top activity is the chat screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Host.context(), MicShowActivity.class);
		shadowOf((ActivityManager) Host.context().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		Robolectric.buildService(SocketService.class).create();
	}

	/** Another member's phone: its push connection. */
	private static final class Member {
		final BufferedReader in;

		Member(String token) throws Exception {
			Socket s = new Socket("127.0.0.1", Constant.SOCKET_PORT);
			// The 20 s timeout turns a push that never comes into an exception instead of a hang.
			s.setSoTimeout(20000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)
					.println("{\"action\":\"auth\",\"token\":\"" + token + "\"}");
		}

		/**
		 * Skips lines of other actions; if the stream ends first, the test fails naming the
		 * action.
		 */
		JSONObject next(String action) throws Exception {
			for (String line; (line = in.readLine()) != null;) {
				JSONObject o = new JSONObject(line);
				if (action.equals(o.optString("action"))) {
					return o;
				}
			}
			throw new AssertionError("no " + action);
		}
	}

	@Test
	public void recordingIsStoredShownSentHeardByTheOtherMemberAndMarkedReadByTheDevice() throws Exception {
		String ownerToken = owner("13800000001");
		String groupId = Host.api("/user/profiles/get?token=" + ownerToken).getJSONObject("group").getString("id");
		String otherToken = Host.register("13800000002", PWD, "爷爷");
		Host.api("/group/user/invitation?token=" + ownerToken + "&groupId=" + groupId + "&phone=13800000002");
		Member other = new Member(otherToken);
		// The second account accepts the owner's invite through its push, and the answer's code
		// must be 0.
		assertEquals(0, Host.api("/group/user/response?token=" + otherToken + "&answer=yes&messageId="
				+ other.next("invite").getString("messageId")).getInt("code"));
		String ownerId = userId(ownerToken);
		Host.login("13800000001", PWD);
		runSocketService();
		// Waiting for zero unacknowledged pushes ensures the owner's service has taken its pending
		// pushes before the chat opens.
		Host.waitFor("the service to take its pushes", () -> Host.servers.push.unacknowledged(ownerId) == 0);
		MicShowActivity mic = openChat();

		// Two seconds of sound, lifted on the button, give one row: sent by the user (isComMeg 1),
		// at least 2 s long, shown with two quote marks after the length (for example 2''), and
		// stored as a .bin file.
		record(mic, 2, 10);
		assertEquals(1, MicShowActivity.mAdapter.getCount());
		assertEquals("发送中", state(mic, 0));
		ChatMsgEntity mine = stored("13800000001").get(0);
		assertEquals(1, mine.getIsComMeg());
		assertTrue(mine.getMessTime() >= 2);
		assertEquals(mine.getMessTime() + "''", ((TextView) row(mic, 0).findViewById(R.id.text_length)).getText().toString());
		assertTrue(mine.getMessage().endsWith(".bin"));
		// The row's state text changes once the upload finishes, and the stored row then carries
		// the server's audioId.
		Host.waitFor("the upload", () -> "已送达".equals(state(mic, 0)));
		String audioId = stored("13800000001").get(0).getAudioId();
		assertNotNull(audioId);

		// The other member gets a message push from the owner whose content URL serves exactly the
		// bytes of the local file.
		JSONObject message = other.next("message");
		assertEquals(ownerId, message.getString("userId"));
		try (InputStream in = new URL(message.getString("content")).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(mine.getMessage()).toPath()), in.readAllBytes());
		}
		// Once the device reports playing this audioId, the row shows the read state and the
		// stored isReading becomes 3.
		Host.waitFor("the device to play it", () -> Host.servers.device.played.contains(audioId));
		Host.waitFor("the read mark", () -> "已听".equals(state(mic, 0)));
		assertEquals(3, stored("13800000001").get(0).getIsReading());
		playOut(row(mic, 0).findViewById(R.id.linear_bubble));
	}

	@Test
	public void builtInStoriesComeOnceAPhoneAndAPickedOneIsSent() throws Exception {
		owner("13800000011");
		Host.login("13800000011", PWD);
		Context ctx = Host.context();
		// The first chat opening copies the built-in stories for this phone; the wait requires all
		// 25, and the second opening finds the phone recorded in UserFirstBean.
		openChat();
		Host.waitFor("the built-in stories", () -> CollectBean.getInstance(ctx).query("13800000011").size() == 25);
		MicShowActivity mic = openChat();
		assertEquals(1, UserFirstBean.getInstance(ctx).isFind("13800000011"));

		mic.findViewById(R.id.image_collect).performClick();
		// The collect button starts the picker for a result; its intent is kept so the result can
		// be delivered back to the chat.
		Intent request = shadowOf(mic).getNextStartedActivityForResult().intent;
		ConversationSelectActivity select = Robolectric.buildActivity(ConversationSelectActivity.class, request).setup()
				.get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = select.findViewById(R.id.listView_Conversation);
		assertEquals(25, list.getAdapter().getCount());
		// send with nothing picked; pick the last story, then edit mode deletes the first and it
		select.findViewById(R.id.btn_delete).performClick();
		list.performItemClick(null, 24, 24);
		select.findViewById(R.id.btn_compile).performClick();
		View first = list.getChildAt(0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.btn_deleteItem).getVisibility());
		first.findViewById(R.id.btn_deleteItem).performClick();
		// Drawn fresh, because after the first delete 24 stories remain and the one picked earlier
		// is now at position 23, the last.
		list.getAdapter().getView(23, null, list).findViewById(R.id.btn_deleteItem).performClick();
		select.findViewById(R.id.btn_compile).performClick();
		// Both deletes are saved: 25 - 2 leaves 23.
		assertEquals(23, CollectBean.getInstance(ctx).query("13800000011").size());
		// Idling lets the list lay its rows out again after the deletes.
		shadowOf(Looper.getMainLooper()).idle();

		playOut(list.getChildAt(2).findViewById(R.id.image_play));
		// a story picked and unpicked is not sent
		list.performItemClick(list.getChildAt(2), 2, 2);
		list.performItemClick(list.getChildAt(2), 2, 2);
		// Pressed with nothing picked, btn_delete leaves the picker open.
		select.findViewById(R.id.btn_delete).performClick();
		assertFalse(select.isFinishing());
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(select.findViewById(R.id.btn_send).isEnabled());
		ChatMsgEntity story = (ChatMsgEntity) list.getAdapter().getItem(2);
		select.findViewById(R.id.btn_delete).performClick();
		// btn_delete with one story picked finishes the picker with result code 10, which is then
		// handed to the chat as the system would.
		assertEquals(10, shadowOf(select).getResultCode());
		shadowOf(mic).receiveResult(request, 10, shadowOf(select).getResultIntent());
		// The chat's first stored row uses the story's own file and length, and sending it leaves
		// the collection at 23.
		assertEquals(story.getMessage(), stored("13800000011").get(0).getMessage());
		assertEquals(story.getMessTime() + "''",
				((TextView) row(mic, 0).findViewById(R.id.text_length)).getText().toString());
		Host.waitFor("the story to be sent", () -> "已送达".equals(state(mic, 0)));
		assertNotNull(stored("13800000011").get(0).getAudioId());
		assertEquals(23, CollectBean.getInstance(ctx).query("13800000011").size());
	}

	@Test
	public void failedUploadIsShownWhenTheServerIsDownOrRefusesTheLogin() throws Exception {
		owner("13800000021");
		Host.login("13800000021", PWD);
		MicShowActivity mic = openChat();
		// With the servers stopped, the 1.5 s recording cannot upload, and row 0 shows the failure
		// text.
		Host.servers.stop();
		record(mic, 1.5, 10);
		Host.waitFor("the failure", () -> "发送失败".equals(state(mic, 0)));

		// a fresh server no longer knows the old login
		Host.restart();
		record(mic, 1.5, 10);
		Host.waitFor("the refusal", () -> "发送失败".equals(state(mic, 1)));
		for (ChatMsgEntity c : stored("13800000021")) {
			assertEquals(1, c.getIsReading());
			assertNull(c.getAudioId());
		}
	}

	@Test
	public void cancelledShortAndStoragelessRecordingsAreNotSent() throws Exception {
		Host.register("13800000031", PWD, "奶奶");
		Host.login("13800000031", PWD);
		MicShowActivity mic = openChat();

		// Lifting at Y 300 cancels with a toast; lifting on the button below one second is refused
		// with a different toast.
		record(mic, 0, 300);
		assertEquals("已取消发送", ShadowToast.getTextOfLatestToast());
		record(mic, 0, 10);
		assertEquals("录音时长少于1秒", ShadowToast.getTextOfLatestToast());
		// With external storage removed, the press alone gives the toast; no recording starts, so
		// no lift is sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		long t = SystemClock.uptimeMillis();
		mic.findViewById(R.id.btn_record).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		assertEquals("没有SD卡，不能录音", ShadowToast.getTextOfLatestToast());

		// None of the three attempts added a row to the list or to storage.
		assertEquals(0, MicShowActivity.mAdapter.getCount());
		assertEquals(0, stored("13800000031").size());
	}

	@Test
	public void photoTakenForTheBackgroundIsShownByTheReopenedChat() throws Exception {
		Host.register("13800000041", PWD, "舅舅");
		Host.login("13800000041", PWD);
		MicShowActivity mic = openChat();

		// a photo taken with the camera
		File photo = new File(Environment.getExternalStorageDirectory(), "xiaoma.png");
		Files.copy(new File("src/main/res/drawable/bg02x.png").toPath(), photo.toPath());
		Activity set = Robolectric.buildActivity(SetBackgroudActivity.class).setup().get();
		GridView grid = set.findViewById(R.id.gridView_backgroud);
		// Tile 4 opens a dialog; its text_paizhao option starts an activity for a result, which is
		// answered RESULT_OK with no data.
		grid.getAdapter().getView(4, null, grid).findViewById(R.id.imageView_setBackgroud).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.text_paizhao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(set).receiveResult(shadowOf(set).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// On that result the chat finishes; reopened with the intent the background screen
		// started, it shows a bitmap background.
		assertTrue(mic.isFinishing());
		mic = Robolectric.buildActivity(MicShowActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
		assertTrue(mic.findViewById(R.id.rela_micShow).getBackground() instanceof BitmapDrawable);
	}
}

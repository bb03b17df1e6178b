/*
 * Drives the app's SocketService under Robolectric against servers run by Host. Each test
 * registers accounts through the HTTP API, logs in through the app, and starts the service from
 * the intent the login leaves behind. The device or other accounts then act, and the test checks
 * what the service stored, broadcast, notified and acknowledged. Setup makes the notification
 * sound playable and records every media player the app creates, so rang() can tell whether a
 * sound started. The shadow log and broadcast list grow through a test, so several checks compare
 * a count taken before an action with one taken after it.
 */
package cn.tornerio.kido;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import cn.tornerio.kido.activity.YuDouApp;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.SystemMessageBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.SystemMessage;
import cn.tornerio.kido.service.SocketService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background SocketService against the push stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

	/**
	 * Password for every account these tests register and log in.
	 */
	private static final String PW = "pw123456";
	/** The players the app starts: its notification sound among them. */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	/**
	 * Host.start runs first because the media source and the audio manager below both come from
	 * Host.context().
	 */
	@Before
	public void servers() throws Exception {
		Host.start();
		// the phone's part: a notification sound that plays, at a volume that is heard
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.context(), Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		// Every shadow player is kept here; rang() scans this list, and loginAndStart clears it so
		// only sounds after the login count.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		((AudioManager) Host.context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/** Logs in through the app and starts the service as the login's intent asks; forgets the login's alerts. */
	private ServiceController<SocketService> loginAndStart(String phone) {
		// The login's log lines are counted first, so the wait needs a new one and cannot be
		// satisfied by an earlier login in the same test.
		int news = logged("下载了", "");
		Host.login(phone, PW);
		Host.waitFor("the news of the login", () -> logged("下载了", "") > news);
		// Robolectric only records a started service and does not run it, so the test builds the
		// service itself from the intent the login asked for.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("MySocketService", intent.getAction());
		// The auth count is taken before the service exists so that the wait below sees this
		// connection's auth answer.
		int auth = received("auth ok");
		// create() then startCommand(0, 1) runs onCreate and onStartCommand in the order the
		// system would.
		ServiceController<SocketService> s = Robolectric.buildService(SocketService.class, intent).create().startCommand(0, 1);
		Host.waitFor("auth", () -> received("auth ok") > auth);
		// Sounds and vibration from login and connection are dropped, so the assertions that
		// follow see only the alerts that come after.
		players.clear();
		ShadowVibrator.reset();
		return s;
	}

	/**
	 * The id the push server puts in userId fields, read from the profile API with the given
	 * token.
	 */
	private static String userId(String token) throws Exception {
		return Host.api("/user/profiles/get?token=" + token).getString("userId");
	}

	/**
	 * The token the app saved at login; it differs after a relogin, which the reconnect test
	 * relies on.
	 */
	private static String token() {
		return GainToken.Get(Host.context(), "token");
	}

	/** Another account's phone takes its pushes: the messageId of this action from this user, acknowledged. */
	private static String pushed(String token, String action, String from) throws Exception {
		// The port comes from the kido.socket.port system property, and the 10 s timeout keeps a
		// silent server from hanging the test.
		try (Socket s = new Socket("127.0.0.1", Integer.getInteger("kido.socket.port"))) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(("{\"action\":\"auth\",\"token\":\"" + token + "\"}\n").getBytes(StandardCharsets.UTF_8));
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String id = null;
			// Reading stops on the first line containing heartbeat, or when the stream ends; the
			// heartbeat is sent only after the acknowledgement, so its answer comes after the
			// server has taken the ack.
			for (String line; (line = in.readLine()) != null && !line.contains("\"heartbeat\"");) {
				JSONObject o = new JSONObject(line);
				// Only the first matching push is acknowledged. userId is read only on lines whose
				// action already matched, so lines of other actions need not carry it.
				if (id == null && action.equals(o.optString("action")) && from.equals(o.getString("userId"))) {
					id = o.getString("messageId");
					// the answer to a heartbeat sent after the acknowledgement tells that it is taken
					out.write(("{\"messageId\":\"" + id + "\",\"code\":0}\n{\"action\":\"heartbeat\"}\n")
							.getBytes(StandardCharsets.UTF_8));
				}
			}
			// If the stream ended with no match, the failure names the action that was awaited.
			assertNotNull(action, id);
			return id;
		}
	}

	/** The owner lets this user in. */
	private static void accept(String ownerToken, String applicant) throws Exception {
		// Answers yes to the owner's apply push from this applicant, identified by the messageId
		// that pushed() acknowledged.
		Host.api("/group/owner/response?token=" + ownerToken + "&answer=yes&messageId=" + pushed(ownerToken, "apply", applicant));
	}

	/** Another package's task on top puts the app in the background; the app's own puts it in front. */
	private static void inFront(boolean front) {
		// The service's foreground check sees a single running task, whose top activity belongs
		// either to the app's package or to a launcher package.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(front ? Host.context().getPackageName() : "com.android.launcher", "Top");
		ActivityManager am = (ActivityManager) Host.context().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
	}

	/**
	 * Counts the broadcasts of this test that have this action and this boat extra; an intent
	 * without the extra counts as boat 0.
	 */
	private static int broadcasts(String action, int boat) {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			n += action.equals(i.getAction()) && i.getIntExtra("boat", 0) == boat ? 1 : 0;
		}
		return n;
	}

	/** The app's log lines that start with this and contain that. */
	private static int logged(String start, String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mytest")) {
			n += item.msg.startsWith(start) && item.msg.contains(text) ? 1 : 0;
		}
		return n;
	}

	/** Lines the service has read from the socket that contain this text. */
	private static int received(String text) {
		return logged("socket接收", text);
	}

	/**
	 * The first stored system message for this phone with this action, or null when there is none.
	 */
	private static SystemMessage sys(String phone, String action) {
		for (SystemMessage m : SystemMessageBean.getInstance(Host.context()).query(phone)) {
			if (action.equals(m.getAction())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Queries twice: once inside the wait until a message exists, then once more to return it.
	 */
	private static SystemMessage waitSys(String phone, String action) {
		Host.waitFor(action, () -> sys(phone, action) != null);
		return sys(phone, action);
	}

	/** The chat rows, group notices among them: the last one whose text or file matches. */
	private static ChatMsgEntity chat(String phone, String text) {
		// Matches on the notice text or on the message field, which for audio rows holds the file
		// path.
		ChatMsgEntity found = null;
		for (ChatMsgEntity c : AudioBean.getInstance(Host.context()).query(phone)) {
			if (text.equals(c.getTextSystem()) || text.equals(c.getMessage())) {
				found = c;
			}
		}
		return found;
	}

	/**
	 * The shadow's notification with id 0, or null when none is shown; the tests read its number
	 * field as the count of alerts so far.
	 */
	private static Notification notification() {
		return shadowOf((NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private static Vibrator vibrator() {
		return (Vibrator) Host.context().getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * True when any player created since the last clear has reached STARTED; with sound switched
	 * off in the settings, none should.
	 */
	private boolean rang() {
		for (ShadowMediaPlayer p : players) {
			if (p.getState() == ShadowMediaPlayer.State.STARTED) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void connectsAuthenticatesHeartbeatsAndTakesTheDevicesAudio() throws Exception {
		String me = "13900000001";
		String user = userId(Host.register(me, PW, "妈妈"));
		// The device going online for the account gives the account a group, so audio from the
		// device reaches it.
		Host.servers.device.online(user);
		// The app is put in the background so that the audio is announced with a notification,
		// vibration and sound.
		inFront(false);
		SocketService service = loginAndStart(me).get();
		// 8000 bytes all equal to 7 make the received file easy to compare byte for byte.
		byte[] voice = new byte[8000];
		Arrays.fill(voice, (byte) 7);
		Host.servers.device.speak(voice);
		Host.waitFor("the device's audio", () -> AudioBean.getInstance(Host.context()).query(me).size() == 1);
		ChatMsgEntity got = AudioBean.getInstance(Host.context()).query(me).get(0);
		// The row's message field is the path of the saved file; isComMeg 0 marks an incoming row.
		assertArrayEquals(voice, Files.readAllBytes(new File(got.getMessage()).toPath()));
		assertEquals(0, got.getIsComMeg());
		// a 12-character sender is the device: its row shows the group's head
		assertEquals(GroupBean.getInstance(Host.context()).query().getGroupPath(), got.getImageUrl());
		// No unacknowledged pushes for the user means the service acknowledged the audio after
		// storing it.
		assertEquals(0, Host.servers.push.unacknowledged(user));
		// One arrival gives unread chat count 1, one android.intent.action.test broadcast with
		// boat 3, notification number 1, a 200 ms vibration and a started sound.
		assertEquals(1, YuDouApp.Instance().getUnReadMsg());
		assertEquals(1, broadcasts("android.intent.action.test", 3));
		assertEquals(1, notification().number);
		assertEquals(200, shadowOf(vibrator()).getMilliseconds());
		assertTrue(rang());

		// each heartbeat is answered, so the connection stays
		int answers = received("\"msg\":\"heartbeat\"");
		for (int i = 1; i <= 3; i++) {
			// Idling the main looper 15 s lets the service's scheduled heartbeat fire; three
			// rounds show that the connection survives repeated beats.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			int n = answers + i;
			Host.waitFor("heartbeat " + i, () -> received("\"msg\":\"heartbeat\"") >= n);
		}
		assertTrue(service.isConnect());

		// the app has no task at all: it is not in front, and the next audio is taken and notified
		shadowOf((ActivityManager) Host.context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<>());
		Host.servers.device.speak(voice);
		Host.waitFor("the audio with no task", () -> AudioBean.getInstance(Host.context()).query(me).size() == 2);
		// Number 2 shows that the notification kept counting from the first audio.
		assertEquals(2, notification().number);
	}

	@Test
	public void ownerIsToldOfInviteResultsApplicationsAndQuits() throws Exception {
		String me = "13900000002", aunt = "13900000003", uncle = "13900000004";
		String user = userId(Host.register(me, PW, "爸爸"));
		Host.servers.device.online(user);
		String auntToken = Host.register(aunt, PW, "小姨");
		String uncleToken = Host.register(uncle, PW, "舅舅");
		inFront(false);
		loginAndStart(me);
		// sound and vibration switched off in the settings
		GainToken.Sava(Host.context(), "bt_type", 1L);
		GainToken.Sava(Host.context(), "vc_type", 1L);
		// The owner's group, which was created when the device came online for this account.
		String group = GroupBean.getInstance(Host.context()).query().getGroupId();

		// The owner invites the aunt; the aunt's raw socket takes the invite push from the owner's
		// user id and answers yes with its messageId.
		Host.api("/group/user/invitation?token=" + token() + "&groupId=" + group + "&phone=" + aunt);
		Host.api("/group/user/response?token=" + auntToken + "&answer=yes&messageId=" + pushed(auntToken, "invite", user));
		// The service turns the result push into a system message that carries the aunt's nickname
		// and the group id.
		SystemMessage result = waitSys(me, "invite_result");
		assertEquals("小姨", result.getNickName());
		assertEquals(group, result.getGroupId());
		Host.waitFor("the new member", () -> group.equals(UserBean.getInstance(Host.context()).query(aunt).getGourpId()));
		// Even with sound and vibration off, the alert still counts one unread system message,
		// sends one test2 broadcast with boat 1 and shows notification number 1.
		assertEquals(1, YuDouApp.Instance().getUnReadSys());
		assertEquals(1, broadcasts("android.intent.action.test2", 1));
		assertEquals(1, notification().number);
		assertEquals(0, shadowOf(vibrator()).getMilliseconds());
		assertFalse(rang());

		// in front: no notification, the one shown goes
		inFront(true);
		// The uncle applies while the app is in front, so the apply is stored and counted but not
		// notified.
		Host.api("/group/user/apply?token=" + uncleToken + "&groupId=" + group);
		SystemMessage apply = waitSys(me, "apply");
		assertEquals(userId(uncleToken), apply.getUserId());
		assertEquals(group, apply.getGroupId());
		assertEquals(2, YuDouApp.Instance().getUnReadSys());
		// The notification shown for the invite result is gone, and getUnNocationRead is back to
		// 0.
		assertNull(notification());
		assertEquals(0, YuDouApp.Instance().getUnNocationRead());

		// A member quitting becomes a chat row with isComMeg 2, and that member's row is cleared
		// so its userId reads null.
		Host.api("/group/user/quit?token=" + auntToken + "&groupId=" + group);
		Host.waitFor("the quit notice", () -> chat(me, "小姨退出本群") != null);
		assertEquals(2, chat(me, "小姨退出本群").getIsComMeg());
		assertNull(UserBean.getInstance(Host.context()).query(aunt).getUserId());
		assertEquals(1, YuDouApp.Instance().getUnReadMsg());
		// The quit notice is the only chat arrival in this test, hence one test broadcast with
		// boat 3, next to one test5 broadcast with boat 1.
		assertEquals(1, broadcasts("android.intent.action.test", 3));
		assertEquals(1, broadcasts("android.intent.action.test5", 1));
		assertEquals(0, Host.servers.push.unacknowledged(user));
	}

	@Test
	public void memberJoinsSeesOthersComeAndGoIsKickedAndSeesTheGroupDissolved() throws Exception {
		String me = "13900000005", grandma = "13900000006", aunt = "13900000007";
		String grandmaToken = Host.register(grandma, PW, "外婆");
		// The device going online for grandma gives her a group, whose id is read from her
		// profile.
		Host.servers.device.online(userId(grandmaToken));
		String group = Host.api("/user/profiles/get?token=" + grandmaToken).getJSONObject("group").getString("id");
		String user = userId(Host.register(me, PW, "爸爸"));
		String auntToken = Host.register(aunt, PW, "小姨");
		String auntId = userId(auntToken);
		inFront(true);
		ServiceController<SocketService> service = loginAndStart(me);

		// The father applies with the token his app stored; grandma's raw socket takes the apply
		// push and accepts it.
		Host.api("/group/user/apply?token=" + token() + "&groupId=" + group);
		accept(grandmaToken, user);
		// An apply_result with grandma's nickname arrives; the group row and grandma's member row
		// then appear.
		assertEquals("外婆", waitSys(me, "apply_result").getNickName());
		Host.waitFor("the group and its members", () -> GroupBean.getInstance(Host.context()).query() != null
				&& group.equals(UserBean.getInstance(Host.context()).query(grandma).getGourpId()));
		assertEquals(group, GroupBean.getInstance(Host.context()).query().getGroupId());
		assertEquals(1, broadcasts("android.intent.action.test", 5));

		// The aunt joins and quits in turn, giving a join notice and a quit notice; these are the
		// two unread chat rows counted below.
		Host.api("/group/user/apply?token=" + auntToken + "&groupId=" + group);
		accept(grandmaToken, auntId);
		Host.waitFor("the join notice", () -> chat(me, "小姨加入本群") != null);
		assertEquals(group, UserBean.getInstance(Host.context()).query(aunt).getGourpId());
		Host.api("/group/user/quit?token=" + auntToken + "&groupId=" + group);
		Host.waitFor("the quit notice", () -> chat(me, "小姨退出本群") != null);
		assertNull(UserBean.getInstance(Host.context()).query(aunt).getUserId());
		assertEquals(2, YuDouApp.Instance().getUnReadMsg());
		assertEquals(0, Host.servers.push.unacknowledged(user));

		// the phone is off while the device speaks to the group and grandma removes the father;
		// he logs in again without a group: the audio for the group he no longer has is neither stored nor
		// taken (the server keeps it), the removal is stored
		service.destroy();
		// 4000 zero bytes sent while the service is down.
		Host.servers.device.speak(new byte[4000]);
		Host.api("/group/user/kick?token=" + grandmaToken + "&userId=" + user + "&groupId=" + group);
		// A relogin starts a fresh service that receives everything queued while it was down.
		loginAndStart(me);
		assertEquals(group, waitSys(me, "kicked").getGroupId());
		assertNull(GroupBean.getInstance(Host.context()).query());
		// The one push left unacknowledged is the audio; the kick is stored with its group id and
		// the group row is cleared.
		assertEquals(1, Host.servers.push.unacknowledged(user));
		assertTrue(AudioBean.getInstance(Host.context()).query(me).isEmpty());

		// The father applies and is accepted again, so that the group's dissolution can reach him.
		Host.api("/group/user/apply?token=" + token() + "&groupId=" + group);
		accept(grandmaToken, user);
		Host.waitFor("the group again", () -> GroupBean.getInstance(Host.context()).query() != null);
		// The owner quitting makes the father receive group_dissolve with her nickname; his group
		// is cleared and his unread chat count is expected at 0.
		Host.api("/group/user/quit?token=" + grandmaToken + "&groupId=" + group);
		assertEquals("外婆", waitSys(me, "group_dissolve").getNickName());
		assertNull(GroupBean.getInstance(Host.context()).query());
		assertEquals(0, YuDouApp.Instance().getUnReadMsg());

		// The device coming online again gives grandma a new group; inviting the father to it
		// arrives as an invite carrying that group's id and name.
		Host.servers.device.online(userId(grandmaToken));
		String next = Host.api("/user/profiles/get?token=" + grandmaToken).getJSONObject("group").getString("id");
		Host.api("/group/user/invitation?token=" + grandmaToken + "&groupId=" + next + "&phone=" + me);
		SystemMessage invite = waitSys(me, "invite");
		assertEquals(next, invite.getGroupId());
		assertEquals("宝贝", invite.getGroupName());
	}

	/** The server restarts without the old token: the drop, then 50001, then a new login. */
	private static String serverRestartsAndInvites(String me) throws Exception {
		// Registering again with the same phone and password lets the app's stored credentials log
		// in on the fresh server. The invite leaves one push for the new user id, which only a
		// reconnected service can acknowledge.
		Host.restart();
		String user = userId(Host.register(me, PW, "爷爷"));
		String grandma = Host.register("13900000009", PW, "外婆");
		Host.servers.device.online(userId(grandma));
		String group = Host.api("/user/profiles/get?token=" + grandma).getJSONObject("group").getString("id");
		Host.api("/group/user/invitation?token=" + grandma + "&groupId=" + group + "&phone=" + me);
		return user;
	}

	@Test
	public void reconnectsAfterADropAndWhenTheNetworkComesBack() throws Exception {
		String me = "13900000008";
		Host.register(me, PW, "爷爷");
		inFront(true);
		loginAndStart(me);
		// The token from the first login, kept to show that a new one is stored after the relogin.
		String old = token();

		String user = serverRestartsAndInvites(me);
		// unanswered heartbeats: the drop is found and the service connects again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// The invite being taken proves the reconnection; exactly one 50001 line shows the old
		// token was refused once before the relogin.
		Host.waitFor("the invite after the reconnect", () -> Host.servers.push.unacknowledged(user) == 0);
		assertEquals(1, received("50001"));
		assertNotNull(sys(me, "invite"));
		assertFalse(old.equals(token()));

		String again = serverRestartsAndInvites(me);
		// After the second restart the network is reported as connected wifi and
		// CONNECTIVITY_ACTION is broadcast; the service reconnects, and the 50001 count rises to
		// 2.
		ConnectivityManager cm = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Host.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor("the invite after the network came back", () -> Host.servers.push.unacknowledged(again) == 0);
		assertEquals(2, received("50001"));
	}
}

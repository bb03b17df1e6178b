package cn.tornerio.kido;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.tornerio.kido.activity.AboutActivity;
import cn.tornerio.kido.activity.FuncationIntoductionActivity;
import cn.tornerio.kido.activity.HelpActivity;
import cn.tornerio.kido.activity.LeadAcitivity;
import cn.tornerio.kido.activity.LoginInfoActivity;
import cn.tornerio.kido.activity.MessageActivity;
import cn.tornerio.kido.activity.MessageHomeActivity;
import cn.tornerio.kido.activity.NewsDetailActivity;
import cn.tornerio.kido.activity.SettingActivity;
import cn.tornerio.kido.activity.UpdatePwdActivity;
import cn.tornerio.kido.activity.YuDouApp;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.CollectBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.NewsBean;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.News;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.Constant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.tornerio.kido.Host.next;
import static cn.tornerio.kido.Host.open;
import static cn.tornerio.kido.Host.text;
import static cn.tornerio.kido.Host.type;
import static org.robolectric.Shadows.shadowOf;

/** News, settings and the update check, against a data folder of their own. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndSettingsTest {

	/**
	 * Temporary folder shared by all tests in this class; the version file in it is rewritten per
	 * test.
	 */
	private static File data;

	/** The stand-in's data with four older news, so that the list has an older page; the last is of type 3. */
	@BeforeClass
	public static void dataFolder() throws Exception {
		// Only the device file and the song audio are copied as they are; news.json is rebuilt
		// below.
		File stock = new File(System.getProperty("standin.data"));
		data = Files.createTempDirectory("kido-data").toFile();
		for (String name : new String[] { "device.json", "news-song.bin" }) {
			Files.copy(new File(stock, name).toPath(), new File(data, name).toPath());
		}
		JSONArray news = new JSONArray(new String(Files.readAllBytes(new File(stock, "news.json").toPath()),
				StandardCharsets.UTF_8));
		// Appends four items after the stock ones, so they sort as the oldest; only the fourth has
		// type 3, checking that such a row still renders its title.
		for (int i = 1; i <= 4; i++) {
			news.put(new JSONObject().put("title", "旧闻" + i).put("imageUrl", "").put("content", "第" + i + "条旧闻")
					.put("createDate", "2024-02-0" + i + " 08:00").put("type", i == 4 ? 3 : 1).put("subType", 0));
		}
		write("news.json", news.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Overwrites or creates a file in this class's data folder.
	 */
	private static void write(String name, byte[] bytes) throws Exception {
		Files.write(new File(data, name).toPath(), bytes);
	}

	/**
	 * The sequence goes into both the number the app compares and the version name, for example 2
	 * gives versionName "1.2".
	 */
	private static void version(int sequence) throws Exception {
		write("version.json", ("{\"sequence\":" + sequence + ",\"versionName\":\"1." + sequence
				+ "\",\"url\":\"kido-update.apk\",\"description\":\"更多故事\"}").getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void setUp() throws Exception {
		// Sequence 1 counts as not newer, so the about screen reports the current version as the
		// latest unless a test rewrites it before opening that screen.
		version(1);
		String stock = System.getProperty("standin.data");
		System.setProperty("standin.data", data.getPath());
		try {
			Host.start();
		} finally {
			System.setProperty("standin.data", stock);
		}
	}

	/** A finger drags the list down past its top. */
	private static void pullDown(ListView list) {
		// All events share one down time; each move's event time grows with its y, so the drag is
		// spread over about two seconds.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		// Moves from y 40 to 2000 in steps of 20, 99 events, far enough past the list top to
		// trigger a pull to refresh.
		for (int y = 40; y <= 2000; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50, 2000, 0));
	}

	/**
	 * Switch state shows only as a background image, so this returns the drawable resource that
	 * background was inflated from.
	 */
	private static int drawable(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Registers with nickname 妈妈, logs in through the login screen and returns the token the app
	 * saved locally.
	 */
	private static String login(String phone) throws Exception {
		Host.register(phone, "secret1", "妈妈");
		Host.login(phone, "secret1");
		return GainToken.Get(Host.context(), "token");
	}

	@Test
	public void newsArriveWithBadgesPageBackCollectAndOpen() throws Exception {
		String phone = "13900000001";
		login(phone);
		// Seven is the stock news plus the four added; the wait ends only once the app has stored
		// all of them for this phone.
		Host.waitFor("the news to be stored", () -> NewsBean.getInstance(Host.context()).getCountAll(phone) == 7);

		Activity home = open(MessageHomeActivity.class, null);
		assertEquals("7", text(home, R.id.text_NewsNumber));
		assertEquals(View.VISIBLE, home.findViewById(R.id.text_NewsNumber).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.text_SysNumber).getVisibility());
		home.findViewById(R.id.rela_Messages).performClick();
		Activity messages = open(MessageActivity.class, next(home));
		// Opening the message list resets the unread news count to zero.
		assertEquals(0, YuDouApp.Instance().getUnReadNews());

		ListView list = messages.findViewById(R.id.listView);
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The first page holds 5 items; pulling down loads the remaining two older ones, which go
		// to the front, so index 0 becomes 旧闻1.
		assertEquals(5, adapter.getCount());
		pullDown(list);
		Host.waitFor("older news", () -> adapter.getCount() == 7);
		assertEquals("旧闻1", ((News) adapter.getItem(0)).getTitle());
		assertEquals("旧闻4", text(adapter.getView(3, null, list), R.id.text_title));

		// Searches for the first type 2 row, the song item; the loop assumes the stock news
		// contain one.
		int song = 0;
		while (((News) adapter.getItem(song)).getType() != 2) {
			song++;
		}
		View row = adapter.getView(song, null, list);
		row.findViewById(R.id.image_isPlay).performClick();
		assertEquals("停止", row.findViewById(R.id.image_isPlay).getTag());
		// The tag returns to 播放 when playback ends; Host.start gives every sound a 300 ms
		// duration, so this wait is short.
		Host.waitFor("the news audio to play out", () -> "播放".equals(row.findViewById(R.id.image_isPlay).getTag()));
		row.findViewById(R.id.text_collect).performClick();
		assertEquals("已收藏", text(row, R.id.text_collect));
		// Collecting saves a local copy of the audio; the path in the collected entry must hold
		// exactly the bytes of news-song.bin.
		ChatMsgEntity collected = CollectBean.getInstance(Host.context()).query(phone).getFirst();
		assertEquals("小星星", collected.getTitle());
		assertArrayEquals(Files.readAllBytes(new File(data, "news-song.bin").toPath()),
				Files.readAllBytes(new File(collected.getMessage()).toPath()));

		adapter.getView(0, null, list).findViewById(R.id.rela_newsDetail).performClick();
		Activity detail = open(NewsDetailActivity.class, next(messages));
		assertEquals("旧闻1", text(detail, R.id.text_news_title));
		assertEquals("2024-02-01 08:00", text(detail, R.id.text_news_date));
		assertEquals("第1条旧闻", text(detail, R.id.text_news_content));
	}

	@Test
	public void settingsKeepSwitchesClearAboutAndLogOut() throws Exception {
		String phone = "13900000002";
		String token = login(phone);
		Activity settings = open(SettingActivity.class, null);
		// Each switch starts open and one click closes it; voice is clicked again after the loop,
		// so reopening shows closed, open, closed.
		for (int id : new int[] { R.id.btn_tuiSong, R.id.btn_voice, R.id.btn_vibrate }) {
			assertEquals(R.drawable.switch_open2x, drawable(settings.findViewById(id)));
			settings.findViewById(id).performClick();
		}
		settings.findViewById(R.id.btn_voice).performClick();
		Activity again = open(SettingActivity.class, null);
		assertEquals(R.drawable.switch_close2x, drawable(again.findViewById(R.id.btn_tuiSong)));
		assertEquals(R.drawable.switch_open2x, drawable(again.findViewById(R.id.btn_voice)));
		assertEquals(R.drawable.switch_close2x, drawable(again.findViewById(R.id.btn_vibrate)));

		// A fake received record: a file on disk plus a row naming it, so that clearing must
		// remove both.
		File record = new File(Constant.RECORD_ROOT_PATH_RECEIVE, "heard.bin");
		record.getParentFile().mkdirs();
		Files.write(record.toPath(), new byte[] { 1, 2, 3 });
		ChatMsgEntity heard = new ChatMsgEntity();
		heard.setUser(new User());
		heard.setPhone(phone);
		heard.setMessage(record.getPath());
		AudioBean.getInstance(Host.context()).insert(heard);
		settings.findViewById(R.id.rela_clear).performClick();
		// Clearing asks for confirmation first; the confirm button sits in the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.queding).performClick();
		Host.waitFor("the records to be cleared", () -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(record.exists());
		assertEquals(0, AudioBean.getInstance(Host.context()).getCountAll(phone));

		settings.findViewById(R.id.rela_about).performClick();
		Activity about = open(AboutActivity.class, next(settings));
		about.findViewById(R.id.rela_lead).performClick();
		Intent guide = next(about);
		assertEquals(LeadAcitivity.class.getName(), guide.getComponent().getClassName());
		// The guide is started with type 1 from the about screen.
		assertEquals(1, guide.getIntExtra("type", 0));
		about.findViewById(R.id.rela_fun).performClick();
		assertEquals(FuncationIntoductionActivity.class.getName(), next(about).getComponent().getClassName());
		about.findViewById(R.id.rela_help).performClick();
		Activity help = open(HelpActivity.class, next(about));
		help.findViewById(R.id.rela_back).performClick();
		assertTrue(help.isFinishing());
		about.findViewById(R.id.rela_genxin).performClick();
		// Version 1 from setUp is not newer, so the check answers with a toast and no dialog.
		assertEquals("此版本为最新版", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.btn_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.text_Exit).performClick();
		assertEquals(LoginInfoActivity.class.getName(), next(settings).getComponent().getClassName());
		assertNull(GainToken.Get(Host.context(), "token"));
		// Logout clears the local token at once but tells the server later, so the old token is
		// polled until the API returns 40008; the account itself still logs in with code 0.
		Host.waitFor("the server to drop the token", () -> code("/user/profiles/get?token=" + token) == 40008);
		assertEquals(0, code("/user/login?phone=" + phone + "&password=secret1"));
	}

	/**
	 * Wraps checked exceptions in AssertionError so the call can sit inside a BooleanSupplier
	 * lambda.
	 */
	private static int code(String path) {
		try {
			return Host.api(path).getInt("code");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void passwordChangeTellsAMismatchAndAWrongOldPassword() throws Exception {
		String phone = "13900000003";
		login(phone);
		Activity pwd = open(UpdatePwdActivity.class, null);
		type(pwd, R.id.edi_oldPwd, "secret1");
		type(pwd, R.id.edi_newPwd, "secret2");
		type(pwd, R.id.edi_againPwd, "secret3");
		pwd.findViewById(R.id.btn_updatePwd).performClick();
		// The mismatch is caught on the device without a server call, so the toast is read
		// immediately without waiting.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.edi_oldPwd, "wrong00");
		type(pwd, R.id.edi_againPwd, "secret2");
		pwd.findViewById(R.id.btn_updatePwd).performClick();
		// A wrong old password needs a server round trip, hence the wait; afterwards the screen
		// stays open and both the server password and the locally saved one are unchanged.
		Host.waitFor("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pwd.isFinishing());
		assertEquals(0, code("/user/login?phone=" + phone + "&password=secret1"));
		assertEquals("secret1", GainToken.getUser(Host.context(), "pwd"));
	}

	@Test
	public void updateCheckAsksOnlyForANewerVersionThenDownloadsAndInstalls() throws Exception {
		// Seeded random bytes give the same 50000-byte package on every run.
		byte[] apk = new byte[50000];
		new Random(7).nextBytes(apk);
		write("kido-update.apk", apk);
		// Sequence 2 is newer than the app's, so the about screen shows its new badge once the
		// version reply arrives.
		version(2);
		Activity about = open(AboutActivity.class, null);
		View badge = about.findViewById(R.id.text_new);
		Host.waitFor("the version reply", () -> badge.getVisibility() == View.VISIBLE);
		about.findViewById(R.id.rela_genxin).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("更多故事", shadowOf(ask).getMessage().toString());
		// Confirming downloads the package and then starts the installer; the file it points to
		// must match the served bytes exactly.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = next(about);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}

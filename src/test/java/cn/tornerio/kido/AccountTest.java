/*
 * Robolectric tests of login, password recovery and change, the tab screen, push registration and
 * token expiry. Each test checks its results against the servers set up by Host.start and against
 * the token, phone, group and user rows the app stores. Helpers register accounts, bring the
 * device online for a user so that a login finds a group, tap until a click guard lets a tap
 * through, and ask the server whether a token is still valid. Two tests reach into the app
 * directly: a default ResponseCache records every URL fetched, and the tab screen's private
 * handler is called through reflection.
 */
package cn.tornerio.kido;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import cn.tornerio.kido.activity.FindPwdActivity;
import cn.tornerio.kido.activity.LoginInfoActivity;
import cn.tornerio.kido.activity.MainActivity;
import cn.tornerio.kido.activity.SetPassWordActivity;
import cn.tornerio.kido.activity.TabsActivity;
import cn.tornerio.kido.activity.UpdatePwdActivity;
import cn.tornerio.kido.activity.YuDouApp;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.entity.User;

import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.tornerio.kido.Host.next;
import static cn.tornerio.kido.Host.toast;
import static cn.tornerio.kido.Host.type;
import static org.robolectric.Shadows.shadowOf;

/** Login, forgot password, the home tabs, push registration, and the expired token. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void servers() throws Exception {
		// Runs before each test.
		Host.start();
	}

	/** A registered account whose device has come online for it, so that it owns a group. */
	private static String withGroup(String phone, String pwd) throws Exception {
		// The token returned by register is used only to read the new user's id.
		String token = Host.register(phone, pwd, "爸爸");
		String userId = Host.api("/user/profiles/get?token=" + token).getString("userId");
		Host.servers.device.online(userId);
		// The id is returned so that the login test can compare it with the stored user row.
		return userId;
	}

	/** Taps until the screen reacts: a tap within its click guard does nothing. */
	private static void tapUntil(View v, BooleanSupplier done) {
		// Clicks only while the wanted result is missing, so a tap that got through is not
		// repeated; waitFor keeps polling.
		Host.waitFor("a reaction to the tap", () -> {
			if (!done.getAsBoolean()) {
				v.performClick();
			}
			return done.getAsBoolean();
		});
	}

	private static boolean valid(String token) throws Exception {
		// Code 0 means the server accepted the token; any other code means it did not.
		return Host.api("/user/profiles/get?token=" + token).getInt("code") == 0;
	}

	@Test
	public void loginTellsEmptyFieldsAndWrongPasswordThenStoresTheAccountStartsPushAndService() throws Exception {
		// The account has a group, so the login finds a device and stores a user row.
		String userId = withGroup("13800000001", "secret1");
		Application app = (Application) Host.context();
		Activity closed = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On a fresh login screen, the left image only closes the screen.
		closed.findViewById(R.id.imageView_left).performClick();
		assertTrue(closed.isFinishing());
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.text_login).performClick();
		// Checked in order: an empty phone, an empty password, then a wrong password refused by
		// the server.
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(main, R.id.ediText_phones, "13800000001");
		main.findViewById(R.id.text_login).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(main, R.id.ediText_password, "wrongpw");
		main.findViewById(R.id.text_login).performClick();
		toast("帐号或者密码错误");
		type(main, R.id.ediText_password, "secret1");
		main.findViewById(R.id.text_login).performClick();

		Intent tabs = next(main);
		assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals(1, tabs.getIntExtra("type", 0));
		// After login, the phone and a token the server accepts are both stored.
		assertEquals("13800000001", GainToken.GetPhone(app));
		assertTrue(valid(GainToken.Get(app, "token")));
		String groupId = GroupBean.getInstance(app).query().getGroupId();
		// The stored group carries the device's id.
		assertEquals(Host.servers.device.id, GroupBean.getInstance(app).query().getDeviceId());
		List<User> users = UserBean.getInstance(app).queryAll();
		// Exactly one user row, holding the logged-in account's id, group and nickname.
		assertEquals(1, users.size());
		assertEquals(userId, users.get(0).getUserId());
		assertEquals(groupId, users.get(0).getGourpId());
		assertEquals("爸爸", users.get(0).getNickname());
		// Login starts the socket service by its action name and, soon after, registers a push
		// channel with the server.
		assertEquals("MySocketService", shadowOf(app).getNextStartedService().getAction());
		Host.waitFor("the push channel", () -> Host.servers.api.baiduChannel("13800000001") != null);
	}

	@Test
	public void forgottenPasswordIsResetWithTheSentCodeNotWithAWrongOne() throws Exception {
		Host.register("13800000002", "secret1", "妈妈");
		Activity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		// An unregistered number is refused with a toast.
		type(find, R.id.edi_findPwd, "13900000009");
		find.findViewById(R.id.btn_find_next).performClick();
		toast("手机未注册");
		type(find, R.id.edi_findPwd, "13800000002");
		find.findViewById(R.id.btn_find_next).performClick();
		Intent set = next(find);
		// type 1 marks the password reset; registration uses 0.
		assertEquals(1, set.getIntExtra("type", 0));

		Activity reset = Robolectric.buildActivity(SetPassWordActivity.class, set).setup().get();
		String code = Host.servers.api.lastCaptcha("13800000002");
		// Every URL the app fetches passes here: the password and code stay out of them.
		List<URI> urls = new CopyOnWriteArrayList<>();
		// Installed as the default cache, get sees each URI the app requests and returns null, so
		// every request still goes to the network; put stores nothing.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				urls.add(uri);
				return null;
			}

			public CacheRequest put(URI uri, URLConnection conn) {
				return null;
			}
		});
		type(reset, R.id.edi_password, "newpass2");
		// A code certain to differ from the one sent: 111111 if the sent code is 000000, otherwise
		// 000000.
		type(reset, R.id.edi_yanzheng, code.equals("000000") ? "111111" : "000000");
		// tapUntil is used because the button's click guard may swallow a tap.
		tapUntil(reset.findViewById(R.id.btn_queding), () -> "验证码输入有误".equals(ShadowToast.getTextOfLatestToast()));
		type(reset, R.id.edi_yanzheng, code);
		tapUntil(reset.findViewById(R.id.btn_queding), () -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// Removed before the checks, so that later requests are not recorded.
		ResponseCache.setDefault(null);
		assertFalse(urls.isEmpty());
		// The failure message lists the recorded URLs. Neither the new password nor the code may
		// appear in any of them, so both must travel outside the URL.
		assertFalse(urls.toString(), urls.toString().contains("newpass2") || urls.toString().contains(code));
		assertEquals(LoginInfoActivity.class.getName(), next(reset).getComponent().getClassName());

		// The old password now fails with code 40004.
		assertEquals(40004, Host.api("/user/login?phone=13800000002&password=secret1").getInt("code"));
		// The new password leads through login to the tabs.
		assertEquals(TabsActivity.class.getName(), Host.login("13800000002", "newpass2").getComponent().getClassName());
	}

	@Test
	public void tabsLogInAgainSwitchTabsAndMenuLogsOut() throws Exception {
		withGroup("13800000003", "secret1");
		Host.login("13800000003", "secret1");
		Application app = (Application) Host.context();
		// Cleared so that the service started by the tabs is the one seen, not the login's.
		shadowOf(app).clearStartedServices();
		String oldToken = GainToken.Get(app, "token");

		// Opened without extras: the tab screen shows the toast and finishes, logs in again with a
		// new token, and starts the service.
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, new Intent(app, TabsActivity.class)).setup().get();
		assertEquals("许可证被拒绝", ShadowToast.getTextOfLatestToast());
		assertTrue(tabs.isFinishing());
		Intent[] service = new Intent[1];
		Host.waitFor("the members and the service", () -> (service[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals("MySocketService", service[0].getAction());
		String token = GainToken.Get(app, "token");
		// The new token differs from the old one, and the server accepts it.
		assertNotEquals(oldToken, token);
		assertTrue(valid(token));

		TabHost host = tabs.getTabHost();
		// Each tab button selects its own tab: three gives index 2, two gives 1 and one gives 0.
		tabs.findViewById(R.id.tab_three).performClick();
		assertEquals(2, host.getCurrentTab());
		tabs.findViewById(R.id.tab_two).performClick();
		assertEquals(1, host.getCurrentTab());
		tabs.findViewById(R.id.tab_one).performClick();
		assertEquals(0, host.getCurrentTab());

		// The channel must be registered before logout, so that its removal can be checked.
		Host.waitFor("the push channel", () -> Host.servers.api.baiduChannel("13800000003") != null);
		// A menu key down and up opens the dialog that holds the exit option.
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.text_Exit).performClick();
		assertEquals(LoginInfoActivity.class.getName(), next(tabs).getComponent().getClassName());
		// Logout clears the phone, stops the service, ends the push channel and makes the token
		// invalid on the server.
		assertNull(GainToken.GetPhone(app));
		assertEquals("MySocketService", shadowOf(app).getNextStoppedService().getAction());
		Host.waitFor("the push channel to end", () -> Host.servers.api.baiduChannel("13800000003") == null);
		assertFalse(valid(token));
	}

	@Test
	public void aNewsReplyThatLandsAfterTheLogoutStoresAndCountsNothing() throws Exception {
		Host.register("13800000006", "secret1", "叔叔");
		Host.login("13800000006", "secret1");
		String oldToken = GainToken.Get(Host.context(), "token");
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, new Intent(Host.context(), TabsActivity.class)).setup().get();
		// Waits until the tab screen's second login has replaced the token, so that the logout
		// below ends a settled session.
		Host.waitFor("the login again", () -> !oldToken.equals(GainToken.Get(tabs, "token")));
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.text_Exit).performClick();
		assertEquals(LoginInfoActivity.class.getName(), next(tabs).getComponent().getClassName());
		assertNull(GainToken.GetPhone(tabs));

		// The unread count before the late reply arrives; it must not change.
		long unread = YuDouApp.Instance().getUnReadNews();
		JSONObject news = new JSONObject().put("title", "登出后的新闻").put("imageUrl", "").put("content", "内容")
				.put("createDate", "2030-01-01 08:00").put("type", 1);
		// The reply to the tabs' news request, handed to the tabs' own handler as it arrives.
		Field field = TabsActivity.class.getDeclaredField("myHandler");
		// The handler field is private, so reflection opens it.
		field.setAccessible(true);
		Handler handler = (Handler) field.get(tabs);
		// Message 5 carries a success reply with one news item, handed straight to handleMessage
		// as if the request had just returned.
		handler.handleMessage(handler.obtainMessage(5, new JSONObject().put("code", 0).put("news", new JSONArray().put(news))));
		assertEquals(unread, YuDouApp.Instance().getUnReadNews());
		// No row with that title may be in the news table.
		assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.instance(tabs).getReadableDatabase(),
				"news_message", "title = ?", new String[] { "登出后的新闻" }));
	}

	@Test
	public void passwordsWithPlusAmpersandAndHashLogInAndAreChanged() throws Exception {
		// The password is given here percent-encoded and reaches the server as p+w&1#, as the
		// login on the next line shows.
		Host.register("13800000005", "p%2Bw%261%23", "奶奶"); // p+w&1#
		// The app receives the raw text and must send +, & and # so that the server sees them
		// unchanged.
		assertEquals(TabsActivity.class.getName(), Host.login("13800000005", "p+w&1#").getComponent().getClassName());
		Activity pwd = Host.open(UpdatePwdActivity.class, null);
		type(pwd, R.id.edi_oldPwd, "p+w&1#");
		type(pwd, R.id.edi_newPwd, "n+w&2#");
		type(pwd, R.id.edi_againPwd, "n+w&2#");
		pwd.findViewById(R.id.btn_updatePwd).performClick();
		toast("密码修改成功");
		// Checked with a direct login, encoded the same way.
		assertEquals(0, Host.api("/user/login?phone=13800000005&password=n%2Bw%262%23").getInt("code"));
	}

	@Test
	public void anExpiredTokenLogsInAgainAndRepeatsTheCall() throws Exception {
		Host.register("13800000004", "secret1", "爷爷");
		Host.login("13800000004", "secret1");
		// A second direct login for the same account makes the stored token stale.
		String stale = GainToken.Get(Host.context(), "token");
		Host.api("/user/login?phone=13800000004&password=secret1");
		assertFalse(valid(stale));

		Activity pwd = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
		type(pwd, R.id.edi_oldPwd, "secret1");
		type(pwd, R.id.edi_newPwd, "secret2");
		type(pwd, R.id.edi_againPwd, "secret2");
		// The change request meets the stale token, so the app logs in again, repeats the request
		// and stores a new valid token.
		pwd.findViewById(R.id.btn_updatePwd).performClick();
		toast("密码修改成功");
		assertTrue(valid(GainToken.Get(Host.context(), "token")));
		// The new password works, so the repeated request went through.
		assertEquals(0, Host.api("/user/login?phone=13800000004&password=secret2").getInt("code"));
	}
}

/*
 * Robolectric tests of the group features, seen from the logged-in account's screens while other
 * accounts act over the API. account makes each user with a fresh phone from the static counter
 * next. For owners it brings the device online and reads back the new group id. join and pushed
 * talk to the push socket in raw JSON lines, reading and acknowledging a push as a second phone
 * would. started and opens poll a screen's queue of started intents through Host.waitFor. Each
 * SocketService that service creates is kept in services and destroyed in tearDown.
 */
package cn.tornerio.kido;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.tornerio.kido.activity.AddLanguageActivity;
import cn.tornerio.kido.activity.AddressBookActivity;
import cn.tornerio.kido.activity.ConversationHomeActivity;
import cn.tornerio.kido.activity.GroupMessageActivity;
import cn.tornerio.kido.activity.GroupMessagingShowActivity;
import cn.tornerio.kido.activity.InvitesPhoneActivity;
import cn.tornerio.kido.activity.InvitesShowInfoActivity;
import cn.tornerio.kido.activity.MessageHomeActivity;
import cn.tornerio.kido.activity.MicShowActivity;
import cn.tornerio.kido.activity.SetBackgroudActivity;
import cn.tornerio.kido.activity.SystemMessageActivity;
import cn.tornerio.kido.activity.TabsActivity;
import cn.tornerio.kido.activity.UpdateInformationActivity;
import cn.tornerio.kido.activity.YuDouApp;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.SystemMessageBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.MobileSoftware;
import cn.tornerio.kido.entity.SystemMessage;
import cn.tornerio.kido.filck.CaptureActivity;
import cn.tornerio.kido.service.SocketService;
import cn.tornerio.kido.util.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.tornerio.kido.Host.text;
import static cn.tornerio.kido.Host.toast;
import static org.robolectric.Shadows.shadowOf;

/**
 * The family group with two and three accounts: home, find and apply, system messages,
 * group management. The screen under test belongs to the account logged in; the other accounts
 * act over the stand-in API and read their pushes as their own phones would.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	/**
	 * One password shared by every account, for registering and logging in.
	 */
	private static final String PWD = "abc123";
	/**
	 * Static, so it is never reset between tests in one run. Each account therefore gets a phone
	 * no earlier test used.
	 */
	private static int next;
	/**
	 * Filled by service(), emptied only by garbage collection. tearDown destroys each one.
	 */
	private final List<ServiceController<SocketService>> services = new ArrayList<>();

	/** An account on the stand-ins; group is the group it owns, if any. */
	private static class Account {
		/**
		 * id is the userId from the profile, and token is the one returned by registering.
		 */
		String phone, token, id, group;
	}

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() {
		for (ServiceController<SocketService> s : services) {
			s.destroy();
		}
	}

	private static Account account(String nickname, boolean owner) throws Exception {
		Account a = new Account();
		// The counter is incremented before formatting: the first account gets 13900000001. Past
		// 9999, the number grows a digit longer.
		a.phone = String.format("1390000%04d", ++next);
		a.token = Host.register(a.phone, PWD, nickname);
		a.id = Host.api("/user/profiles/get?token=" + a.token).getString("userId");
		if (owner) {
			// Bringing the device online for this userId gives the account a group, whose id is
			// then read from its profile.
			Host.servers.device.online(a.id);
			a.group = Host.api("/user/profiles/get?token=" + a.token).getJSONObject("group").getString("id");
		}
		return a;
	}

	/** The account joins the owner's group: invited, says yes; the owner's phone takes the result. */
	private static void join(Account owner, Account a) throws Exception {
		// The invite's messageId is known only from the push the invited phone receives, so it is
		// read before answering yes.
		Host.api("/group/user/invitation?token=" + owner.token + "&groupId=" + owner.group + "&phone=" + a.phone);
		Host.api("/group/user/response?token=" + a.token + "&answer=yes&messageId="
				+ pushed(a, "invite").getString("messageId"));
		// The owner's result push is read and acknowledged here, so a later pushed call for the
		// owner finds the push it is after.
		pushed(owner, "invite_result");
	}

	/** The first push of this action waiting for the account, read and acknowledged as its phone would. */
	private static JSONObject pushed(Account a, String action) throws Exception {
		try (Socket s = new Socket("127.0.0.1", Integer.getInteger("kido.socket.port"))) {
			// The ten-second read timeout makes a missing push fail with SocketTimeoutException
			// instead of hanging the test.
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			out.println("{\"action\":\"auth\",\"token\":\"" + a.token + "\"}");
			// Pushes of other actions are read and left unacknowledged. If the stream ends first,
			// the AssertionError below is thrown.
			for (String line; (line = in.readLine()) != null;) {
				JSONObject o = new JSONObject(line);
				if (action.equals(o.optString("action"))) {
					// The acknowledgement echoes the messageId with code 0.
					out.println("{\"messageId\":\"" + o.getString("messageId") + "\",\"code\":0,\"msg\":\"success\"}");
					// Output is half-closed and input drained to the end before returning. The
					// socket is therefore closed only after the server has taken the
					// acknowledgement.
					s.shutdownOutput();
					while (in.readLine() != null) {
						// the server closes once it has read the acknowledgement
					}
					return o;
				}
			}
		}
		throw new AssertionError(action + " not pushed");
	}

	/** The socket service login starts, with the app in the foreground. */
	private void service() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Host.context(), TabsActivity.class);
		shadowOf((ActivityManager) Host.context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		// Only onCreate runs. The controller is kept so tearDown can destroy the service.
		services.add(Robolectric.buildService(SocketService.class).create());
	}

	/** The app guards its invite and delete buttons against quick repeats: the last tap lies long past. */
	private static void longAfterLastTap() throws Exception {
		// A static field, so setLong takes null as its target. Zero puts the last tap at the
		// epoch, far enough back for any repeat guard.
		Field last = CommonUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, 0);
	}

	/** What the phone's provider of this authority serves (its contacts, its pictures). */
	private static void serve(String authority, String[] columns, Object... values) {
		// values is flat, row by row: with 4 columns, 20 values make 5 rows.
		MatrixCursor rows = new MatrixCursor(columns);
		for (int i = 0; i < values.length; i += columns.length) {
			rows.addRow(java.util.Arrays.copyOfRange(values, i, i + columns.length));
		}
		// Any query to this authority returns the same cursor, whatever its arguments. A later
		// serve call for the same authority replaces the earlier provider.
		ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return rows;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** The screen this one starts next, opened with the intent it put together. */
	private static <T extends Activity> T opens(Activity from, Class<T> screen) {
		// The screen is opened with the intent the previous screen built, so its extras arrive as
		// in the app.
		return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
	}

	private static Intent started(Activity from, Class<?> screen) {
		return started(from, i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
	}

	/** The intent this screen (or one before it) started that the test looks for. */
	private static Intent started(Activity from, java.util.function.Predicate<Intent> wanted) {
		Intent[] next = new Intent[1];
		Host.waitFor("a screen started", () -> {
			// Each poll takes one intent from the queue. Those that fail the predicate are dropped
			// for good.
			Intent i = shadowOf(from).getNextStartedActivity();
			// The assignment in the condition stores the match and is always non-null, so the
			// lambda returns true once it has one.
			return i != null && wanted.test(i) && (next[0] = i) != null;
		});
		return next[0];
	}

	/** Row or cell i of a list or grid, once laid out. */
	private static View child(AdapterView<?> list, int i) {
		// The position is turned into a child index by subtracting the first visible position. For
		// example, position 5 with 3 first visible is child 2.
		Host.waitFor("row " + i, () -> list.getChildCount() > i - list.getFirstVisiblePosition());
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static void confirm(int button) {
		// Dialogs may appear only after a server answer. The wait is for the newest one to be
		// showing and to contain the button.
		Host.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(button) != null);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void homeFollowsTheGroupItsNameTheDevicesVoiceAndItsEnd() throws Exception {
		Account owner = account("爸爸", true), member = account("妈妈", false);
		join(owner, member);
		Host.login(member.phone, PWD);
		service();
		// Opened after the service starts, so the home screen gets its later updates while it
		// stays open.
		ConversationHomeActivity home = open(ConversationHomeActivity.class);
		assertEquals(View.VISIBLE, shown(home, R.id.rela_main));
		assertEquals("宝贝", text(home, R.id.text_gruopName));
		// No unread voice message yet, so the badge is hidden but keeps its space.
		assertEquals(View.INVISIBLE, shown(home, R.id.text_number));

		// The new name is sent percent-encoded in UTF-8. It is the same name the wait below
		// expects.
		Host.api("/group/prifiles/save?token=" + owner.token + "&groupId=" + owner.group + "&name=%E5%B0%8F%E5%AE%9D");
		Robolectric.buildActivity(TabsActivity.class).setup();
		Host.waitFor("the name after logging in again", () -> "小宝".equals(text(home, R.id.text_gruopName)));

		// 4000 zero bytes of voice from the device count as one unread message.
		Host.servers.device.speak(new byte[4000]);
		Host.waitFor("the unread badge", () -> shown(home, R.id.text_number) == View.VISIBLE);
		assertEquals("1", text(home, R.id.text_number));

		// The owner quitting dissolves the group, and the open home screen switches to its empty
		// state.
		Host.api("/group/user/quit?token=" + owner.token + "&groupId=" + owner.group);
		Host.waitFor("the empty state", () -> shown(home, R.id.real_convers_main) == View.VISIBLE);
		assertEquals(View.INVISIBLE, shown(home, R.id.rela_main));
		assertEquals(View.INVISIBLE, shown(home, R.id.text_number));
	}

	@Test
	public void memberToBeFindsTheGroupByTheOwnersPhoneAndApplies() throws Exception {
		Account owner = account("爸爸", true), applicant = account("奶奶", false);
		Host.login(applicant.phone, PWD);
		AddLanguageActivity find = open(AddLanguageActivity.class);
		find.findViewById(R.id.rela_findLanguage).performClick();
		// The find row opens the scanner; searching by phone is the other way in.
		assertEquals(CaptureActivity.class.getName(), Host.next(find).getComponent().getClassName());
		((EditText) find.findViewById(R.id.edit_phones)).setText(owner.phone);
		find.findViewById(R.id.imageView_find).performClick();
		GroupMessagingShowActivity group = opens(find, GroupMessagingShowActivity.class);
		assertEquals("宝贝", text(group, R.id.textView_groupName));

		group.findViewById(R.id.btnAddGroup).performClick();
		// The owner's push is checked after the toast, so the application has reached the server
		// by then.
		toast("申请成功");
		JSONObject apply = pushed(owner, "apply");
		assertEquals(applicant.id, apply.getString("userId"));

		// The service must run before the refusal, or its push would not reach the app and be
		// stored as a system message.
		service();
		Host.api("/group/owner/response?token=" + owner.token + "&answer=no&messageId=" + apply.getString("messageId"));
		Host.waitFor("the refusal", () -> !new SystemMessageBean(Host.context()).query(applicant.phone).isEmpty());
		ListView list = open(SystemMessageActivity.class).findViewById(R.id.listView_systemMes);
		assertEquals("拒绝您添加语兜", text(child(list, 0), R.id.text_groupName));
	}

	@Test
	public void findingAndApplyingTellNoOwnerFullGroupAndDissolvedGroup() throws Exception {
		Account owner = account("爸爸", true), applicant = account("奶奶", false);
		Host.login(applicant.phone, PWD);
		AddLanguageActivity find = open(AddLanguageActivity.class);
		EditText phone = find.findViewById(R.id.edit_phones);
		phone.setText(applicant.phone);
		find.findViewById(R.id.imageView_find).performClick();
		// Searching for the applicant's own phone finds an account without a group.
		toast("用户不是群主");

		phone.setText(owner.phone);
		find.findViewById(R.id.imageView_find).performClick();
		GroupMessagingShowActivity group = opens(find, GroupMessagingShowActivity.class);
		// A limit of one means the owner alone fills the group.
		Host.servers.api.memberLimit = 1;
		group.findViewById(R.id.btnAddGroup).performClick();
		toast("群成员已满");

		// The owner quits, dissolving the group while its screen is still open.
		Host.api("/group/user/quit?token=" + owner.token + "&groupId=" + owner.group);
		group.findViewById(R.id.btnAddGroup).performClick();
		toast("群已解散");
		// None of the refused applications left a push waiting for the owner.
		assertEquals(0, Host.servers.push.unacknowledged(owner.id));
	}

	@Test
	public void ownerAcceptsAnApplicationFromTheSystemMessages() throws Exception {
		Account owner = account("爸爸", true), applicant = account("奶奶", false);
		// The application is made before the owner logs in, so its push waits until the service
		// connects.
		Host.api("/group/user/apply?token=" + applicant.token + "&groupId=" + owner.group);
		Host.login(owner.phone, PWD);
		MessageHomeActivity messages = open(MessageHomeActivity.class);
		service();
		Host.waitFor("the system message badge", () -> shown(messages, R.id.text_SysNumber) == View.VISIBLE);
		assertEquals("1", text(messages, R.id.text_SysNumber));
		messages.findViewById(R.id.rela_system).performClick();
		SystemMessageActivity system = opens(messages, SystemMessageActivity.class);
		ListView list = system.findViewById(R.id.listView_systemMes);
		assertEquals("奶奶", text(child(list, 0), R.id.text_name));
		assertEquals("申请添加语兜", text(child(list, 0), R.id.text_groupName));

		child(list, 0).findViewById(R.id.btn_consent).performClick();
		toast("发送成功");
		// The row switches to its accepted label in place, without reopening the list.
		assertEquals("已同意", text(child(list, 0), R.id.text_isConsent));
		JSONObject result = pushed(applicant, "apply_result");
		assertEquals(0, result.getInt("result"));
		assertEquals(owner.group, result.getString("groupId"));
	}

	@Test
	public void invitedUserAcceptsLoggingInAgainOnAStaleTokenAndClearsTheList() throws Exception {
		Account owner = account("爸爸", true), invited = account("外婆", false);
		Host.api("/group/user/invitation?token=" + owner.token + "&groupId=" + owner.group + "&phone=" + invited.phone);
		Host.login(invited.phone, PWD);
		ActivityController<MessageHomeActivity> messages = Robolectric.buildActivity(MessageHomeActivity.class).setup();
		service();
		// The badge shows the pushed invite once the service has stored it.
		Host.waitFor("the system message badge", () -> shown(messages.get(), R.id.text_SysNumber) == View.VISIBLE);
		Host.waitFor("the three news of stubs/data", () -> YuDouApp.Instance().getUnReadNews() == 3);
		ActivityController<TabsActivity> tabs = Robolectric
				.buildActivity(TabsActivity.class, new Intent(Host.context(), TabsActivity.class).putExtra("type", 1)).setup();
		assertEquals(String.valueOf(YuDouApp.Instance().getUnReadNews() + 1), text(tabs.get(), R.id.texttab_Sysnumber));

		// a notice newer than the invite puts the invite on the second row
		SystemMessage kicked = new SystemMessage();
		kicked.setAction("kicked");
		kicked.setPhone(invited.phone);
		SystemMessageBean.getInstance(Host.context()).insert(kicked);
		messages.get().findViewById(R.id.rela_system).performClick();
		SystemMessageActivity system = opens(messages.get(), SystemMessageActivity.class);
		// Both screens are paused and resumed so they recount after the system messages were
		// opened.
		messages.pause().resume();
		tabs.pause().resume();
		assertEquals(View.INVISIBLE, shown(messages.get(), R.id.text_SysNumber));
		assertEquals(String.valueOf(YuDouApp.Instance().getUnReadNews()), text(tabs.get(), R.id.texttab_Sysnumber));
		ListView list = system.findViewById(R.id.listView_systemMes);
		assertEquals("爸爸", text(child(list, 1), R.id.text_name));
		assertEquals("邀请您添加语兜", text(child(list, 1), R.id.text_groupName));

		// Logging in over the API issues a new token, which leaves the one the app stored stale
		// before it answers the invite.
		Host.api("/user/login?phone=" + invited.phone + "&password=" + PWD);
		child(list, 1).findViewById(R.id.btn_consent).performClick();
		toast("发送成功");
		assertEquals("已同意", text(child(list, 1), R.id.text_isConsent));
		// Accepting also writes the group and the owner's user row to the local database.
		assertEquals(owner.group, GroupBean.getInstance(Host.context()).query().getGroupId());
		assertEquals(owner.id, UserBean.getInstance(Host.context()).query(owner.phone).getUserId());
		assertEquals("0", pushed(owner, "invite_result").getString("result"));

		system.findViewById(R.id.imageView_clear).performClick();
		// Clearing asks first. The list empties only after the confirm button.
		confirm(R.id.confirm_btn);
		toast("删除成功");
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new SystemMessageBean(Host.context()).query(invited.phone).isEmpty());
		// With nothing left to clear, the clear button is disabled.
		assertFalse(system.findViewById(R.id.imageView_clear).isEnabled());
	}

	@Test
	public void ownerInvitesByPhoneAndIsToldOfNoSuchUserAndOfAUserInAGroup() throws Exception {
		Account owner = account("爸爸", true), member = account("妈妈", false), third = account("外公", false);
		join(owner, member);
		Host.login(owner.phone, PWD);
		GroupMessageActivity group = open(GroupMessageActivity.class);
		GridView grid = group.findViewById(R.id.gridView_chengyuan);
		// Five cells for an owner with one member: the group, the owner, the member, then the
		// invite cell and the delete cell.
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("宝贝", text(child(grid, 0), R.id.text_name));
		assertEquals("爸爸", text(child(grid, 1), R.id.text_name));
		assertEquals("妈妈", text(child(grid, 2), R.id.text_name));
		// member and group cells drawn into a recycled invite or delete cell show their names
		ListAdapter cells = grid.getAdapter();
		// An invite or delete cell passed as convertView must not leave the member's or the
		// group's name hidden.
		assertEquals(View.VISIBLE, cells.getView(2, cells.getView(3, null, grid), grid).findViewById(R.id.text_name).getVisibility());
		assertEquals(View.VISIBLE, cells.getView(0, cells.getView(4, null, grid), grid).findViewById(R.id.text_name).getVisibility());

		child(grid, 3).findViewById(R.id.imageView_show).performClick();
		InvitesPhoneActivity byPhone = opens(group, InvitesPhoneActivity.class);
		EditText number = byPhone.findViewById(R.id.editText_invPhone);
		// This number belongs to no registered account.
		number.setText("13700000000");
		byPhone.findViewById(R.id.imageView_invites).performClick();
		toast("没有此用户！");

		number.setText(third.phone);
		byPhone.findViewById(R.id.imageView_invites).performClick();
		InvitesShowInfoActivity info = opens(byPhone, InvitesShowInfoActivity.class);
		assertEquals("外公", text(info, R.id.textView_nickname));
		// The guard is reset before each guarded tap, or a second tap soon after the first would
		// be ignored.
		longAfterLastTap();
		info.findViewById(R.id.btn_ivites).performClick();
		toast("邀请已发送");
		assertEquals(owner.group, pushed(third, "invite").getString("groupId"));

		number.setText(member.phone);
		byPhone.findViewById(R.id.imageView_invites).performClick();
		info = opens(byPhone, InvitesShowInfoActivity.class);
		longAfterLastTap();
		info.findViewById(R.id.btn_ivites).performClick();
		toast("用户已加入其他群");
	}

	@Test
	public void contactsAreSortedByPinyinIndexedMarkedAndInvitedOrSentAnSms() throws Exception {
		Account owner = account("爸爸", true), member = account("妈妈", false), third = account("外公", false);
		join(owner, member);
		// Four columns per contact. The member's number carries +86, one number is empty and one
		// is null.
		serve(ContactsContract.AUTHORITY, new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID },
				1, "张三", "13700000000", 0, 2, "王明", "+86" + member.phone, 0, 3, "李四", third.phone, 0,
				4, "赵六", "", 0, 5, "周七", null, 0);
		Host.login(owner.phone, PWD);
		AddressBookActivity book = open(AddressBookActivity.class);
		ListView list = book.findViewById(R.id.listView_addressBook);
		// The adapter has all five contacts, but only the three with numbers are checked by row.
		assertEquals(5, list.getAdapter().getCount());
		String[][] rows = { { "李四", "l", "邀请" }, { "王明", "w", "已加入群" }, { "张三", "z", "邀请" } };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], text(child(list, i), R.id.text_phoneName));
			assertEquals(rows[i][1], text(child(list, i), R.id.text_first_char_hint));
			assertEquals(rows[i][2], text(child(list, i), R.id.text_yaoqings));
		}
		// The +86 prefix is dropped, so the shown number equals the member's phone.
		assertEquals(member.phone, text(child(list, 1), R.id.text_phoneNum));

		ListView az = book.findViewById(R.id.list_az);
		// Position 26 of the index list, after A to Z's first 26, is Z. It is expected to select
		// row 2, the last contact under z.
		az.performItemClick(az.getAdapter().getView(26, null, az), 26, 26);
		Host.waitFor("the jump to Z", () -> list.getSelectedItemPosition() == 2);

		child(list, 0).findViewById(R.id.rela_yaoqing).performClick();
		toast("邀请已发送");
		assertEquals(owner.group, pushed(third, "invite").getString("groupId"));

		// A contact who is not a user gets an SMS compose intent instead of an invite.
		child(list, 2).findViewById(R.id.rela_yaoqing).performClick();
		Intent sms = started(book, i -> Intent.ACTION_SENDTO.equals(i.getAction()));
		assertEquals("smsto:13700000000", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("语兜"));

		// Two names, each many times over: the equal ones sort together.
		Object[] twice = new Object[32 * 4];
		// Thirty-two contacts alternate between two names, 16 each. Sorted, they fill positions 0
		// to 15 and 16 to 31.
		for (int i = 0; i < 32; i++) {
			System.arraycopy(new Object[] { i, i % 2 == 0 ? "张三" : "李四", "1370000" + (1000 + i), 0 }, 0, twice, i * 4, 4);
		}
		serve(ContactsContract.AUTHORITY, new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID }, twice);
		ListView many = open(AddressBookActivity.class).findViewById(R.id.listView_addressBook);
		assertEquals("李四", ((MobileSoftware) many.getAdapter().getItem(15)).getPhoneName());
		assertEquals("张三", ((MobileSoftware) many.getAdapter().getItem(16)).getPhoneName());
	}

	@Test
	public void ownerRemovesAMemberRenamesTheGroupAndChoosesABackground() throws Exception {
		Account owner = account("爸爸", true), member = account("妈妈", false);
		join(owner, member);
		Host.login(owner.phone, PWD);
		GroupMessageActivity group = open(GroupMessageActivity.class);
		GridView grid = group.findViewById(R.id.gridView_chengyuan);
		// The delete cell (4) switches on delete marks. The owner's own cell (1) gets none.
		child(grid, 4).findViewById(R.id.imageView_show).performClick();
		Host.waitFor("delete marks", () -> child(grid, 2).findViewById(R.id.iamgeView_delete).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, child(grid, 1).findViewById(R.id.iamgeView_delete).getVisibility());
		longAfterLastTap();
		child(grid, 2).findViewById(R.id.iamgeView_delete).performClick();
		toast("删除成功");
		assertEquals(4, grid.getAdapter().getCount());
		// Removing the member also clears its userId from the local user row.
		assertNull(UserBean.getInstance(Host.context()).query(member.phone).getUserId());
		assertEquals(owner.group, pushed(member, "kicked").getString("groupId"));

		group.findViewById(R.id.rela_groupName).performClick();
		Intent edit = started(group, UpdateInformationActivity.class);
		UpdateInformationActivity rename = Robolectric.buildActivity(UpdateInformationActivity.class, edit).setup().get();
		((EditText) rename.findViewById(R.id.edi_update_name)).setText("小宝");
		rename.findViewById(R.id.text_update_save).performClick();
		Host.waitFor("the name saved", rename::isFinishing);
		// The rename result is handed back by hand, since Robolectric does not deliver it.
		shadowOf(group).receiveResult(edit, Activity.RESULT_OK, shadowOf(rename).getResultIntent());
		assertEquals("小宝", text(group, R.id.text_groupName));
		assertEquals("小宝", GroupBean.getInstance(Host.context()).query().getGroupName());
		assertEquals("小宝", Host.api("/user/profiles/get?token=" + GainToken.Get(Host.context(), "token"))
				.getJSONObject("group").getString("name"));

		group.findViewById(R.id.rela_setBackgroud).performClick();
		SetBackgroudActivity background = opens(group, SetBackgroudActivity.class);
		child(background.findViewById(R.id.gridView_backgroud), 1).findViewById(R.id.imageView_setBackgroud).performClick();
		// Picking preset 1 stores its position in the JSON saved under the path key. The screen
		// then moves on and closes the group screen.
		assertEquals(1, new JSONObject(GainToken.Get(Host.context(), "path")).getInt("position"));
		started(background, MicShowActivity.class);
		assertTrue(group.isFinishing());

		background = open(SetBackgroudActivity.class);
		child(background.findViewById(R.id.gridView_backgroud), 4).findViewById(R.id.imageView_setBackgroud).performClick();
		// Cell 4 asks where the picture comes from, and text_xiangce picks from the gallery with
		// ACTION_PICK.
		confirm(R.id.text_xiangce);
		Intent pick = started(background, i -> Intent.ACTION_PICK.equals(i.getAction()));
		// First the gallery returns no row for the picked uri, and the screen stays open.
		serve(MediaStore.AUTHORITY, new String[] { "_data" });
		shadowOf(background).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertFalse(background.isFinishing());
		// Then a row with a file path is returned, and that path is saved.
		serve(MediaStore.AUTHORITY, new String[] { "_data" }, "/sdcard/DCIM/bg.png");
		shadowOf(background).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("/sdcard/DCIM/bg.png", new JSONObject(GainToken.Get(Host.context(), "path")).getString("path"));
		started(background, MicShowActivity.class);
	}

	@Test
	public void memberWithoutOwnersCellsQuitsThenTheOwnerClearsRecordsAndDissolves() throws Exception {
		Account owner = account("爸爸", true), member = account("妈妈", false), third = account("外公", false);
		join(owner, member);
		join(owner, third);
		Host.login(member.phone, PWD);
		GroupMessageActivity group = open(GroupMessageActivity.class);
		GridView grid = group.findViewById(R.id.gridView_chengyuan);
		// A member sees four cells: the group, then the three members with the logged-in member
		// first, and no invite or delete cells.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("妈妈", text(child(grid, 1), R.id.text_name));
		// Only the owner can rename the group.
		assertFalse(group.findViewById(R.id.rela_groupName).isEnabled());
		group.findViewById(R.id.btnExitGroup).performClick();
		confirm(R.id.queding);
		toast("退群成功");
		assertTrue(group.isFinishing());
		assertNull(GroupBean.getInstance(Host.context()).query());
		// The remaining member is told who quit.
		assertEquals(member.id, pushed(third, "group_user_quit").getString("userId"));

		Host.login(owner.phone, PWD);
		AudioBean audio = AudioBean.getInstance(Host.context());
		ChatMsgEntity notice = new ChatMsgEntity();
		notice.setPhone(owner.phone);
		notice.setTextSystem("妈妈退出本群");
		// A stored chat notice gives clearing records something to remove.
		audio.insertMes(notice);
		group = open(GroupMessageActivity.class);
		group.findViewById(R.id.rela_clean).performClick();
		confirm(R.id.queding);
		toast("清除成功");
		assertTrue(audio.query(owner.phone).isEmpty());

		group.findViewById(R.id.btnExitGroup).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// For the owner the exit button dissolves the group, and the dialog says so.
		assertEquals("你将解散当前群组", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
		confirm(R.id.queding);
		toast("解散群成功");
		assertEquals("宝贝", pushed(third, "group_dissolve").getString("groupName"));
	}
}

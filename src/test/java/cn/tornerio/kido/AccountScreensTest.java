/*
 * Robolectric tests that drive the guide, registration, profile and feedback screens by clicking
 * views and feeding back results. Each test checks which screen every step starts, which toasts
 * appear, and what is stored both on the server, read back through Host.api, and in the local user
 * table. Helpers handle the shared pieces: waiting for the next started screen, choosing and
 * cropping a head image, picking a role from the popup, and reading a saved profile.
 */
package cn.tornerio.kido;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import cn.tornerio.kido.activity.LeadAcitivity;
import cn.tornerio.kido.activity.MeHomeActivity;
import cn.tornerio.kido.activity.PersonalDetailsActivity;
import cn.tornerio.kido.activity.PhoneVerificationActivity;
import cn.tornerio.kido.activity.RegisterConcealActivity;
import cn.tornerio.kido.activity.RegisterServiceActivity;
import cn.tornerio.kido.activity.SetPassWordActivity;
import cn.tornerio.kido.activity.SetPersonalActivity;
import cn.tornerio.kido.activity.TabsActivity;
import cn.tornerio.kido.activity.UpdateInformationActivity;
import cn.tornerio.kido.activity.UserFeedbackActivity;
import cn.tornerio.kido.bean.UserBean;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.tornerio.kido.Host.open;
import static cn.tornerio.kido.Host.text;
import static cn.tornerio.kido.Host.toast;
import static cn.tornerio.kido.Host.type;
import static org.robolectric.Shadows.shadowOf;

/** The guide, registration, the profile, feedback, and their error branches. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts from what Host.start sets up.
		Host.start();
	}

	/**
	 * Polls until a screen with an explicit component has been started, discarding intents that
	 * have none, such as the album and crop requests.
	 */
	private static Intent next(Activity a) {
		// A one-element array, because the lambda can only pass the polled intent out through an
		// effectively final reference.
		Intent[] next = new Intent[1];
		// the album and crop requests started for a result are passed over
		Host.waitFor("a screen from " + a.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null && next[0].getComponent() != null);
		return next[0];
	}

	/** The next screen started for a result. */
	private static ShadowActivity.IntentForResult forResult(Activity a) {
		// Polls for the next activity started for a result, taking only request codes of zero or
		// more.
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		Host.waitFor("a screen for a result", () -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null
				&& next[0].requestCode >= 0);
		return next[0];
	}

	/** Head image from the album: the head dialog, the album's pick, then the crop's bitmap. */
	private static void pickHead(Activity a, int headRow) {
		// Opens the head dialog from the given row and chooses the album option.
		a.findViewById(headRow).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.text_xiangce).performClick();
		// Answers the album request with a content URI, after which the screen asks for a crop.
		shadowOf(a).receiveResult(forResult(a).intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = forResult(a);
		// Request code 3 marks the crop step.
		assertEquals(3, crop.requestCode);
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// The crop returns a 300 by 200 bitmap in the data extra; the screen uploads it, and the
		// success toast is expected.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		toast("上传成功");
	}

	private static void pickRole(int position) {
		// The role list is in the most recent popup window.
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView_status);
		// Clicks through performItemClick with a freshly built row view. In the tests below,
		// position 1 is saved as 妈妈 and position 3 as 奶奶.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static JSONObject profile(String phone, String pwd) throws Exception {
		// Each call logs in anew to get a token. AccountTest shows that a new login ends the
		// previous token, and here the call is made only after the screen steps.
		return Host.api("/user/profiles/get?token="
				+ Host.api("/user/login?phone=" + phone + "&password=" + pwd).getString("token"));
	}

	private static void tap(View v) {
		// A down and an up 50 ms later at the same point, sent through dispatchTouchEvent so that
		// the view's own touch handling sees the tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void guideFromTheStartLeadsIntoTheAppAndFromAboutJustCloses() {
		// Opened without the type extra, so passing the last page leads on to the tabs.
		Activity lead = open(LeadAcitivity.class, new Intent(Host.context(), LeadAcitivity.class));
		ViewFlipper pages = lead.findViewById(R.id.flipper_lead);
		// Each tap moves forward one page, and no screen starts before the last page is passed.
		for (int page = 1; page < pages.getChildCount(); page++) {
			tap(pages);
			assertEquals(page, pages.getDisplayedChild());
		}
		assertNull(shadowOf(lead).getNextStartedActivity());
		// A tap on the last page starts the tabs and finishes the guide.
		tap(pages);
		assertEquals(TabsActivity.class.getName(), shadowOf(lead).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lead.isFinishing());

		// With type 1 the guide only closes and starts nothing.
		Activity fromAbout = open(LeadAcitivity.class, new Intent(Host.context(), LeadAcitivity.class).putExtra("type", 1));
		fromAbout.findViewById(R.id.btn_lead_start).performClick();
		assertTrue(fromAbout.isFinishing());
		assertNull(shadowOf(fromAbout).getNextStartedActivity());
	}

	@Test
	public void registrationLeadsFromThePhoneThroughCodeAndProfileToTheTabs() throws Exception {
		String phone = "13800000001";
		Activity verify = open(PhoneVerificationActivity.class, null);
		// The service and privacy links each open their own screen before the phone is entered.
		verify.findViewById(R.id.text_service).performClick();
		assertEquals(RegisterServiceActivity.class.getName(), next(verify).getComponent().getClassName());
		verify.findViewById(R.id.text_conceal).performClick();
		assertEquals(RegisterConcealActivity.class.getName(), next(verify).getComponent().getClassName());
		type(verify, R.id.edi_phone, phone);
		verify.findViewById(R.id.btn_phone_next).performClick();
		Intent toPassword = next(verify);
		assertEquals(SetPassWordActivity.class.getName(), toPassword.getComponent().getClassName());
		// type 0 marks registration; the forgot-password flow in AccountTest gets 1.
		assertEquals(0, toPassword.getIntExtra("type", -1));

		Activity password = open(SetPassWordActivity.class, toPassword);
		// The code the server last sent to this phone, read from Host.servers.api.
		type(password, R.id.edi_yanzheng, Host.servers.api.lastCaptcha(phone));
		type(password, R.id.edi_password, "secret1");
		password.findViewById(R.id.btn_queding).performClick();
		Intent toPersonal = next(password);
		assertEquals(SetPersonalActivity.class.getName(), toPersonal.getComponent().getClassName());

		Activity personal = open(SetPersonalActivity.class, toPersonal);
		pickHead(personal, R.id.imageView_touxiang);
		type(personal, R.id.ediText_nickName, "小明");
		personal.findViewById(R.id.ediText_status).performClick();
		// Position 1 is saved as 妈妈, which the check below expects.
		pickRole(1);
		personal.findViewById(R.id.btn_accomplish).performClick();
		assertEquals(TabsActivity.class.getName(), next(personal).getComponent().getClassName());

		// Both the server and the local user table must hold the new profile.
		JSONObject saved = profile(phone, "secret1");
		assertEquals("小明", saved.getString("nickname"));
		assertEquals("妈妈", saved.getString("identity"));
		assertTrue(saved.getString("headImg").startsWith("http"));
		assertEquals("小明", UserBean.getInstance(Host.context()).query(phone).getNickname());
	}

	@Test
	public void registrationTellsARegisteredPhoneAndWaitsBeforeAnotherCode() throws Exception {
		// The phone is already registered, so the next step is refused with a toast and no screen
		// starts.
		Host.register("13800000002", "secret1", "老王");
		Activity verify = open(PhoneVerificationActivity.class, null);
		type(verify, R.id.edi_phone, "13800000002");
		verify.findViewById(R.id.btn_phone_next).performClick();
		toast("该手机号已注册");
		assertNull(shadowOf(verify).getNextStartedActivity());

		type(verify, R.id.edi_phone, "13800000003");
		verify.findViewById(R.id.btn_phone_next).performClick();
		// A new phone passes, and a code is sent to it.
		Activity password = open(SetPassWordActivity.class, next(verify));
		// the code was just sent: asking again waits for the countdown
		assertFalse(password.findViewById(R.id.text_time).isEnabled());
	}

	@Test
	public void profileUploadsTheHeadRenamesAndPicksTheRole() throws Exception {
		String phone = "13800000004";
		Host.register(phone, "secret1", "老李");
		// Logged in so that the me screen and the profile calls have a token.
		Host.login(phone, "secret1");
		Activity me = open(MeHomeActivity.class, null);
		me.findViewById(R.id.rela_me).performClick();
		Activity details = open(PersonalDetailsActivity.class, next(me));
		// The details screen shows the nickname given at registration.
		assertEquals("老李", text(details, R.id.textView_nickname));

		pickHead(details, R.id.rela_personal_head);
		// The uploaded head URL is stored locally, and later compared with the server's copy.
		String head = UserBean.getInstance(Host.context()).query(phone).getHeadImg();
		assertTrue(head.startsWith("http"));

		details.findViewById(R.id.rela_nickName).performClick();
		ShadowActivity.IntentForResult edit = forResult(details);
		// Request code 4 marks the nickname edit.
		assertEquals(4, edit.requestCode);
		Activity update = open(UpdateInformationActivity.class, edit.intent);
		assertEquals("老李", text(update, R.id.edi_update_name));
		type(update, R.id.edi_update_name, "李大爷");
		update.findViewById(R.id.text_update_save).performClick();
		// Polled, because the screen finishes only after the save has completed.
		Host.waitFor("the nickname to be saved", update::isFinishing);
		// The edit screen's result code and intent are delivered to the details screen, which then
		// shows the new name.
		shadowOf(details).receiveResult(edit.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		assertEquals("李大爷", text(details, R.id.textView_nickname));

		details.findViewById(R.id.rela_shenFen).performClick();
		// Position 3 is saved as 奶奶.
		pickRole(3);
		// The role label changes only after the save, so it is polled.
		Host.waitFor("the role to be saved", () -> "奶奶".equals(text(details, R.id.textView_idNumber)));

		JSONObject saved = profile(phone, "secret1");
		assertEquals(head, saved.getString("headImg"));
		assertEquals("李大爷", saved.getString("nickname"));
		assertEquals("奶奶", saved.getString("identity"));
		assertEquals("李大爷", UserBean.getInstance(Host.context()).query(phone).getNickname());
		assertEquals("奶奶", UserBean.getInstance(Host.context()).query(phone).getIdentity());
	}

	@Test
	public void nicknameEditTellsEmptyAndTooWideNames() throws Exception {
		Host.register("13800000005", "secret1", "老赵");
		Host.login("13800000005", "secret1");
		Activity update = open(UpdateInformationActivity.class, new Intent(Host.context(), UpdateInformationActivity.class)
				.putExtra("nickname", "老赵").putExtra("type", 0));
		// A single space is refused as empty.
		type(update, R.id.edi_update_name, " ");
		update.findViewById(R.id.text_update_save).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		// Six Chinese characters count as twelve wide, over the limit of ten.
		type(update, R.id.edi_update_name, "赵家大院子里");
		update.findViewById(R.id.text_update_save).performClick();
		assertEquals("名称不能大于10个字节", ShadowToast.getTextOfLatestToast());
		// A refused name keeps the screen open.
		assertFalse(update.isFinishing());
		// five Chinese characters are ten wide: allowed
		type(update, R.id.edi_update_name, "赵家大院子");
		update.findViewById(R.id.text_update_save).performClick();
		Host.waitFor("the nickname to be saved", update::isFinishing);
		// The saved name is read back from the server.
		assertEquals("赵家大院子", profile("13800000005", "secret1").getString("nickname"));
	}

	@Test
	public void feedbackReachesTheServerAndEmptyIsTold() throws Exception {
		Host.register("13800000006", "secret1", "老孙");
		Host.login("13800000006", "secret1");
		Activity me = open(MeHomeActivity.class, null);
		me.findViewById(R.id.rela_feedback).performClick();
		Activity feedback = open(UserFeedbackActivity.class, next(me));
		// Sending with nothing typed shows the empty-content toast.
		feedback.findViewById(R.id.btn_feedback).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.edi_feedback, "希望多一些睡前故事");
		feedback.findViewById(R.id.btn_feedback).performClick();
		Host.waitFor("the feedback to be sent", feedback::isFinishing);
		// The server records the feedback once, as the phone, a colon, a space and then the text.
		assertEquals(Collections.singletonList("13800000006: 希望多一些睡前故事"), Host.servers.api.feedback);
	}
}

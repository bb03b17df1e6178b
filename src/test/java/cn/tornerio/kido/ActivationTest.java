/*
 * Robolectric tests that drive device activation end to end against local servers reached through
 * Host. An account is registered and logged in, and a QR frame of the device id is fed into
 * CaptureActivity's camera. The hotspot, network and password steps then run, and the outcome is
 * checked through toasts, the screens started and the group returned by /user/profiles/get. setUp
 * keeps the device id in the field id, which withId, activate and the assertions read. The step
 * helpers chain: each screen is opened with the intent the previous screen started, and started
 * drains that screen's queue of started intents until the wanted class appears.
 */
package cn.tornerio.kido;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.tornerio.kido.activity.ActationOneActivity;
import cn.tornerio.kido.activity.ActiationLanguageActivity;
import cn.tornerio.kido.activity.BindingActivity;
import cn.tornerio.kido.activity.BindingLanguageOneActivity;
import cn.tornerio.kido.activity.LanguageDetalsActivity;
import cn.tornerio.kido.activity.MeHomeActivity;
import cn.tornerio.kido.activity.QrCodeGeneratedActivity;
import cn.tornerio.kido.activity.TabsActivity;
import cn.tornerio.kido.activity.TautologyActivity;
import cn.tornerio.kido.activity.UpdateInformationActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.filck.CaptureActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cn.tornerio.kido.Host.open;
import static cn.tornerio.kido.Host.text;
import static org.robolectric.Shadows.shadowOf;

/** Scanning and activating the device, the device and group details. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	/**
	 * Read fresh in setUp. Tests scan it, pass it as the drivedId extra, or derive the hotspot
	 * name from it.
	 */
	private String id;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Read only after Host.start() has run for this test, from the device held by
		// Host.servers.
		id = Host.servers.device.id;
	}

	@Test
	public void scanAndActivateMakesTheUserOwnerOfTheDevicesGroup() throws Exception {
		// The account that activates is the one left logged in. Its returned userId is not needed
		// here.
		account("13900000001");
		Activity now = open(ActationOneActivity.class, null);
		// The activate button leads to the scanner. Host.next returns the intent this click
		// started.
		now.findViewById(R.id.activate_language).performClick();
		assertEquals(CaptureActivity.class.getName(), Host.next(now).getComponent().getClassName());
		// The scanner decodes the id from the fed frame and starts the first step, carrying the id
		// under drivedId.
		CaptureActivity capture = scan(id);
		Intent one = started(capture, BindingLanguageOneActivity.class);
		assertEquals(id, one.getStringExtra("drivedId"));
		// activate walks every step and also checks what the device received.
		TautologyActivity waiting = activate(one);
		started(waiting, TabsActivity.class);
		assertEquals("激活成功", ShadowToast.getTextOfLatestToast());
		// The server side shows the activating user as owner of a group tied to this device. The
		// local GroupBean row must agree with it.
		JSONObject group = group();
		assertTrue(group.getBoolean("isOwner"));
		assertEquals(id, group.getString("deviceId"));
		assertEquals(id, GroupBean.getInstance(Host.context()).query().getDeviceId());
	}

	@Test
	public void aDeviceInAnotherGroupIsTold() throws Exception {
		// The device goes online for a first account, so it already has that account's group when
		// a second account scans it.
		Host.servers.device.online(account("13900000002"));
		account("13900000003");
		CaptureActivity capture = scan(id);
		// The scanner finishes once the server has answered, so the toast is read only after
		// isFinishing turns true.
		Host.waitFor("the answer", capture::isFinishing);
		assertEquals("该语兜已经属于一个群组", ShadowToast.getTextOfLatestToast());
		// startedAny does not wait. False means no step screen was started up to this point.
		assertFalse(startedAny(capture, BindingLanguageOneActivity.class));
	}

	@Test
	public void anotherNetworkThanTheDevicesHotspotIsTold() throws Exception {
		// The phone comes back on a network other than the hotspot, so confirming keeps the user
		// on this step and resets its label.
		ActiationLanguageActivity step = joinHotspot(withId(ActiationLanguageActivity.class), "家里的WiFi");
		assertEquals("请选择语兜", ((TextView) step.findViewById(R.id.Text_Wifi)).getText().toString());
		// The expected hotspot name is the prefix plus the id from index 6 on. For an id of twelve
		// characters such as ABCDEF123456, that is YuDou_123456.
		assertEquals("请先按提示将您的手机连接到设备发出的YuDou_" + id.substring(6) + "网络",
				ShadowToast.getTextOfLatestToast());
		assertFalse(startedAny(step, BindingActivity.class));
	}

	@Test
	public void bindingTimesOutAndRetryClosesTheActivationSteps() throws Exception {
		account("13900000004");
		// All four steps are opened directly with the drivedId extra. This lets the retry dialog
		// be shown to close three of them and keep the first.
		Activity one = open(BindingLanguageOneActivity.class, withId(BindingLanguageOneActivity.class));
		Activity hotspot = open(ActiationLanguageActivity.class, withId(ActiationLanguageActivity.class));
		Activity binding = open(BindingActivity.class, withId(BindingActivity.class));
		TautologyActivity waiting = open(TautologyActivity.class, withId(TautologyActivity.class));
		View retry = waiting.findViewById(R.id.btn_Tautology);
		// The retry button stays hidden until the waiting screen gives up.
		assertEquals(View.GONE, retry.getVisibility());
		// The screen counts seconds on its own timer; skip to the last of its 100 seconds.
		Field seconds = TautologyActivity.class.getDeclaredField("i");
		// getDeclaredField needs the exact private name, here i. If TautologyActivity renames that
		// field, this throws NoSuchFieldException.
		seconds.setAccessible(true);
		seconds.setInt(waiting, 101);
		// Host.waitFor polls until the screen's own timer has noticed the new count and shown the
		// retry button.
		Host.waitFor("the timeout", () -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, waiting.findViewById(R.id.linear_number).getVisibility());
		retry.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("激活失败，确定要重新激活吗？",
				((TextView) dialog.findViewById(R.id.text_content)).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertFalse(dialog.isShowing());
		// Confirming closes the hotspot, binding and waiting screens, while the first step stays
		// open for a new attempt.
		assertTrue(hotspot.isFinishing() && binding.isFinishing() && waiting.isFinishing());
		assertFalse(one.isFinishing());
	}

	@Test
	public void ownerEditsTheGroupAndDeviceAndChangesItsNetwork() throws Exception {
		Host.servers.device.online(account("13900000005"));
		// Logged in again through the screen after the device went online for this account.
		Host.login("13900000005", "123456");
		LanguageDetalsActivity details = details();
		// Only an owner sees this block of settings. The member test expects it GONE.
		assertEquals(View.VISIBLE, details.findViewById(R.id.linean_setShow).getVisibility());

		details.findViewById(R.id.rela_laug_nickName).performClick();
		// The rename screen is started for a result. Robolectric does not deliver results itself,
		// so the test opens it and hands its result back with receiveResult.
		Intent rename = shadowOf(details).getNextStartedActivityForResult().intent;
		UpdateInformationActivity update = open(UpdateInformationActivity.class, rename);
		((EditText) update.findViewById(R.id.edi_update_name)).setText("豆豆");
		update.findViewById(R.id.text_update_save).performClick();
		Host.waitFor("the name saved", update::isFinishing);
		shadowOf(details).receiveResult(rename, Activity.RESULT_OK, shadowOf(update).getResultIntent());
		assertEquals("豆豆", text(details, R.id.text_luag_nickName));

		details.findViewById(R.id.rela_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based: 2 is March. The app stores the date unpadded, as
		// 2019-3-5.
		date.updateDate(2019, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("the birthday saved", () -> "2019-3-5".equals(text(details, R.id.text_birthday)));

		details.findViewById(R.id.rela_frequency).performClick();
		// The text_five choice is expected to save interval 5 on the server, as checked below.
		ShadowDialog.getLatestDialog().findViewById(R.id.text_five).performClick();
		Host.waitFor("the mode saved", () -> "省电模式".equals(text(details, R.id.text_frequency)));
		details.findViewById(R.id.rela_volume).performClick();
		// The text_big choice is expected to save volume 3 on the server.
		ShadowDialog.getLatestDialog().findViewById(R.id.text_big).performClick();
		Host.waitFor("the volume saved", () -> "高".equals(text(details, R.id.text_inputVolume)));
		// One profile read confirms that all four edits reached the server.
		JSONObject group = group();
		assertEquals("豆豆", group.getString("name"));
		assertEquals("2019-3-5", group.getString("birthday"));
		assertEquals(5, group.getInt("interval"));
		assertEquals(3, group.getInt("volume"));

		details.findViewById(R.id.rela_numId).performClick();
		QrCodeGeneratedActivity qr = open(QrCodeGeneratedActivity.class, started(details, QrCodeGeneratedActivity.class));
		// The QR image is read back as a bitmap. Its ARGB pixels feed an RGBLuminanceSource, are
		// binarised by HybridBinarizer and decoded by QRCodeReader, and must give the device id.
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image_qrcode)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		assertEquals(id, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

		// A new network for a device that has its group: the binding answers 40055.
		details.findViewById(R.id.rela_Wifi).performClick();
		// A confirm dialog stands between the network row and the rebinding steps.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		Intent one = started(details, BindingLanguageOneActivity.class);
		assertEquals(id, one.getStringExtra("drivedId"));
		TautologyActivity waiting = activate(one);
		started(waiting, TabsActivity.class);
		// This toast differs from the first-activation toast, which tells a network change from a
		// first activation.
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(id, group().getString("deviceId"));
	}

	@Test
	public void aMemberSeesTheDetailsWithoutEditing() throws Exception {
		Host.servers.device.online(account("13900000006"));
		// GainToken holds only the last logged-in account's token. The owner's token is read
		// before the second login replaces it.
		String owner = GainToken.Get(Host.context(), "token");
		account("13900000007");
		String member = GainToken.Get(Host.context(), "token");
		// The invite goes over the API, and the member answers with the messageId read from its
		// own push socket.
		Host.api("/group/user/invitation?token=" + owner + "&groupId=" + group(owner).getString("id") + "&phone=13900000007");
		Host.api("/group/user/response?token=" + member + "&messageId=" + pushed(member) + "&answer=yes");
		// Logged in again as the member so the app loads the group just joined.
		Host.login("13900000007", "123456");
		LanguageDetalsActivity details = details();
		assertEquals(View.GONE, details.findViewById(R.id.linean_setShow).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.text_showTishi).getVisibility());
		// For a member the rows are disabled, not only left without the settings block.
		assertFalse(details.findViewById(R.id.rela_birthday).isEnabled());
		assertFalse(details.findViewById(R.id.rela_laug_nickName).isEnabled());
	}

	// ---- the steps of a run ----

	/** A registered account logged in through the login screen; returns its userId. */
	private static String account(String phone) throws Exception {
		// Registered over the API, then logged in through the login screen, which stores the token
		// that the profile request uses.
		Host.register(phone, "123456", "小明");
		Host.login(phone, "123456");
		return Host.api("/user/profiles/get?token=" + GainToken.Get(Host.context(), "token")).getString("userId");
	}

	/** CaptureActivity's camera shows a QR code of this text. */
	private static CaptureActivity scan(String text) throws Exception {
		// The scanner is created, started and resumed before its surface exists.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		// Robolectric creates no real surface, so each callback registered on the fake holder gets
		// surfaceCreated by hand. This is expected to open the camera read below.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// Private field read by reflection. If it is renamed, getDeclaredField throws.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		// An NV21 frame of the default 640x480 preview: the code in the luminance plane, no colour.
		int width = 640, height = 480;
		// NV21 holds a full-size Y plane plus interleaved V and U at quarter resolution:
		// 640*480*3/2 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// A value of 128 is neutral chroma, so the trailing VU half shows no colour. The Y plane
		// is overwritten below.
		Arrays.fill(frame, (byte) 128);
		// The code is a square the height of the frame, 480 by 480, so it fits vertically with no
		// scaling.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The code is centred horizontally with an offset of (640-480)/2 = 80. Columns 80
				// to 559 carry modules, dark ones as 0, and everything else is white 255.
				int mx = x - (width - height) / 2;
				frame[y * width + x] = mx >= 0 && mx < height && matrix.get(mx, y) ? 0 : (byte) 255;
			}
		}
		// Hands the frame to the preview callback the scanner registered, as if the camera had
		// produced it.
		shadowOf(camera).invokePreviewCallback(frame);
		return capture;
	}

	/** From the first activation step to the screen that waits for the device. */
	private TautologyActivity activate(Intent first) throws Exception {
		BindingLanguageOneActivity one = open(BindingLanguageOneActivity.class, first);
		// The first step's button starts the hotspot step.
		one.findViewById(R.id.button1).performClick();
		// The hotspot name is built the same way the hotspot test expects it, so confirming moves
		// on to binding.
		ActiationLanguageActivity hotspot = joinHotspot(started(one, ActiationLanguageActivity.class),
				"YuDou_" + id.substring(6));
		BindingActivity binding = open(BindingActivity.class, started(hotspot, BindingActivity.class));
		ListView list = binding.findViewById(R.id.listView_wifi);
		// The network list loads asynchronously. The wait is for both an adapter and three rows
		// laid out.
		Host.waitFor("the device's networks", () -> list.getAdapter() != null && list.getChildCount() == 3);
		assertEquals("家里的WiFi", text(list.getChildAt(0), R.id.text_wifiName));
		// The lock icon marks a secured network: shown on the first row, hidden on the third.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.text_wifiLock).getVisibility());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.text_wifiLock).getVisibility());
		// Choosing the first network opens the password dialog.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.edi_pwd)).setText("12345678");
		password.findViewById(R.id.btn_quedingWf).performClick();
		TautologyActivity waiting = open(TautologyActivity.class, started(binding, TautologyActivity.class));
		// The device's base URL comes from the kido.device system property. Reading its params
		// shows what the app sent while binding.
		try (java.io.InputStream in = new java.net.URL(System.getProperty("kido.device")
				+ "/get_params.cgi?user=admin&pwd=&id=&json=1").openStream()) {
			JSONObject params = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("家里的WiFi", params.getString("wifi_ssid"));
			// The user id sent to the device must equal the one the app stored locally.
			assertEquals(GainToken.GetUserId(Host.context()), params.getString("ido_userid"));
		}
		return waiting;
	}

	/** ActiationLanguageActivity: the phone's Wi-Fi settings, back having joined this network, then on. */
	private static ActiationLanguageActivity joinHotspot(Intent intent, String ssid) {
		ActiationLanguageActivity step = open(ActiationLanguageActivity.class, intent);
		WifiManager wifi = (WifiManager) step.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched off first, so the assertion below shows that the regis click turned it
		// on.
		wifi.setWifiEnabled(false);
		step.findViewById(R.id.regis).performClick();
		assertTrue(wifi.isWifiEnabled());
		// The Wi-Fi settings screen is started for a result. Setting the connection info and then
		// returning RESULT_CANCELED stands for the user joining a network and pressing back.
		Intent settings = shadowOf(step).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(joined);
		shadowOf(step).receiveResult(settings, Activity.RESULT_CANCELED, null);
		// Confirm compares the SSID of the current connection with the device's hotspot name.
		step.findViewById(R.id.confirm).performClick();
		return step;
	}

	/** The details screen as the Me tab opens it. */
	private static LanguageDetalsActivity details() {
		// Opening the details from the Me tab lets the screen get whatever extras MeHomeActivity
		// puts in its intent.
		MeHomeActivity me = Robolectric.buildActivity(MeHomeActivity.class).setup().get();
		me.findViewById(R.id.rela_yudou).performClick();
		return open(LanguageDetalsActivity.class, started(me, LanguageDetalsActivity.class));
	}

	// ---- small helpers ----

	private Intent withId(Class<?> screen) {
		// Every step reads the device id from this extra name.
		return new Intent(Host.context(), screen).putExtra("drivedId", id);
	}

	/** Waits until the activity has started this screen; returns its intent. */
	private static Intent started(Activity from, Class<?> screen) {
		// A one-element array lets the lambda hand its match out.
		Intent[] found = new Intent[1];
		Host.waitFor(screen.getSimpleName(), () -> {
			// Each poll drains the whole queue. Non-matching intents are dropped, and if several
			// match, the last one wins.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Drains the queue without waiting and stops at the first match.
	 */
	private static boolean startedAny(Activity from, Class<?> screen) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject group() throws Exception {
		return group(GainToken.Get(Host.context(), "token"));
	}

	/** The user's group as the stand-in API has it. */
	private static JSONObject group(String token) throws Exception {
		// The profile carries the user's group as a nested object.
		return Host.api("/user/profiles/get?token=" + token).getJSONObject("group");
	}

	/** The messageId of the first action pushed to this user. */
	private static String pushed(String token) throws Exception {
		// The port comes from the kido.socket.port property. If it is unset, Integer.getInteger
		// returns null and unboxing it throws NullPointerException.
		try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("kido.socket.port"))) {
			// The push server is expected to take one JSON auth line naming the token.
			new PrintWriter(socket.getOutputStream(), true).println("{\"action\":\"auth\",\"token\":\"" + token + "\"}");
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// The first line after auth is discarded. The second is taken as the push, and its
			// messageId is returned.
			in.readLine();
			return new JSONObject(in.readLine()).getString("messageId");
		}
	}
}

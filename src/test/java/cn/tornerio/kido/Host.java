package cn.tornerio.kido;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.tornerio.kido.activity.MainActivity;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.CollectBean;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.NewsBean;
import cn.tornerio.kido.bean.SystemMessageBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.bean.UserFirstBean;
import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.util.CommonUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in servers on the ports the app's settings name (the pom's
 * argLine), waiting on the paused main looper, and accounts made and logged in as a person would.
 */
public final class Host {

	public static StandIns servers;

	public static android.content.Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Fresh stand-ins, so that each test starts from an empty server, and the phone as a new
	 * process finds it: the app's static database helper and tables let go of the last test's
	 * closed database, no tap remembered, storage mounted, a notification sound that plays.
	 */
	public static StandIns start() throws Exception {
		for (Class<?> c : new Class<?>[] { DatabaseHelper.class, AudioBean.class, CollectBean.class, UserFirstBean.class,
				UserBean.class, GroupBean.class, NewsBean.class, SystemMessageBean.class, CommonUtils.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& (f.getType() == c || f.getName().equals("lastClickTime"))) {
					f.setAccessible(true);
					f.set(null, f.getType() == c ? null : (Object) 0L);
				}
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(300, 0));
		return restart();
	}

	/** The servers restart empty, as after a crash: the phone keeps what it has. */
	public static StandIns restart() throws Exception {
		if (servers != null) {
			servers.stop();
		}
		servers = StandIns.start(URI.create(System.getProperty("kido.api")).getPort(),
				Integer.getInteger("kido.socket.port"), URI.create(System.getProperty("kido.device")).getPort());
		return servers;
	}

	/** Runs the main looper, with its clock, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** GET on the stand-in API, for what a test sets up outside the screen under test. */
	public static JSONObject api(String pathAndQuery) throws Exception {
		try (InputStream in = new URL(System.getProperty("kido.api") + pathAndQuery).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** An account as registration makes it: code, password, nickname and role. Returns its token. */
	public static String register(String phone, String password, String nickname) throws Exception {
		api("/captcha/send?phone=" + phone + "&action=register");
		String token = api("/user/register?phone=" + phone + "&password=" + password + "&captcha="
				+ servers.api.lastCaptcha(phone)).getString("token");
		api("/user/profiles?token=" + token + "&nickname=" + URLEncoder.encode(nickname, "UTF-8") + "&identity="
				+ URLEncoder.encode("爸爸", "UTF-8"));
		return token;
	}

	/** Logs in through the login screen and returns the next screen's intent. */
	public static Intent login(String phone, String password) {
		Activity main = open(MainActivity.class, null);
		type(main, R.id.ediText_phones, phone);
		type(main, R.id.ediText_password, password);
		main.findViewById(R.id.text_login).performClick();
		return next(main);
	}

	/** The screen, created, started and resumed with this intent (null: as a launcher would). */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next intent the screen starts. */
	public static Intent next(Activity a) {
		Intent[] next = new Intent[1];
		waitFor("a screen from " + a.getClass().getSimpleName(), () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void toast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}

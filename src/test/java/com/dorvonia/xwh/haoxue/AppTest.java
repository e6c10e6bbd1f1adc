package com.dorvonia.xwh.haoxue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.dorvonia.xwh.haoxue.activity.LoginActivity;
import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.PlayOffLine;
import com.dorvonia.xwh.haoxue.adapter.DownGridViewAdapter;
import com.dorvonia.xwh.haoxue.adapter.VideoGridViewAdapter;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.consts.AppManager;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.dorvonia.xwh.haoxue.service.DownloadService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import sites.StubServers;

/**
 * Robolectric is the app's Android here: tests set what Android would (connectivity) and drive
 * the app's own screens against the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * The stub servers start once per test class.
	 */
	@BeforeClass
	public static void startStandIns() throws Exception {
		StubServers.start();
	}

	/** The app keeps its state in statics; each test starts from a fresh process's values. */
	@Before
	public void resetStatics() throws Exception {
		// The cached DbHelper is closed before it is dropped, so the next test opens its own
		// database.
		Field db = DbHelper.class.getDeclaredField("instance");
		db.setAccessible(true);
		if (db.get(null) != null) {
			((DbHelper) db.get(null)).close();
		}
		db.set(null, null);
		setStatic(AppManager.class, "instance", null);
		DownloadService.mHandler = null;
		MainPageActivity.mhandler = null;
		MainPageActivity.instance = null;
		MainPageActivity.isNet = false;
		MainPageActivity.isPreDel = false;
		MainPageActivity.play = -1;
		LoginActivity.username = null;
		PlayOffLine.isOffLine = false;
		VideoGridViewAdapter.offset = 0;
		DownGridViewAdapter.offset = 0;
		DownGridViewAdapter.preDown = false;
		// The cache paths follow this run's external storage, as the app would compute them at
		// start.
		String sd = Environment.getExternalStorageDirectory().getPath();
		APPConf.LOCAL_CACHE_PATH = sd + File.separator + "hthaoxuecache" + File.separator + "userdata" + File.separator;
		APPConf.LOCAL_VIDEO_CACHE_PATH = APPConf.LOCAL_CACHE_PATH + "cache" + File.separator;
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the active network as Android would report it: TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
	protected static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// -1 leaves no active network, as Android reports when offline.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Presses one of the dialog's buttons and lets the main looper run what it posted. */
	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the button's handler posted to the main looper before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 15 seconds covers screen work; downloads pass a longer limit.
		waitUntil(15000, condition);
	}

	/** The same, for work that may take longer: downloads over the stand-in. */
	protected static void waitUntil(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Idling first lets results the app's threads posted land before each check; the short
			// sleep gives those threads time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}

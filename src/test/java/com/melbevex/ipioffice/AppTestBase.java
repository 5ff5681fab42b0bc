package com.melbevex.ipioffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;
import android.widget.TabHost;

import com.melbevex.ipioffice.activity.GuideActivty;
import com.melbevex.ipioffice.activity.LoginActivity;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.server.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs each test against the server stand-in on free loopback ports (the app is pointed at it as
 * its config.xml setting would point it at 127.0.0.1:9310), and drives screens from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class, AppTestBase.RealTabActivity.class,
		AppTestBase.TabActivities.class })
public abstract class AppTestBase {
	/** Robolectric's own TabHost and TabActivity shadows keep the tabs out of the layout's TabWidget: run the real ones */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** the tabs' activities, which the framework would launch inside MainActivity, built by Robolectric */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, Activity> started = new HashMap<String, Activity>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			current = started.get(id);
			if (current == null) {
				current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().postCreate(null).resume().get();
				started.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.get(id);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}

	/** the stand-in's sample account: one enterprise; 13800000002 has two */
	protected static final String PHONE = "13800000001";
	protected static final String PASSWORD = "123456";
	protected LoginServer server;

	@Before
	public void startServer() throws Exception {
		// the app's crash handler ends the process: here a failing background thread fails its test instead
		Thread.setDefaultUncaughtExceptionHandler(null);
		// a new process's socket manager, not the last test's
		Constructor<WebSocketManager> manager = WebSocketManager.class.getDeclaredConstructor();
		manager.setAccessible(true);
		setStatic(WebSocketManager.class, "instance", manager.newInstance());
		server = new LoginServer("stubs/server/data.json");
		server.start(0);
		setStatic(BaseNetHandler.class, "host", "127.0.0.1");
		setStatic(BaseNetHandler.class, "port", server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		Field listeners = WebSocketManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((java.util.List<?>) listeners.get(WebSocketManager.getInstance())).clear();
		WebSocketManager.getInstance().disconnect();
		WebSocketManager.getInstance().setApp(null);
		BaseNetHandler.closeAll();
		server.stop();
		setStatic(DatabaseHelper.class, "instance", null); // the next test's application opens its own database
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** runs the main looper until the condition holds: replies arrive on network threads */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** the activity that {@code from} started last, created and resumed */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** the launcher: the guide on first use, then the login screen */
	protected static LoginActivity launch() {
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		GuideActivty guide = next(first, GuideActivty.class);
		guide.onClick(null); // the last guide page
		return next(guide, LoginActivity.class);
	}

	/** types the phone and password and taps 登录; returns the login screen once it started the next one */
	protected static LoginActivity signIn(final LoginActivity login, String phone, String password) throws Exception {
		((EditText) login.findViewById(R.id.et_mobile)).setText(phone);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.tv_login).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		return login;
	}
}

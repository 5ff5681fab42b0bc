/*
 * Runs the work tab's features end to end against the test server after a real sign-in. It covers
 * the OA web page with its SSO token, cloud disk listing and download, check-in, clock reminders
 * and the forced upgrade. work() signs in and switches to tab 1, and tile() taps an office-grid
 * position and takes the activity that tap started, so each test builds its own session. Reminder
 * checks rely on the application's work-day list and the shadow AlarmManager. Upgrade checks lower
 * the client version before login so that an update is demanded.
 */
package com.melbevex.ipioffice.jobs.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.ClockRemindActivity;
import com.melbevex.ipioffice.activity.ClockRemindSetActivity;
import com.melbevex.ipioffice.activity.GZListActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.RemindSetActivity;
import com.melbevex.ipioffice.activity.SigninActivity;
import com.melbevex.ipioffice.activity.WebActivity;
import com.melbevex.ipioffice.activity.WebWorkStreamActivity;
import com.melbevex.ipioffice.activity.WorkActivity;
import com.melbevex.ipioffice.activity.YunFileDetailActivity;
import com.melbevex.ipioffice.activity.YunFileFragmentActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ClockRemindDao;
import com.melbevex.ipioffice.dialog.UpgradeDialog;
import com.melbevex.ipioffice.model.FileInfo;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

/** The work tab's jobs and the upgrade, from the launcher against the server stand-in. */
public class WorkJobsTest extends AppTestBase {
	/**
	 * The Robolectric application is cast to MainApplication here, so its token and clock list can
	 * be read and changed directly.
	 */
	private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

	private MainActivity main() throws Exception {
		return next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
	}

	private WorkActivity work() throws Exception {
		MainActivity main = main();
		// Tab 1 is the work tab, and its embedded activity comes from the LocalActivityManager,
		// not from a started intent.
		main.getTabHost().setCurrentTab(1);
		return (WorkActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** taps the office tile at this position: 0 邮箱, 1 日程, 2 云盘, 3 签到, 4 公告, 5 工作圈 ... */
	private static <T extends Activity> T tile(WorkActivity work, int position, Class<T> cls) {
		((GridView) work.findViewById(R.id.gv_office_app)).performItemClick(null, position, 0);
		return next(work, cls);
	}

	private static String firstFile(ListView list) {
		// Returns null unless exactly one row is listed, so the polls below wait for the list to
		// settle on a single entry with the expected name.
		return list.getAdapter().getCount() != 1 ? null
				: ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name)).getText().toString();
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The \A delimiter makes Scanner return the whole body as one token, and an empty body
			// would throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void oaTileLoadsTheStandInPageWithTheSsoToken() throws Exception {
		WorkActivity work = work();
		WebWorkStreamActivity notices = tile(work, 4, WebWorkStreamActivity.class);
		WebView web = (WebView) notices.findViewById(R.id.webView);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		// The URL must carry type 6 and the current SSO token as a full parameter, and end with
		// the version parameter; the URL itself is the failure message.
		assertTrue(url, url.contains("/wap?type=6&token=" + app.getSSOToken() + "&") && url.endsWith("&version=1.0.0"));
		// Fetching the URL shows that the server really serves the notice page for it.
		assertTrue(fetch(url).contains("劳动节"));

		// no token yet (as after an account switch) and the IM connection down: the page asks once it is back
		app.setSSOToken("");
		WebSocketManager.getInstance().disconnect();
		WebView again = (WebView) tile(work, 4, WebWorkStreamActivity.class).findViewById(R.id.webView);
		waitFor(() -> shadowOf(again).getLastLoadedUrl() != null);
		assertTrue(fetch(shadowOf(again).getLastLoadedUrl()).contains("劳动节"));

		// The reminder settings screen is built on its own, and its adapter-guide row must open a
		// WebActivity whose page holds the guide text.
		RemindSetActivity set = Robolectric.buildActivity(RemindSetActivity.class).setup().get();
		set.findViewById(R.id.layout_adapter).performClick();
		WebActivity guide = next(set, WebActivity.class);
		assertTrue(fetch(shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl()).contains("适配说明"));
	}

	@Test
	public void cloudDiskListsFoldersAndDownloadsAFile() throws Exception {
		YunFileFragmentActivity yun = tile(work(), 2, YunFileFragmentActivity.class);
		ListView list = (ListView) yun.findViewById(R.id.lv_yun_file);
		// The first tab shown lists exactly one file, and polling waits for it to load.
		waitFor(() -> "团建合影.png".equals(firstFile(list)));
		View row = list.getAdapter().getView(0, null, list); // an uploaded file: its time, not 等待上传
		assertEquals(View.GONE, row.findViewById(R.id.tv_waiting_upload).getVisibility());
		// The row shows the time as the same 14-digit string with no formatting.
		assertEquals("20240508150000", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
		yun.findViewById(R.id.tv_tab_public).performClick();
		waitFor(() -> "资料".equals(firstFile(list)));
		// Opening the folder replaces the list with its contents.
		list.performItemClick(null, 0, 0); // the folder
		waitFor(() -> "季度工作报告.txt".equals(firstFile(list)));
		list.performItemClick(null, 0, 0); // the file, downloaded from the file server
		// Peeks rather than takes, so next() below can still find the started detail screen.
		waitFor(() -> shadowOf(yun).peekNextStartedActivity() != null);
		FileInfo file = (FileInfo) next(yun, YunFileDetailActivity.class).getIntent().getSerializableExtra("info");
		// The downloaded copy at filePath must match the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/quarterly-report.txt").toPath()),
				Files.readAllBytes(new File(file.filePath).toPath()));
	}

	@Test
	public void checkInIsPostedAndListedAndTheWorkCircleOpens() throws Exception {
		WorkActivity work = work();
		SigninActivity signin = tile(work, 3, SigninActivity.class);
		signin.findViewById(R.id.tv_sign_in).performClick();
		ListView records = (ListView) signin.findViewById(R.id.lv_sign_records);
		// The posted check-in appears as the only record.
		waitFor(() -> records.getAdapter().getCount() == 1);
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
		tile(work, 5, GZListActivity.class);
	}

	@Test
	public void clockRemindersFollowTheSettingsAndRingOnWorkDaysOnly() throws Exception {
		SigninActivity signin = tile(work(), 3, SigninActivity.class);
		// The test edits this list in place below, removing today and adding it back, to make
		// today a day off and then a work day.
		List<String> workDays = app.getClockList();
		waitFor(() -> workDays.size() > 40); // attendanceSettingSync: the stand-in's work days of the next 60 days
		signin.findViewById(R.id.tv_activity_right).performClick();
		ClockRemindActivity remind = next(signin, ClockRemindActivity.class);
		assertEquals("09:00", ((TextView) remind.findViewById(R.id.tv_clock_in_time)).getText().toString());
		assertEquals("18:00", ((TextView) remind.findViewById(R.id.tv_clock_out_time)).getText().toString());

		remind.findViewById(R.id.rl_clock_in_remind).performClick();
		ClockRemindSetActivity set = next(remind, ClockRemindSetActivity.class);
		// Only the time of the picked value matters: the stored clock-in time becomes 08:30.
		set.setSelected("2024-05-06 08:30");
		set.findViewById(R.id.tv_activity_right).performClick();
		// The result is handed back by hand, after which the reminder screen has saved the new
		// time.
		shadowOf(remind).receiveResult(set.getIntent(), shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		assertEquals("08:30", new ClockRemindDao(app).getClockInTime());

		AlarmManager alarms = (AlarmManager) remind.getSystemService(Context.ALARM_SERVICE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Registers the default alarm sound with the shadow media player as 1000 ms long, so
		// playing it during the ring has media info to use.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		String today = StringUtil.formatNow("yyyy-MM-dd");
		// The dialog count before the first alarm, used to show that a day off adds none.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The PendingIntent of the next scheduled alarm is fired twice, once on a day off and once
		// on a work day.
		PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
		workDays.remove(today); // a day off
		alarm.send();
		// Idling the main looper runs the work that the alarm queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(shadowOf(vibrator).isVibrating());

		workDays.add(today);
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog ring = ShadowDialog.getLatestDialog();
		assertTrue(ring.isShowing() && shadowOf(vibrator).isVibrating());
		String rang = ((TextView) ring.findViewById(R.id.tv_time)).getText().toString();
		// Snoozing for 10 minutes must close the dialog, stop the vibration and schedule a new
		// alarm.
		ring.findViewById(R.id.tv_delay_10).performClick();
		assertFalse(ring.isShowing() || shadowOf(vibrator).isVibrating());
		Calendar snooze = Calendar.getInstance(TimeZone.getDefault()); // the device's zone, as ClockAlarmScheduler's
		snooze.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
		// The expected time is the ring time plus 10 × 60000 ms, with HH:mm cut from characters 11
		// to 16 of the returned timestamp; for example a ring at 08:30 gives 08:40, compared with
		// %tR of the new alarm.
		assertEquals(StringUtil.addMillis("2024-05-06 " + rang + ":00", 10 * 60000).substring(11, 16), String.format("%tR", snooze));

		remind.findViewById(R.id.cb_clock_in).performClick(); // clock-in reminder off: the clock-out one stays
		snooze.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
		assertEquals("18:00", String.format("%tR", snooze));
	}

	@Test
	public void forcedUpgradeDownloadsThePackageWithProgress() throws Exception {
		AppHelper.setClientVersion("0.8.0", app); // below the stand-in's minVersion: login status 4
		MainActivity main = main();
		// The login answer arrives asynchronously, so the test polls until the upgrade dialog is
		// the latest one.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本(必须更新)", ((TextView) upgrade.findViewById(R.id.tv_dialog_title)).getText().toString());
		// Confirming starts the download under a progress dialog, which is polled until it closes.
		upgrade.findViewById(R.id.tv_dialog_confirm).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		// RoundProgressBar's progress field is private and is read by reflection; 100 means the
		// whole package was reported.
		Field percent = RoundProgressBar.class.getDeclaredField("progress");
		percent.setAccessible(true);
		assertEquals(100, percent.getInt(progress.findViewById(R.id.round_progressbar)));
		// The installer intent must point at a file equal to the served package byte for byte.
		Intent install = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/ipioffice-upgrade.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void forcedUpgradeCancelledExits() throws Exception {
		AppHelper.setClientVersion("0.8.0", app);
		main();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
		// The current manager is kept so the finally block can restore it for later tests.
		SecurityManager old = System.getSecurityManager();
		// The replacement allows every permission check but turns System.exit into an exception
		// that carries the status, so the exit can be seen without stopping the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();
			// Reached only if the cancel click returned normally.
			fail("the app did not exit");
		} catch (SecurityException e) {
			// Cancelling a forced upgrade must exit with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
	}
}

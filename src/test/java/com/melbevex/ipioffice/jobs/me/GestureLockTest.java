/*
 * Turns on the privacy-space gesture lock from the Me tab's safety screens by drawing one pattern
 * twice, then puts the Me tab under the lock. Switching to that tab must then go through
 * NexusActivity, where a wrong pattern leaves tab 0 selected. On the forgotten-pattern path, the
 * login password is checked with a wrong and then the right value, a new pattern is drawn twice,
 * and Nexus's result returned to MainActivity selects tab 3. draw feeds synthetic touches to the
 * pattern grid. back copies an activity result to its starter because no activity stack delivers
 * results here.
 */
package com.melbevex.ipioffice.jobs.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.NexusActivity;
import com.melbevex.ipioffice.activity.SafetyMainActivity;
import com.melbevex.ipioffice.activity.SafetyManagerActivity;
import com.melbevex.ipioffice.activity.VerifyPasswordActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The gesture lock turned on, a locked tab opened through NexusActivity, a forgotten gesture */
public class GestureLockTest extends AppTestBase {

	/** draws through the dots 1-9 of NexusActivity's grid */
	public static void draw(NexusActivity nexus, int... dots) {
		// The grid is taken as the last child of body_layout, and the touch target as the grid's
		// first child.
		ViewGroup body = (ViewGroup) nexus.findViewById(R.id.body_layout);
		ViewGroup grid = (ViewGroup) body.getChildAt(body.getChildCount() - 1);
		View drawl = grid.getChildAt(0);
		// Cell size comes from the grid's layout width split into three columns; a width of 300
		// gives 100-pixel cells.
		int cell = grid.getLayoutParams().width / 3;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length; i++) {
			// Dots are numbered 1 to 9 row by row, so dot 6 (d = 5) is column 2, row 1, and is
			// touched at its centre (250, 150) with 100-pixel cells.
			int d = dots[i] - 1;
			// The first dot starts the gesture and each later one extends it; all events share one
			// timestamp.
			drawl.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					cell * (d % 3) + cell / 2, cell * (d / 3) + cell / 2, 0));
		}
		// The UP event ends the pattern so the grid evaluates what was drawn.
		drawl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** hands the result of {@code done} back to the activity that started it */
	static void back(Activity to, Activity done) {
		// Passes done's starting intent, result code and data to to's result handling, as if done
		// had just finished.
		shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	@Test
	public void lockTheMeTabAndOpenIt() throws Exception {
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		main.getTabHost().setCurrentTab(3);
		Activity me = main.getLocalActivityManager().getCurrentActivity();
		me.findViewById(R.id.safety_layout).performClick();
		SafetyMainActivity safety = next(me, SafetyMainActivity.class);
		safety.findViewById(R.id.ll_safety_privacy_space).performClick();
		SafetyManagerActivity manager = next(safety, SafetyManagerActivity.class);
		manager.findViewById(R.id.cb_open_private_home).performClick();
		NexusActivity nexus = next(manager, NexusActivity.class);
		// A new pattern is entered twice; the matching second draw finishes NexusActivity.
		draw(nexus, 1, 2, 3, 6);
		draw(nexus, 1, 2, 3, 6);
		assertTrue(nexus.isFinishing());
		// The manager only learns of the new pattern from this handed-back result.
		back(manager, nexus);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, manager.findViewById(R.id.ll_is_open).getVisibility());
		// The safety screen shows the lock as on once the result is handled.
		assertEquals("已开启", ((TextView) safety.findViewById(R.id.is_open)).getText().toString());
		// Puts the Me tab under the lock, which the tab click below tests.
		manager.findViewById(R.id.cb_privacy_space_person).performClick();

		main.getTabHost().setCurrentTab(0);
		// Clicking the Me tab widget while on tab 0 must route through NexusActivity instead of
		// switching tabs.
		main.getTabHost().getTabWidget().getChildAt(3).performClick();
		nexus = next(main, NexusActivity.class);
		// 1-2-3-5 differs from the stored 1-2-3-6, so the error text shows and the current tab
		// stays 0.
		draw(nexus, 1, 2, 3, 5);
		assertEquals("密码错误，请重试", ((TextView) nexus.findViewById(R.id.tv_safety)).getText().toString());
		assertEquals(0, main.getTabHost().getCurrentTab());

		// 忘记手势密码: 登录密码验证后重设
		nexus.findViewById(R.id.tv_forget_pwd).performClick();
		VerifyPasswordActivity verify = next(nexus, VerifyPasswordActivity.class);
		((EditText) verify.findViewById(R.id.et_pwd)).setText("654321");
		// The wrong login password first must be refused with a toast.
		verify.findViewById(R.id.tv_finish).performClick();
		assertEquals("密码错误，请重试", ShadowToast.getTextOfLatestToast());
		((EditText) verify.findViewById(R.id.et_pwd)).setText(PASSWORD);
		verify.findViewById(R.id.tv_finish).performClick();
		// After verification, Nexus gets the result and takes a new pattern.
		back(nexus, verify);
		draw(nexus, 7, 8, 9, 5);
		draw(nexus, 7, 8, 9, 5);
		// Returning Nexus's result to MainActivity completes the switch to tab 3.
		back(main, nexus);
		assertEquals(3, main.getTabHost().getCurrentTab());
	}
}

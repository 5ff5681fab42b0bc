package com.melbevex.ipioffice.jobs.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.PersonContactActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** the contact jobs' tests: the phone's providers, and the user's taps */
public abstract class ContactsTestBase extends AppTestBase {
	protected PhoneProvidersHelper phone;

	@Before
	public void installProviders() {
		phone = PhoneProvidersHelper.install();
	}

	/** signs in from the launcher and shows tab {@code tab}; returns the tab's activity */
	protected static Activity tab(int tab) throws Exception {
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		main.getTabHost().setCurrentTab(tab);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** taps a row of a list; returns the row, whose buttons the screen wires on the tap */
	protected static View tap(ListView list, int position) {
		shadowOf(list).populateItems();
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	/** the intent {@code from} started last (an activity of another app, e.g. the dialler) */
	protected static Intent started(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** the personal contacts list, once it shows {@code count} contacts */
	protected static ListView loaded(final PersonContactActivity screen, final int count) throws Exception {
		final ListView list = (ListView) screen.findViewById(R.id.activity_contact_list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getHeaderViewsCount() == 0 && list.getCount() == count;
			}
		});
		return list;
	}

	/** holds once {@code text} was the last toast */
	protected static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}
}

package com.melbevex.ipioffice.dao;

import android.content.Context;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Each test opens a fresh database file as user 1 (the DatabaseHelper singleton outlives one test). */
public abstract class DaoTestBase {
	protected Context context;

	@Before
	public void openAsUser1() {
		context = RuntimeEnvironment.getApplication();
		MainApplication.contactId = 1;
	}

	@After
	public void closeDatabase() throws Exception {
		DatabaseHelper.getInstance(context).close();
		Field instance = DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}

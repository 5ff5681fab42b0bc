package com.melbevex.ipioffice;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;
import android.widget.TextView;

import com.melbevex.ipioffice.activity.MainActivity;

import org.junit.Test;

public class StartUpTest extends AppTestBase {

	@Test
	public void launcherSignsInToTheFourTabs() throws Exception {
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);

		TabHost tabs = main.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		String[] titles = { "消息", "工作", "通讯录", "我的" };
		for (int i = 0; i < 4; i++) {
			TextView title = (TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tv_tab_mode_text);
			assertEquals(titles[i], title.getText().toString());
		}
	}
}

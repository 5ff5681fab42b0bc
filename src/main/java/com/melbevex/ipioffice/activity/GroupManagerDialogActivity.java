/*
 * Shows a menu of group actions chosen by the "groupId" intent extra, then returns the tapped item
 * as the result code and finishes at once. loadMenuItems must run before initViews, which passes
 * the chosen labels to the adapter.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import statusbar.StatusBarUtil;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.GroupManagerDialogAdapter;
import com.melbevex.ipioffice.util.ActivityStack;

/**
 * 群组管理界面
 */
public class GroupManagerDialogActivity extends Activity {

	private String[] menuItems;
	private int[] menuIcons;
	private int groupId;

	/**
	 * 根据群组ID加载菜单项
	 */
	private void loadMenuItems() {
		// Defaults to -1 when the extra is absent. -1 and -2 give one item, -3 gives two, and any
		// other id gives four.
		groupId = getIntent().getIntExtra("groupId", -1);
		if (groupId == -1 || groupId == -2) {
			menuItems = new String[] { "创建群组" };
		} else {
			if(groupId == -3){
				menuItems = new String[] { "创建群组" , "组员管理"};
			}else{
				menuItems = new String[] { "创建群组", "修改群组", "组员管理", "删除群组" };
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setAdapter(new GroupManagerDialogAdapter(GroupManagerDialogActivity.this, menuItems, menuIcons));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// The result code is normally the position plus 1, so in the four-item menu codes
				// 1 to 4 follow the item order. For -3 the second item is sent as 3, the same code
				// as 组员管理 has in the full menu.
				if(groupId == -3 && index == 1){
					GroupManagerDialogActivity.this.setResult(3, null);
				}else{
					GroupManagerDialogActivity.this.setResult(index + 1, null);
				}
				GroupManagerDialogActivity.this.finish();
			}
		});
		TextView cancle = (TextView) findViewById(R.id.cancle_group_manager);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult returns the default canceled result to the caller.
				GroupManagerDialogActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_manager_dialog);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		loadMenuItems();
		initViews();
	}

	@Override
	protected void onDestroy() {
		menuItems = null;
		menuIcons = null;
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		ActivityStack.getInstance().setCurrentContext(this);

		super.onResume();
	}

}

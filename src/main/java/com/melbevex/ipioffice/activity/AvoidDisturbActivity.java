/*
 * Shows intercepted calls on page 0 and intercepted SMS on page 1, both read from
 * InterceptRecordDao, in a two-page ViewPager. The user can clear a page, read an SMS body, or
 * long-press a record to allow, block or delete its number. currentPage, updated by the pager
 * listener, decides which list, adapter and DAO call each later action uses. Records are loaded in
 * onCreate and reloaded in place on every onResume, which also cancels notification 1. The
 * launching intent's "from_which_notification" extra can choose the starting page.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.InterceptedPhoneAdapter;
import com.melbevex.ipioffice.adapter.InterceptedSMSAdapter;
import com.melbevex.ipioffice.base.ViewPageAdapter;
import com.melbevex.ipioffice.dao.BlackWhiteNumberDao;
import com.melbevex.ipioffice.dao.InterceptRecordDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.MessageDialog;
import com.melbevex.ipioffice.dialog.InterceptActionDialog;
import com.melbevex.ipioffice.model.BlackWhiteNumber;
import com.melbevex.ipioffice.model.InterceptedPhone;
import com.melbevex.ipioffice.model.InterceptedSMS;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.StringUtil;
import statusbar.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 免打扰模式界面，包括拦截的电话和短信记录
 */
public class AvoidDisturbActivity extends Activity implements View.OnClickListener
{
	// 拦截短信记录列表
	private List<InterceptedSMS> smsList;
	// 拦截电话记录列表
	private List<InterceptedPhone> phoneList;
	// 拦截电话列表适配器
	private InterceptedPhoneAdapter phoneAdapter;
	// 拦截短信列表适配器
	private InterceptedSMSAdapter smsAdapter;
	/**
	 * Set in onCreate before the DAOs and dialogs that use it are created.
	 */
	private Context context;

	/**
	 * Reassigned during setup, so it ends up holding the SMS page's list.
	 */
	private ListView listView;
	private TextView smsDisturbTab;
	private TextView phoneDisturbTab;
	private PagerAdapter pagerAdapter;
	private List<View> pageViews; // viewPager 要展示的页面列表
	private View smsDisturbView; // 短信页选中时显示的指示View
	private View phoneDisturbView; // 电话页选中时显示的指示View
	/**
	 * Starts at 0, the calls page, and changes only in onPageSelected.
	 */
	private int currentPage; // 当前页面， 0 为电话
	private ViewPager viewPager;

	private InterceptRecordDao interceptDao;
	private BlackWhiteNumberDao blackWhiteDao;
	private ConfirmDialog confirmDialog;
	private MessageDialog smsDialog;
	private InterceptActionDialog actionDialog;

	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		setContentView(R.layout.activity_avoid_disturb);
		context = this;

		// The DAOs must exist before loadRecords runs, and the lists must be loaded before
		// initViews hands them to the adapters.
		interceptDao = new InterceptRecordDao(context);
		blackWhiteDao = new BlackWhiteNumberDao(context);

		// 加载短信和电话记录
		loadRecords();
		// 初始化ViewPager
		initViews();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears and releases the record lists, the page views and the adapter before the activity
		// is removed from ActivityStack.
		if (pageViews != null)
		{
			pageViews.clear();
			pageViews = null;
		}
		if (smsList != null)
		{
			smsList.clear();
			smsList = null;
		}
		if (phoneList != null)
		{
			phoneList.clear();
			phoneList = null;
		}
		if (pagerAdapter != null)
		{
			pagerAdapter = null;
		}
		ActivityStack.getInstance().removeActivity(this);
	}

	/**
	 * 读取免扰短信和电话列表
	 */
	private void loadRecords()
	{
		smsList = interceptDao.getSmsList();
		phoneList = interceptDao.getPhoneList();
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViews()
	{
		// 获取电话页和短信页的指示View
		phoneDisturbView = findViewById(R.id.view_phone_disturb);
		smsDisturbView = findViewById(R.id.view_sms_disturb);

		((TextView) findViewById(R.id.tv_activity_title)).setText(getString(R.string.avoid_disturb));
		ImageView mImgLeft = (ImageView) findViewById(R.id.img_activity_left);
		mImgLeft.setImageResource(R.drawable.back_selector);
		mImgLeft.setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);

		TextView setTextView = (TextView) findViewById(R.id.tv_activity_right);
		setTextView.setText(getString(R.string.setting));
		setTextView.setOnClickListener(this);

		findViewById(R.id.rl_delete_all).setOnClickListener(this);

		// 初始化 tab
		smsDisturbTab = (TextView) findViewById(R.id.tv_sms_disturb);
		smsDisturbTab.setOnClickListener(this);
		phoneDisturbTab = (TextView) findViewById(R.id.tv_phone_disturb);
		phoneDisturbTab.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		// 创建短信拦截列表页面
		View smsInterceptedView = View.inflate(context, R.layout.view_sms_intercepted, null);
		// 创建电话拦截列表页面
		View phoneInterceptedView = View.inflate(context, R.layout.view_sms_intercepted, null);

		// ---------------------------创建电话拦截列表listView---------------------------
		listView = (ListView) phoneInterceptedView.findViewById(R.id.listView);
		// Both pages were inflated from the same layout, so each has its own ListView with the id
		// listView.
		phoneAdapter = new InterceptedPhoneAdapter(phoneList, context);
		listView.setAdapter(phoneAdapter);
		// Call records respond only to a long press. SMS records also open their text on a tap.
		listView.setOnItemLongClickListener(new InterceptItemLongClickListener());

		// ---------------------------创建短信拦截列表listView---------------------------
		listView = (ListView) smsInterceptedView.findViewById(R.id.listView);
		smsAdapter = new InterceptedSMSAdapter(smsList, context);
		listView.setAdapter(smsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3)
			{
				// Shows the tapped SMS's content in a MessageDialog, whose dismiss callback closes
				// it.
				InterceptedSMS smsInfo = smsList.get(position);
				smsDialog = new MessageDialog(context, smsInfo.getContent());
				smsDialog.show();
				smsDialog.setMessageListener(new MessageDialog.MessageListener()
				{

					@Override
					public void onDismiss()
					{
						smsDialog.dismiss();
					}
				});
			}
		});
		listView.setOnItemLongClickListener(new InterceptItemLongClickListener());

		// model层，设置每个pager的内容
		pageViews = new ArrayList<View>();
		// The add order sets the page indices: calls at 0 and SMS at 1. currentPage and the tab
		// handlers rely on these indices.
		pageViews.add(phoneInterceptedView);
		pageViews.add(smsInterceptedView);

		// 数据适配层，调整界面、数据与pager动作的适配器
		pagerAdapter = new ViewPageAdapter(pageViews);

		viewPager.setAdapter(pagerAdapter);
		// Keeps currentPage and the tab indicator in step. Page 1 shows the SMS indicator, and any
		// other page shows the call indicator.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			// 当所选页面改变时的触发事件
			@Override
			public void onPageSelected(int position)
			{
				currentPage = position;
				if (currentPage == 1)
				{
					smsDisturbView.setVisibility(View.VISIBLE);
					phoneDisturbView.setVisibility(View.GONE);
				}
				else
				{
					smsDisturbView.setVisibility(View.GONE);
					phoneDisturbView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});

		// The page listener is already attached when these calls run. A missing or unrecognised
		// value leaves the pager on page 0.
		String desNotificationPage = getIntent().getStringExtra("from_which_notification");
		if (StringUtil.isNotEmpty(desNotificationPage))
		{
			if ("from_sms_notification".equals(desNotificationPage))
			{
				viewPager.setCurrentItem(1);
			}
			else if ("from_phone_notification".equals(desNotificationPage))
			{
				viewPager.setCurrentItem(0);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rl_left:
			case R.id.img_activity_left:
				finish();
				break;
			case R.id.tv_activity_right:
				// 跳转到免打扰设置页
				startActivity(new Intent(context, AvoidDisturbSettingActivity.class));
				break;
			case R.id.rl_delete_all:
				// Clears only the page on screen, in this order: the stored records in the DAO,
				// then the in-memory list, then an adapter refresh.
				confirmDialog = new ConfirmDialog(context, "确定要清空记录吗？", "确定", "取消");
				confirmDialog.show();
				confirmDialog.setCanceledOnTouchOutside(true);
				confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener()
				{

					@Override
					public void onConfirm()
					{
						confirmDialog.dismiss();
						if (currentPage == 0)
						{
							interceptDao.deletePhones();
							phoneList.clear();
							phoneAdapter.notifyDataSetChanged();
						}
						else
						{
							interceptDao.deleteSms();
							smsList.clear();
							smsAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onCancel()
					{
						confirmDialog.dismiss();
					}
				});
				break;
			case R.id.tv_phone_disturb:
				viewPager.setCurrentItem(0);
				break;
			case R.id.tv_sms_disturb:
				viewPager.setCurrentItem(1);
				break;
		}
	}

	@Override
	protected void onResume()
	{
		// 将此Activity设为当前显示的Activity
		ActivityStack.getInstance().setCurrentContext(this);

		// The lists are cleared and refilled rather than replaced, so the list objects given to
		// the adapters stay the same. Any changes to the stored records since the last load then
		// show up.
		smsList.clear();
		smsList.addAll(interceptDao.getSmsList());

		phoneList.clear();
		phoneList.addAll(interceptDao.getPhoneList());

		phoneAdapter.notifyDataSetChanged();
		smsAdapter.notifyDataSetChanged();

		// 取消通知
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels this app's notification with id 1.
		notificationManager.cancel(1);

		super.onResume();
	}

	/**
	 * Shared by both lists. It reads currentPage to pick the list, so position is used as an index
	 * into the page now shown.
	 */
	class InterceptItemLongClickListener implements AdapterView.OnItemLongClickListener
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3)
		{
			actionDialog = new InterceptActionDialog(context);
			// The title view is looked up on the dialog before show() and filled after it. A null
			// name becomes an empty string, so the title is the name followed by the number.
			TextView title = (TextView) actionDialog.findViewById(R.id.title);

			actionDialog.show();

			if (currentPage == 1)
			{
				InterceptedSMS sms = smsList.get(position);
				title.setText((sms.getName() == null ? "" : sms.getName()) + sms.getPhoneNumber());
			}
			else
			{
				InterceptedPhone phone = phoneList.get(position);
				title.setText((phone.getName() == null ? "" : phone.getName()) + phone.getPhoneNumber());
			}

			actionDialog.setActionListener(new InterceptActionDialog.InterceptActionListener()
			{

				@Override
				public void onAddWhite()
				{
					// id stays -1 unless a DAO call returns a value. A result of -1 or 0 from
					// insert or update counts as failure.
					long id = -1;
					String name, phoneNumber;
					if (currentPage == 1)
					{
						InterceptedSMS sms = smsList.get(position);
						name = sms.getName();
						phoneNumber = sms.getPhoneNumber();
					}
					else
					{
						InterceptedPhone phone = phoneList.get(position);
						name = phone.getName();
						phoneNumber = phone.getPhoneNumber();
					}

					// 查看名单中是否已有该号码
					BlackWhiteNumber whiteNumber = blackWhiteDao.findByPhone(phoneNumber);

					// 添加到允许列表
					if (whiteNumber == null)
					{
						// A number with no entry is inserted with flag 0. An existing entry is
						// switched to 0 instead, so no duplicate is added.
						whiteNumber = new BlackWhiteNumber(name, phoneNumber, 0);
						id = blackWhiteDao.insertNumber(whiteNumber);
					}
					// 或改为允许
					else
					{
						whiteNumber.setIsBlackNumber(0);
						id = blackWhiteDao.updateById(whiteNumber.getId(), whiteNumber);
					}
					if (id == -1 || id == 0)
					{
						Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onAddBlack()
				{
					long id = -1;
					String name, phoneNumber;
					if (currentPage == 1)
					{
						InterceptedSMS sms = smsList.get(position);
						name = sms.getName();
						phoneNumber = sms.getPhoneNumber();
					}
					else
					{
						InterceptedPhone phone = phoneList.get(position);
						name = phone.getName();
						phoneNumber = phone.getPhoneNumber();
					}

					// 查看名单中是否已有该号码
					BlackWhiteNumber blackNumber = blackWhiteDao.findByPhone(phoneNumber);

					// 添加到拦截列表
					if (blackNumber == null)
					{
						// Same flow as onAddWhite, but with flag 1. This handler also closes the
						// dialog.
						blackNumber = new BlackWhiteNumber(name, phoneNumber, 1);
						id = blackWhiteDao.insertNumber(blackNumber);
					}
					// 或改为拦截
					else
					{
						blackNumber.setIsBlackNumber(1);
						id = blackWhiteDao.updateById(blackNumber.getId(), blackNumber);
					}
					if (id == -1 || id == 0)
					{
						Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
					}
					actionDialog.dismiss();
				}

				@Override
				public void onDelete()
				{
					if (currentPage == 1)
					{
						InterceptedSMS sms = smsList.get(position);
						// Removes the record from storage by id, then removes the same object from
						// the list, then refreshes that page.
						interceptDao.deleteById(sms.getId());
						smsList.remove(sms);
						smsAdapter.notifyDataSetChanged();
					}
					else
					{
						InterceptedPhone phone = phoneList.get(position);
						interceptDao.deleteById(phone.getId());
						phoneList.remove(phone);
						phoneAdapter.notifyDataSetChanged();
					}
					actionDialog.dismiss();
				}
			});

			// Returning true consumes the long press, so no item click follows it.
			return true;
		}

	}
}

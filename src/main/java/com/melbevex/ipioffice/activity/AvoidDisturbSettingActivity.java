/*
 * Edits the blacklist that is stored through BlackWhiteNumberDao. The in-memory list mirrors
 * dao.getBlackNumbers() and is refilled after every change: in onResume, after an add and after a
 * confirmed removal. The page never keeps edits that have not been written, because each change
 * goes to the DAO first and the list is then reloaded from it.
 */
package com.melbevex.ipioffice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.BlackWhiteNumberAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.dao.BlackWhiteNumberDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.model.BlackWhiteNumber;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import statusbar.StatusBarUtil;

/**
 * 免打扰设置：BlacklistChecker 按黑名单拦截来电。这里加入、移出黑名单号码，白名单进入 WhiteNumberActivity。
 */
public class AvoidDisturbSettingActivity extends BaseActivity implements View.OnClickListener {

	private BlackWhiteNumberDao dao;
	/**
	 * Handed to the adapter once, so it is cleared and refilled in place and never replaced.
	 */
	private final List<BlackWhiteNumber> blackNumbers = new ArrayList<BlackWhiteNumber>();
	private BlackWhiteNumberAdapter adapter;
	private EditText numberInput;
	private ConfirmDialog confirmDialog;

	/**
	 * The database is the source of truth here; the adapter is notified only after the list holds
	 * the new rows.
	 */
	private void loadNumbers() {
		blackNumbers.clear();
		blackNumbers.addAll(dao.getBlackNumbers());
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avoid_disturb_setting);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		dao = new BlackWhiteNumberDao(context);
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("免打扰设置");
		findViewById(R.id.tv_white_number).setOnClickListener(this);
		findViewById(R.id.tv_add_black).setOnClickListener(this);
		numberInput = (EditText) findViewById(R.id.et_black_number);
		adapter = new BlackWhiteNumberAdapter(blackNumbers, context);
		ListView listView = (ListView) findViewById(R.id.lv_black_number);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes blackNumbers directly, which matches the rows because the
				// adapter was built on this same list.
				confirmRemove(blackNumbers.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadNumbers();
	}

	/**
	 * Nothing is deleted until the user confirms; cancel only closes the dialog.
	 */
	private void confirmRemove(final BlackWhiteNumber number) {
		confirmDialog = new ConfirmDialog(context, "将 " + number.getPhoneNumber() + " 移出黑名单？", "确定", "取消");
		confirmDialog.show();
		confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				confirmDialog.dismiss();
				// The row is deleted by id and the list reloaded, so it drops out of view.
				dao.deleteById(number.getId());
				loadNumbers();
			}

			@Override
			public void onCancel() {
				confirmDialog.dismiss();
			}
		});
	}

	/** 号码已在名单中时改为黑名单，否则新增 */
	private void addBlackNumber() {
		// Trimming makes input of only spaces count as empty.
		String number = numberInput.getText().toString().trim();
		if (StringUtil.isEmpty(number)) {
			Toast.makeText(context, "请输入号码！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Looking the number up first keeps one row per phone: a number already stored with
		// another flag is flipped to 1 instead of being inserted again.
		BlackWhiteNumber numberInDB = dao.findByPhone(number);
		long result;
		if (numberInDB != null) {
			numberInDB.setIsBlackNumber(1);
			result = dao.updateById(numberInDB.getId(), numberInDB);
		} else {
			result = dao.insertNumber(new BlackWhiteNumber(null, number, 1));
		}
		// Both update and insert report failure as -1, so one check covers both paths; for
		// example, result 3 shows success and -1 shows failure.
		Toast.makeText(context, result == -1 ? "添加失败" : "添加成功", Toast.LENGTH_SHORT).show();
		// The input is cleared and the list reloaded whether or not the write succeeded.
		numberInput.setText("");
		loadNumbers();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_white_number:
			startActivity(new Intent(context, WhiteNumberActivity.class));
			break;
		case R.id.tv_add_black:
			addBlackNumber();
			break;
		// Default covers the back image and the left area.
		default:
			finish();
			break;
		}
	}
}

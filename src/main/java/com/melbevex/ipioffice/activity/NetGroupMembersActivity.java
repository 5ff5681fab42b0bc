/*
 * Shows a fixed group's members with the manager moved to the first row. The intent supplies the
 * member list, manager id, group id and whether the viewer is the manager. In delete mode, checked
 * members become removedIds. Confirming sends a 280 request of type 2, and onResponse handles the
 * 33048 reply only while removedIds is set. On result 1 it deletes the local members, rebuilds the
 * list from the unchecked items, leaves delete mode and broadcasts flush-my-group. The response
 * listener is added in onCreate and removed in onDestroy.
 */
package com.melbevex.ipioffice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.NetGroupMembersAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.txl.protocol.message.group.GroupInfoChangeReq;
import com.melbevex.txl.protocol.message.im.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import statusbar.StatusBarUtil;

/**
 * 固定群成员列表（管理员在首行）。群主可进入删除模式勾选成员，经 280（类型 2 移除成员）提交，成功后从本地群成员中删除。
 */
public class NetGroupMembersActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ResponseListener {

	/** GroupInfoChangeReq 的类型：移除成员 */
	private static final int TYPE_REMOVE = 2;

	/**
	 * Replaced with a new list after a successful removal; the adapter is told through
	 * updateMembers.
	 */
	private List<SelectedContact> members;
	private long groupId;
	private NetGroupMembersAdapter adapter;
	private NetGroupDao groupDao;
	private WebSocketManager network;
	private TextView tvLeft;
	private TextView tvRight;
	private boolean deleteMode;
	/**
	 * Ids of the removal that is waiting for a reply; null when none is pending.
	 */
	private int[] removedIds;
	private LoadingDialog loadingDialog;
	private ConfirmDialog confirmDialog;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_net_group_members);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		Intent intent = getIntent();
		// Wrapped in a new ArrayList so the sort and reorder below work on a list this page owns.
		members = new ArrayList<SelectedContact>((List<SelectedContact>) intent.getSerializableExtra("groupMemberList"));
		boolean isManager = intent.getBooleanExtra("isManager", false);
		long managerId = intent.getLongExtra("managerId", 0);
		groupId = intent.getLongExtra("groupId", 0);
		groupDao = new NetGroupDao(context);

		// 适配器把首行当作管理员
		Collections.sort(members);
		// Removing inside the for-each is followed straight away by break, so iteration never
		// resumes and no ConcurrentModificationException occurs. For example, a sorted list [A, B,
		// M] with M as manager becomes [M, A, B]; with no match, the order stays as sorted.
		for (SelectedContact item : members) {
			if (item.selected_contact_id == managerId) {
				members.remove(item);
				members.add(0, item);
				break;
			}
		}
		adapter = new NetGroupMembersAdapter(context, members, app, app.getViewLev());
		ListView listView = (ListView) findViewById(R.id.lv_members);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("群成员");
		tvLeft = (TextView) findViewById(R.id.tv_activity_left);
		tvLeft.setText("取消");
		tvLeft.setVisibility(View.GONE);
		tvLeft.setOnClickListener(this);
		tvRight = (TextView) findViewById(R.id.tv_activity_right);
		tvRight.setText("管理");
		tvRight.setVisibility(isManager ? View.VISIBLE : View.GONE);
		tvRight.setOnClickListener(this);

		network = WebSocketManager.getInstance();
		network.addListener(this);
		// Flag 1 opens straight into delete mode, but only for the manager.
		if (isManager && intent.getIntExtra("flag", 0) == 1) {
			setDeleteMode(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		network.removeListener(this);
	}

	/**
	 * Leaving delete mode clears every check, so the next delete session starts with nothing
	 * selected.
	 */
	private void setDeleteMode(boolean delete) {
		deleteMode = delete;
		if (delete) {
			adapter.showDelCheckBox();
		} else {
			for (SelectedContact item : members) {
				item.setCheck(false);
			}
			adapter.hideDelCheckBox();
		}
		tvRight.setText(delete ? "删除" : "管理");
		tvLeft.setVisibility(delete ? View.VISIBLE : View.GONE);
		// In delete mode the back image is hidden and the left "cancel" text is shown instead.
		findViewById(R.id.img_activity_left).setVisibility(delete ? View.GONE : View.VISIBLE);
	}

	private void removeChecked() {
		List<Integer> ids = new ArrayList<Integer>();
		for (SelectedContact item : members) {
			if (item.isCheck()) {
				// Ids are cast to int because the request takes an int array.
				ids.add((int) item.selected_contact_id);
			}
		}
		if (ids.isEmpty()) {
			Toast.makeText(context, "请选择要删除的成员", Toast.LENGTH_SHORT).show();
			return;
		}
		// The checked ids are copied into an int array, which is what setTargetId takes.
		removedIds = new int[ids.size()];
		for (int i = 0; i < removedIds.length; i++) {
			removedIds[i] = ids.get(i);
		}
		confirmDialog = new ConfirmDialog(context, "确认删除" + removedIds.length + "个群成员吗?", "确定", "取消");
		confirmDialog.show();
		// Not cancelable, so the dialog closes only through its buttons.
		confirmDialog.setCancelable(false);
		confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				confirmDialog.dismiss();
				if (!network.ensureConnected()) {
					Toast.makeText(context, "连不上服务器,请稍后再试", Toast.LENGTH_SHORT).show();
					return;
				}
				GroupInfoChangeReq request = new GroupInfoChangeReq(280);
				request.setGroupId(groupId);
				// The stored group name is sent along with the ids.
				request.setGroupName(groupDao.getGroupName(groupId));
				request.setTargetId(removedIds);
				request.setType(TYPE_REMOVE);
				request.setSeq(SeqGenerator.getInstance().nextSeq());
				request.setToken(0);
				// The loading dialog stays up until onResponse dismisses it.
				loadingDialog = new LoadingDialog(context, "正在移除成员，请稍等", false);
				loadingDialog.show();
				network.sendText(JSONObject.toJSONString(request));
			}

			@Override
			public void onCancel() {
				confirmDialog.dismiss();
			}
		});
	}

	@Override
	public void onResponse(int type, Object obj) {
		// Only 33048 replies that arrive while a removal is pending are handled here.
		if (type != 33048 || removedIds == null) {
			return;
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (((Response) obj).getResult() == 1) {
			// Local rows are deleted only when the server returns 1.
			groupDao.deleteMembers(removedIds);
			// Rebuilt from the unchecked items, the same checks that produced removedIds. For
			// example, 5 members with 2 checked leave 3.
			List<SelectedContact> remaining = new ArrayList<SelectedContact>();
			for (SelectedContact item : members) {
				if (!item.isCheck()) {
					remaining.add(item);
				}
			}
			members = remaining;
			adapter.updateMembers(members);
			// Called after members is replaced, so it clears checks on the new list.
			setDeleteMode(false);
			// Makes the group list page reload its groups.
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_my_group"));
		} else {
			Toast.makeText(context, "移除成员失败", Toast.LENGTH_SHORT).show();
		}
		// Reset on success and failure, so later 33048 replies are ignored.
		removedIds = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox cb = (CheckBox) view.findViewById(R.id.cb_delete_member);
		// Rows whose checkbox the adapter keeps hidden cannot be toggled.
		if (deleteMode && cb.getVisibility() == View.VISIBLE) {
			SelectedContact item = members.get(position);
			item.setCheck(!item.isCheck());
			// The checkbox's selected state mirrors the item's check flag.
			cb.setSelected(item.isCheck());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			// In delete mode, back does nothing; the cancel text leaves the mode.
			if (!deleteMode) {
				finish();
			}
			break;
		case R.id.tv_activity_left:
			setDeleteMode(false);
			break;
		case R.id.tv_activity_right:
			if (deleteMode) {
				removeChecked();
			} else if (members.size() > 1) {
				setDeleteMode(true);
			}
			break;
		default:
			break;
		}
	}
}

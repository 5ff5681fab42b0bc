/*
 * Binds the member list of a temporary group to list rows. Row 0 is always the administrator row,
 * with a fixed label and no delete checkbox. Later rows get a pinyin letter header whenever their
 * letter changes, and they show a delete checkbox only while the shared isDelete flag is set by
 * showDelCheckBox. Each row's phone number is blanked unless viewLev reaches the contact's openLev
 * or the member is the logged-in user. Tapping an avatar looks the contact up again and opens
 * PhoneDetailActivity if the application's current view level allows it.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.PhoneDetailActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description: 临时组详情中的联系人列表adapter
 */
public class NetGroupMembersAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts false and is read by getView for every non-administrator row, so toggling it takes
     * effect only after notifyDataSetChanged re-binds the rows.
     */
    private boolean isDelete;
    private MainApplication app;
    // 临时组中联系人列表
    private List<SelectedContact> netGroupMembers;
    // 当前登陆用户的权限等级
    private int viewLev;

    /**
     * 
     * @param cxt
     * @param netGroupMmbers
     *            临时组中联系人列表
     * @param app
     * @param viewLev
     *            当前登陆用户的权限等级
     */
    public NetGroupMembersAdapter(Context cxt,
            List<SelectedContact> netGroupMmbers, MainApplication app,
            int viewLev) {
        super();
        this.context = cxt;
        // A null list is replaced by an empty one, so getCount and getItem work before any data
        // arrives.
        this.netGroupMembers = netGroupMmbers == null ? new ArrayList<SelectedContact>()
                : netGroupMmbers;
        this.app = app;
        this.viewLev = viewLev;
    }

    @Override
    public int getCount() {
        return this.netGroupMembers.size();
    }

    @Override
    public SelectedContact getItem(int position) {
        return this.netGroupMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NetGroupMemberHolder holder;
        // Views are inflated and their children looked up only once; the holder is kept in the tag
        // and reused when the list recycles a row.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.temp_member_adapter, null);
            holder = new NetGroupMemberHolder();
            holder.alphaLabel = (TextView) convertView
                    .findViewById(R.id.temp_group_member_alpha);
            holder.headImage = (RoundedImageView) convertView
                    .findViewById(R.id.temp_group_member_head);
            holder.imgNameText = (TextView) convertView
                    .findViewById(R.id.tv_img_name);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.temp_group_member_name);
            holder.phoneText = (TextView) convertView
                    .findViewById(R.id.temp_group_member_phone);
            holder.deleteCheckBox = (CheckBox) convertView
                    .findViewById(R.id.cb_delete_member);
            convertView.setTag(holder);
        } else {
            holder = (NetGroupMemberHolder) convertView.getTag();
        }
        final SelectedContact member = getItem(position);
        // The selected state is set in both branches because a recycled view still carries the
        // previous row's state.
        if (member.isCheck()) {
            holder.deleteCheckBox.setSelected(true);
        } else {
            holder.deleteCheckBox.setSelected(false);
        }

        // The first member is treated as the administrator whatever its data, and it can never be
        // marked for deletion because its checkbox is hidden.
        if (position == 0) {
            holder.alphaLabel.setVisibility(View.VISIBLE);
            holder.alphaLabel.setText("管理员");
            holder.deleteCheckBox.setVisibility(View.GONE);
        } else {
            if (isDelete) {
                holder.deleteCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.deleteCheckBox.setVisibility(View.GONE);
            }
            holder.alphaLabel.setVisibility(View.GONE);
            // 获取联系人姓名拼音的第一个字符
            String name_pinyin_first = member.name_pinyin_first;
            // Position 1 always gets a header because the row before it shows the administrator
            // label, not a letter.
            if (position == 1) {
                // 第一个肯定要显示
                holder.alphaLabel.setVisibility(View.VISIBLE);
                holder.alphaLabel.setText(name_pinyin_first);
            } else {
                // Here position is at least 2, so the previous member's letter is compared; for
                // letters A, A, B at positions 1 to 3, headers show at 1 and 3 only.
                String preChar = position - 1 < 0 ? " "
                        : this.netGroupMembers.get(position - 1).name_pinyin_first;
                if (!preChar.equals(name_pinyin_first)) {
                    holder.alphaLabel.setVisibility(View.VISIBLE);
                    holder.alphaLabel.setText(name_pinyin_first);
                } else {
                    holder.alphaLabel.setVisibility(View.GONE);
                }
            }
        }
        // 加载联系人头像
        AvatarLoader.loadAvatar(this.app, member.selected_contact_id,
                member.selected_phone, holder.headImage, holder.imgNameText,
                member.selected_contact_name, 45);
        holder.nameText.setText(member.selected_contact_name);
        // The contact is looked up on every bind; when no group contact is found, the number is
        // hidden for everyone but the logged-in user.
        GrpContact grpContact = this.app.getGrpContactDao().getContactById(member.selected_contact_id);
		// 如果没有权限查看，且不是当前登陆用户自己，则不显示号码
		if ((grpContact == null || viewLev < grpContact.getOpenLev())
				&& MainApplication.contactId != member.selected_contact_id) {
			// For example, with viewLev 2 and openLev 3 the number is blank, unless the member id
			// equals MainApplication.contactId.
			holder.phoneText.setText("");
		} else {
			holder.phoneText.setText(member.selected_phone);
		}
        // A new listener is set on each bind so it captures this row's member, not the one a
        // recycled view showed before.
        holder.headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GrpContact contact = NetGroupMembersAdapter.this.app.getGrpContactDao()
                        .getContactById(member.selected_contact_id);
                if (contact != null) {
                    // This check reads the level from the application at click time, not the
                    // viewLev passed to the constructor, so the two can differ.
                    if (NetGroupMembersAdapter.this.app.getViewLev() >= contact.getOpenLev()) {
                        showDetail(member.selected_contact_id,
                                contact.getDept_id(), contact.getOpenAccount());
                    } else {
                        Toast.makeText(context, "您无权限操作", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(context, "找不到联系人", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return convertView;
    }

    /**
     * 
     * @description:查看个人详情
     * @param raw_contact_id
     *            组联系人id
     */
    private void showDetail(long raw_contact_id, long dept_id, int account_status) {
        // Passes the contact id, department id, account status and a fixed src_type of 2 as
        // extras, and starts the activity from the adapter's context.
        Intent intent = new Intent();
        intent.putExtra("raw_contact_id", raw_contact_id);
        intent.putExtra("dept_id", dept_id);
        intent.putExtra("account_status", account_status);
        intent.putExtra("src_type", 2);
        intent.setClass(this.context, PhoneDetailActivity.class);
        this.context.startActivity(intent);
    }

    private class NetGroupMemberHolder {
        TextView alphaLabel; // 联系人姓名拼音的首字符
        RoundedImageView headImage; // 联系人头像

        TextView imgNameText; // 头像
        TextView nameText; // 联系人姓名
        TextView phoneText; // 联系人号码
        CheckBox deleteCheckBox;// 删除联系人checkbox
    }

    /**
     * @description: 隐藏删除多选框
     */
    public void hideDelCheckBox() {
        // Re-binds all visible rows so that every checkbox, not only the administrator's, is
        // hidden.
        this.isDelete = false;
        notifyDataSetChanged();
    }

    /**
     * @description: 显示删除多选框
     */
    public void showDelCheckBox() {
        this.isDelete = true;
        notifyDataSetChanged();
    }

    public void updateMembers(List<SelectedContact> netGroupMembers) {
        // Stores the given list reference itself, so later changes the caller makes to that list
        // show up on the next bind.
        this.netGroupMembers = netGroupMembers;
        notifyDataSetChanged();
    }
}

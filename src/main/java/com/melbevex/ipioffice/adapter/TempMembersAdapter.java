/*
 * Lists the members of a temporary group with alphabetical section headers. When the manager's id
 * matches the first row, that row is pinned under a "管理员" header. showDelCheckBox and
 * hideDelCheckBox switch the delete boxes on every non-manager row and redraw. A phone number is
 * shown only when the adapter's level reaches the member's openLev, or when the member is the
 * current user. Tapping the avatar or the initials looks the contact up again and opens
 * PhoneDetailActivity, or shows a toast when the contact is missing or the level is too low.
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

public class TempMembersAdapter extends BaseAdapter {
    private List<SelectedContact> tempMembers;
    /**
     * getView shows the delete box on non-manager rows only while this is true.
     */
    private boolean isDelete; //是否删除成员
    /**
     * Contact id of the group manager; 0 means there is no manager row, which changes how section
     * headers are placed.
     */
    private long managerId;
    private Context context;
    private MainApplication app;
    /**
     * Viewer's level, fixed at construction; a member's phone is shown only when this is at least
     * that member's openLev.
     */
    private int viewLev;


    public TempMembersAdapter(Context context, List<SelectedContact> tempMembers, long managerId, MainApplication app, int viewLev) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        if (tempMembers == null)
            this.tempMembers = new ArrayList<SelectedContact>();
        else
            this.tempMembers = tempMembers;
        this.managerId = managerId;
        this.app = app;
        this.viewLev = viewLev;
    }

    @Override
    public int getCount() {
        return tempMembers.size();
    }

    @Override
    public SelectedContact getItem(int position) {
        return tempMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TempMemberHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.temp_member_adapter, null);
            holder = new TempMemberHolder();
            holder.alphaView = (TextView) convertView.findViewById(R.id.temp_group_member_alpha);
            holder.headView = (RoundedImageView) convertView.findViewById(R.id.temp_group_member_head);
            holder.imgNameView = (TextView) convertView.findViewById(R.id.tv_img_name);
            holder.nameView = (TextView) convertView.findViewById(R.id.temp_group_member_name);
            holder.phoneView = (TextView) convertView.findViewById(R.id.temp_group_member_phone);
            holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete_member);
            convertView.setTag(holder);
        } else {
            holder = (TempMemberHolder) convertView.getTag();
        }

        final SelectedContact member = getItem(position);

        // The member's check flag is copied into the box's selected state on every bind, because
        // the box may come from a recycled row.
        if(member.isCheck()) {
            holder.deleteCheckBox.setSelected(true);
        } else {
            holder.deleteCheckBox.setSelected(false);
        }
        //初始化首字母，将管理员放在首行
        if(position == 0 && managerId == member.selected_contact_id) {
            holder.alphaView.setVisibility(View.VISIBLE);
            holder.alphaView.setText("管理员");
            holder.deleteCheckBox.setVisibility(View.GONE);
        } else {
            if(isDelete) {
                holder.deleteCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.deleteCheckBox.setVisibility(View.GONE);
            }

            String currentNamePin = member.name_pinyin_first;
            // Without a manager, a header appears whenever a row's initial differs from the row
            // above. Row 0 is compared with " ", so it always gets one; for example, initials L,
            // L, W give headers L, none, W.
            if(0L == managerId) {
                String lastNamePin = position - 1 >= 0 ? tempMembers.get(position - 1).name_pinyin_first : " ";
                if (!lastNamePin.equals(currentNamePin)) {
                    holder.alphaView.setVisibility(View.VISIBLE);
                    holder.alphaView.setText(currentNamePin);
                } else {
                    holder.alphaView.setVisibility(View.GONE);
                }
            } else {
                // With the manager in row 0, row 1 always opens a header, since row 0's header
                // reads "管理员" rather than an initial.
                if (position == 1) {
                    holder.alphaView.setVisibility(View.VISIBLE);
                    holder.alphaView.setText(currentNamePin);
                } else {
                    String lastNamePin = position - 1 >= 0 ? tempMembers.get(position - 1).name_pinyin_first : " ";
                    if (!lastNamePin.equals(currentNamePin)) {
                        holder.alphaView.setVisibility(View.VISIBLE);
                        holder.alphaView.setText(currentNamePin);
                    } else {
                        holder.alphaView.setVisibility(View.GONE);
                    }
                }
            }
        }

        //加载头像
        AvatarLoader.loadAvatar(app, member.selected_contact_id, member.selected_phone, holder.headView, holder.imgNameView, member.selected_contact_name, 45);

        //加载名字
        holder.nameView.setText(member.selected_contact_name);

        //加载手机号
        if(viewLev >= member.openLev || MainApplication.contactId == member.selected_contact_id) {
            holder.phoneView.setText(member.selected_phone);
        } else {
            holder.phoneView.setText("");
        }

        holder.headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reloads the contact from the DAO and compares the app's current view
                // level with the stored openLev. It can therefore refuse even when the row shows
                // the phone.
                GrpContact grpContact = app.getGrpContactDao().getContactById(member.selected_contact_id);
                if(grpContact != null) {
                    if(app.getViewLev() >= grpContact.getOpenLev())
                        showDetail(member.selected_contact_id, grpContact.getDept_id(), grpContact.getOpenAccount());
                    else
                        Toast.makeText(context, "您无权限操作", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "找不到联系人", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same handler as the head image, so tapping the initials acts like tapping the photo.
        holder.imgNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GrpContact grpContact = app.getGrpContactDao().getContactById(member.selected_contact_id);
                if(grpContact != null) {
                    if(app.getViewLev() >= grpContact.getOpenLev())
                        showDetail(member.selected_contact_id, grpContact.getDept_id(), grpContact.getOpenAccount());
                    else
                        Toast.makeText(context, "您无权限操作", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "找不到联系人", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return convertView;
    }

    private class TempMemberHolder {
        TextView alphaView;
        RoundedImageView headView;
        TextView imgNameView;
        TextView nameView;
        TextView phoneView;
        CheckBox deleteCheckBox;
    }

    /**
     * Only the flag changes; the members' check states are kept, and the list is redrawn.
     */
    public void hideDelCheckBox() {
        isDelete = false;
        notifyDataSetChanged();
    }

    public void showDelCheckBox() {
        isDelete = true;
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself, not a copy, and redraws.
     */
    public void updateMembers(List<SelectedContact> members) {
        this.tempMembers = members;
        notifyDataSetChanged();
    }

    //根据id，部门id，联系人状态显示员工详情
    private void showDetail(long rawContactId, long deptId, int accountStatus) {
        // Every launch from this adapter carries a src_type of 2 together with the contact id, the
        // department id and the account status.
        Intent intent = new Intent();
        intent.putExtra("raw_contact_id", rawContactId);
        intent.putExtra("dept_id", deptId);
        intent.putExtra("account_status", accountStatus);
        intent.putExtra("src_type", 2);
        intent.setClass(context, PhoneDetailActivity.class);
        context.startActivity(intent);
    }
}

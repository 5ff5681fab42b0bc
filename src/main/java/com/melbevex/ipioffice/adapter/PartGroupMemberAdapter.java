/*
 * Shows group members as avatar cells followed by one trailing add cell, with at most ten cells in
 * all. getCount and getView both treat the last position as the add cell. While fewer than ten
 * members exist, getItem returns null for that position.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class PartGroupMemberAdapter extends BaseAdapter {
    private Context context;
    private MainApplication app;
    private List<SelectedContact> members;

    /**
     * 
     * @param cxt
     * @param members
     */
    public PartGroupMemberAdapter(Context cxt, List<SelectedContact> members,
            MainApplication app) {
        super();
        this.context = cxt;
        this.members = members == null ? new ArrayList<SelectedContact>()
                : members;
        this.app = app;
    }

    @Override
    public int getCount() {
        // Three members give four cells, with the add cell at position 3; ten or more members give
        // exactly ten cells, so only the first nine members are drawn.
        return this.members.size() < 10 ? (this.members.size() + 1) : 10;
    }

    @Override
    public SelectedContact getItem(int position) {
        // With ten or more members every position maps straight to a member, including the last
        // one; below ten, the last position yields null.
        return this.members.size() >= 10 ? this.members.get(position)
                : (position == getCount() - 1 ? null : this.members
                        .get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PartGroupMemberHolder holder;
        // Inflated cells keep their child lookups in a holder on the tag, so recycled cells skip
        // findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.part_group_members_item, null);
            holder = new PartGroupMemberHolder();
            holder.headImage = (RoundedImageView) convertView
                    .findViewById(R.id.iv_member_header);
            holder.imgNameText = (TextView) convertView
                    .findViewById(R.id.tv_img_name);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.tv_member_name);
            convertView.setTag(holder);
        } else {
            holder = (PartGroupMemberHolder) convertView.getTag();
        }
        // The add cell uses a borderless fixed image and hides the letter avatar text.
        if (position == getCount() - 1) {
            holder.nameText.setText("添加");
            holder.headImage.setBorderWidth(0.0F);
            holder.headImage.setImageResource(R.drawable.add_group);
            holder.imgNameText.setVisibility(View.GONE);
        } else {
            SelectedContact contact = this.members.get(position);
            // Members with id 0 get no avatar loaded; their avatar views are cleared instead.
            if (contact.selected_contact_id != 0) {
                // 加载联系人头像
                AvatarLoader.loadAvatar(this.app, contact.selected_contact_id,
                        contact.selected_phone, holder.headImage,
                        holder.imgNameText, contact.selected_contact_name, 45);
            } else {
                // Clearing the image matters because a recycled cell may still show another
                // member's avatar.
                holder.headImage.setImageDrawable(null);
                holder.imgNameText.setVisibility(View.GONE);
            }
            holder.nameText.setText(contact.selected_contact_name);
        }
        return convertView;
    }

    private class PartGroupMemberHolder {
        RoundedImageView headImage; // 联系人头像
        TextView imgNameText; //头像名字
        TextView nameText; // 联系人姓名
    }

    /**
     * Replaces the list reference and re-binds, and the ten-cell limit applies to the new list at
     * once.
     */
    public void updateList(List<SelectedContact> members) {
        this.members = members;
        notifyDataSetChanged();
    }
}

package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.MsgReadStatus;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists group members for a message's read status, binding each member's avatar and name.
 */
public class MsgReadStatusAdapter extends BaseAdapter {
    private List<MsgReadStatus> members;
    private Context context;
    private MainApplication app;

    public MsgReadStatusAdapter(Context context, List<MsgReadStatus> members, MainApplication app) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.members = members == null ? new ArrayList<MsgReadStatus>() : members;
        this.app = app;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public MsgReadStatus getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReadStatusViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.part_group_members_item, null);
            holder = new ReadStatusViewHolder();
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.iv_member_header);
            holder.imgNameView = (TextView) convertView.findViewById(R.id.tv_img_name);
            holder.memberNameView = (TextView) convertView.findViewById(R.id.tv_member_name);
            convertView.setTag(holder);
        } else {
            holder = (ReadStatusViewHolder) convertView.getTag();
        }
        MsgReadStatus status = members.get(position);
        // Entries with contactId 0 load no avatar; their avatar and name views are cleared so a
        // reused row does not keep the previous member's avatar and name.
        if (status.contactId != 0) {
            AvatarLoader.loadAvatar(app, status.contactId, status.phoneNumber,
                    holder.avatarView, holder.imgNameView, status.contactName, 45);
            holder.memberNameView.setText(status.contactName);
        } else {
            holder.avatarView.setImageDrawable(null);
            holder.imgNameView.setText("");
            holder.memberNameView.setText("");
        }
        return convertView;
    }

    private class ReadStatusViewHolder {
        RoundedImageView avatarView;
        TextView memberNameView;
        TextView imgNameView;
    }
}

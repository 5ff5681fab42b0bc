/*
 * Shows a list of network groups, where each row has an icon chosen from the group id and the
 * group name. Row views are reused through a view holder kept in each row's tag.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.List;

public class MyGroupAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Used as given and never copied. getCount and getItem require it to be non-null.
	 */
	private List<NetGroup> list;

	public MyGroupAdapter(Context context, List<NetGroup> list) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyGroupViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new MyGroupViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_group_list_item, null);
			viewHolder.groupImage = (RoundedImageView) convertView.findViewById(R.id.img_my_group);
			viewHolder.groupNameText = (TextView) convertView.findViewById(R.id.tv_my_group_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MyGroupViewHolder) convertView.getTag();
		}
		final NetGroup group = list.get(position);
		// The group id is narrowed to int before the icon lookup. The icon is set on every bind,
		// so recycled rows never keep another group's image.
		viewHolder.groupImage.setImageResource(AvatarUtil.getGroupIcon((int) group.groupId));
		viewHolder.groupNameText.setText(group.groupName);
		return convertView;
	}

	/**
	 * Keeps the row's two child views, so a recycled row skips findViewById.
	 */
	class MyGroupViewHolder {
		RoundedImageView groupImage;
		TextView groupNameText;
	}

}

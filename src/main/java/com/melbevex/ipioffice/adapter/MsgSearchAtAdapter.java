/*
 * Lists contacts to pick from in an @-mention search and filters them in place. searchContact
 * refills the public list with contacts whose pinyin, name or phone contains the search string.
 * Depending on the previous search, it filters either the current results or the caller's list.
 * getView shows each contact's avatar and name, and highlights the match when a search string is
 * set.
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
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class MsgSearchAtAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Filtered in place by searchContact, which clears and refills this same list object.
	 */
	public List<SelectedContact> list;
	private MainApplication app;
	public String str;
	public String oldSearchStr;

	public MsgSearchAtAdapter(Context context, List<SelectedContact> list) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.app = (MainApplication) context.getApplicationContext();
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
		final MsgSearchAtViewHolder holder;
		SelectedContact contact = list.get(position);
		if (convertView == null) {
			holder = new MsgSearchAtViewHolder();
			convertView = mInflater.inflate(R.layout.msg_search_at_list_item, null);
			holder.headerImage = (RoundedImageView) convertView.findViewById(R.id.iv_member_header);
			holder.imgNameText = (TextView) convertView.findViewById(R.id.tv_img_name);
			holder.memberName = (TextView) convertView.findViewById(R.id.tv_member_name);
			convertView.setTag(holder);
		} else {
			holder = (MsgSearchAtViewHolder) convertView.getTag();
		}

		AvatarLoader.loadAvatar(app, contact.selected_contact_id, contact.selected_phone, holder.headerImage, holder.imgNameText, contact.selected_contact_name,
				45);
		// Plain text is set first so a recycled row never keeps an earlier highlight when str is
		// empty.
		holder.memberName.setText(contact.selected_contact_name);
		if (!StringUtil.isEmpty(str)) {
			holder.memberName.setText(StringUtil.highlight(contact.selected_contact_name, null, str, null, 3));
		}

		return convertView;
	}

	/**
	 * A first search, a string that extends the previous one (filtered from a copy of the current
	 * results, since this.list is cleared below), and any other non-empty change all update
	 * oldSearchStr. The final branch runs when str is empty after a non-empty search: it filters
	 * an empty list, so no rows remain, and oldSearchStr keeps its value. For example, searching
	 * "li" and then "" clears every row.
	 */
	public void searchContact(List<SelectedContact> list, String SearchStr) {
		this.str = SearchStr;
		List<SelectedContact> currentResults = new ArrayList<SelectedContact>();
		if (StringUtil.isEmpty(oldSearchStr)) {
			oldSearchStr = str;
		} else if (StringUtil.isNotEmpty(oldSearchStr) && StringUtil.isNotEmpty(str) && str.startsWith(oldSearchStr)) {
			oldSearchStr = str;
			currentResults.addAll(this.list);
			list = currentResults;
		} else if (StringUtil.isNotEmpty(oldSearchStr) && StringUtil.isNotEmpty(str) && str.length() > oldSearchStr.length() && !str.startsWith(oldSearchStr)) {
			oldSearchStr = str;
		} else if (StringUtil.isNotEmpty(oldSearchStr) && StringUtil.isNotEmpty(str) && str.length() <= oldSearchStr.length()) {
			oldSearchStr = str;
		} else {
			list = currentResults;
		}
		int size = list.size();
		this.list.clear();
		for (int i = 0; i < size; i++) {
			SelectedContact contact = list.get(i);
			// Each contact is added at most once: the checks run pinyin (case-insensitive, skipped
			// when null), then name, then phone, and continue stops at the first hit. Name and
			// phone matching is case-sensitive.
			if (contact.pinyin != null && contact.pinyin.toUpperCase().contains(str.toUpperCase())) {
				this.list.add(contact);
				continue;
			}
			if (contact.selected_contact_name.equals(str) || contact.selected_contact_name.contains(str)) {
				this.list.add(contact);
				continue;
			}
			if (contact.selected_phone.contains(str)) {
				this.list.add(contact);
			}

		}
		notifyDataSetChanged();
	}

	public class MsgSearchAtViewHolder {
		RoundedImageView headerImage;
		TextView memberName;
		TextView imgNameText;
	}

}

/*
 * Backs a contact picker list: it shows PerContact rows under letter headers and, through
 * searchContact, narrows the shown list to contacts whose space-stripped name, phone number or
 * uppercase pinyin initials contain the typed text. The constructor builds a first-position index
 * per letter from the initial list. getView reads the type and index that searchContact writes
 * onto each contact, and colours the matched part of a name green. Search mutates the adapter's
 * own list, so the full data has to be passed in again on each search.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 添加联系人list适配器
 */
public class AddPerContactsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<PerContact> list = null;
	/**
	 * Maps each letter from StringUtil.getAlpha to the position of the first contact carrying it;
	 * it is built once in the constructor, and searches do not update it.
	 */
	public HashMap<String, Integer> alphaIndexer = null;
	/**
	 * Same length as the initial list; only the first position of each letter holds that letter,
	 * and every other slot stays null.
	 */
	public String[] sections;
	/**
	 * Null when no filter is active; getView only highlights while this is non-empty.
	 */
	private String searchKey;

	public AddPerContactsAdapter(Context context, List<PerContact> contact) {
		list = contact;
		inflater = LayoutInflater.from(context);
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			String pinyin = StringUtil.getAlpha(list.get(i).pinyin);
			if (!alphaIndexer.containsKey(pinyin)) {
				alphaIndexer.put(pinyin, i);
				sections[i] = pinyin;
			}
		}
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * 列表中的每一项
	 */
	@Override
	public View getView(int i, View view, ViewGroup parent) {
		AddContactHolder holder = null;
		if (view == null) {
			holder = new AddContactHolder();
			view = inflater.inflate(R.layout.add_contact_item, null);
			holder.contactName = (TextView) view
					.findViewById(R.id.contact_name);
			holder.contactId = (TextView) view.findViewById(R.id.contact_id);
			holder.alpha = (TextView) view.findViewById(R.id.alpha);
			view.setTag(holder);
		} else {
			holder = (AddContactHolder) view.getTag();
		}

		PerContact in = list.get(i);
		holder.contactId.setText(String.valueOf(in.getContact_id()));
		// Only name matches (type 1) are highlighted; phone and pinyin matches show the plain
		// name. The index was taken against the name with spaces removed, so the same stripping is
		// repeated here to keep the substrings aligned.
		if (in.getType() == 1 && !StringUtil.isEmpty(searchKey)) {
			String name = in.getContact_name().replace(" ", "");
			int index_ = in.getIndex();
			// A match at the start needs just two segments, e.g. name "San Li" becomes "SanLi",
			// key "San", index 0: green "San" then black "Li".
			if (index_ == 0) {
				String f = "<font color=green>"
						+ TextUtils.htmlEncode(name.substring(index_, searchKey.length() + index_))
						+ "</font>";
				String s = "<font color=black>"
						+ TextUtils.htmlEncode(name.substring(index_ + searchKey.length(),
								name.length())) + "</font>";
				holder.contactName.setText(Html.fromHtml(f + s));
			} else {
				String r = "<font color=black>" + TextUtils.htmlEncode(name.substring(0, index_))
						+ "</font>";
				String s = "<font color=green>"
						+ TextUtils.htmlEncode(name.substring(index_, searchKey.length() + index_))
						+ "</font>";
				String t = "<font color=black>"
						+ TextUtils.htmlEncode(name.substring(index_ + searchKey.length(),
								name.length())) + "</font>";
				holder.contactName.setText(Html.fromHtml(r + s + t));
			}

		} else {
			holder.contactName.setText(in.getContact_name());
		}

		// A letter header is shown only when this row's letter differs from the previous row's;
		// row 0 is compared against a single space.
		String currentStr = StringUtil.getAlpha(in.pinyin);
		String previewStr = (i - 1) >= 0 ? StringUtil.getAlpha(list.get(i - 1).pinyin)
				: " ";
		if (!previewStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}

		return view;

	}

	static final class AddContactHolder {
		TextView contactName;
		TextView contactId;
		TextView alpha;
	}

	/**
	 * 根据输入框中的值筛选联系人（姓名、号码、拼音首字母）
	 * 
	 * @param listdata
	 * @param s
	 */
	public void searchContact(List<PerContact> listdata, String s) {
		// The adapter's list is cleared before it is refilled from listdata, so listdata has to be
		// a separate list that holds the full data.
		list.clear();
		if (StringUtil.isEmpty(s)) {
			searchKey = null;
			list.addAll(listdata);
			notifyDataSetChanged();
		} else {
			searchKey = s;
			int len = listdata.size();
			for (int i = 0; i < len; i++) {
				PerContact per = listdata.get(i);
				String name = per.getContact_name().replace(" ", "");
				String mobile = per.getContact_phone();
				// Matching tries the name, then the phone, then the pinyin initials, and stops at
				// the first hit; the type and index are written onto the shared PerContact for
				// getView to read.
				String pinyin = queryPinYin(per.getPinyin());
				int index = name.indexOf(searchKey);
				if (index >= 0) {
					per.setType(1);
					per.setIndex(index);
					list.add(per);
				} else {
					int mobileIndex = mobile.indexOf(searchKey);
					if (mobileIndex >= 0) {
						per.setType(2);
						per.setIndex(mobileIndex);
						list.add(per);
					} else {
						// The key is upper-cased because queryPinYin keeps only capitals, e.g. key
						// "zs" matches "ZS" at index 0.
						int pinyinIndex = pinyin.indexOf(searchKey.toUpperCase());
						if (pinyinIndex >= 0) {
							per.setType(3);
							per.setIndex(pinyinIndex);
							list.add(per);
						}
					}
				}

			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps only the characters A to Z, so a pinyin such as "ZhangSan" yields "ZS".
	 */
	private String queryPinYin(String pinyin) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pinyin.length(); i++) {
			char c = pinyin.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

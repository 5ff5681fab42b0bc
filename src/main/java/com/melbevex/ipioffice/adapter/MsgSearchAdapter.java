/*
 * Shows message-search results as a list with one row per conversation, and filters that list in
 * place. searchContact rebuilds the shared list field from either a caller's list or the current
 * results, puts single chats ahead of group chats, and calls notifyDataSetChanged so that getView
 * rebinds the rows. getView picks one of three avatar styles for each row and shows a section
 * header when the chat kind differs from the row above. Avatars missing from the application's
 * memory cache are resolved on a worker thread and posted back through the handler, and the image
 * view's tag guards against recycled rows.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.MsgSearch;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.NineGridImageView;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class MsgSearchAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Holds the backing rows. searchContact clears and refills this same list object, so anyone
	 * holding a reference to it sees the filtered contents.
	 */
	public List<MsgSearch> list;
	/**
	 * Created on the thread that constructs the adapter, so posted avatar updates run on that
	 * thread's looper.
	 */
	private Handler handler;
	private MainApplication app;
	/**
	 * Holds the latest search string. oldSearchStr keeps the previous one and decides whether the
	 * next search can narrow the current results.
	 */
	public String str;
	public String oldSearchStr;
	/**
	 * Binds each cell of a local group's nine-grid avatar. A single instance is shared by all
	 * rows.
	 */
	private AvatarBinder<Long> mAdapter;

	public MsgSearchAdapter(Context context, List<MsgSearch> list) {
		this.mInflater = LayoutInflater.from(context);
		this.handler = new Handler();
		this.context = context;
		this.list = list;
		this.app = (MainApplication) context.getApplicationContext();
		// Each grid cell is treated as a TextView. A cached bitmap becomes a rounded background
		// with no text. Otherwise the contact is looked up by id and drawn as a short name on a
		// colour chosen from its phone number, and an unknown id leaves the cell blank. Cells at
		// positions 0 to 4 also get 4dp of top padding.
		mAdapter = new AvatarBinder<Long>() {

			@Override
			public void bindView(Context context, View view, Long item, int position) {
				TextView name = (TextView) view;
				Bitmap bitmap = app.getBitmapFromMemCache(item);
				if (bitmap == null) {
					GrpContact contact = app.getGrpContactDao().getContactById(item);
					if (contact == null) {
						name.setText("");
						return;
					}
					String phone = contact.getPhone();
					String nameStr = contact.getName();
					name.setText(StringUtil.getShortName(nameStr));
					name.setGravity(Gravity.CENTER);
					if (position <= 4) {
						name.setPadding(0, DensityUtil.dpToPx(context, 4F), 0, 0);
					}
					name.setTextColor(context.getResources().getColor(R.color.white));
					name.setBackgroundResource(AvatarUtil.getAvatarBackground(phone));
					name.setTextSize(9F);
				} else {
					BitmapDrawable bd = new BitmapDrawable(AvatarUtil.toRoundBitmap(bitmap));
					name.setBackgroundDrawable(bd);
					name.setText("");
				}
			}
		};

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
		final MsgSearchViewHolder holder;
		final MsgSearch session = list.get(position);
		if (convertView == null) {
			holder = new MsgSearchViewHolder();
			convertView = mInflater.inflate(R.layout.msg_search_list_item, null);
			holder.photoView = (RoundedImageView) convertView.findViewById(R.id.img_photo);
			holder.nineGridView = (NineGridImageView) convertView.findViewById(R.id.img_nine_photo);
			holder.imgNameText = (TextView) convertView.findViewById(R.id.tv_img_name);
			holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.ll_group);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_search_name);
			holder.contactText = (TextView) convertView.findViewById(R.id.tv_contact);
			holder.contentText = (TextView) convertView.findViewById(R.id.tv_search_content);
			convertView.setTag(holder);
		} else {
			holder = (MsgSearchViewHolder) convertView.getTag();
		}
		// Clearing the tag first means a still-running avatar thread for this recycled view finds
		// no matching id and drops its result. The single-chat branch sets the tag again only when
		// it starts a new thread.
		holder.photoView.setTag(null);
		holder.nameText.setText(session.name);
		holder.contentText.setText(EmojiLoader.parseEmoji(context, session.content));
		if (session.isSignle) { // 私聊
			holder.nineGridView.setVisibility(View.GONE);
			holder.photoView.setVisibility(View.VISIBLE);
			// Picks the conversation partner: the last id in idList that differs from the
			// signed-in contact's id. If every id matches, contactId stays 0 and is used as-is for
			// the cache lookup.
			long contactId = 0;
			for (int i = 0; i < session.idList.size(); i++) {
				if (MainApplication.contactId != session.idList.get(i)) {
					contactId = session.idList.get(i);
				}
			}
			// A cache hit paints at once. A miss tags the view with the id and starts a thread,
			// which later shows either the bitmap or the name placeholder.
			Bitmap bitmap = app.getBitmapFromMemCache(contactId);
			if (bitmap == null) {
				holder.photoView.setTag(contactId);
				new MsgSearchAvatarThread(holder.photoView, holder.imgNameText, contactId, session.name).start();
			} else {
				holder.photoView.setImageBitmap(bitmap);
				holder.imgNameText.setVisibility(View.GONE);
			}
		} else { // 群聊
			holder.imgNameText.setVisibility(View.GONE);
			if (session.isNetGroup) { // 网络群
				holder.nineGridView.setVisibility(View.GONE);
				holder.photoView.setVisibility(View.VISIBLE);
				// conversationId must parse as a long here, or Long.parseLong throws
				// NumberFormatException.
				holder.photoView.setImageResource(AvatarUtil.getGroupIcon(Long.parseLong(session.conversationId)));
			} else { // 本地群
				holder.nineGridView.setVisibility(View.VISIBLE);
				holder.photoView.setVisibility(View.GONE);
				// Local groups show a nine-grid of member avatars, filled through mAdapter from
				// idList.
				holder.nineGridView.setAdapter(mAdapter);
				holder.nineGridView.setImagesData(session.idList);

			}
		}

		// 1: single chat, 2: group chat
		int newType = session.isSignle ? 1 : 2;
		// The first row always shows the header for its kind, and later rows show one only when
		// their kind differs from the row above. For rows single, single, group: row 0 shows
		// contactText, row 1 shows neither, and row 2 shows groupLayout. Each kind gets one header
		// because searchContact keeps all single chats ahead of groups.
		if (position == 0) {
			if (session.isSignle) {
				holder.contactText.setVisibility(View.VISIBLE);
				holder.groupLayout.setVisibility(View.GONE);
			} else {
				holder.contactText.setVisibility(View.GONE);
				holder.groupLayout.setVisibility(View.VISIBLE);
			}
		} else {
			MsgSearch previous = list.get(position - 1);
			int oldType = previous.isSignle ? 1 : 2;
			if (oldType == newType) {
				holder.contactText.setVisibility(View.GONE);
				holder.groupLayout.setVisibility(View.GONE);
			} else {
				if (newType == 1) {
					holder.contactText.setVisibility(View.VISIBLE);
					holder.groupLayout.setVisibility(View.GONE);
				} else if (newType == 2) {
					holder.contactText.setVisibility(View.GONE);
					holder.groupLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}

	/**
	 * Refilters the rows for SearchStr. When the new string extends the previous one, a copy of
	 * the current results is filtered, because every row matching the longer string already
	 * matched the shorter one. Otherwise the passed list is filtered. For example, after "ab",
	 * searching "abc" narrows the shown rows, while "ac" or "a" starts again from the passed list.
	 * str is upper-cased below, so it must be non-null whenever a row is tested.
	 */
	public void searchContact(List<MsgSearch> list, String SearchStr) {
		this.str = SearchStr;
		List<MsgSearch> currentResults = new ArrayList<MsgSearch>();
		boolean refine = false;
		int singleCount = 0;
		Log.i("log", oldSearchStr + "*****+" + this.list.size() + "+****" + this.str);
		if (StringUtil.isEmpty(oldSearchStr)) {
			oldSearchStr = str;
		} else if (StringUtil.isNotEmpty(oldSearchStr) && StringUtil.isNotEmpty(str) && str.startsWith(oldSearchStr)) {
			oldSearchStr = str;
			// The copy is required because this.list is cleared before the loop; filtering
			// this.list directly would empty the source.
			currentResults.addAll(this.list);
			list = currentResults;
			refine = true;
		} else {
			oldSearchStr = str;
		}
		int size = list.size();
		Log.i("log", "*********" + size);
		this.list.clear();
		for (int i = 0; i < size; i++) {
			MsgSearch msgSearch = list.get(i);
			// A row matches if str appears in name or allName (case-sensitive), in allNamePy
			// compared against the upper-cased str, or in content or allNameFullPy with both sides
			// upper-cased.
			if (msgSearch.name.contains(str) || msgSearch.allName.contains(str) || msgSearch.allNamePy.contains(str.toUpperCase()) || msgSearch.content.toUpperCase().contains(str.toUpperCase()) || msgSearch.allNameFullPy.toUpperCase().contains(str.toUpperCase())) {
				if (msgSearch.isSignle) {
					// Single chats go ahead of groups. From the passed list, inserting at index 0
					// reverses their order; when refining, the current order is kept. Group chats
					// keep their input order.
					this.list.add(refine ? singleCount++ : 0, msgSearch);
				} else {
					this.list.add(msgSearch);
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Resolves one single-chat avatar off the UI thread. It rereads the memory cache, loads the
	 * phone number from the contact DAO only on a miss, and then posts the view update to handler.
	 */
	class MsgSearchAvatarThread extends Thread {
		private long contactId;
		private String name;
		private String phone;
		private RoundedImageView avatarView;
		private TextView imgNameText;

		public MsgSearchAvatarThread(RoundedImageView avatarView, TextView imgNameText, long contactId, String name) {
			this.avatarView = avatarView;
			this.imgNameText = imgNameText;
			this.contactId = contactId;
			this.name = name;
		}

		@Override
		public void run() {
			final Bitmap bitmap = app.getBitmapFromMemCache(contactId);
			if (bitmap == null) {
				phone = app.getGrpContactDao().getPhoneById(contactId);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Drops the result if the view has since been cleared or rebound to another
					// contact. getView stores the id as a boxed Long, so equals compares the
					// values.
					if (!Long.valueOf(contactId).equals(avatarView.getTag())) {
						return;
					}
					if (bitmap != null) {
						avatarView.setImageBitmap(bitmap);
						imgNameText.setVisibility(View.GONE);
					} else {
						imgNameText.setVisibility(View.VISIBLE);
						imgNameText.setText(StringUtil.getShortName(name));
						imgNameText.setBackgroundResource(AvatarUtil.getAvatarBackground(phone));
					}
				}
			});
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public class MsgSearchViewHolder {
		RoundedImageView photoView;
		NineGridImageView nineGridView;
		TextView imgNameText;
		LinearLayout groupLayout;
		TextView nameText;
		TextView contactText;
		TextView contentText;
	}

}

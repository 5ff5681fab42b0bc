/*
 * Binds call-log entries to rows of the phone_main_item layout and opens a detail screen when a
 * row's dial area is tapped. For each entry, getView shows the attached group contact first, then
 * the personal contact, then the bare number. It also adds a direction icon, a mark label and a
 * formatted date. On a tap, the handler finds the number's group contact to get an account status.
 * jumpActivity then checks that the entry's contact still exists, drops stale ones and redraws,
 * and falls back to the call-log detail screen. The list is held by reference and replaced through
 * setItems.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.PhoneCallLogDetail;
import com.melbevex.ipioffice.activity.PhoneDetailActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.PerContactDao;
import com.melbevex.ipioffice.model.CallsLog;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.MarkNumberUtils;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.List;

public class PhoneAdapter extends BaseAdapter {			
	private LayoutInflater inflater;
	private List<CallsLog> list;
	private MainApplication app;
	/**
	 * Scratch slots for the row being bound: each getView call overwrites them with the current
	 * entry's contacts, so they carry no meaning outside that call.
	 */
	private PerContact perContact;
	private PerContactDao perContactDao;
	private ContactDao grpContactDao;
	private GrpContact grpContact;
	/**
	 * Position of the last row whose dial area was tapped with a usable number, exposed through
	 * getClickPosition.
	 */
	private int clickPosition;
	private Context context;
	
	public PhoneAdapter(Context context,List<CallsLog> list,MainApplication app) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.app = app;
		this.context = context;
		// Both DAOs are built once per adapter: perContactDao supplies the mark state for the
		// number line, and grpContactDao resolves a tapped number to a group contact.
		perContactDao = new PerContactDao(context);
		grpContactDao = new ContactDao(context);
		
	}
	public int getClickPosition() {
		return clickPosition;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		PhoneViewHolder phoneViewHolder;
		// Only newly inflated rows run findViewById; recycled rows reuse the holder from the tag
		// and still show the previous entry, so every view below must be set again on each call.
		if(convertView == null) {
			phoneViewHolder = new PhoneViewHolder();
			convertView = inflater.inflate(R.layout.phone_main_item, null);
			phoneViewHolder.photoImage = (RoundedImageView)convertView.findViewById(R.id.phonePhoto);
			phoneViewHolder.imgNameText = (TextView) convertView.findViewById(R.id.tv_img_name);
			phoneViewHolder.statusImage = (ImageView) convertView.findViewById(R.id.phoneStatu);
			phoneViewHolder.nameText = (TextView) convertView.findViewById(R.id.phoneName);
			phoneViewHolder.numberText = (TextView) convertView.findViewById(R.id.phoneNum);
			phoneViewHolder.nickText = (TextView) convertView.findViewById(R.id.phoneNick);
			phoneViewHolder.dateText = (TextView) convertView.findViewById(R.id.phoneData);
			phoneViewHolder.dialLayout = (RelativeLayout)convertView.findViewById(R.id.phone_dial);
			convertView.setTag(phoneViewHolder);
		} else {
			phoneViewHolder = (PhoneViewHolder)convertView.getTag();
		}
		final CallsLog callsLog = (CallsLog) getItem(position);
		grpContact = callsLog.getGrpContact();
		perContact = callsLog.getPerContact();
		
		// The group contact wins over the personal contact. When a log has neither, the row shows
		// the call's own number with its initials.
		if (grpContact != null) {
			AvatarLoader.loadAvatar(app, 
					grpContact.get_id(), 
					grpContact.getPhone(), 
					phoneViewHolder.photoImage, 
					phoneViewHolder.imgNameText, 
					grpContact.getName(), 
					45);
			phoneViewHolder.nameText.setText(grpContact.getName());
			phoneViewHolder.nickText.setText(grpContact.getPosition());
		}
		else {
			// With a photo bitmap the initials view is hidden. Otherwise the initials come from
			// the contact name, or from the call number when the name is null or empty. The
			// background is keyed on the contact's first phone, or on the call number when that
			// list is empty. For example, a contact with an empty name and no phones takes both
			// from callsLog.number.
			if (perContact != null) {
				if (perContact.getContact_photo() != null) {
					phoneViewHolder.photoImage.setImageBitmap(perContact.getContact_photo());
					phoneViewHolder.imgNameText.setVisibility(View.GONE);
				} else {
					phoneViewHolder.imgNameText.setVisibility(View.VISIBLE);
					phoneViewHolder.imgNameText.setText(StringUtil.getShortName(
							(perContact.getContact_name() != null && perContact.getContact_name().length() > 0)
									? perContact.getContact_name() : callsLog.number));
					
					if (perContact.getPhones().size() > 0) {
						phoneViewHolder.imgNameText.setBackgroundResource(AvatarUtil.getAvatarBackground(perContact.getPhones()
								.get(0)));
					}
					else {
						phoneViewHolder.imgNameText.setBackgroundResource(AvatarUtil.getAvatarBackground(callsLog.number));
					}
				}
				
				if (perContact.getContact_name() != null && perContact.getContact_name().length() > 0) {
					phoneViewHolder.nameText.setText(perContact.getContact_name());
				}
				else {
					phoneViewHolder.nameText.setText(callsLog.number);
				}
				// Clearing the nick line matters because a recycled row may still hold a group
				// contact's position text.
				phoneViewHolder.nickText.setText("");
			}
			else {
				phoneViewHolder.imgNameText.setVisibility(View.VISIBLE);
				phoneViewHolder.imgNameText.setText(StringUtil.getShortName(callsLog.number));
				phoneViewHolder.imgNameText.setBackgroundResource(AvatarUtil.getAvatarBackground(callsLog.number));
				phoneViewHolder.nameText.setText(callsLog.number);
				phoneViewHolder.nickText.setText("");
			}
		}
		
		// Type 1 shows the incoming icon, 2 outgoing and 3 rejected; any other value falls back to
		// the incoming icon.
		switch (callsLog.type) {
		case 1:
			phoneViewHolder.statusImage.setImageResource(R.drawable.phone_in);
			break;
		case 2:
			phoneViewHolder.statusImage.setImageResource(R.drawable.phone_out);
			break;
		case 3:
			phoneViewHolder.statusImage.setImageResource(R.drawable.phone_reject);
			break;
		default:
			phoneViewHolder.statusImage.setImageResource(R.drawable.phone_in);
			break;
		}
		
		// A non-empty mark name replaces the number on this line and is prefixed with the fixed
		// label only when getMarkState returns 1; an empty mark name leaves the plain number.
		String markFlg = MarkNumberUtils.getMarkName(callsLog.number);
		if (StringUtil.isNotEmpty(markFlg)) {
			if (perContactDao.getMarkState(callsLog.number) == 1) {
				phoneViewHolder.numberText.setText("已标记为  " + markFlg);
			} else {
				phoneViewHolder.numberText.setText(markFlg);
			}
		} else {
			phoneViewHolder.numberText.setText(callsLog.number);
		}

		phoneViewHolder.dateText.setText(StringUtil.formatTime(callsLog.date,
				"MM月dd日  HH:mm"));
		
		phoneViewHolder.dialLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Entries whose number equals the literal 未知号码 ignore the tap and leave
				// clickPosition unchanged. Otherwise the status passed on is the group contact's
				// open-account value, or 3 when the number resolves to no group contact.
				if (!callsLog.number.equals("未知号码")) {
					clickPosition = position;
					GrpContact contact = grpContactDao.findContactByNumber(callsLog.number);
					if (contact!=null) {
						int status = contact.getOpenAccount();
						jumpActivity(callsLog, status);
					}else{
						jumpActivity(callsLog, 3);
					}
					
				}
			}
		});
		return convertView;
	}
	
	class PhoneViewHolder{
		RoundedImageView photoImage;
		ImageView statusImage;
		RelativeLayout dialLayout;
		TextView nameText;
		TextView numberText;
		TextView nickText;
		TextView dateText;
		TextView imgNameText;
	}
	
	public void setItems(List<CallsLog> list) {
		this.list = list;
	}
	//进行跳转进行详情展示
	private void jumpActivity(CallsLog call, int status) {
		Intent intent = new Intent();
		
		// A group contact counts only if the personal DAO still finds it by id and department id;
		// then PhoneDetailActivity opens with src_type 2 and the method returns.
		if (call.getGrpContact() != null) {
			if (app.getPerDao().existsGrpContact(call.getGrpContact().get_id(),call.getGrpContact().getDept_id())) {
				intent.putExtra("raw_contact_id", call.getGrpContact().get_id());
				intent.putExtra("src_type", 2);
				intent.putExtra("account_status", status);
				intent.putExtra("dept_id", call.getGrpContact().getDept_id());
				intent.setClass(context, PhoneDetailActivity.class);
				intent.putExtra("isNexus", false);
				context.startActivity(intent);
				return;
			} else {
				// For a stale group contact, the entry is re-pointed to the personal contact found
				// by number and the list is redrawn. Control then falls through so the check below
				// runs on that new value.
				call.setGrpContact(null);
				call.setPerContact(app.getPerDao().getPerContactByNumber(call.number));
				notifyDataSetChanged();
			}
		}
		// A personal contact needs a positive contact_id and an existing raw contact to open the
		// detail screen with src_type 1; otherwise it is cleared and the list redrawn.
		if (call.getPerContact() != null && call.getPerContact().getContact_id() > 0) {
			if (app.getPerDao().existsRawContact(call.getPerContact().getRawContactId())) {
				intent.putExtra("raw_contact_id", call.getPerContact().getRawContactId());
				intent.putExtra("account_status", status);
				intent.putExtra("contact_id", call.getPerContact().getContact_id());
				intent.putExtra("src_type", 1);
				intent.setClass(context, PhoneDetailActivity.class);
				intent.putExtra("isNexus", false);
				context.startActivity(intent);
				return;
			} else {
				call.setPerContact(null);
				notifyDataSetChanged();
			}
		}
		
		// Reached when neither contact survives: only the number goes to PhoneCallLogDetail, and
		// the status is not sent.
		intent.putExtra("phoneNum", call.number);
		intent.setClass(context, PhoneCallLogDetail.class);
		context.startActivity(intent);
	}
}

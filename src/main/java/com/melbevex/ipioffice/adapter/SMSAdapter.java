/*
 * Renders an SMS conversation as chat bubbles. Messages of type 1 sit on the left with the
 * sender's avatar and a name resolved through the group contact DAO; all others sit on the right
 * with the signed-in user's avatar. Each bubble records where it was last touched, so a long press
 * opens a copy and delete popup near that spot. The long press stores the row in index, and both
 * popup buttons act on list.get(index). Deleting removes the message through SMSDao and from the
 * list held by reference, then redraws.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.SMSDao;
import com.melbevex.ipioffice.model.AddressAndPerson;
import com.melbevex.ipioffice.model.SMS;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.TimeFormatUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.HashMap;
import java.util.List;

public class SMSAdapter extends BaseAdapter{
	private List<SMS> list;
	private Context mContext;
	private LayoutInflater inflater;
	private TimeFormatUtil mTimeUtil;
	private HashMap<String, String> hashMap;
	private MainApplication app;
	private PopupWindow copyPop;
	/**
	 * Last touch coordinates inside a bubble, local to the touched view. One instance per inflated
	 * row is shared by that row's left and right body views.
	 */
	private final class TouchPosition {
		float x;
		float y;
	}
	
	private Vibrator vib; 
	/**
	 * Position of the most recently long-pressed bubble; the copy and delete handlers read it when
	 * clicked.
	 */
	private int index;
	public SMSAdapter(Context mContext, List<SMS> list, List<AddressAndPerson> aList) {
		super();
		this.mContext = mContext;
		this.list = list;
		inflater = LayoutInflater.from(mContext);
		mTimeUtil = TimeFormatUtil.getInstance();
		hashMap = new HashMap<String, String>();
		for (AddressAndPerson aap : aList) {
			hashMap.put(StringUtil.normalizePhoneNumber(aap.address), aap.person);
		}
		
		app = (MainApplication)mContext.getApplicationContext();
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
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SMSViewHolder viewHolder;
		SMS sms = list.get(position);
		if(convertView == null) {
			viewHolder = new SMSViewHolder();
			convertView = inflater.inflate(R.layout.item_sms, null);
			viewHolder.rightIcon = (RoundedImageView)convertView.findViewById(R.id.chat_icon);
			viewHolder.rightImgName = (TextView)convertView.findViewById(R.id.tv_img_name);
			viewHolder.rightLayout = (LinearLayout)convertView.findViewById(R.id.ll_sms_right);
			viewHolder.dateText = (TextView)convertView.findViewById(R.id.tv_sms_item_date);
			viewHolder.rightBody = (TextView)convertView.findViewById(R.id.tv_sms_item_right);
			
			viewHolder.leftIcon = (RoundedImageView)convertView.findViewById(R.id.chat_icon_left);
			viewHolder.leftLayout = (LinearLayout)convertView.findViewById(R.id.ll_sms_left);
			viewHolder.leftBody = (TextView)convertView.findViewById(R.id.tv_sms_item_left);
			viewHolder.leftImgName = (TextView)convertView.findViewById(R.id.tv_img_name_left);

			// The listener only records coordinates and returns false, so the touch still reaches
			// normal handling and can become a long click. The same object is stored under
			// R.id.hos_tag so onLongClick can read it back.
			TouchPosition touchPos = new TouchPosition();
			View.OnTouchListener listener = new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					touchPos.x = event.getX();
					touchPos.y = event.getY();
					return false;
				}
			};
			viewHolder.rightBody.setOnTouchListener(listener);
			viewHolder.rightBody.setTag(R.id.hos_tag, touchPos);
			viewHolder.leftBody.setOnTouchListener(listener);
			viewHolder.leftBody.setTag(R.id.hos_tag, touchPos);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SMSViewHolder)convertView.getTag();
		}
		
		viewHolder.dateText.setText(mTimeUtil.formatTime(sms.date));
		
		String address;
		long contactId;
		String name;
		// Type 1 messages use the left bubble; every other type uses the right one. Both branches
		// set the visibility of both layouts because a recycled row may have shown the other side.
		if(sms.type != 1) {
			viewHolder.leftLayout.setVisibility(View.GONE);
			viewHolder.rightLayout.setVisibility(View.VISIBLE);
			viewHolder.rightBody.setText(sms.body);
			// A fresh listener on every bind captures the current position, so recycled rows never
			// act on an earlier entry.
			viewHolder.rightBody.setOnLongClickListener(new SMSLongClickListener(position));
			
			AvatarLoader.loadAvatar(app, MainApplication.contactId, MainApplication.mobile, viewHolder.rightIcon, viewHolder.rightImgName, app.getUserName(), 45);
		} else {
			viewHolder.leftLayout.setVisibility(View.VISIBLE);
			viewHolder.rightLayout.setVisibility(View.GONE);
			viewHolder.leftBody.setText(sms.body);
			viewHolder.leftBody.setOnLongClickListener(new SMSLongClickListener(position));
			
			address = list.get(position).address;
			// The contact id is looked up from the sender's address and the name from that id. An
			// empty name falls back to the raw address, which also feeds the avatar's initials.
			contactId = app.getGrpContactDao().queryContactId(address);
			name = app.getGrpContactDao().getName(contactId);
			if (StringUtil.isEmpty(name)) {
				name = address;
			}
			AvatarLoader.loadAvatar(app, contactId, address, viewHolder.leftIcon, viewHolder.leftImgName, name, 45);
		}
		
		return convertView;
	}
	
	private class SMSViewHolder{
		private LinearLayout rightLayout;
		private TextView dateText;
		private TextView rightBody;
		private TextView rightImgName;
		private RoundedImageView rightIcon;
		
		private LinearLayout leftLayout;
		private TextView leftBody;
		private TextView leftImgName;
		private RoundedImageView leftIcon;
		
	}
	
	private class SMSLongClickListener implements View.OnLongClickListener
	{
		private int position;
		
		public SMSLongClickListener(int position) {
			super();
			this.position = position;
		}

		// 对话项长按处理
		@Override
		public boolean onLongClick(View v) {
			index = position;
			View view = inflater.inflate(R.layout.chatting_content_btn, null);
			// The vibrator service is fetched on the first long press and reused; each long press
			// gives a 50 ms pulse.
			if (vib == null) {
				vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			}
			vib.vibrate(50);
			TouchPosition touchPos = (TouchPosition)v.getTag(R.id.hos_tag);
			// The popup is built on the first long press and reused afterwards; focusable and
			// outside-touchable let a tap elsewhere close it.
			if (copyPop == null) 
			{
				copyPop = new PopupWindow(mContext);
				copyPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				copyPop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				copyPop.setBackgroundDrawable(new BitmapDrawable());// 设置允许在外点击消失
				copyPop.setContentView(view);
				copyPop.setFocusable(true);
				copyPop.setOutsideTouchable(true);
			}
			// The popup sits below the bubble's bottom-left corner, moved to the touch x minus 15
			// and up by the view height minus touch y plus 110. With height 200 and touch y 50,
			// the y offset is -260, which puts the popup's top 110 px above the touch point.
			copyPop.showAsDropDown(v,(int) touchPos.x - 15, -(v.getHeight() - (int)touchPos.y + 110));
			Button copyBtn = (Button) view.findViewById(R.id.chating_succ_copy);
			copyBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 得到剪贴板管理器
					ClipboardManager cmb = (ClipboardManager) mContext
							.getSystemService(Context.CLIPBOARD_SERVICE);
					// 设置剪贴板的内容
					cmb.setText(list.get(index).body);
					copyPop.dismiss();
				}
			});
			Button btn_del = (Button) view.findViewById(R.id.chating_fail_resend);
			btn_del.setText(mContext.getResources().getString(R.string.msg_del));
			btn_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row is deleted from storage by _id before it leaves the list, then the
					// list is redrawn and the popup closed.
					SMSDao.getInstance().deleteSms(mContext,list.get(index)._id);
					list.remove(list.get(index));
					notifyDataSetChanged();
					copyPop.dismiss();
				}
			});
			
			// Returning false reports the long press as not consumed.
			return false;
		}
		
	}
	
}

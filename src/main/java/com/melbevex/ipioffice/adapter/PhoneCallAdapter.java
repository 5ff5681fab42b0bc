/*
 * Binds call-log entries to rows of the bottom call list on the phone detail screen. Each row
 * shows a direction icon, the number, the date, and a line made of a direction label followed by
 * the formatted duration.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.CallsLog;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.List;

/**
 * @Description: 电话详情界面底部通话记录列表的Adapter
 */
public class PhoneCallAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<CallsLog> list;
	
	public PhoneCallAdapter(Context context,List<CallsLog> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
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
		PhoneCallViewHolder phoneCallViewHolder;
		// Views are looked up only when a row is inflated; recycled rows get the holder back from
		// the tag.
		if(convertView == null) {
			phoneCallViewHolder = new PhoneCallViewHolder();
			convertView = inflater.inflate(R.layout.phone_detail_bottom_call_item, null);
			phoneCallViewHolder.statusImage = (ImageView)convertView.findViewById(R.id.detailPhoneStatu);
			phoneCallViewHolder.nameText = (TextView) convertView.findViewById(R.id.detailPhoneName);
			phoneCallViewHolder.totalTimeText = (TextView) convertView.findViewById(R.id.detailCallTotalTime);
			phoneCallViewHolder.dateText = (TextView) convertView.findViewById(R.id.detailPhoneData);
			convertView.setTag(phoneCallViewHolder);
		} else {
			phoneCallViewHolder = (PhoneCallViewHolder)convertView.getTag();
		}
		CallsLog callsLog = (CallsLog) getItem(position);
		// Besides picking the icon, each case writes typeName into the shared CallsLog object, and
		// that label is what the duration line shows. Types 1, 2 and 3 each have their own icon
		// and label; any other value reuses the incoming pair.
		switch (callsLog.type) {
		case 1:
			phoneCallViewHolder.statusImage.setImageResource(R.drawable.phone_in);
			callsLog.typeName = "呼入";
			break;
		case 2:
			phoneCallViewHolder.statusImage.setImageResource(R.drawable.phone_out);
			callsLog.typeName = "呼出";
			break;
		case 3:
			phoneCallViewHolder.statusImage.setImageResource(R.drawable.phone_reject);
			callsLog.typeName = "未接";
			break;
		default:
			phoneCallViewHolder.statusImage.setImageResource(R.drawable.phone_in);
			callsLog.typeName = "呼入";
			break;
		}
		phoneCallViewHolder.nameText.setText(callsLog.number);
		phoneCallViewHolder.dateText.setText(StringUtil.formatTime(callsLog.date, "MM月dd日 HH:mm"));
		// The duration passes through String.valueOf and Integer.parseInt before formatting, so a
		// value that does not fit an int makes parseInt throw NumberFormatException.
		phoneCallViewHolder.totalTimeText.setText(callsLog.typeName + StringUtil.formatDuration(Integer.parseInt((String.valueOf(callsLog.time)))));
		return convertView;
	}
	
	class PhoneCallViewHolder{
		ImageView statusImage;
		TextView nameText;
		TextView totalTimeText;
		TextView dateText;
	}
}

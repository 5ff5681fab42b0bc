/*
 * Supplies the tiles of the office app grid. Each tile shows an app icon, its name and a tip
 * marker that is visible only while the app's info has hasNewMsg set. Every tile's height is fixed
 * at construction to a quarter of the screen width.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.OfficeAppInfo;
import com.melbevex.ipioffice.util.DensityUtil;

import java.util.List;

public class WorkAdapter extends BaseAdapter {

	private List<OfficeAppInfo> list;
	private Context context;
	private int height;

	public WorkAdapter(Context context, List<OfficeAppInfo> list) {
		this.list = list;
		this.context = context;
		// Example: a screen width of 1080 gives a tile height of 270.
		this.height = DensityUtil.getScreenWidth(context) / 4;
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

		WorkItemHolder holder = null;
		if (convertView == null) {
			holder = new WorkItemHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_office_app, null);
			holder.picView = (ImageView) convertView.findViewById(R.id.iv_office_pic);
			holder.tipView = (ImageView) convertView.findViewById(R.id.img_tip);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_office_name);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item);
			// The height is set only when a row is inflated, since recycled rows keep it; the
			// divider view gets the same height.
			holder.itemLayout.getLayoutParams().height = height;
			holder.lineView = convertView.findViewById(R.id.line_r);
			holder.lineView.getLayoutParams().height = height;
			convertView.setTag(holder);
		} else {
			holder = (WorkItemHolder) convertView.getTag();
		}
		OfficeAppInfo info = list.get(position);
		holder.picView.setImageResource(info.resId);
		holder.nameView.setText(info.officeName);
		// Visibility is set in both directions because a recycled row may still show the previous
		// tip.
		if (info.hasNewMsg) {
			holder.tipView.setVisibility(View.VISIBLE);
		} else {
			holder.tipView.setVisibility(View.GONE);
		}
		return convertView;
	}

	class WorkItemHolder {
		ImageView picView;
		ImageView tipView;
		TextView nameView;
		LinearLayout itemLayout;
        View lineView;
	}
}

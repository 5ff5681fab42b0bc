/*
 * Lists contacts to choose for backup, each row with a checkbox bound to the BakContact's own
 * check flag. A click flips that flag and asks the list to rebind, so the model holds the
 * selection and the checkbox only shows it.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.BakContact;

import java.util.List;

public class ChooseContactForBakAdapter extends BaseAdapter {
	private List<BakContact> mList;
	private LayoutInflater inflater;

	public ChooseContactForBakAdapter(Context context,List<BakContact> list) {
		mList = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return mList.size();
	}

	@Override
	public Object getItem(int i) {

		return mList.get(i);
	}

	@Override
	public long getItemId(int i) {

		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		ChooseBakHolder holder;
		if (view == null) {
			holder = new ChooseBakHolder();
			view = inflater.inflate(R.layout.item_choose_contact_for_bak,parent,false);
			holder.name =  (TextView) view.findViewById(R.id.name);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
			view.setTag(holder);
		} else {
			holder=(ChooseBakHolder)view.getTag();
		}
		final BakContact bak=mList.get(i);
		holder.name.setText(bak.getName());
		// Ticks are read from the model on every bind, so recycled rows show their current item's
		// state.
		holder.checkBox.setChecked(bak.isCheck());
		// Set on every bind so a click acts on the item currently shown in a recycled row.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (bak.isCheck()){
					bak.setCheck(false);
				}else{
					bak.setCheck(true);
				}
				ChooseContactForBakAdapter.this.notifyDataSetChanged();
			}
		});
		return view;
	}

	public final class ChooseBakHolder {
		TextView name;
        CheckBox checkBox;
	}
}

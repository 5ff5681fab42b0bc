/*
 * Shows the picked departments, members and groups as a checklist, lets the user untick or retick
 * each row, and filters the rows by a search keyword with the match highlighted. A tap goes
 * through doCheck, which writes the new state into the matching GlobalState entry. When a
 * department is unticked, doCheck also clears its whole subtree through cancelCheck. It then
 * passes the last matched id to selectCount, which adjusts and broadcasts the total. searchContact
 * rebuilds list and mChecked together and stores on each item which field matched and where;
 * getView reads that back to split the text into coloured pieces. mChecked must stay the same
 * length as list, because getView and doCheck index both by position.
 */
package com.melbevex.ipioffice.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the selected contacts, departments and groups. It keeps one checked flag per row in
 * mChecked, mirrors every toggle into the GlobalState maps, and keeps GlobalState.selectedCount as the
 * running count that it broadcasts.
 */
public class SelectedPerContactAdapter extends BaseAdapter
{
	/**
	 * Rows currently shown; searchContact empties it and refills it with the matches.
	 */
	private List<SelectedContact> list;
	/** 各项的选中状态 */
	public List<Boolean> mChecked;
	private Context context;
	/** 记录临时的项目id、联系人id或群组id **/
	private long sId;
	/** 搜索关键字 **/
	private String keyword ="";
	
	@SuppressWarnings("unused")
	private Map<Integer, ImageView> photoMap = new HashMap<Integer, ImageView>();	
	
	/**
	 * The rows are copied into a new list, so the clear() in searchContact leaves the caller's
	 * list untouched; every row starts ticked.
	 */
	public SelectedPerContactAdapter(List<SelectedContact> list, Context context)
	{
		this.context = context;
		this.list = new ArrayList<SelectedContact>();
		this.list.addAll(list);
		
		mChecked = new ArrayList<Boolean>();
        for (int i = 0; i < list.size(); i++)
        {
        	mChecked.add(true);
        }		
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	
	/**
	 * 设置联系人选中
	 */
	public void doCheck(SelectedContact sc,int pos)
	{
		//选中联系人项目id和群组id
        if(!mChecked.get(pos)){
        	// The flag is set before selectCount runs, because selectCount's member branch reads
        	// mChecked at pos.
        	mChecked.set(pos, true);
        	if(GlobalState.selectedContacts.containsKey(sc.selected_dept_id)){
        		GlobalState.selectedContacts.get(sc.selected_dept_id).setCheck(true);
        		sId = sc.selected_dept_id;
        	}
        	if(GlobalState.selectedMembers.containsKey(sc.selected_contact_id)){
        		GlobalState.selectedMembers.get(sc.selected_contact_id).setCheck(true);
        		sId = sc.selected_contact_id;
        	}
        	if(GlobalState.selectedGroups.containsKey(sc.selected_per_id)){
        		GlobalState.selectedGroups.get(sc.selected_per_id).setCheck(true);
        		sId = sc.selected_per_id;
        	}
        	
        }else{
        	if(GlobalState.selectedContacts.containsKey(sc.selected_dept_id)){
        		GlobalState.selectedContacts.get(sc.selected_dept_id).setCheck(false);
        		sId = sc.selected_dept_id;
        	}
        	if(GlobalState.selectedMembers.containsKey(sc.selected_contact_id)){
        		GlobalState.selectedMembers.get(sc.selected_contact_id).setCheck(false);
        		sId = sc.selected_contact_id;
        	}
        	if(GlobalState.selectedGroups.containsKey(sc.selected_per_id)){
        		GlobalState.selectedGroups.get(sc.selected_per_id).setCheck(false);
        		sId = sc.selected_per_id;
        	}
        	// Only a department row cascades: after its own entry is cleared, every member and
        	// sub-department below it in GlobalState is unticked too, without changing
        	// selectedCount.
        	if(sc.selected_dept_id!=0L) cancelCheck(sc.selected_dept_id);
        	// This is cleared after the map updates but still before selectCount, so an unticked
        	// member row reads false there and the total goes down.
        	mChecked.set(pos, false);
        }
        
        // Example: ticking a department whose selected_size is 5 while the total is 3 leaves the
        // total at 8 and broadcasts 8.
        selectCount(sId,pos);
	}
	
	/**
	 * Adjusts GlobalState.selectedCount for one id. A group counts 1 and a department counts its
	 * selected_size. A member counts +1 when it or its row is checked; otherwise it counts -1, but
	 * only while selectedCount > 0. The new total goes out in the "count" extra.
	 */
	private void selectCount(long id,int pos){
		
		if(GlobalState.selectedGroups.containsKey(id)){
			if(GlobalState.selectedGroups.get(id).isCheck()){
				GlobalState.selectedCount++;
			}else{
				GlobalState.selectedCount--;
			}
		}
		if(GlobalState.selectedContacts.containsKey(id)){
			if(GlobalState.selectedContacts.get(id).isCheck()){
				GlobalState.selectedCount += GlobalState.selectedContacts.get(id).selected_size;
			}else{
				GlobalState.selectedCount -= GlobalState.selectedContacts.get(id).selected_size;
			}
		}
		if(GlobalState.selectedMembers.containsKey(id)){
			if(GlobalState.selectedMembers.get(id).isCheck()||mChecked.get(pos)){
				GlobalState.selectedMembers.get(id).setCheck(true);
				GlobalState.selectedCount++;
			}else{
				// The floor at 0 applies only to members; group and department decrements have no
				// such check.
				if(GlobalState.selectedCount>0) GlobalState.selectedCount--;
			}
		}
		// 选中联人员发送Broadcast广播
		Intent intent = new Intent();
		// The broadcast is sent on every call, even when the id is in none of the maps, so
		// receivers always get the current total.
		intent.setAction("com.melbevex.ipioffice.action_count_selected");
		intent.putExtra("count", GlobalState.selectedCount);
		context.sendBroadcast(intent);
	}
	
	/**  
	 * 项目被取消选择后员工的状态和项目的子项目
	 * */
	private void cancelCheck(long parentId){
    	//收集该项目下的子项目
    	Map<Long, SelectedContact> depts = new HashMap<Long, SelectedContact>();
    	// Direct child departments are gathered first, keyed by their own id, and are recursed
    	// into only after this parent's members have been handled.
    	for(long i:GlobalState.selectedContacts.keySet()){
    		if(GlobalState.selectedContacts.get(i).parentId == parentId){
    			depts.put(GlobalState.selectedContacts.get(i).selected_dept_id, GlobalState.selectedContacts.get(i));
    		}
    	}
    	
    	// Only members whose dept_id equals this exact parent are unticked here; members of deeper
    	// departments are reached by the recursive calls.
    	for(long i:GlobalState.selectedMembers.keySet()){
    		if(GlobalState.selectedMembers.get(i).dept_id == parentId){
    			GlobalState.selectedMembers.get(i).setCheck(false);
    		}
    	}
    	
    	if(!depts.isEmpty()){
    		for(long i : (Set<Long>) depts.keySet()){
        		GlobalState.selectedContacts.get(i).setCheck(false);
        		// Each call goes one level down, and the recursion ends at a department that has
        		// no children in selectedContacts.
        		cancelCheck(GlobalState.selectedContacts.get(i).selected_dept_id);
        	}
    	}
    	
    }
    
    /**
     * Caches the child views of one inflated row; the holder is stored as the row's tag and reused
     * when the row is recycled.
     */
    public class SelectedContactHolder
    {
		TextView alphaView;
		TextView contactIdView;
		RoundedImageView headImage;
		ImageView chooseDeptIcon;
		TextView imgNameView;
		TextView nickView;
		TextView nameView;
		TextView deptNameView;
		TextView phoneView;
		CheckBox checkBox;
    }    
	
    /**
     * 查询联系人的拼音缩写（取出其中的大写字母）
     */
    private String queryPinYin(String name)
    {
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < name.length(); i++) {
    		 char s = name.charAt(i);

    		// Keeps only the ASCII capitals 'A' to 'Z'; for example "ZhangSan" gives "ZS". A null
    		// name throws on length().
    		if (s >= 65 && s <= 90 ) {
    			sb.append(s);
    		}
    	}

      return sb.toString();
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		SelectedContactHolder holder = null;
		// Views are inflated and looked up only for a new row; a recycled row brings its old
		// contents, so each view shown is set again below.
		if (convertView == null)
		{
			holder = new SelectedContactHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.choose_grp_contact_item, null);
			//联系人或部门id
			holder.contactIdView = ((TextView) convertView.findViewById(R.id.contact_id));
			//用户头像
			holder.headImage = (RoundedImageView) convertView.findViewById(R.id.personPhonePhoto);
			//用户头像首字母
			holder.imgNameView = ((TextView) convertView.findViewById(R.id.tv_img_name));
			//部门头像
			holder.chooseDeptIcon = ((ImageView) convertView.findViewById(R.id.img_choose_dept));
			holder.nameView = ((TextView) convertView.findViewById(R.id.personPhoneName));
			//部门名称
			holder.deptNameView = ((TextView) convertView.findViewById(R.id.dept_name));
			holder.phoneView = ((TextView) convertView.findViewById(R.id.personCallNum));
			holder.nickView = (TextView)convertView.findViewById(R.id.personNick);
	        holder.checkBox = (CheckBox)convertView.findViewById(R.id.chbSelect);
			holder.alphaView = ((TextView) convertView.findViewById(R.id.alpha));
			convertView.setTag(holder);
		} else
		{
			holder = (SelectedContactHolder) convertView.getTag();
		}
		final SelectedContact sc = list.get(position);
		//设置部门或联系人id
		if(sc.selected_dept_id!=0L){
			holder.contactIdView.setText(String.valueOf(sc.selected_dept_id));
		}else if(sc.selected_contact_id!=0L){
			holder.contactIdView.setText(String.valueOf(sc.selected_contact_id));
		}	
		//设置用户头像或联系人首字母
		if(sc.selected_head!=null){//设置用户头像
			holder.headImage.setImageBitmap(sc.selected_head);
            //有头像时隐藏部门图标和联系人首字母
			holder.chooseDeptIcon.setVisibility(View.GONE);
			holder.imgNameView.setVisibility(View.GONE);
		}else if(sc.photo_contact_id>0){//设置用户头像
			// When no bitmap is cached on the item, the photo is read from the system contacts
			// provider and decoded at half size.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, sc.selected_per_id);
			InputStream  input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;   //宽高设为原来的二分之一
			Bitmap photo = BitmapFactory.decodeStream(input,null,options);
			// The stream is closed after decoding, and an error while closing is ignored.
			if(input != null){
				try{ input.close(); }catch(IOException e){ }
			}
			holder.headImage.setImageBitmap(photo);
			
            //有头像时隐藏部门图标和联系人首字母
			holder.chooseDeptIcon.setVisibility(View.GONE);
			holder.imgNameView.setVisibility(View.GONE);
		}else {//设置联系人首字母
			holder.chooseDeptIcon.setVisibility(View.GONE);
			holder.imgNameView.setBackgroundResource(AvatarUtil.getAvatarBackground(sc.selected_phone));
			holder.imgNameView.setText(StringUtil.getShortName(sc.selected_contact_name));
			holder.imgNameView.setVisibility(View.VISIBLE);
		}
		// Department rows always show the department icon and hide the head image, which overrides
		// the avatar choice made above.
		if(sc.selected_dept_id!=0L){
			holder.chooseDeptIcon.setVisibility(View.VISIBLE);
			holder.headImage.setVisibility(View.GONE);
		}else{
			holder.headImage.setVisibility(View.VISIBLE);
		}
		//联系人和部门名称
		String name ;
		// A row without a contact name shows its department name instead.
		if(StringUtil.isEmpty(sc.selected_contact_name)){
			name = sc.selected_dept_name;
		}else{
			name = sc.selected_contact_name;
		}
		//按名称搜索时，使用Html标签高亮关键字
		int index = 0;
		// searchContact sets type 1 for a name match, or for a department-name match on a row
		// without a contact name, so the stored index always points into the string shown here.
		if(sc.getType()==1){
			index = sc.getIndex();
			//name位于首位
			if(index == 0){
				//显示部门名称
				if(sc.selected_dept_id!=0L){
					holder.deptNameView.setVisibility(View.VISIBLE);
					holder.nameView.setVisibility(View.GONE);
					// Example: name "Sales" with keyword "Sa" gives green "Sa" followed by black
					// "les"; each piece is HTML-escaped, so a character such as < in a name is
					// shown as text.
					holder.deptNameView.setText(Html.fromHtml("<font color=" + "green" + ">"+TextUtils.htmlEncode(name.substring(index,index+keyword.length()))+"</font>"+"<font color=" + "black" + ">"+TextUtils.htmlEncode(name.substring(index+keyword.length(),name.length()))+"</font>"));
				//显示联系人名称
				}else{
					holder.deptNameView.setVisibility(View.GONE);
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(Html.fromHtml("<font color=" + "green" + ">"+TextUtils.htmlEncode(name.substring(index,index+keyword.length()))+"</font>"+"<font color=" + "black" + ">"+TextUtils.htmlEncode(name.substring(index+keyword.length(),name.length()))+"</font>"));;
				}
			//name位于中央或最后
			}else{
				//显示部门名称
				if(sc.selected_dept_id!=0L){
					holder.deptNameView.setVisibility(View.VISIBLE);
					holder.nameView.setVisibility(View.GONE);
					// A match inside the name splits it into three pieces: "Zhang Wei" with
					// keyword "Wei" at index 6 gives black "Zhang ", green "Wei" and an empty
					// black tail.
					holder.deptNameView.setText(Html.fromHtml("<font color=" + "black" + ">"+TextUtils.htmlEncode(name.substring(0,index))+"</font>"+"<font color=" + "green" + ">"+TextUtils.htmlEncode(name.substring(index,index+keyword.length()))+"</font>"+"<font color=" + "black" + ">"+TextUtils.htmlEncode(name.substring(index+keyword.length(),name.length()))+"</font>"));
				//显示联系人名称
				}else{
					holder.deptNameView.setVisibility(View.GONE);
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(Html.fromHtml("<font color=" + "black" + ">"+TextUtils.htmlEncode(name.substring(0,index))+"</font>"+"<font color=" + "green" + ">"+TextUtils.htmlEncode(name.substring(index,index+keyword.length()))+"</font>"+"<font color=" + "black" + ">"+TextUtils.htmlEncode(name.substring(index+keyword.length(),name.length()))+"</font>"));
				}
			}
		}else{
			//显示部门名称
			if(sc.selected_dept_id!=0L){
				// Types 0 and 3, and rows never searched, show the name as plain text.
				holder.deptNameView.setVisibility(View.VISIBLE);
				holder.nameView.setVisibility(View.GONE);
				holder.deptNameView.setText(name);
			}else{
			//显示联系人名称
				holder.deptNameView.setVisibility(View.GONE);
				holder.nameView.setVisibility(View.VISIBLE);
				holder.nameView.setText(name); 
			}
		}

		
		//电话号码
		String phone = sc.selected_phone;
		// Type 2 means the phone number matched, so the stored index points into selected_phone.
		if(sc.getType()==2){
			index=sc.getIndex();
			if(index == 0){
				holder.phoneView.setText(Html.fromHtml("<font color=" + "green" + ">"+TextUtils.htmlEncode(phone.substring(index,index+keyword.length()))+"</font>"+"<font color=" + "black" + ">"+TextUtils.htmlEncode(phone.substring(index+keyword.length(),phone.length()))+"</font>"));
			}else{
				holder.phoneView.setText(Html.fromHtml("<font color=" + "black" + ">"+TextUtils.htmlEncode(phone.substring(0,index))+"</font>"+"<font color=" + "green" + ">"+TextUtils.htmlEncode(phone.substring(index,index+keyword.length()))+"</font>"+"<font color=" + "black" + ">"+TextUtils.htmlEncode(phone.substring(index+keyword.length(),phone.length()))+"</font>"));
			}
		//当不为电话搜索时	
		}else{
			holder.phoneView.setText(sc.selected_phone);
		}
		
		//职位
		holder.nickView.setText(sc.selected_position);
		//选择联系人
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            // A click listener, unlike a checked-change listener, is not fired by the setChecked
            // call below, so restoring the tick while binding never runs doCheck.
            @Override
            public void onClick(View v) {
            	// A new listener is attached on every bind, so a recycled checkbox acts on this
            	// row's contact and position.
            	doCheck(sc, position);
            }
        });
        //判断联系人状态
        holder.checkBox.setChecked(mChecked.get(position));
		return convertView;
	}

	/**
	 * 按姓名、部门、电话或拼音首字母过滤搜索结果，并记录匹配位置
	 */
	public void searchContact(List<SelectedContact> searchContactList,String newText)
	{
		// Stored for getView, which needs the keyword's length to cut the highlight.
		keyword = newText;
		int sca = searchContactList.size();
		list.clear();
		for(int i=0;i<sca;i++){
			SelectedContact sc = searchContactList.get(i);
			//联系人姓名
			String name = sc.selected_contact_name;
			//部门名称
			String deptName = sc.selected_dept_name;
			//联系人电话
			String phone = sc.selected_phone;
			//拼音首字母
			String alphaNum = queryPinYin(sc.pinyin);			
			int index = 0;
			//按联系人名称搜索
			if(name.contains(keyword)){
				index = name.indexOf(keyword);
				sc.setIndex(index);
				sc.setType(1);
				list.add(sc);
			}else if(deptName.contains(keyword)){
				index = deptName.indexOf(keyword);
				sc.setIndex(index);
				// Type 1 only when the contact name is empty: getView then shows the department
				// name and can highlight it, while type 0 shows plain text.
				sc.setType(StringUtil.isEmpty(name) ? 1 : 0);
				list.add(sc);
			//按电话搜索
			}else if (phone.contains(keyword)){
				index = phone.indexOf(keyword);
				sc.setIndex(index);
				list.add(sc);
				sc.setType(2);
			}else if(alphaNum.contains(keyword.toUpperCase())){
				index = alphaNum.indexOf(keyword);
				sc.setIndex(index);
				sc.setType(3);
				list.add(sc);
			}
		}
		// The flags are rebuilt from each contact's own isCheck state, unlike the constructor and
		// setList, which tick every row.
		mChecked = new ArrayList<Boolean>();
		for(SelectedContact c : list){
			mChecked.add(c.isCheck());
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Stores the given list itself rather than a copy, and resets every flag to true. It does not
	 * call notifyDataSetChanged, so the caller has to refresh the list view.
	 */
	public void setList(List<SelectedContact> list){
		this.list = list;
		mChecked = new ArrayList<Boolean>();
		for (int i = 0; i < list.size(); i++)
        {
        	mChecked.add(true);
        }		
	}
}

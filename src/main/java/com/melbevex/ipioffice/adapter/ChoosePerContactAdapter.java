/*
 * Lists contacts with checkboxes, grouping rows under index headings taken from each contact's
 * pinyin and highlighting search matches in the name or phone text. The constructor and setList
 * build alphaIndexer and sections, mapping each StringUtil.getAlpha key to the first position that
 * has it. searchContact narrows the list in place and records on each contact which field matched
 * and where. A checkbox click goes through doCheck, which keeps mChecked, the shared
 * selectedGroups map and GlobalState.selectedCount in step and broadcasts the new count; checkView
 * copies state back from selectedGroups.
 */
package com.melbevex.ipioffice.adapter;

import static com.melbevex.ipioffice.constant.GlobalState.selectedGroups;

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
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoosePerContactAdapter extends BaseAdapter {

    private List<PerContact> list;
    private Context context;
    public List<Boolean> mChecked;
    public HashMap<String, Integer> alphaIndexer;
    /**
     * Set only by searchContact; getView reads its length whenever a contact's type is 1 or 2, so
     * those types need a prior search.
     */
    private String keyword;
    private Map<Integer, ImageView> photoMap = new HashMap<Integer, ImageView>();

    /**
     * Sized to the whole list but filled only at the first position of each index key, so the
     * other slots stay null.
     */
    public String[] sections;

    public ChoosePerContactAdapter(List<PerContact> list, Context context) {
        this.context = context;
        this.list = list;
        alphaIndexer = new HashMap<String, Integer>();
        sections = new String[this.list.size()];

        // For example, keys A, A, B at positions 0 to 2 give alphaIndexer {A=0, B=2} and sections
        // [A, null, B].
        for (int i = 0; i < list.size(); i++) {
            String currentStr = StringUtil.getAlpha(list.get(i).pinyin);
            if (!alphaIndexer.containsKey(currentStr)) {
                alphaIndexer.put(currentStr, i);
                sections[i] = currentStr;
            }
        }
        mChecked = new ArrayList<Boolean>();
        for (int i = 0; i < list.size(); i++) {
            mChecked.add(false);
        }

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
        PerContactViewHolder holder;

        if (convertView == null) {
            holder = new PerContactViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.choose_contact_item, null);
            holder.idText = (TextView) convertView.findViewById(R.id.tv_person_item_id);
            holder.photo = (RoundedImageView) convertView.findViewById(R.id.iv_person_item_photo);
            holder.imgName = (TextView) convertView.findViewById(R.id.tv_img_name);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_person_item_name);
            holder.phoneText = (TextView) convertView.findViewById(R.id.tv_person_item_phone);
            holder.alphaText = (TextView) convertView.findViewById(R.id.alpha);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chbSelect);
            convertView.setTag(holder);
        } else {
            holder = (PerContactViewHolder) convertView.getTag();
        }
        final PerContact contact = list.get(position);

        long contact_id = contact.getContact_id();
        holder.idText.setText(contact_id + "");
        // The photo is read through the Contacts provider on every bind, on the calling thread,
        // and decoded at inSampleSize 2, which halves its width and height; the bitmap is also
        // stored on the contact. A contact without a photo instead shows a StringUtil.getShortName
        // label whose background AvatarUtil picks from the phone number.
        if (contact.getPhoto_contact_id() > 0) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContact_id());
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = false;
            option.inSampleSize = 2;
            Bitmap contact_head = BitmapFactory.decodeStream(input, null, option);
            // Close failures are ignored, since the bitmap has already been decoded by then.
            if(input != null){
                try{ input.close(); }catch(IOException e){ }
            }
            holder.photo.setImageBitmap(contact_head);
            contact.setContact_photo(contact_head);
            holder.imgName.setVisibility(View.GONE);
        } else {
            holder.imgName.setVisibility(View.VISIBLE);
            holder.imgName.setBackgroundResource(AvatarUtil.getAvatarBackground(contact.getContact_phone()));
            holder.imgName.setText(StringUtil.getShortName(contact.getContact_name()));
        }
        holder.nameText.setText(contact.getContact_name());
        holder.phoneText.setText(contact.getContact_phone());
        // Type 1 means searchContact matched the name at getIndex(). The text is split into
        // before, match and after, each HTML-escaped, with the match in green. For example, name
        // "Alice Wong", keyword "ice" and index 2 give black "Al", green "ice" and black " Wong";
        // index 0 skips the empty leading part.
        if (contact.getType() == 1) {
            String contact_name = contact.getContact_name();
            int index = contact.getIndex();
            if (index == 0) {
                holder.nameText.setText(
                        Html.fromHtml("<font color=" + "green" + ">" + TextUtils.htmlEncode(contact_name.substring(index, index + keyword.length())) + "</font>" + "<font color=" + "black" + ">" + TextUtils.htmlEncode(contact_name.substring(index + keyword.length(), contact_name.length())) + "</font>"));
            } else {
                holder.nameText.setText(
                        Html.fromHtml("<font color=" + "black" + ">" + TextUtils.htmlEncode(contact_name.substring(0, index)) + "</font>" + "<font color=" + "green" + ">" + TextUtils.htmlEncode(contact_name.substring(index, index + keyword.length())) + "</font>" + "<font color=" + "black" + ">" + TextUtils.htmlEncode(contact_name.substring(index + keyword.length(), contact_name.length())) + "</font>"));
            }
        } else {
            holder.nameText.setText(contact.getContact_name());
        }

        // Type 2 applies the same split to the phone. Type 3, a pinyin match, and any other type
        // show both fields plain.
        if (contact.getType() == 2) {
            String contact_phone = contact.getContact_phone();
            int index = contact.getIndex();
            if (index == 0) {
                holder.phoneText.setText(Html.fromHtml("<font color=" + "green" + ">" + TextUtils.htmlEncode(contact_phone.substring(index, index + keyword.length())) + "</font>" + "<font color=" + "black" + ">" + TextUtils.htmlEncode(contact_phone.substring(index + keyword.length(), contact_phone.length())) + "</font>"));
            } else {
                holder.phoneText.setText(Html.fromHtml("<font color=" + "black" + ">" + TextUtils.htmlEncode(contact_phone.substring(0, index)) + "</font>" + "<font color=" + "green" + ">" + TextUtils.htmlEncode(contact_phone.substring(index, index + keyword.length())) + "</font>" + "<font color=" + "black" + ">" + TextUtils.htmlEncode(contact_phone.substring(index + keyword.length(), contact_phone.length())) + "</font>"));
            }
        } else {
            holder.phoneText.setText(contact.getContact_phone());
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCheck(contact.getContact_id(), position);
            }
        });

        // A heading is shown only when this row's key differs from the previous row's. Position 0
        // compares against a single space, so the first row shows its heading unless its key is a
        // space.
        String currentStr = StringUtil.getAlpha(contact.pinyin);
        String previousStr = (position - 1) >= 0 ? StringUtil.getAlpha(list.get(position - 1).pinyin) : " ";
        if (!previousStr.equals(currentStr)) {
            holder.alphaText.setVisibility(View.VISIBLE);
            holder.alphaText.setText(currentStr);
        } else {
            holder.alphaText.setVisibility(View.GONE);
        }

        // setChecked does not fire the OnClickListener, so restoring state here never calls
        // doCheck.
        holder.checkBox.setChecked(mChecked.get(position));
        return convertView;
    }

    public HashMap<String, Integer> getAlphaIndexer() {
        return alphaIndexer;
    }

    public class PerContactViewHolder {
        public CheckBox checkBox;
        TextView idText;
        RoundedImageView photo;

        TextView imgName;

        TextView nameText;
        TextView phoneText;

        TextView alphaText;
    }

    /**
     * Uses the same action and count extra as ChooseGrpDeptAdapter.
     */
    private void sendBroadcast(int count) {
        Intent intent = new Intent();
        intent.setAction("com.melbevex.ipioffice.action_count_selected");
        intent.putExtra("count", count);
        context.sendBroadcast(intent);
    }


    /**
     * Clears list and refills it in place from tempList, testing name, then phone, then pinyin,
     * and the first field that contains the keyword decides the type. mChecked gets a false for
     * every tempList entry, matched or not, so it can be longer than list. alphaIndexer and
     * sections are not rebuilt here.
     */
    public void searchContact(List<PerContact> tempList, String keyword) {
        this.keyword = keyword;
        list.clear();
        mChecked = new ArrayList<Boolean>();

        for (PerContact contact : tempList) {
            String name = contact.getContact_name();
            String phone = contact.getContact_phone();
            String pinyin = queryPinYin(contact.getPinyin());
            if (name.contains(this.keyword)) {
                contact.setType(1);
                contact.setIndex(name.indexOf(this.keyword));
                list.add(contact);
            } else if (phone.contains(this.keyword)) {
                contact.setType(2);
                contact.setIndex(phone.indexOf(this.keyword));
                list.add(contact);
            } else if (pinyin.contains(this.keyword.toUpperCase())) {
                contact.setType(3);
                contact.setIndex(pinyin.indexOf(this.keyword));
                list.add(contact);
            }
            mChecked.add(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps only the ASCII capitals, so "ZhangSan" gives "ZS"; input without any capitals gives
     * the empty string.
     */
    private String queryPinYin(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char index = name.charAt(i);
            if (index >= 'A' && index <= 'Z') {
                sb.append(index);
            }
        }
        return sb.toString();
    }

    /**
     * Adopts the caller's list object instead of copying it, rebuilds the index and clears all
     * flags; notifyDataSetChanged is not called here.
     */
    public void setList(List<PerContact> list) {

        this.list = list;
        alphaIndexer = new HashMap<String, Integer>();
        sections = new String[this.list.size()];
        mChecked = new ArrayList<Boolean>();

        for (int i = 0; i < list.size(); i++) {
            String currentStr = StringUtil.getAlpha(list.get(i).pinyin);

            if (!alphaIndexer.containsKey(currentStr)) {
                alphaIndexer.put(currentStr, i);
                sections[i] = currentStr;
            }
            mChecked.add(false);
        }
    }

    /**
     * Rows whose contact id is not in selectedGroups keep their current flag.
     */
    public void checkView() {
        for (int i = 0; i < list.size(); i++) {
            if (selectedGroups.containsKey(list.get(i).getContact_id())) {
                if (selectedGroups.get(list.get(i).getContact_id()).isCheck()) {
                    mChecked.set(i, true);
                } else {
                    mChecked.set(i, false);
                }
            }
        }
    }

    /**
     * Toggles from mChecked rather than from the CheckBox. selectedGroups must contain contact_id,
     * or get() returns null and this throws NullPointerException. The broadcast count is
     * GlobalState.selectedCount itself; for example, selectedCount 3 plus a check broadcasts 4.
     */
    public void doCheck(long contact_id, int position) {
        if (!mChecked.get(position)) {
            mChecked.set(position, true);
            selectedGroups.get(contact_id).setCheck(true);
            GlobalState.selectedCount++;
        } else {
            mChecked.set(position, false);
            selectedGroups.get(contact_id).setCheck(false);
            GlobalState.selectedCount--;
        }
        sendBroadcast(GlobalState.selectedCount);
    }
}

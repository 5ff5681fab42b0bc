/*
 * Backs a list of personal phone contacts with avatars, a pinyin letter header for each section,
 * search highlighting and one expandable menu per row. searchContact filters a caller-supplied
 * list into the adapter's own list and records on each contact which field matched and where. It
 * then rebuilds alphaIndexer, which maps each header letter to the first position that uses it.
 * getView renders the matched field as green-highlighted HTML and draws a header wherever a row's
 * letter differs from the previous row's. changeVisibitily and getView share lastPosition,
 * lastView and lastVisibitily, so one row's menu is expanded at a time and its state survives view
 * recycling.
 */
package com.melbevex.ipioffice.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.util.AvatarCache;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * @ClassName: PerContactsAdapter
 * @Description: 个人联系人列表adapter
 */
public class PerContactsAdapter extends BaseAdapter {
    private List<PerContact> list;
    private LayoutInflater inflater;
    private ContentResolver resolver;
    /**
     * Filled only by reloadAlphaIndex, which clears and refills this same map, so anyone holding
     * it through the field or getAlphaIndexer sees later rebuilds.
     */
    public HashMap<String, Integer> alphaIndexer; // 存放存在的汉语拼音首字母和与之对应的列表位置
    /**
     * The value -1 means no row has been toggled yet, so no position matches it in getView.
     */
    public int lastPosition = -1;
    /**
     * The visibility to restore for the row at lastPosition when getView binds it again.
     */
    private int lastVisibitily;
    private View lastView;
    /**
     * When true, rows not matched by pinyin show an empty pinyin line instead of the pinyin.
     */
    public boolean sign = true;
    /**
     * Upper-cased in searchContact and used by getView to size the highlighted span.
     */
    private String keyword;

    public PerContactsAdapter(Context context, ContentResolver resolver,
            List<PerContact> list) {
        this.resolver = resolver;
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        alphaIndexer = new HashMap<String, Integer>();
        // The index is built right away so alphaIndexer can be used before any search.
        reloadAlphaIndex();
    }

    /**
     * 
     * <p>
     * Title: onChangeTextViewColor
     * </p>
     * <p>
     * Description: 改变textview部分字段的颜色
     * </p>
     *
     * @param index
     *            keyword在text里的起始index
     * @param text
     *            原始字段
     * @param keyword
     *            高亮字段
     * @return
     */
    private String onChangeTextViewColor(int index, String text, String keyword) {
        // Builds HTML with the keyword part in green and the rest in black, and HTML-escapes each
        // piece before wrapping it. Index plus keyword length must not exceed the text length, or
        // substring throws. For example, index 2, text 13812 and keyword 81 give black 13, green
        // 81 and black 2.
        StringBuffer sb = new StringBuffer();
        // At index 0 there is no leading black piece.
        if (index == 0) {
            sb.append("<font color=green>");
            sb.append(TextUtils.htmlEncode(text.substring(index, keyword.length() + index)));
            sb.append("</font><font color=black>");
            sb.append(TextUtils.htmlEncode(text.substring(keyword.length() + index, text.length())));
            sb.append("</font>");
        } else {
            sb.append("<font color=black>");
            sb.append(TextUtils.htmlEncode(text.substring(0, index)));
            sb.append("</font><font color=green>");
            sb.append(TextUtils.htmlEncode(text.substring(index, keyword.length() + index)));
            sb.append("</font><font color=black>");
            sb.append(TextUtils.htmlEncode(text.substring(keyword.length() + index, text.length())));
            sb.append("</font>");
        }
        return sb.toString();
    }

    /**
     * 
     * <p>
     * Title: changeVisibitily
     * </p>
     * <p>
     * Description: 改变item底部菜单的状态
     * </p>
     *
     * @param v
     * @param position
     */
    public void changeVisibitily(View v, int position) {
        // If a different row was toggled before, its menu is collapsed first, so at most one menu
        // stays open.
        if (lastView != null) {
            if (lastPosition == position) {
                // do nothing
            } else {
                PerContactHolder lastholder = (PerContactHolder) lastView
                        .getTag();
                switch (lastholder.expandLayout.getVisibility()) {
                case View.VISIBLE:
                    lastholder.expandLayout.setVisibility(View.GONE);
                    lastVisibitily = View.GONE;
                    break;
                default:
                    break;
                }
            }
        }
        lastPosition = position;
        lastView = v;
        PerContactHolder nowholder = (PerContactHolder) v.getTag();
        // Toggles the tapped row and stores the result so getView can restore it when this
        // position is bound again.
        switch (nowholder.expandLayout.getVisibility()) {
        case View.VISIBLE:
            nowholder.expandLayout.setVisibility(View.GONE);
            lastVisibitily = View.GONE;
            break;
        case View.GONE:
            nowholder.expandLayout.setVisibility(View.VISIBLE);
            lastVisibitily = View.VISIBLE;
            break;
        default:
            break;
        }
    }

    public HashMap<String, Integer> getAlphaIndexer() {
        return alphaIndexer;
    }

    /*
     * （非 Javadoc）
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return list.size();
    }

    /*
     * （非 Javadoc）
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /*
     * （非 Javadoc）
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * （非 Javadoc）
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PerContactHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.personal_right_list_item_layout, null);
            holder = new PerContactHolder();
            holder.headImage = (RoundedImageView) convertView
                    .findViewById(R.id.contact_head);
            holder.imgNameText = (TextView) convertView
                    .findViewById(R.id.tv_img_name);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.contact_name);
            holder.idText = (TextView) convertView
                    .findViewById(R.id.contact_id);
            holder.typeText = (TextView) convertView.findViewById(R.id.ctype);
            holder.phoneText = (TextView) convertView
                    .findViewById(R.id.contact_phone);
            holder.pinyinText = (TextView) convertView
                    .findViewById(R.id.contact_pinyin);
            holder.expandLayout = convertView
                    .findViewById(R.id.item_expand_layout);
            holder.alphaText = ((TextView) convertView.findViewById(R.id.alpha));
            convertView.setTag(holder);
        } else {
            holder = (PerContactHolder) convertView.getTag();
        }
        PerContact contact = list.get(position);
        // A positive photo id means the contact may have a system photo; otherwise the letter
        // avatar is drawn straight away.
        long photo_contact_id = contact.getPhoto_contact_id();
        // The key "p_" + contact_id is used for both lookup and storage. A miss decodes the
        // contact photo here, in getView, and caches the bitmap. If decoding fails or returns
        // null, nothing is cached and the letter avatar is shown instead. The stream is closed in
        // every case.
        if (photo_contact_id > 0) {
            holder.imgNameText.setVisibility(View.GONE);
            long contact_id = contact.getContact_id();
            Bitmap bitmap = AvatarCache.getInstance().get("p_" + contact_id);
            if (bitmap != null) {
                holder.headImage.setImageBitmap(bitmap);
            } else {
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI,
                        contact.getContact_id());
                InputStream input = ContactsContract.Contacts
                        .openContactPhotoInputStream(resolver, uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds false, decodeStream returns the full bitmap rather than
                // only its size.
                options.inJustDecodeBounds = false;
                try {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                    if (bitmap != null) {
                        holder.headImage.setImageBitmap(bitmap);
                        AvatarCache.getInstance().put("p_" + contact_id, bitmap);
                    }
                } catch (OutOfMemoryError e) {
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
                if (bitmap == null) {
                    holder.imgNameText.setBackgroundResource(AvatarUtil
                            .getAvatarBackground(contact.getContact_phone()));
                    holder.imgNameText.setText(StringUtil.getShortName(contact
                            .getContact_name()));
                    holder.imgNameText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // The background resource comes from the phone number and the letters come from the
            // name.
            int color = AvatarUtil.getAvatarBackground(contact
                    .getContact_phone());
            holder.imgNameText.setBackgroundResource(color);
            holder.imgNameText.setText(StringUtil.getShortName(contact
                    .getContact_name()));
            holder.imgNameText.setVisibility(View.VISIBLE);
        }
        // The id and ctype are written as text into the row's views on every bind.
        holder.idText.setText(String.valueOf(contact.getContact_id()));
        // The type is set only by searchContact, and index is the match start within that one
        // field, so only the field that matched gets highlighting while the others show plain
        // text.
        if (contact.getType() == 1) {
            // 搜索命中姓名索引
            holder.nameText.setText(Html.fromHtml(onChangeTextViewColor(
                    contact.getIndex(), contact.getContact_name(), keyword)));
        } else {
            holder.nameText.setText(contact.getContact_name());
        }
        if (contact.getType() == 2) {
            // 搜索命中号码索引
            holder.phoneText.setText(Html.fromHtml(onChangeTextViewColor(
                    contact.getIndex(), contact.getContact_phone(), keyword)));
        } else {
            holder.phoneText.setText(contact.getContact_phone());
        }
        if (contact.getType() == 3) {
            // 搜索命中拼音索引
            holder.pinyinText.setText(Html.fromHtml(onChangeTextViewColor(
                    contact.getIndex(), contact.getPinyin(), keyword)));
        } else {
            if (sign) {
                holder.pinyinText.setText("");
            } else {
                holder.pinyinText.setText(contact.getPinyin());
            }
        }
        holder.typeText.setText(String.valueOf(contact.getCtype()));
        // Only the row at lastPosition gets the remembered visibility; every other row is
        // collapsed, so a recycled view does not carry an open menu into another row.
        if (lastPosition == position) {
            holder.expandLayout.setVisibility(lastVisibitily);
        } else {
            holder.expandLayout.setVisibility(View.GONE);
        }
        // 获取联系人姓名拼音的第一个字符
        String name_pinyin_first = StringUtil.getAlpha(contact
                .pinyin);
        // Position 0 is compared with a single space, so the first row shows its header unless its
        // letter is a space; for letters A, A, B, headers show at rows 0 and 2.
        String preChar = position - 1 >= 0 ? StringUtil
                .getAlpha(list.get(position - 1).pinyin) : " ";
        if (!preChar.equals(name_pinyin_first)) {
            holder.alphaText.setVisibility(View.VISIBLE);
            holder.alphaText.setText(name_pinyin_first);
        } else {
            holder.alphaText.setVisibility(View.GONE);
        }
        if (contact.getCtype() == 2) {
            // ctype为2的联系人不显示详情按钮
            holder.expandLayout.findViewById(R.id.item_btn_detail)
                    .setVisibility(View.GONE);
        } else {
            holder.expandLayout.findViewById(R.id.item_btn_detail)
                    .setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * 
     * <p>
     * Title: reloadAlphaIndex
     * </p>
     * <p>
     * Description: 重载索引
     * </p>
     *
     */
    public void reloadAlphaIndex() {
        // Only the first position of each letter is stored, so letters A, A, B give A to 0 and B
        // to 2. The method is public so a caller can rebuild the index after changing the list
        // itself.
        alphaIndexer.clear();
        for (int i = 0; i < list.size(); i++) {
            String name = StringUtil.getAlpha(list.get(i)
                    .pinyin);
            if (!alphaIndexer.containsKey(name)) {
                alphaIndexer.put(name, i);
            }
        }
    }

    /**
     * 
     * <p>
     * Title: searchContact
     * </p>
     * <p>
     * Description:联系人搜索展示map
     * </p>
     *
     * @param contact_list
     *            原始list
     * @param keyword
     *            关键字
     */
    public void searchContact(List<PerContact> contact_list, String keyword) {
        // The keyword is upper-cased once; names and phones are searched as they are, while pinyin
        // is upper-cased, so pinyin matches ignore letter case.
        this.keyword = keyword.toUpperCase();
        // contact_list is read after the adapter's own list is cleared, so the two must be
        // separate list objects.
        list.clear();
        for (int i = 0; i < contact_list.size(); i++) {
            // Only the first matching field counts, in the order name, phone, pinyin, and the
            // stored index is its first occurrence. Contacts that match no field are left out, and
            // name, phone and pinyin must be non-null.
            PerContact contact = contact_list.get(i);
            String name = contact.getContact_name();
            String phone = contact.getContact_phone();
            String pinyin = contact.getPinyin().toUpperCase();
            // 联系人姓名匹配关键字
            if (name.contains(this.keyword)) {
                contact.setType(1);
                contact.setIndex(name.indexOf(this.keyword));
                list.add(contact);
            }// 联系人号码匹配关键字
            else if (phone.contains(this.keyword)) {
                contact.setType(2);
                contact.setIndex(phone.indexOf(this.keyword));
                list.add(contact);
            }// 联系人姓名拼音匹配关键字
            else if (pinyin.contains(this.keyword)) {
                contact.setType(3);
                contact.setIndex(pinyin.indexOf(this.keyword));
                list.add(contact);
            }
        }
        // The index is rebuilt for the filtered rows before the view is told to re-bind.
        reloadAlphaIndex();
        notifyDataSetChanged();
    }

    public void setLastVisibitily() {
        // Only the remembered visibility is reset and lastPosition stays, so that row renders
        // collapsed on its next bind.
        lastVisibitily = View.GONE;
    }

    /**
     * A holder cached on each row's tag; changeVisibitily reads expandLayout through it, so only
     * views built by getView can be passed there.
     */
    static final class PerContactHolder {
        RoundedImageView headImage; // 联系人头像
        TextView imgNameText; // 头像
        TextView nameText; // 联系人姓名
        TextView idText;
        TextView typeText;
        TextView phoneText; // 联系人号码
        TextView pinyinText; // 联系人姓名拼音
        View expandLayout; // items底部的菜单图标
        TextView alphaText;
    }
}

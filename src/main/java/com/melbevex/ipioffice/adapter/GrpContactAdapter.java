/*
 * Shows enterprise contacts in a holder-based list. Its public list is rewritten in place by
 * searchContact. While a search string is set, name and phone are highlighted, and a phone shows
 * only for the user's own entry or when viewLev reaches the contact's open level. At most one row
 * shows the action bar, tracked by lastPosition and toggled by changeVisibitily, which also hides
 * the message button for partner contacts.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业通讯录联系人列表: 头像、姓名、职务、电话，点击后展开电话/短信/消息/详情操作栏(同时只展开一行)。
 * 电话只对查看级别不低于联系人公开级别的人(和本人)显示。
 */
public class GrpContactAdapter extends BaseAdapter {

    private Context context;
    private MainApplication app;
    /**
     * The viewer's level, compared with each contact's open level for phone display and phone
     * search; notifyViewLev replaces it without redrawing.
     */
    private int viewLev;
    public List<GrpContact> list;
    public String str;// 检索字符
    public String oldSearchStr;// 上次的检索字符
    public int lastPosition = -1;// 展开操作栏的行
    private boolean partner;// 展开行是否为企联联系人(不能发应用内消息)

    public GrpContactAdapter(Context context, List<GrpContact> list, int viewLev) {
        this.context = context;
        this.list = list;
        this.viewLev = viewLev;
        app = (MainApplication) context.getApplicationContext();
    }

    public void notifyViewLev(int viewLev) {
        this.viewLev = viewLev;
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
        ContactViewHolder holder;
        if (convertView == null) {
            holder = new ContactViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grp_contact, parent, false);
            holder.photo = (RoundedImageView) convertView.findViewById(R.id.personPhonePhoto);
            holder.imgName = (TextView) convertView.findViewById(R.id.tv_img_name);
            holder.name = (TextView) convertView.findViewById(R.id.personPhoneName);
            holder.position = (TextView) convertView.findViewById(R.id.personNick);
            holder.phone = (TextView) convertView.findViewById(R.id.personCallNum);
            holder.contactId = (TextView) convertView.findViewById(R.id.contact_id);
            holder.deptId = (TextView) convertView.findViewById(R.id.dept_id);
            holder.expandLayout = convertView.findViewById(R.id.item_expand_layout);
            holder.commitButton = convertView.findViewById(R.id.item_btn_commit);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        GrpContact contact = list.get(position);
        // Highlighting applies only while str is non-empty.
        boolean searching = StringUtil.isNotEmpty(str);
        holder.name.setText(searching ? StringUtil.highlight(contact.getName(), null, str, null, 3) : contact.getName());
        holder.phone.setText(searching ? StringUtil.highlight(contact.getPhone(), null, str, null, 3) : contact.getPhone());
        // Example: at viewLev 2, contacts with open level 0 to 2 show their phone; the user's own
        // row always shows it.
        holder.phone.setVisibility(MainApplication.contactId == contact.get_id() || viewLev >= contact.getOpenLev()
                ? View.VISIBLE : View.GONE);
        holder.position.setText(contact.getPosition());
        // Both ids are written into the row's text views, so code holding only the row can read
        // them back.
        holder.contactId.setText(String.valueOf(contact.get_id()));
        holder.deptId.setText(String.valueOf(contact.getDept_id()));
        AvatarLoader.loadAvatar(app, contact.get_id(), contact.getPhone(), holder.photo, holder.imgName, contact.getName(), 45);
        // Recycled rows are reset from lastPosition, so after scrolling only the expanded row
        // keeps its bar.
        holder.expandLayout.setVisibility(position == lastPosition ? View.VISIBLE : View.GONE);
        // The single partner flag from the last toggle is applied to every row's commit button.
        holder.commitButton.setVisibility(partner ? View.GONE : View.VISIBLE);
        return convertView;
    }

    /**
     * 展开或收起点击行的操作栏，展开时收起之前展开的行
     *
     * @param isPartner 企联联系人没有"消息"按钮
     */
    public void changeVisibitily(View view, int position, boolean isPartner) {
        partner = isPartner;
        // Clicking the expanded row again collapses it to -1; clicking another row moves the
        // expansion there.
        lastPosition = position == lastPosition ? -1 : position;
        // The clicked view changes at once, and notifyDataSetChanged then redraws the rest, which
        // collapses the previously expanded row.
        view.findViewById(R.id.item_expand_layout).setVisibility(lastPosition == position ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.item_btn_commit).setVisibility(isPartner ? View.GONE : View.VISIBLE);
        notifyDataSetChanged();
    }

    /**
     * 快捷检索: 按姓名、电话(有查看权限时)、拼音首字母、全拼和拼音数字键匹配，结果填入 list，
     * 全拼完全一致的排在最前。输入是在上次输入后追加时，只在上次结果中检索。
     */
    public void searchContact(List<GrpContact> allContacts, String searchStr) {
        // When the new text extends the last one, only the current results are scanned, for
        // example "zh" then "zha". They are copied first because list is cleared below. Otherwise
        // allContacts is scanned.
        List<GrpContact> source = StringUtil.isNotEmpty(oldSearchStr) && searchStr.startsWith(oldSearchStr)
                ? new ArrayList<GrpContact>(list) : allContacts;
        str = searchStr;
        oldSearchStr = searchStr;
        String upper = searchStr.toUpperCase();
        list.clear();
        for (GrpContact contact : source) {
            // An exact full-pinyin match, ignoring case and outer spaces, is put at the front, so
            // exact hits end up in reverse order of discovery.
            if (contact.fullNamePy != null && contact.fullNamePy.trim().equalsIgnoreCase(searchStr.trim())) {
                list.add(0, contact);
            } else if (contact.getName().contains(searchStr)
                    || (contact.getPhone().contains(searchStr) && viewLev >= contact.getOpenLev())
                    || contact.firstNamePy.contains(upper)
                    || (contact.fullNamePy != null && contact.fullNamePy.toUpperCase().contains(upper))
                    || contact.firstNameToNumber.contains(searchStr)
                    || (contact.fullNameToNumber != null && contact.fullNameToNumber.contains(searchStr))) {
                // Other matches keep their source order. Pinyin is matched against the upper-cased
                // input, and the numeric forms against the raw input.
                list.add(contact);
            }
        }
        // Positions have changed, so any expansion is cleared.
        lastPosition = -1;
        notifyDataSetChanged();
    }

    class ContactViewHolder {
        RoundedImageView photo;
        TextView imgName;
        TextView name;
        TextView position;
        TextView phone;
        TextView contactId;
        TextView deptId;
        View expandLayout;
        View commitButton;
    }
}

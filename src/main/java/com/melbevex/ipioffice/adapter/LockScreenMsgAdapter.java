package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.List;

/**
 * Lock-screen list of recent conversations. It reads the caller's list directly and keeps the
 * reference, not a copy.
 */
public class LockScreenMsgAdapter extends BaseAdapter {
    private List<Recent> list;
    private Context context;
    private MainApplication app;
    private MsgDao msgDao;

    public LockScreenMsgAdapter(Context context, List<Recent> list, MsgDao msgDao) {
        this.context = context;
        this.list = list;
        this.app = (MainApplication) context.getApplicationContext();
        this.msgDao = msgDao;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LockScreenViewHolder holder = null;
        if (convertView == null) {
            holder = new LockScreenViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_lock_screen_msg, null);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.countView = (TextView) convertView.findViewById(R.id.tv_count);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (LockScreenViewHolder) convertView.getTag();
        }
        final Recent recent = list.get(position);

        // An empty name is filled with the app's user name, both on the model and in msgDao.
        // Binding a row can therefore write to the store, and it does so every time a row with an
        // empty name is shown.
        if (StringUtil.isEmpty(recent.getName())) {
            recent.setName(app.getUserName());
            msgDao.updateName(recent.getUid(), app.getUserName());
        }
        holder.nameView.setText(recent.getName());
        String showDateTime = StringUtil.getTitleTime(recent.getDate());
        holder.timeView.setText(showDateTime);

        // Counts below 100 are shown as numbers, and 0 shows as "0". A count of 100 or more shows
        // "99+".
        if (recent.getRead() < 100) {
            holder.countView.setText(recent.getRead() + "");
        } else {
            holder.countView.setText("99+");
        }

        String thisChatContent = recent.getContent();
        // For uid -2, parsed content starting with "@" is shown without that first character, e.g.
        // "@hello" becomes "hello". Emoji parsing runs twice on this path.
        if (recent.getUid() == -2 && EmojiLoader.parseEmoji(context, thisChatContent).startsWith("@")) {
            String tmpContent = EmojiLoader.parseEmoji(context, thisChatContent);
            tmpContent = tmpContent.substring(1);  // 去掉@符号
            holder.contentView.setText(tmpContent);
        } else {
            holder.contentView.setText(EmojiLoader.parseEmoji(context, thisChatContent));
        }
        return convertView;
    }

    private final class LockScreenViewHolder {
        TextView timeView;
        TextView nameView;
        TextView countView;
        TextView contentView;
    }
}

package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.sync.ContactPhotoRequest;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.AvatarCache;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.NineGridImageView;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.List;

/**
 * Main conversation list. Each row shows one Recent with a name, time, badge or draft marker, and
 * an icon chosen by conversation kind. Avatar downloads are queued through manager, and their
 * results come back in HeadLoadCallback.
 */
public class MsgAdapter extends BaseAdapter {
    private List<Recent> list;
    private Context mContext;
    private LayoutInflater mInflater;
    private Handler handler;
    private MsgDao msgDao;
    private MainApplication app;
    private ContactPhotoRequest manager; // 异步获取头像管理对象
    private NetTask callback; // 异步获取头像回调方法
    private AvatarBinder<Long> mAdapter; //NineGridImageView的适配器

    public MsgAdapter(Context mContext, List<Recent> list, MsgDao msgDao) {
        this.mContext = mContext;
        this.list = list;
        this.mInflater = LayoutInflater.from(this.mContext);
        this.handler = new Handler();
        this.msgDao = msgDao;
        this.app = (MainApplication) mContext.getApplicationContext();
        manager = new ContactPhotoRequest(app, null);
        callback = new HeadLoadCallback();

        // Binds one nine-grid cell per contact id, each cell being a TextView. A cached avatar
        // becomes a round background with no text. Otherwise the contact's grid name is drawn on a
        // colour chosen from the phone number, and positions 0 to 4 get an extra 4dp of top
        // padding.
        mAdapter = new AvatarBinder<Long>() {
            @Override
            public void bindView(Context context, View view, Long contactId, int position) {
                TextView imgText = (TextView) view;
                Bitmap head = app.getBitmapFromMemCache(contactId);
                if (head == null) {
                    GrpContact grpContact = app.getGrpContactDao().getContactById(contactId);
                    if (grpContact == null) {
                        imgText.setText("");
                        return;
                    }
                    String phone = grpContact.getPhone();
                    imgText.setText(StringUtil.getShortName(grpContact.getName()));
                    imgText.setGravity(Gravity.CENTER);
                    if (position <= 4)
                        imgText.setPadding(0, DensityUtil.dpToPx(context, 4), 0, 0);
                    imgText.setTextColor(context.getResources().getColor(R.color.white));
                    imgText.setBackgroundResource(AvatarUtil.getAvatarBackground(phone));
                    imgText.setTextSize(9f);
                } else {
                    imgText.setBackgroundDrawable(new BitmapDrawable(AvatarUtil.toRoundBitmap(head)));
                    imgText.setText("");
                }
            }
        };
    }

    /**
     * All queued downloads report to the one shared callback, which matches results to rows by
     * contact id.
     */
    private void getPhoto(long contactId) {
        manager.queuePhotoDownload(contactId, callback);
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

    /**
     * Returns the live list, not a copy.
     */
    public List<Recent> getList() {
        return list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MsgViewHolder holder = null;
        if (convertView == null) {
            holder = new MsgViewHolder();
            convertView = mInflater.inflate(R.layout.msg_item, null);
            holder.iconView = (RoundedImageView) convertView.findViewById(R.id.msg_icon);
            holder.imgNameView = (TextView) convertView.findViewById(R.id.tv_img_name);
            holder.nineGridView = (NineGridImageView) convertView.findViewById(R.id.img_nine);
            holder.dateView = (TextView) convertView.findViewById(R.id.msg_date);
            holder.receiverView = (TextView) convertView.findViewById(R.id.msg_receiver);
            holder.contentView = (TextView) convertView.findViewById(R.id.msg_content);
            holder.readView = (TextView) convertView.findViewById(R.id.msg_read);
            holder.newMsgView = (ImageView) convertView.findViewById(R.id.iv_new_msg);
            holder.draftView = (TextView) convertView.findViewById(R.id.msg_draft);
            holder.draftContentView = (TextView) convertView.findViewById(R.id.msg_content_draft);
            convertView.setTag(holder);
        } else {
            holder = (MsgViewHolder) convertView.getTag();
        }
        holder.iconView.setTag(null);
        final Recent recent = list.get(position);

        // An empty name is filled with the app's user name and written back through msgDao, so
        // binding a row can update the store.
        if (StringUtil.isEmpty(recent.getName())) {
            recent.setName(app.getUserName());
            msgDao.updateName(recent.getUid(), app.getUserName());
        }
        if (StringUtil.isNotEmpty(recent.getName())) {
            holder.receiverView.setText(recent.getName().trim());
        }
        // formatRecentTime is tried first, then formatRecentDate if that is empty. formatShowTime
        // runs only on a non-empty result, so the date view may be set to an empty string.
        String showDateTime = StringUtil.formatRecentTime(recent.getDate());
        if (StringUtil.isEmpty(showDateTime)) {
            showDateTime = StringUtil.formatRecentDate(recent.getDate());
        }
        if (StringUtil.isNotEmpty(showDateTime)) {
            showDateTime = StringUtil.formatShowTime(showDateTime);
        }
        holder.dateView.setText(showDateTime);
        String thisChatContent = recent.getContent();
        String tmpContent;
        // For uid -2, parsed content starting with "@" loses that first character, e.g. "@hello"
        // becomes "hello".
        if (recent.getUid() == -2 && EmojiLoader.parseEmoji(mContext, thisChatContent).startsWith("@")) {
            tmpContent = EmojiLoader.parseEmoji(mContext, thisChatContent);
            tmpContent = tmpContent.substring(1);  // 去掉@符号
        } else {
            tmpContent = EmojiLoader.parseEmoji(mContext, thisChatContent);
        }
        // A read value of -1 marks a draft: both badges are hidden. Uid -1 still shows its text as
        // normal content. Any other uid shows the draft label and the draft text instead.
        if (recent.getRead() == -1) {
            holder.readView.setVisibility(View.GONE);
            holder.newMsgView.setVisibility(View.GONE);
            if (recent.getUid() != -1) {
                holder.contentView.setVisibility(View.GONE);
                holder.draftView.setVisibility(View.VISIBLE);
                holder.draftContentView.setVisibility(View.VISIBLE);
                holder.draftContentView.setText(tmpContent);
            } else {
                holder.draftView.setVisibility(View.GONE);
                holder.draftContentView.setVisibility(View.GONE);
                holder.contentView.setVisibility(View.VISIBLE);
                holder.contentView.setText(tmpContent);
            }
        } else {
            // Uids of -6 and below never show a number. Any positive unread count shows only the
            // new-message mark.
            if (recent.getUid() <= -6) {
                holder.readView.setVisibility(View.GONE);
                if (recent.getRead() > 0) {
                    holder.newMsgView.setVisibility(View.VISIBLE);
                } else {
                    holder.newMsgView.setVisibility(View.GONE);
                }
            } else {
                if ((recent.getUid() == -2 || recent.getUid() == -3)
                        && recent.getImpFlag() == 1) {
                    holder.contentView.setTextColor(mContext.getResources().getColor(R.color.exit));
                } else {
                    holder.contentView.setTextColor(mContext.getResources().getColor(R.color.all_subhead_outline_background));
                }
                holder.newMsgView.setVisibility(View.GONE);
                // Badge rules: below 1 it is hidden, 1 to 99 shows the number, and 100 or more
                // shows "99+".
                if (recent.getRead() < 1) {
                    holder.readView.setVisibility(View.GONE);
                } else if (recent.getRead() < 100) {
                    holder.readView.setVisibility(View.VISIBLE);
                    holder.readView.setText(recent.getRead() + "");
                } else {
                    holder.readView.setVisibility(View.VISIBLE);
                    holder.readView.setText("99+");
                }
            }
            // All three content views get their visibility set because rows are reused.
            holder.draftView.setVisibility(View.GONE);
            holder.draftContentView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(tmpContent);
        }

        // The conversation is read from msgDao on every bind. A non-net-group conversation whose
        // id contains "_" takes the single-contact avatar path.
        TranObject conversation = msgDao.getTranObject(recent.getUid());
        if (conversation != null && conversation.getIsNetGroup() == 0 && conversation.getConversationId().contains("_")) {
            holder.nineGridView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            // members is a comma-separated list of kind_id entries. With two entries, the one that
            // is not "3_" plus the own contactId gives the peer. With one entry, its part after
            // the first "_" is used. For example, "3_12,3_45" with own id 12 gives cid 45.
            if (recent.getHead() == null) {
                String memberIds = recent.getMembers();
                String[] contactData = memberIds.split(",");
                String cid = null;
                if (contactData == null) {  // 一个成员聊过天的一对一群聊
                    if (recent.isSingle()) {
                        contactData = recent.getMembers().split("_", 2);
                        cid = contactData[1];
                        recent.setCid(Long.parseLong(cid));
                    }
                } else if (contactData.length == 2) {
                    for (int i = 0; i < contactData.length; i++) {
                        String checkData = "3" + "_" + MainApplication.contactId;
                        if (!contactData[i].equals(checkData)) {
                            contactData = contactData[i].split("_", 2);
                            cid = contactData[1];
                            recent.setCid(Long.parseLong(cid));
                            break;
                        }
                    }
                } else if (contactData.length == 1) {
                    contactData = contactData[0].split("_");
                    cid = contactData[1];
                    recent.setCid(Long.parseLong(cid));
                }
                // A photo download is queued unless the stored photo state is kindFirst. This
                // check runs on every bind.
                if (msgDao.getPhotoState(cid) != DefaultResources.kindFirst) {
                    getPhoto(recent.getCid());
                }
                // The memory cache is tried first. On a miss, a new ContactAvatarLoader thread is
                // started for this bind.
                if (cid != null) {
                    Bitmap head = app.getBitmapFromMemCache(Long.parseLong(cid));  //如果缓存里有头像直接用，不查数据库了
                    if (head == null) {
                        holder.iconView.setTag(Long.parseLong(cid));
                        new ContactAvatarLoader(holder.iconView, holder.imgNameView, Long.parseLong(cid), recent.getName()).start();
                    } else {
                        holder.iconView.setImageBitmap(head);
                        holder.imgNameView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Uses a head already attached to the Recent by HeadLoadCallback.
                holder.iconView.setImageBitmap(recent.getHead());
                holder.imgNameView.setVisibility(View.GONE);
            }
        } else {
            holder.imgNameView.setVisibility(View.GONE);
            // Negative uids get a fixed icon from AppHelper. A result of 0 leaves the image view
            // unchanged.
            if (recent.getUid() < 0) {
                holder.nineGridView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                int defaultIcon = AppHelper.getMsgIcon(recent.getUid());
                if (defaultIcon != 0) {
                    holder.iconView.setImageResource(defaultIcon);
                }
            } else if (conversation != null && conversation.getIsNetGroup() == 1) {
                holder.nineGridView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(AvatarUtil.getGroupIcon(Long.parseLong(conversation.getConversationId())));
            } else { // 显示成员头像九宫格
                // Otherwise a nine-grid of member avatars is shown from getIdList. A download is
                // queued for each member whose photo state is not kindFirst.
                holder.nineGridView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
                holder.nineGridView.setAdapter(mAdapter);
                holder.nineGridView.setImagesData(recent.getIdList());
                for (int i = 0; i < recent.getIdList().size(); i++) {
                    long cId = recent.getIdList().get(i);
                    if (msgDao.getPhotoState(String.valueOf(cId)) != DefaultResources.kindFirst) {
                        getPhoto(cId);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Replaces the list reference and redraws. HeadLoadCallback searches the new list from then
     * on.
     */
    public void updateList(List<Recent> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Acts only on result 1, where the data is the photo bytes and the param is the contact id.
     * Only the first Recent with a matching cid gets the head. The decoded bitmap is also cached
     * in AvatarCache under the id as a string.
     */
    class HeadLoadCallback extends NetTask {
        @Override
        public void run() {
            if (getResult() == 1) {
                byte[] photo = (byte[]) getData();
                long mContactId = (long) getParam();
                for (int i = 0; i < list.size(); i++) {
                    Recent recent = list.get(i);
                    if (recent.getCid() == mContactId) {
                        recent.setHead(AvatarUtil.toBitmap(photo));
                        AvatarCache.getInstance().put(String.valueOf(recent.getCid()), BitmapFactory.decodeByteArray(photo, 0, photo.length));
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    private final class MsgViewHolder {
        RoundedImageView iconView;
        TextView imgNameView;
        NineGridImageView nineGridView;
        TextView dateView;
        TextView receiverView;
        TextView contentView;
        TextView readView;
        ImageView newMsgView;
        TextView draftView;
        TextView draftContentView;
    }

    /**
     * Reads the cache and avatar key off the main thread, then posts the view update through
     * handler. That handler belongs to the thread that built the adapter. A cache miss shows the
     * name's avatar text on a background chosen by avatarKey.
     */
    class ContactAvatarLoader extends Thread {
        private RoundedImageView avatarView;
        private TextView nameView;
        private long contactId;
        private String contactName;
        private String avatarKey;

        public ContactAvatarLoader(RoundedImageView avatarView, TextView nameView, long contactId, String contactName) {
            this.avatarView = avatarView;
            this.nameView = nameView;
            this.contactId = contactId;
            this.contactName = contactName;
        }

        @Override
        public void run() {
            final Bitmap bitmap = app.getBitmapFromMemCache(contactId);
            if (bitmap == null) {
                avatarKey = app.getGrpContactDao().getPhoneById(contactId);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!Long.valueOf(contactId).equals(avatarView.getTag())) {
                        return;
                    }
                    if (bitmap != null) {
                        avatarView.setImageBitmap(bitmap);
                        nameView.setVisibility(View.GONE);
                    } else {
                        nameView.setVisibility(View.VISIBLE);
                        nameView.setText(StringUtil.getShortName(contactName));
                        nameView.setBackgroundResource(AvatarUtil.getAvatarBackground(avatarKey));
                    }
                }
            });
        }
    }
}

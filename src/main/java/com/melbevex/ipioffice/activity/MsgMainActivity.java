/*
 * Shows the user's recent conversations as a swipeable list and keeps that list in step with the
 * local message store and with app broadcasts. initData loads the rows from MsgDao, sorts them by
 * date and then by pin time, and hands the same `recents` list to MsgAdapter. After that, the
 * swipe menu, the item clicks and the broadcast receiver all change `recents` in place and then
 * tell the adapter to redraw. The swipe menu pins, unpins or deletes a conversation. Tapping a row
 * opens a chat, or for negative uids opens a built-in system screen. Pull-to-refresh runs a
 * network status check on a background thread, and the result shows or hides the top status bar.
 */
package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgAdapter;
import com.melbevex.ipioffice.backup.MsgSearchView;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.ConfirmDialog.ConfirmListener;
import com.melbevex.ipioffice.dialog.MessageDialog;
import com.melbevex.ipioffice.dialog.MessageDialog.MessageListener;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.SystemMsgDao;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SystemMsg;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.RecipientUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RefreshableView;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenu;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuCreator;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuItem;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuListView;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuView;
import com.melbevex.txl.protocol.message.im.ConversationTopReq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat", "ResourceAsColor"})
@SuppressWarnings("unchecked")
public class MsgMainActivity extends Activity implements OnClickListener {

    private MainApplication app;
    private View popupView;
    private MessageDialog memberLimitDialog;
    private PopupWindow popupWindow;
    private Context context;
    // Never reassigned in this class. It is passed to deleteConversation and also decides whether
    // the conversation's cache directory is deleted.
    private boolean deleteLocal = true;
    private SwipeMenuListView listView;
    private ImageView addButton;
    private MsgAdapter adapter;
    // The same list object is given to MsgAdapter in initData, so code changes it with clear,
    // addAll and remove rather than assigning a new list. It is null until initData runs.
    private List<Recent> recents = null;
    // Scratch list used when the rows are re-read after a pin toggle; it is emptied once its
    // contents are copied into `recents`.
    private List<Recent> tempRecents;
    private MsgDao conversationDao;
    private SystemMsgDao systemMsgManager;
    private MsgBroadcastReceiver flushReceiver;
    private IntentFilter intentFilter;
    // Static, so closeSearchPopup can release it without an activity reference; each search click
    // replaces it with a new view.
    private static MsgSearchView searchPopup;
    private RefreshableView refreshableView;
    private RelativeLayout topStatusLayout;
    // 2 means the top status bar is shown and 3 means it is hidden. It is set by StatusCheckTask
    // and by the flush_top_status broadcast, and pull-to-refresh only starts a status check while
    // it is 2.
    private int topStatusType;
    private RelativeLayout noMsgLayout;
    // Copied from MainApplication.contactId in initData; the receiver's reload paths read that
    // static field again instead of this copy.
    private long contactId;

    // Does nothing when no search view exists; otherwise it releases the view and drops the static
    // reference.
    public static void closeSearchPopup() {
        if (null != searchPopup) {
            searchPopup.release();
            searchPopup = null;
        }
    }

    // Only 2 (show) and 3 (hide) change the bar; any other type leaves its visibility as it is.
    private void setTopStatusVisibility(int type) {
        switch (type) {
            case 3:
                topStatusLayout.setVisibility(View.GONE);
                break;
            case 2:
                topStatusLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    // Result handler for the ExtInfoRequest started by refreshMsgList. Progress 100 with result 1
    // sets temp status 1, hides the bar and reconnects the WebSocket. An unfinished request and
    // any other result both set current status 0 and show the bar.
    class StatusCheckTask extends NetTask {

        @Override
        public void run() {
            if (getProgress() == 100) {
                if (getResult() == 1) {
                    app.setTempStatus((short) 1);
                    topStatusType = 3;
                    setTopStatusVisibility(3);
                    WebSocketManager.getInstance().connect();
                } else {
                    app.setCurrStatus(0);
                    topStatusType = 2;
                    setTopStatusVisibility(2);
                }
            } else {
                app.setCurrStatus(0);
                topStatusType = 2;
                setTopStatusVisibility(2);
            }
        }
    }
    // Updates only the first row whose uid matches; when none matches, nothing is redrawn.
    private void updateReadCount(int uid, int read) {
        for (int i = 0; i < recents.size(); i++) {
            Recent recent = recents.get(i);
            if (recent.getUid() == uid) {
                recent.setRead(read);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }


    // Merges an incoming Recent into the list. A matching row has its type, content, date and
    // importance flag overwritten and is taken out of the list unless it is already at index 0.
    // Without a match the incoming object itself becomes the row. A null recent returns before any
    // redraw.
    private void flushRecent(Recent recent, int type) {
        if (recent == null) {
            return;
        }
        boolean isFirstElement = false;
        Recent existRecent = null;
        for (int i = 0; i < recents.size(); i++) {
            if (recents.get(i).getUid() == recent.getUid()) {
                if (i == 0) {
                    isFirstElement = true;
                    existRecent = recents.get(i);
                } else {
                    existRecent = recents.remove(i);
                }
                existRecent.setType(recent.getType());
                existRecent.setContent(recent.getContent());
                existRecent.setDate(recent.getDate());
                existRecent.setImpFlag(recent.getImpFlag());
                break;
            }
        }
        // 如果聊天列表中获得不到指定recent
        if (existRecent == null) {
            // With non-empty members, the row counts as single only when the whole members string
            // matches "3_" plus digits: "3_42" gives true, "3_42,3_7" gives false. The member
            // string is also parsed into an id list.
            if (!StringUtil.isNotEmpty(recent.getMembers())) {
                existRecent = recent;
            } else {
                Pattern p = Pattern.compile("(3_)\\d+");
                Matcher m = p.matcher(recent.getMembers());
                recent.setSingle(m.matches());
                existRecent = recent;
                existRecent.setIdList(RecipientUtil.parseIdList(recent.getMembers()));
            }
        }
        // Types -2 and 1 both set read to 0, and -1 sets read to -1. Type 0 turns -1 into 1 and
        // otherwise copies the incoming read value. Any other type keeps the row's current value.
        switch (type) {
            case -1:
                existRecent.setRead(-1);
                break;
            case -2:
                existRecent.setRead(0);
                break;
            case 1:
                existRecent.setRead(0);
                break;
            case 0:
                if (existRecent.getRead() == -1) {
                    existRecent.setRead(1);
                } else {
                    existRecent.setRead(recent.getRead());
                }
                break;
        }
        // A row already at the head stays there without re-sorting. Other rows are inserted at 0
        // and sorted by date, then by top time. Collections.sort is stable, so the second sort
        // puts pinned rows first and keeps the newest-first order within equal top times.
        if (!isFirstElement) {
            recents.add(0, existRecent);
            sortByDate(recents);
            sortByTopTime(recents);
        }
        adapter.notifyDataSetChanged();
    }

    //置顶会话
    public static void setConversationTop(String conversationId,int topType) {
        // Sends a pin request over the WebSocket: command 324, the next sequence number, the
        // conversation id and topType, serialized with Gson. The callers pass 1 to pin and 0 to
        // unpin. No local state is changed here.
        ConversationTopReq topReq = new ConversationTopReq();
        topReq.setCmd(324);
        topReq.setSeq(SeqGenerator.getInstance().nextSeq());
        topReq.setConversationId(conversationId);
        topReq.setTopType(topType);
        WebSocketManager.getInstance().sendText(new Gson().toJson(topReq));
    }

    // Sorts rows newest first by their date string parsed as a long. A 12-character date gets the
    // prefix "20" so it has the same digit count as 14-character dates and compares numerically
    // with them. Any exception, such as a null or non-numeric date, makes the pair compare as
    // equal.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sortByDate(List<Recent> recents) {
        Collections.sort(recents, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareRecent(((Recent) lhs), ((Recent) rhs));
            }

            public int compareRecent(Recent lhs, Recent rhs) {
                int result = 0;
                try {
                    long time1;
                    long time2;

                    if (lhs.getDate().length() == 12) {
                        time1 = Long.valueOf("20" + lhs.getDate());
                    } else {
                        time1 = Long.valueOf(lhs.getDate());
                    }
                    if (rhs.getDate().length() == 12) {
                        time2 = Long.valueOf("20" + rhs.getDate());
                    } else {
                        time2 = Long.valueOf(rhs.getDate());
                    }
                    if (time2 > time1) {
                        result = 1;
                    } else if (time2 < time1) {
                        result = -1;
                    }
                } catch (Exception e) {
                }
                return result;
            }
        });
    }

    // Returns true when the DAO holds no TranObject for the uid or its isNetGroup flag is 1.
    // Unknown conversations therefore skip the member-limit check in onItemClick.
    private boolean isNetGroup(Recent recent) {
        TranObject targetGroup = conversationDao.getTranObject(recent.getUid());
        return targetGroup == null || targetGroup.getIsNetGroup() == 1;
    }

    // Needs initData to have run first, because it uses context, the DAO, `recents` and the
    // adapter.
    private void initViews() {
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
        searchLayout.setOnClickListener(this);
        ImageView searchButton = (ImageView) findViewById(R.id.iv_search);
        searchButton.setOnClickListener(this);
        addButton = (ImageView) findViewById(R.id.img_add);
        addButton.setOnClickListener(this);
        listView = (SwipeMenuListView) findViewById(R.id.listView);
        topStatusLayout = (RelativeLayout) findViewById(R.id.rl_top_status);
        // Each row gets two items: index 0 is the pin item titled "置顶" and index 1 is the delete
        // item. These indexes match the switch in onMenuItemClick. Both items are 90dp wide,
        // converted to pixels by dpToPx.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem sticky = new SwipeMenuItem(context);
                sticky.setBackground(new ColorDrawable(Color.rgb(226, 235, 249)));
                sticky.setWidth(dpToPx(90));
                sticky.setTitle("置顶");
                sticky.setTitleSize(16);
                sticky.setTitleColor(Color.parseColor("#707E94"));
                menu.addMenuItem(sticky);
                SwipeMenuItem delete = new SwipeMenuItem(context);
                delete.setBackground(new ColorDrawable(Color.rgb(251, 103, 103)));
                delete.setWidth(dpToPx(90));
                delete.setTitle("删除");
                delete.setTitleSize(16);
                delete.setTitleColor(Color.parseColor("#ffffff"));
                menu.addMenuItem(delete);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(SwipeMenuView view, final int position, SwipeMenu menu, int index) {
                // The position indexes `recents` directly, because the adapter was built over this
                // same list.
                final Recent recent = recents.get(position);
                switch (index) {
                    case 0:
                        //设置置顶或取消置顶
                        String conversationId = conversationDao.getConversationId(recent.getUid());
                        // The action depends on the text shown on the tapped item. "置顶" pins the
                        // row with the current millisecond time as its top time. Any other text
                        // unpins it by storing "0".
                        if(view.getTextView().getText().toString().equals("置顶")){
                            long time = System.currentTimeMillis();
                            conversationDao.updateTopTime(recent.getUid(),String.valueOf(time));
                            setConversationTop(conversationId,1);
                        }else {
                            conversationDao.updateTopTime(recent.getUid(),"0");
                            tempRecents = conversationDao.getRecentList(contactId);
                            setConversationTop(conversationId,0);
                        }
                        // Re-reads every row from the DAO and sorts only by top time, so rows with
                        // equal top times keep the DAO's order. The result is copied into the
                        // adapter's list.
                        tempRecents = conversationDao.getRecentList(contactId);
                        sortByTopTime(tempRecents);
                        recents.clear();
                        recents.addAll(tempRecents);
                        tempRecents.clear();
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                        break;
                    case 1:
                        // File state 1 blocks the delete and shows a toast. State 2 asks for
                        // confirmation first. Any other value deletes at once, with the same steps
                        // as the confirm path.
                        int result = conversationDao.getFileState(recent.getUid());
                        if (result == 1) {
                            Toast.makeText(context, "有文件正在处理，不能删除", Toast.LENGTH_SHORT).show();
                            return false;
                        } else if (result == 2) {
                            final ConfirmDialog dialog = new ConfirmDialog(context, "有文件未处理完成，删除会话可能会造成处理失败", "确定",
                                    "取消");
                            dialog.show();
                            dialog.setCancelable(false);
                            dialog.setConfirmListener(new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    dialog.dismiss();
                                    // 删除会话列表中指定的记录
                                    recents.remove(position);
                                    // A positive unread count is cleared before the conversation
                                    // is removed.
                                    if (recent.getRead() > 0) {
                                        conversationDao.setUnreadCount(recent.getUid(), 0);
                                    }
                                    if (deleteLocal) {
                                        // The conversation id for the cache path is read here,
                                        // before deleteConversation runs.
                                        CacheDirUtil.getInstance().deleteConversationCache(context, conversationDao.getConversationId(recent.getUid()));
                                    }
                                    // 删除数据库中与该联系人相关的
                                    conversationDao.deleteConversation(recent.getUid(), deleteLocal);
                                    // Notification 999 is cancelled only when the app's notify uid
                                    // belongs to the deleted conversation.
                                    if (app.getNotifyUid() == recent.getUid()) {
                                        NotificationManager nm = (NotificationManager) app
                                                .getSystemService(Context.NOTIFICATION_SERVICE);
                                        nm.cancel(999);
                                    }
                                    // 系统消息
                                    if ("系统消息".equals(recent.getName())) {
                                        new SystemMsgDao(MsgMainActivity.this).deleteAll();
                                    }
                                    // 刷新未读数
                                    context.sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_msg_count"));

                                    adapter.notifyDataSetChanged();
                                    updateEmptyView();
                                }

                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // 删除会话列表中指定的记录
                            recents.remove(position);
                            // Same delete steps as the confirm path: clear a positive unread
                            // count, delete the cache when deleteLocal is set, and delete the
                            // conversation in the DAO. Then cancel notification 999 for this uid,
                            // wipe system messages for that row, broadcast a count refresh and
                            // redraw.
                            if (recent.getRead() > 0) {
                                conversationDao.setUnreadCount(recent.getUid(), 0);
                            }
                            if (deleteLocal) {
                                CacheDirUtil.getInstance().deleteConversationCache(context, conversationDao.getConversationId(recent.getUid()));
                            }
                            // 删除数据库中与该联系人相关的
                            conversationDao.deleteConversation(recent.getUid(), deleteLocal);
                            if (app.getNotifyUid() == recent.getUid()) {
                                NotificationManager nm = (NotificationManager) app
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                nm.cancel(999);
                            }
                            // 系统消息
                            if ("系统消息".equals(recent.getName())) {
                                new SystemMsgDao(MsgMainActivity.this).deleteAll();
                            }
                            // 刷新未读数
                            context.sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_msg_count"));

                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        }
                        break;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is taken from the adapter at the tapped position.
                Recent selfRecent = (Recent) parent.getAdapter().getItem(position);
                int uid = selfRecent.getUid();
                int read = selfRecent.getRead();
                // Negative uids are built-in entries. A positive unread count on one is zeroed in
                // the DAO, and two broadcasts then reset that row and refresh the total before the
                // screen opens.
                if (uid < 0) {
                    if (read > 0) {
                        conversationDao.setUnreadCount(uid, 0);
                        Intent intent = new Intent();
                        intent.setAction("com.melbevex.ipioffice.action_reset_msg_count");
                        intent.putExtra("uid", uid);
                        context.sendBroadcast(intent);
                        context.sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_msg_count"));
                    }
                    // -1 to -5 each open their own activity. -6, -7, -8 and -9 open
                    // WebWorkStreamActivity with types 8, 9, 10 and 11. Any other negative uid
                    // uses type 0.
                    if (-1 == uid) {
                        Intent intent = new Intent(context, SystemMsgActivity.class);
                        startActivity(intent);
                    } else if (-2 == uid) {
                        Intent intent = new Intent(context, NoticeInformMsgActivity.class);
                        startActivity(intent);
                    } else if (-3 == uid) {
                        Intent intent = new Intent(context, WaitDoneMsgActivity.class);
                        startActivity(intent);
                    } else if (-4 == uid) {
                        Intent intent = new Intent(context, NewEmailMsgActivity.class);
                        startActivity(intent);
                    } else if (-5 == uid) {
                        Intent intent = new Intent(context, GZListDynamicActivity.class);
                        startActivity(intent);
                    } else {
                        int type = 0;
                        if (-6 == uid) {
                            type = 8;
                        } else if (-7 == uid) {
                            type = 9;
                        } else if (-8 == uid) {
                            type = 10;
                        } else if (-9 == uid) {
                            type = 11;
                        }
                        ChatTargetUtil.setChatTarget(app, uid);
                        // The stored system message of that type supplies the URL passed to the
                        // web screen.
                        SystemMsg systemMsg = systemMsgManager.getByType(type);
                        Intent intent = new Intent();
                        intent.putExtra("type", type);
                        intent.putExtra("pushUrl", systemMsg.url);
                        intent.setClass(context, WebWorkStreamActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // 群聊时判断群成员
                    if (!isNetGroup(selfRecent) && StringUtil.isNotEmpty(selfRecent.getMembers())
                            && selfRecent.getMembers().contains(",")) {
                        String[] uids = conversationDao.expandRecipientIds(selfRecent.getMembers().split(","), contactId);
                        if (uids != null && uids.length > 100) {
                            showMemberLimitDialog();
                            return;
                        }
                    }
                    // Positive uids open the chat screen, passing the uid, the unread value and
                    // the pin and do-not-disturb flags.
                    Intent intent = new Intent(context, MsgChatActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("read", read);
                    intent.putExtra("isStick", selfRecent.isStick());
                    intent.putExtra("isDisturbing", selfRecent.isDisturbing());
                    startActivity(intent);
                }
            }
        });
        listView.setAdapter(adapter, 0);
        noMsgLayout = (RelativeLayout) findViewById(R.id.rl_no_msg_layout);
        noMsgLayout.setClickable(true);
        refreshableView = (RefreshableView) findViewById(R.id.refreshableView);
        // The refresh animation ends at once. A status check starts only while the top bar is
        // shown (type 2), and the rows themselves are not reloaded here.
        refreshableView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshableView.finishRefreshing();
                if (topStatusType == 2) {
                    refreshMsgList();
                }
            }
        }, R.id.refreshableView);
        updateEmptyView();

        // 初始化弹出框
        popupView = LayoutInflater.from(context).inflate(R.layout.popup_msg_main, null);
        // Both popup rows route to onClick; the PopupWindow that shows them is built later in
        // showAddPopup.
        RelativeLayout start_chat = (RelativeLayout) popupView.findViewById(R.id.rl_start_chat);
        start_chat.setOnClickListener(this);
        RelativeLayout send_msg = (RelativeLayout) popupView.findViewById(R.id.rl_send_action);
        send_msg.setOnClickListener(this);
    }



    // Removes the first row with the uid, if any, and always redraws.
    private void removeRecent(int uid) {
        for (int i = 0; i < recents.size(); i++) {
            if (recents.get(i).getUid() == uid) {
                recents.remove(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }
    // Sorts rows by top time, highest first. A null or empty top time counts as 0, the same as
    // "0". For top times "5000", "" and "0", the "5000" row comes first and the other two keep
    // their previous order, because the sort is stable.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sortByTopTime(List<Recent> recents) {

        Collections.sort(recents, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareRecent(((Recent) lhs), ((Recent) rhs));
            }

            public int compareRecent(Recent lhs, Recent rhs) {
                int result = 0;
                long time1;
                long time2;
                if (StringUtil.isNotEmpty(lhs.getTopTime())) {
                    time1 = Long.valueOf(lhs.getTopTime());
                } else {
                    time1 = 0;
                }
                if (StringUtil.isNotEmpty(rhs.getTopTime())) {
                    time2 = Long.valueOf(rhs.getTopTime());
                } else {
                    time2 = 0;
                }
                if (time2 > time1) {
                    result = 1;
                } else if (time2 < time1) {
                    result = -1;
                }
                return result;
            }
        });
    }

    // Runs before initViews. It sets context and app, creates both DAOs, and loads the rows for
    // the current contact. Sorting by date and then by top time leaves pinned rows first and each
    // group newest first. The adapter wraps that same list.
    private void initData() {
        context = this;
        app = (MainApplication) this.getApplication();
        conversationDao = new MsgDao(context);
        systemMsgManager = new SystemMsgDao(context);
        tempRecents = new ArrayList<>();
        contactId = MainApplication.contactId;
        recents = conversationDao.getRecentList(contactId);
        sortByDate(recents);
        sortByTopTime(recents);
        adapter = new MsgAdapter(context, recents, conversationDao);
    }

    // For uid above -6, the count is the row's read value minus one, so 3 becomes 2. For -6 and
    // below it is 0. If no row matches, 0 is still written to the DAO and the count-refresh
    // broadcast is still sent.
    private void resetNotificationCount(int uid) {
        int count = 0;
        for (int i = 0; i < recents.size(); i++) {
            Recent r = recents.get(i);
            if (r.getUid() == uid) {
                if (uid > -6) {
                    count = r.getRead() - 1;
                }
                r.setRead(count);
                adapter.notifyDataSetChanged();
                break;
            }
        }
        // 重置未读数
        conversationDao.setUnreadCount(uid, count);
        // 刷新未读数
        context.sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_msg_count"));
    }

    // Converts dp to pixels with the display metrics; the int cast drops any fraction.
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Listens for seven actions. On API 33 and later it registers with RECEIVER_NOT_EXPORTED, so
    // broadcasts from other apps are not delivered. onDestroy unregisters the receiver.
    private void registerFlushReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.melbevex.ipioffice.action_flush_msg_list");
        intentFilter.addAction("com.melbevex.ipioffice.action_reset_msg_count");
        intentFilter.addAction("com.melbevex.ipioffice.action_reset_notification_msg_count");
        intentFilter.addAction("com.melbevex.ipioffice.action_remove_msg_list");
        intentFilter.addAction("com.melbevex.ipioffice.action_update_msg_list");
        intentFilter.addAction("com.melbevex.ipioffice.action_flush_top_status");
        intentFilter.addAction("com.melbevex.ipioffice.action_refresh_conversation_and_chat");
        flushReceiver = new MsgBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(flushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(flushReceiver, intentFilter);
        }
    }

    // Sends each action to the matching list update. Every branch, and any unmatched action, ends
    // with updateEmptyView.
    private class MsgBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.melbevex.ipioffice.action_flush_msg_list")) {
                Recent recent = (Recent) intent.getSerializableExtra("recent");
                // A missing type defaults to 0, which runs the read-merge case in flushRecent.
                int type = intent.getIntExtra("type", 0);
                flushRecent(recent, type);
            } else if (action.equals("com.melbevex.ipioffice.action_reset_msg_count")) {
                int uid = intent.getIntExtra("uid", 0);
                int read = intent.getIntExtra("read", 0);
                updateReadCount(uid, read);
            } else if (action.equals("com.melbevex.ipioffice.action_reset_notification_msg_count")) {
                int uid = intent.getIntExtra("uid", 0);
                resetNotificationCount(uid);
            } else if (action.equals("com.melbevex.ipioffice.action_remove_msg_list")) {
                int uid = intent.getIntExtra("uid", 0);
                removeRecent(uid);
            } else if (action.equals("com.melbevex.ipioffice.action_update_msg_list")) {
                // The update and refresh_conversation actions do the same work. They clear the
                // list, reload it for MainApplication.contactId, sort it by top time only and pass
                // it to adapter.updateList.
                recents.clear();
                List<Recent> recentList = conversationDao.getRecentList(MainApplication.contactId);
                if (recentList != null && recentList.size() > 0) {
                    recents.addAll(recentList);
                }
                sortByTopTime(recents);
                adapter.updateList(recents);
            } else if ("com.melbevex.ipioffice.action_refresh_conversation_and_chat".equals(action)) {
                recents.clear();
                List<Recent> recentList = conversationDao.getRecentList(MainApplication.contactId);
                if (recentList != null && recentList.size() > 0) {
                    recents.addAll(recentList);
                }
                sortByTopTime(recents);
                adapter.updateList(recents);
            } else if (action.equals("com.melbevex.ipioffice.action_flush_top_status")) {
                int type = intent.getIntExtra("topType", 0);
                // Visibility is touched only when the new type differs from the stored one.
                if (topStatusType != type) {
                    topStatusType = type;
                    setTopStatusVisibility(topStatusType);
                }
            }
            updateEmptyView();
        }
    }

    // Shows either the list or the empty-message layout, depending on whether `recents` has any
    // rows.
    private void updateEmptyView() {
        if (recents.size() > 0) {
            noMsgLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
            noMsgLayout.setVisibility(View.VISIBLE);
        }
    }

    // The dialog is created once and reused; its confirm listener, which only dismisses it, is set
    // again on every show.
    private void showMemberLimitDialog() {
        if (memberLimitDialog == null) {
            memberLimitDialog = new MessageDialog(context, "临时组成员最大人数不能超过100人！");
        }
        memberLimitDialog.show();
        memberLimitDialog.setMessageListener(new MessageListener() {

            @Override
            public void onConfirm() {
                memberLimitDialog.dismiss();
            }
        });
    }

    // 显示弹出框
    private void showAddPopup() {
        // Built lazily on first use and reused afterwards. Being focusable and outside-touchable
        // lets a touch outside the popup close it.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(context);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(popupView);
        }
        // Anchored at the top right, 10 pixels from the edge. It sits 48dp (converted by
        // DensityUtil) plus the status bar height, minus 5, from the top.
        popupWindow.showAtLocation(addButton, Gravity.RIGHT | Gravity.TOP, 10,
                DensityUtil.dpToPx(context, 48.0F) + AppHelper.getStatusBarHeight(context) - 5);
    }

    // The request runs on a new thread, each time with a fresh StatusCheckTask that receives its
    // outcome.
    private void refreshMsgList() {
        new Thread() {

            @Override
            public void run() {
                new ExtInfoRequest(app, new StatusCheckTask()).request(null);
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 106 is the request code used in onClick when safety is enabled, and 107 is the accepted
        // result. On that result the contact chooser opens with the same extras as the direct
        // path.
        if (requestCode == 106 && resultCode == 107) {
            Intent it = new Intent(this, ChooseContactActivity.class);
            it.putExtra("choose_type", 2);
            it.putExtra("msg_type", 0);
            it.putExtra(DefaultResources.CHOOSE_EXTRA_KEY, false);
            it.putExtra("isMsgChoose", true);
            startActivity(it);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_search:
            case R.id.iv_search:
                // Each click builds a new search view over the current rows and attaches it to
                // MainActivity.rootLayout.
                searchPopup = new MsgSearchView(context, recents);
                searchPopup.createView(MainActivity.rootLayout);
                break;
            case R.id.img_add:
                showAddPopup();
                break;
            case R.id.rl_start_chat:
                // popupWindow exists here because these two views live only inside popupView,
                // which is shown only through showAddPopup.
                popupWindow.dismiss();
                // With safety enabled, the contact chooser is reached only after NexusActivity
                // returns, through onActivityResult.
                if (AppConfig.safetyEnabled) {
                    Intent it = new Intent(this, NexusActivity.class);
                    it.putExtra("safety_sign", 106);
                    startActivityForResult(it, 106);
                } else {
                    Intent it = new Intent(this, ChooseContactActivity.class);
                    it.putExtra("choose_type", 2);
                    it.putExtra("msg_type", 0);
                    it.putExtra(DefaultResources.CHOOSE_EXTRA_KEY, false);
                    it.putExtra("isMsgChoose", true);
                    startActivity(it);
                }
                break;
            case R.id.rl_send_action:
                popupWindow.dismiss();
                startActivity(new Intent(context, SelectDeptActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_main);
        ActivityStack.getInstance().addActivity(this);
        // Order matters: initData creates what initViews and the receiver use, and the receiver is
        // registered last.
        initData();
        initViews();
        registerFlushReceiver();
    }

    @Override
    public void onDestroy() {
        // The null check and reset mean the receiver is unregistered only once.
        if (flushReceiver != null) {
            context.unregisterReceiver(flushReceiver);
            flushReceiver = null;
        }
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so Activity's default key handling is
        // skipped.
        return false;
    }

    @Override
    public void onResume() {
        // Redraws the list and the empty state on each resume, then registers this activity as the
        // current context in ActivityStack.
        adapter.notifyDataSetChanged();
        updateEmptyView();
        ActivityStack.getInstance().setCurrentContext(this);
        super.onResume();
    }
}

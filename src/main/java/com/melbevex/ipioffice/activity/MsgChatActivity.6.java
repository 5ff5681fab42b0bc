package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.adapter.MsgMoreAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.helper.ArtworkCheckHelper;
import com.melbevex.ipioffice.helper.AudioPlayHelper;
import com.melbevex.ipioffice.helper.PopupDismissHelper;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.MsgMore;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.AudioHelper;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.EmojiUtil;
import com.melbevex.ipioffice.util.NotificationHelper;
import com.melbevex.ipioffice.util.RecipientUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.CirclePageIndicator;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.ipioffice.view.RefreshableView;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.im.ClientSendImReq;
import com.melbevex.txl.protocol.message.im.ClientSendReqMediaImReq;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * 聊天界面
 */
public class MsgChatActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, MsgChatAdapter.OnMsgChatAdapterClickListener,
        ArtworkCheckHelper.OnArtworkCheckListener, AudioPlayHelper.PlayListener,
        PopupDismissHelper.DismissListener, ChatNetClient.ConnectionListener, ResponseListener {
    public static int lastVisiblePosition;
    public static int firstVisiblePosition;
    private static Handler uiHandler;
    private static final String TAG = MsgChatActivity.class.getName();
    @SuppressLint("UseSparseArrays")
    public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<>();
    private ImageView volumeImage;
    private ImageView talkWarnImage;
    private ImageView headerActionIcon;
    private Button talkButton;
    private ViewGroup contentContainer;
    private PopupWindow popupWindow;
    private TextView talkTipText;
    private AudioHelper audioLevelMeter;
    private short recordCodec;
    private Vibrator vibrator;
    private boolean recordTimedOut;
    private ImageView memberIcon;
    private MyEditText messageEdit;
    private TextView titleText;
    private ListView chatListView;
    private MsgDao chatDao;
    private MsgChatAdapter chatAdapter;
    private List<Chat> chatList;
    private List<Chat> selectedChats;
    private long managerId;
    private NetGroup netGroup;
    private long groupId;
    private int netGroupFlag;
    private long selfId;
    private int playingIndex;
    private MainApplication app;
    private int chatUid;
    private int unreadCount;
    private String conversationId;
    private String[] recipientIds;
    private String chatName;
    private String content;
    private WebSocketManager socketClient;
    private ChatTargetUtil chatHelper;
    private ClientSendImReq sendImReq;
    private ClientSendReqMediaImReq mediaReq;
    private List<ClientSendReqMediaImReq> mediaReqs;
    private GroupReqChatMsgReq groupChatReq;
    private List<GroupReqChatMsgReq> groupChatReqList;
    private String draftText;
    private boolean pendingRefresh;
    private boolean isNewConversation;
    private ImageView emojiIcon;
    private LinearLayout emojiLayout;
    private ViewPager emojiPager;
    private CirclePageIndicator emojiIndicator;
    private RefreshableView refreshView;
    private boolean isTranspond;
    private int sendType;
    private String imgPath;
    private String leaveMsg;
    private FileSendInfo fileSendInfo;
    private RelativeLayout bottomBar;
    private RelativeLayout audioToTextLayout;
    private RelativeLayout bottomDeleteLayout;
    private ImageView hideAudioImage;
    private ImageView audioImage;
    private TextView audioTipText;
    private TextView sendAudioText;
    private TextView cleanText;
    private EditText audioResultEdit;
    private View grayView;
    private Map<String, Integer> checkStates;
    private CheckBox optionCheckBox;
    private int checkState;
    private int nameType;
    private ArrayList<SelectedContact> selectedContacts;
    private ArrayList<SelectedContact> filteredContacts;
    private NetGroupDao netGroupDao;
    private List<Chat> filteredChats;
    private List<MsgMore> moreItems;
    private GridView moreGrid;
    private RelativeLayout newMsgLayout;
    private TextView newMsgCountText;
    private boolean isStick;
    private boolean isDisturbing;
    private Uri shareUri;
    private ArrayList<Uri> shareUris;
    private boolean isOneFile;
    private String extraText;
    private Button sendButton;
    private ImageView headerIcon;
    private ImageView voiceIcon;
    private ImageView keyboardIcon;
    private ImageView addIcon;
    private Context context = this;
    private int loadedCount = 0;
    private int pageSize = 20;
    private boolean noMoreHistory = false;
    public MediaPlayer mediaPlayer;
    private boolean isPrivateChat;
    private boolean ignoreTouch;
    View.OnFocusChangeListener addFocusListener;
    View.OnTouchListener talkTouchListener;
    View.OnTouchListener audioTouchListener;
    private AdapterView.OnItemClickListener chatItemClickListener;

    /** 录音倒计时 **/
    private class CountdownTask extends TimerTask {
        /**
         * This runs on the timer thread, so UI changes go through uiHandler messages: what 2 for
         * each countdown second and what 1 when the 30-second cap is reached.
         */
        @Override
        public void run() {
            // Whole seconds since recording began. Integer division truncates, so 24.9 s counts as
            // 24.
            long elapsedSeconds = (System.currentTimeMillis() - MsgChatActivity.this.recordStartTime) / 1000L;
            if (elapsedSeconds >= 24L && elapsedSeconds < 30L) {
                // 倒计时过程中
                if (!MsgChatActivity.this.countdownWarned) {
                    MsgChatActivity.this.countdownWarned = true;
                }
                // Countdown messages are sent only while countdownSuppressed is false. The cap
                // branch resets it to false.
                if (!MsgChatActivity.this.countdownSuppressed) {
                    Message message = new Message();
                    message.what = 2;
                    // arg1 carries the seconds left. At 24 s elapsed it is 30 - 24 = 6 and at 29 s
                    // it is 1, so the UI counts down from 6 to 1.
                    message.arg1 = (int) (30L - elapsedSeconds);
                    MsgChatActivity.uiHandler.sendMessage(message);
                }
            } else if (elapsedSeconds == 30L) {
                // 录制结束
                MsgChatActivity.uiHandler.sendEmptyMessage(1);
                // This flags that the recording ended at the 30-second cap rather than by release.
                MsgChatActivity.this.recordTimedOut = true;
                MsgChatActivity.this.countdownSuppressed = false;
            }
        }
    }

    // 初始化会话内容
    private void initData() {
        // This resolves the conversation along one of three paths: an existing conversation when
        // uid > 0, a network group opened with from "img_person_group", or a new chat built from
        // the selected contacts.
        selfId = MainApplication.contactId;
        Intent intent = getIntent();
        chatUid = intent.getIntExtra("uid", 0);
        unreadCount = intent.getIntExtra("read", 0);
        String stringExtra = intent.getStringExtra("from");
        isStick = intent.getBooleanExtra("isStick", false);
        isDisturbing = intent.getBooleanExtra("isDisturbing", false);
        isTranspond = intent.getBooleanExtra("isTranspond", false);
        leaveMsg = intent.getStringExtra("leaveMsg");
        // A forwarded message carries one payload chosen by sendType: 2 or 12 read imgPath, 0
        // reads content, and any other value reads fileInfo.
        if (isTranspond) {
            sendType = intent.getIntExtra("sendType", 0);
            if (sendType != 2 && sendType != 12) {
                if (sendType == 0) {
                    content = intent.getStringExtra("content");
                } else {
                    fileSendInfo = (FileSendInfo) intent.getSerializableExtra("fileInfo");
                }
            } else {
                imgPath = intent.getStringExtra("imgPath");
            }
        } else {
            // Otherwise shared content arrives as one shareUri or, when isOneFile is false, a list
            // of them. isOneFile defaults to true.
            isOneFile = intent.getBooleanExtra("isOneFile", true);
            if (isOneFile) {
                shareUri = (Uri) intent.getParcelableExtra("shareUri");
            } else {
                shareUris = intent.getParcelableArrayListExtra("shareUris");
            }
        }
        if (chatUid > 0) {
            TranObject object = chatDao.queryTranObject(chatUid);
            conversationId = object.getConversationId();
            netGroupFlag = object.getIsNetGroup();
            // A netGroupFlag of 0 means a contact conversation with prefixed recipient ids. Any
            // other value treats conversationId as a numeric group id.
            if (netGroupFlag == 0) {
                String[] ids = object.getRecipientIds();
                int length = ids.length;
                int index = 0;
                int containsGroup;
                // 判断成员中是否包含群组
                while (true) {
                    if (index >= length) {
                        containsGroup = 0;
                        break;
                    }
                    // Ids starting with "1_" mark a group among the recipients. The loop stops at
                    // the first match with containsGroup 1, or ends with 0 when none match.
                    if (ids[index].startsWith("1_")) {
                        containsGroup = 1;
                        break;
                    }
                    index++;
                }
                if (containsGroup != 0) {
                    // Group entries are expanded into individual recipients. The name is rebuilt
                    // unless nameType is 2, in which case the stored name is kept.
                    recipientIds = chatDao.expandRecipientIds(object.getRecipientIds(), selfId);
                    if (object.getNameType() != 2) {
                        boolean isTwoMembers = recipientIds.length == 2;
                        chatName = chatDao.buildChatName(recipientIds, isTwoMembers, selfId);
                        object.setName(chatName);
                    } else {
                        chatName = object.getName();
                    }
                    chatDao.updateRecipients(conversationId, recipientIds, chatName);
                } else {
                    recipientIds = object.getRecipientIds();
                    recipientIds = RecipientUtil.normalizeIds(recipientIds);
                    chatDao.updateRecipients(conversationId, recipientIds, null);
                }
                boolean isSingleChat;
                // An underscore in conversationId marks a one-to-one chat, since single-chat ids
                // are built as "smaller_larger" below. It picks the member icon and the flag
                // passed to buildChatName.
                if (conversationId.contains("_")) {
                    memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_one_member_selector);
                    isSingleChat = true;
                } else {
                    memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_member_selector);
                    isSingleChat = false;
                }
                // 成员有变化时更新会话
                ArrayList<SelectedContact> list = chatDao.queryContacts(recipientIds);
                // When the contact lookup returns a different count than the ids, the ids are
                // rebuilt from the contacts returned and saved back. The name is recomputed unless
                // nameType is 2.
                if (list.size() != recipientIds.length) {
                    recipientIds = buildRecipientIds(list);
                    if (object.getNameType() != 2) {
                        String name = chatDao.buildChatName(recipientIds, isSingleChat, selfId);
                        object.setName(name);
                        chatDao.updateRecipients(conversationId, recipientIds, name);
                    } else {
                        chatDao.updateRecipients(conversationId, recipientIds, null);
                    }
                }
                if (object.getNameType() != 2) {
                    nameType = 1;
                } else {
                    nameType = 2;
                }
            } else {
                // Here conversationId must be a decimal group id, because Long.valueOf throws
                // NumberFormatException for anything else.
                groupId = Long.valueOf(conversationId);
                ArrayList list = netGroupDao.queryMemberIds(groupId);
                // remove(int) removes by index, so the current user's own entry is dropped before
                // the remaining members get the "4_" prefix. For example, member 57 becomes
                // "4_57".
                list.remove(list.indexOf(Long.valueOf(selfId)));
                int size = list.size();
                String[] ids = new String[size];
                for (int i = 0; i < size; i++) {
                    ids[i] = "4_" + list.get(i);
                }
                recipientIds = ids;
                netGroup = netGroupDao.queryNetGroup(groupId);
                memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_member_selector);
            }
            chatName = object.getName();
            managerId = object.getManagerId();
        } else if ("img_person_group".equals(stringExtra)) {
            // For a network group, a conversation row is inserted and insertNetGroupChat's result
            // marks whether it is new. The row id and the stick and do-not-disturb flags are then
            // read from the database, replacing the intent values.
            memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_member_selector);
            netGroup = (NetGroup) getIntent().getSerializableExtra("data");
            ArrayList list = netGroupDao.queryMemberIds(netGroup.groupId);
            list.remove(list.indexOf(Long.valueOf(selfId)));
            int size = list.size();
            String[] ids = new String[size];
            for (int i = 0; i < size; i++) {
                ids[i] = "4_" + list.get(i);
            }
            conversationId = String.valueOf(netGroup.groupId);
            recipientIds = ids;
            TranObject object = new TranObject();
            object.setConversationId(conversationId);
            object.setName(netGroup.groupName);
            object.setManagerId(netGroup.managerId);
            object.setRecipientIds(recipientIds);
            object.setType(0);
            // sendTime is 14 digits with no separators, in the yyyyMMddHHmmss pattern.
            object.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
            object.setIsNetGroup(1);
            isNewConversation = chatDao.insertNetGroupChat(object);
            managerId = object.getManagerId();
            chatName = object.getName();
            chatUid = object.getId();
            netGroupFlag = 1;
            groupId = netGroup.groupId;
            Recent recent = chatDao.queryRecent(chatUid);
            isStick = recent.isStick();
            isDisturbing = recent.isDisturbing();
        } else {
            // The intent carries the selected contacts. expandRecipients runs first, and a null id
            // array means there is no usable contact, so the screen closes.
            ArrayList serializableExtra = (ArrayList) getIntent().getSerializableExtra(DefaultResources.SELECTED_CONTACTS);
            expandRecipients(serializableExtra);
            recipientIds = buildRecipientIds(serializableExtra);
            if (recipientIds == null) {
                Toast.makeText(this, "\u6ca1\u6709\u53ef\u7528\u7684\u8054\u7cfb\u4eba", 0).show();
                finish();
                // The return skips the rest of initData, so nothing below runs on a finishing
                // activity.
                return;
            }
            TranObject object = new TranObject();
            object.setRecipientIds(recipientIds);
            object.setType(0);
            object.setNameType(1);
            object.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
            // Exactly two recipient ids take the single-chat path, where a chat is only created if
            // no single chat exists for the pair.
            if (recipientIds.length == 2) {
                // 单聊会话号由两个id从小到大拼接
                long firstId = Long.parseLong(recipientIds[0].split("_")[1]);
                long secondId = Long.parseLong(recipientIds[1].split("_")[1]);
                String s;
                if (firstId > secondId) {
                    s = secondId + "_" + firstId;
                } else {
                    s = firstId + "_" + secondId;
                }
                if (!chatDao.existsSingleChat(object, s)) {
                    chatDao.createChat(object, selfId, s, true);
                    isNewConversation = true;
                } else {
                    isNewConversation = false;
                }
            } else {
                chatDao.createChat(object, selfId, null, false);
                isNewConversation = true;
                isPrivateChat = false;
            }
            conversationId = object.getConversationId();
            managerId = object.getManagerId();
            chatName = object.getName();
            chatUid = object.getId();
            nameType = object.getNameType();
            if (conversationId.contains("_")) {
                memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_one_member_selector);
            } else {
                memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_member_selector);
            }
        }
        // By this point all three paths have set conversationId and chatUid.
        NotificationHelper.getInstance().clearNotification(context, conversationId);
        app.setChatUid(chatUid);
        if (StringUtil.isEmpty(chatName)) {
            chatName = app.getUserName();
        }
        titleText.setText(chatName);
        // The single-chat more menu is used only for a one-to-one conversation that is not a
        // network group.
        if (recipientIds != null && conversationId.contains("_") && netGroupFlag != 1) {
            moreItems = app.getSignleList();
        } else {
            moreItems = app.getMoreList();
        }
        // The jump-to-new-messages bar appears only from 10 unread messages upward. 8 is View.GONE
        // and 0 is View.VISIBLE.
        if (unreadCount < 10) {
            newMsgLayout.setVisibility(8);
        } else {
            newMsgLayout.setVisibility(0);
            newMsgCountText.setText(unreadCount + "\u6761\u65b0\u6d88\u606f");
        }
        // 从数据库导入草稿内容
        draftText = chatDao.queryDraft(chatUid);
        if (StringUtil.isNotEmpty(draftText)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(draftText);
            messageEdit.setText(EmojiUtil.parseEmoji(context, builder, draftText));
            messageEdit.setSelection(messageEdit.getText().length());
            sendButton.setVisibility(0);
            addIcon.setVisibility(8);
        }
        // checkStates keeps the option checkbox per conversation. With no entry, the box and
        // checkState keep their prior values. 0 means unchecked and anything else means checked.
        Integer integer = checkStates.get(conversationId);
        if (integer != null) {
            if (integer.intValue() == 0) {
                optionCheckBox.setChecked(false);
                checkState = 0;
            } else {
                optionCheckBox.setChecked(true);
                checkState = 1;
            }
        }
    }

    // 初始化网络连接与请求对象
    private void initRequests() {
        // The request templates copy conversationId, so this reads whatever initData left there.
        socketClient = WebSocketManager.getInstance();
        socketClient.addResponseListener(this);
        chatHelper = new ChatTargetUtil(chatDao, this, app);
        vibrator = (Vibrator) getSystemService("vibrator");
        sendImReq = new ClientSendImReq();
        sendImReq.setCmd(264);
        sendImReq.setConversationId(conversationId);
        mediaReq = new ClientSendReqMediaImReq(311);
        mediaReq.setConversationId(conversationId);
        groupChatReq = new GroupReqChatMsgReq();
        groupChatReq.setCmd(314);
    }

    // 初始化界面控件
    private void initViews() {
        // optionCheckBox, titleText, headerIcon, memberIcon, headerActionIcon and uiHandler are
        // not looked up in this method, so they must already be assigned before it runs.
        sendButton = (Button) findViewById(com.melbevex.ipioffice.R.id.chat_send);
        sendButton.setOnClickListener(this);
        messageEdit = (MyEditText) findViewById(com.melbevex.ipioffice.R.id.chat_editmessage);
        messageEdit.setOnClickListener(this);
        messageEdit.requestFocus();
        optionCheckBox.setOnClickListener(this);
        titleText.setFocusableInTouchMode(true);
        titleText.setFocusable(true);
        newMsgLayout = (RelativeLayout) findViewById(com.melbevex.ipioffice.R.id.layout_new_msg);
        newMsgLayout.setOnClickListener(this);
        newMsgCountText = (TextView) findViewById(com.melbevex.ipioffice.R.id.tv_new_msg_count);
        chatListView = (ListView) findViewById(com.melbevex.ipioffice.R.id.chat_list);
        chatListView.setOnItemClickListener(chatItemClickListener);
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 正在播放的语音滑出屏幕时停止播放
                if (MsgChatActivity.this.mediaPlayer != null && MsgChatActivity.this.mediaPlayer.isPlaying()
                        && (MsgChatActivity.this.playingIndex < firstVisibleItem
                        || MsgChatActivity.this.playingIndex > firstVisibleItem + visibleItemCount - 1)) {
                    MsgChatActivity.this.stopVideoPlayback();
                }
                // These are static fields, so the positions are shared by every instance of this
                // screen.
                MsgChatActivity.lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
                MsgChatActivity.firstVisiblePosition = firstVisibleItem;
                // 滑到第一条未读消息时插入分隔提示
                if (MsgChatActivity.this.chatList != null && MsgChatActivity.this.newMsgLayout.getVisibility() == 0
                        && MsgChatActivity.this.chatList.size() - firstVisibleItem == MsgChatActivity.this.unreadCount) {
                    Chat chat = new Chat();
                    chat.setContent("\u4ee5\u4e0b\u4e3a\u65b0\u6d88\u606f");
                    // Type -3 marks the divider row. It takes the date of the message it sits
                    // above.
                    chat.setType(-3);
                    chat.setDate(((Chat) MsgChatActivity.this.chatList.get(firstVisibleItem)).getDate());
                    MsgChatActivity.this.chatList.add(firstVisibleItem, chat);
                    MsgChatActivity.this.newMsgLayout.setVisibility(8);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑到顶部时加载更早的聊天记录
                if (scrollState == 0 && MsgChatActivity.this.chatListView.getFirstVisiblePosition() == 0
                        && !MsgChatActivity.this.noMoreHistory) {
                    View pulldownView = LayoutInflater.from(MsgChatActivity.this.activityContext)
                            .inflate(com.melbevex.ipioffice.R.layout.view_pulldown, null, true);
                    MsgChatActivity.this.refreshView.addView(pulldownView, 0);
                    if (MsgChatActivity.this.chatList != null) {
                        // loadedCount is passed as the offset to queryChats, starting from the
                        // number of rows already held.
                        MsgChatActivity.this.loadedCount = MsgChatActivity.this.chatList.size();
                    } else {
                        MsgChatActivity.this.loadedCount = MsgChatActivity.this.loadedCount + MsgChatActivity.this.pageSize;
                    }
                    List<Chat> list = MsgChatActivity.this.chatDao.queryChats(MsgChatActivity.this.chatUid,
                            MsgChatActivity.this.loadedCount);
                    MsgChatActivity.this.refreshView.removeView(pulldownView);
                    if (!list.isEmpty()) {
                        // A page shorter than 20 is treated as the last one. An empty page leaves
                        // noMoreHistory unchanged.
                        if (list.size() < 20) {
                            MsgChatActivity.this.noMoreHistory = true;
                        }
                        // Older rows go to the front. setSelection(list.size()) keeps the
                        // previously first row at the top of the screen.
                        MsgChatActivity.this.chatList.addAll(0, list);
                        MsgChatActivity.this.chatAdapter.notifyDataSetChanged();
                        MsgChatActivity.this.chatListView.setSelection(list.size());
                    }
                }
            }
        });
        refreshView = (RefreshableView) findViewById(com.melbevex.ipioffice.R.id.refreshableView);
        refreshView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only ends the animation. History loading is driven by the scroll
                // listener above.
                MsgChatActivity.this.refreshView.finishRefreshing();
            }
        }, com.melbevex.ipioffice.R.id.refreshableView);
        refreshView.setOnTouchListener(new RefreshableView.OnTouchEventListener() {
            @Override
            public void onTouch(MotionEvent event) {
                switch (event.getAction()) {
                    // 0 is ACTION_DOWN and 1 is ACTION_UP. While ignoreTouch is set, a down press
                    // does not collapse the panels, and the next up press clears the flag.
                    case 0:
                        // 按下时收起更多面板和键盘
                        if (!MsgChatActivity.this.ignoreTouch) {
                            MsgChatActivity.this.moreGrid.setVisibility(8);
                            MsgChatActivity.this.addIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_iv_add_up);
                            MsgChatActivity.this.hideSoftKeyboard();
                            MsgChatActivity.this.hideMorePanel();
                        }
                        break;
                    case 1:
                        if (MsgChatActivity.this.ignoreTouch) {
                            MsgChatActivity.this.ignoreTouch = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        headerIcon.setOnClickListener(this);
        memberIcon.setOnClickListener(this);
        headerActionIcon.setOnClickListener(this);
        voiceIcon = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_radio);
        voiceIcon.setOnClickListener(this);
        keyboardIcon = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_keyboard);
        keyboardIcon.setOnClickListener(this);
        talkButton = (Button) findViewById(com.melbevex.ipioffice.R.id.btn_talk);
        talkButton.setOnClickListener(this);
        talkButton.setFocusableInTouchMode(true);
        talkButton.setOnTouchListener(talkTouchListener);
        addIcon = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_add);
        addIcon.setOnClickListener(this);
        addIcon.setOnFocusChangeListener(addFocusListener);
        emojiIcon = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_emoji);
        emojiIcon.setOnClickListener(this);
        emojiLayout = (LinearLayout) findViewById(com.melbevex.ipioffice.R.id.emoji_layout);
        emojiPager = (ViewPager) findViewById(com.melbevex.ipioffice.R.id.vp_emoji);
        emojiIndicator = (CirclePageIndicator) findViewById(com.melbevex.ipioffice.R.id.emoji_indicator);
        // Emoji pages and deferred data load one second later on uiHandler, so they are not ready
        // while the screen first appears.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MsgChatActivity.this.setupViewPager();
                MsgChatActivity.this.loadDeferredData();
            }
        }, 1000L);
        // 按住说话时的弹窗
        View view = getLayoutInflater().inflate(com.melbevex.ipioffice.R.layout.chat_talk_popup, null);
        talkTipText = (TextView) view.findViewById(com.melbevex.ipioffice.R.id.tv_talk_tip);
        volumeImage = (ImageView) view.findViewById(com.melbevex.ipioffice.R.id.iv_volume);
        talkWarnImage = (ImageView) view.findViewById(com.melbevex.ipioffice.R.id.chat_talk_warn);
        // The talk popup is a 155 dp square, converted to pixels for the screen density.
        popupWindow = new PopupWindow(view, DensityUtil.dp2px(context, 155.0F), DensityUtil.dp2px(context, 155.0F));
        audioLevelMeter = new AudioHelper();
        moreGrid = (GridView) findViewById(com.melbevex.ipioffice.R.id.gv_msg_more);
        grayView = findViewById(com.melbevex.ipioffice.R.id.view_gray);
        bottomBar = (RelativeLayout) findViewById(com.melbevex.ipioffice.R.id.rl_chat_bottom);
        // 语音转文字界面
        audioToTextLayout = (RelativeLayout) findViewById(com.melbevex.ipioffice.R.id.rl_audio_to_text);
        audioToTextLayout.setVisibility(8);
        hideAudioImage = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_hide_audio);
        hideAudioImage.setOnClickListener(this);
        audioImage = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_audio);
        audioImage.setOnTouchListener(audioTouchListener);
        audioTipText = (TextView) findViewById(com.melbevex.ipioffice.R.id.tv_audio_tip);
        sendAudioText = (TextView) findViewById(com.melbevex.ipioffice.R.id.tv_send_audio_text);
        sendAudioText.setOnClickListener(this);
        cleanText = (TextView) findViewById(com.melbevex.ipioffice.R.id.tv_clean);
        cleanText.setOnClickListener(this);
        audioResultEdit = (EditText) findViewById(com.melbevex.ipioffice.R.id.et_result);
        audioResultEdit.setOnClickListener(this);
        audioResultEdit.requestFocus();
        audioResultEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the EditText handle the touch itself.
                return false;
            }
        });
        initSpeechRecognizer();
        bottomDeleteLayout = (RelativeLayout) findViewById(com.melbevex.ipioffice.R.id.rl_bottom_delete);
        bottomDeleteLayout.setOnClickListener(this);
    }

    // 初始化聊天记录列表和更多界面的列表
    private void initChatList() {
        mediaReqs = new ArrayList<>();
        groupChatReqList = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        filteredContacts = new ArrayList<>();
        filteredChats = new ArrayList<>();
        selectedChats = new ArrayList<>();
        // The first page is read at offset loadedCount, which is 0 at start. Selecting the last
        // row opens the list at the end.
        chatList = chatDao.queryChats(chatUid, loadedCount);
        chatAdapter = new MsgChatAdapter(context, chatList, app, chatDao, false);
        chatAdapter.setOnMsgChatAdapterClickListener(this);
        chatListView.setAdapter(chatAdapter);
        chatListView.setSelection(chatAdapter.getCount() - 1);
        MsgMoreAdapter adapter = new MsgMoreAdapter(context, moreItems);
        moreGrid.setAdapter(adapter);
        moreGrid.setOnItemClickListener(this);
    }
}

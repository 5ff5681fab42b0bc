package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.EmojiPagerAdapter;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.backup.AudioPopup;
import com.melbevex.ipioffice.backup.ChatPicturePagerView;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.fileThread.FileUploadThread;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.MessageCache;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.CirclePageIndicator;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.txl.protocol.message.filetransmission.FileServerTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionRsp;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoRsp;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsg;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.im.ClientSendImReq;
import com.melbevex.txl.protocol.message.im.ClientSendReqMediaImReq;
import com.melbevex.txl.protocol.message.im.Response;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 *会话内容
 */
public class MsgChatActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemClickListener,
		MsgChatAdapter.OnMsgChatAdapterClickListener,
		MediaPickerPopup.DismissListener,
		AudioPopup.PlayListener, ChatPicturePagerView.OnArtworkCheckListener, ChatNetClient.ConnectionListener,
		ResponseListener {

    public static int activeChatCount;
    private static Handler uiHandler;
    private static final String TAG = MsgChatActivity.class.getName();
    @SuppressLint("UseSparseArrays")
    private static Map<Long, ChatNetClient> connectionPool = new HashMap<>();
    @SuppressLint("UseSparseArrays")
    public static Map<Long, FileUploadThread> uploadTaskMap = new HashMap<>();
    @SuppressLint("UseSparseArrays")
    public static Map<Long, DownloadTask> downloadTaskMap = new HashMap<>();
    @SuppressLint("UseSparseArrays")
    private static Map<Long, Integer> finishRetryCounts = new HashMap<>();

    private String currentFilePath;
    private int lastPosition;
    private MyEditText inputEditText;
    private ListView messageList;
    private MsgDao chatDao;
    private MsgChatAdapter chatAdapter;
    private List<Chat> chatList; //聊天记录集合
    private long managerId; //客户经理ID
    private long groupId; // 群ID
    private int chatType; //聊天类型（单聊/群聊）
    private long selfId; //本人ID
    private FileTransferDao fileDao;
    private long playingSourceId;
    private MainApplication app4;
    private String conversationId; // 会话ID
    private String[] recipientIds; //接收人列表数组
    private String content; //发送内容
    private WebSocketManager socketClient;
    private ClientSendImReq sendImReq; //单聊请求
    private ClientSendReqMediaImReq mediaReq; //单聊媒体请求
    private List<ClientSendReqMediaImReq> mediaReqs; //单聊媒体请求列表
    private GroupReqChatMsgReq groupChatReq; //群聊请求
    private List<GroupReqChatMsgReq> groupChatReqList; //群聊请求列表
    private boolean isFirstLoad;
    private boolean mediaResendPending;
    private ViewPager emojiPager;
    private CirclePageIndicator pageIndicator;
    private ArrayList<String> emojiCodes; //表情代码集合
    private String recallMsgId; //撤回消息ID
    private int model;
    private RelativeLayout newMsgLayout;
    private String pendingText;
    private SelectedContact contact;
    private Button sendButton2;
    private ImageView attachIcon;
    private ImageView keyboardIcon;
    private ImageView emojiIcon;
    private Context context3 = this;
    /**
     * -1 means no chat is selected for a resend. -999 makes a reconnect skip resending.
     */
    private int currentDownloadIndex = -1;
    private boolean canUpdate;
    private String atMentionText;
    EventListener speechListener;

    /*
     * 定时器
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Elapsed recording time in whole seconds, truncated by integer division, so 24.9 s
            // counts as 24.
            long timePassed = System.currentTimeMillis() - recordStartTime;
            long secondsPassed = timePassed / 1000; // Convert milliseconds to seconds
            // From 24 to 29 s the UI gets what=2 with the seconds left: 26 s elapsed gives arg1 =
            // 4. When countdownSuppressed is set, the warning is skipped.
            if (secondsPassed >= 24 && secondsPassed < 30) {
                if (!countdownWarned) {
                    countdownWarned = true;
                }
                if (!countdownSuppressed) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = (int) (30 - secondsPassed); // Remaining time
                    uiHandler.sendMessage(msg);
                }
            } else if (secondsPassed == 30) {
                uiHandler.sendEmptyMessage(1);
                countdownExpired = true;
                countdownSuppressed = false;
            }
        }
    }

    /**
     * Builds one emoji page per 20 codes and ties the indicator to the pager. The pager must be
     * filled before setViewPager is called.
     */
    private void setupViewPager() {
        ArrayList<View> emojiViews = new ArrayList<View>();
        for (int i = 0; i < getPageCount(); i++) {
            emojiViews.add(createEmojiPage(i));
        }
        EmojiPagerAdapter pagerAdapter = new EmojiPagerAdapter(emojiViews);
        emojiPager.setAdapter(pagerAdapter);
        emojiPager.setCurrentItem(0);
        pageIndicator.setViewPager(emojiPager);
    }

    // 20 emojis per page
    private int getPageCount() {
        int i = emojiCodes.size();
        if (i % 20 == 0) {
            return i / 20;
        }
        return i / 20 + 1;
    }

    /**
     * Backspace handling. A collapsed cursor removes one emoji tag or one character before it. A
     * selection removes the selected range.
     */
    private void deleteBeforeCursor() {
        if (inputEditText.getText().length() == 0) {
            return;
        }
        int selectionEnd = Selection.getSelectionEnd(inputEditText.getText());
        int selectionStart = Selection.getSelectionStart(inputEditText.getText());
        // A selection end of 0 means nothing lies before the cursor. A negative value means there
        // is no selection.
        if (selectionEnd <= 0) {
            return;
        }
        if (selectionEnd == selectionStart) {
            if (endsWithEmojiTag(selectionEnd)) {
                // Emoji tags are removed whole, using the length of the sample tag. Every tag must
                // therefore be exactly that long, or the delete cuts into neighbouring text.
                inputEditText.getText().delete(selectionEnd - ".0emoji001@2x.".length(), selectionEnd);
            } else {
                inputEditText.getText().delete(selectionEnd - 1, selectionEnd);
            }
        } else {
            inputEditText.getText().delete(selectionStart, selectionEnd);
        }
    }

    /**
     * Strips "3_" from each recipient id and returns the first one that is not selfId. Returns 0
     * if every id equals selfId or the array is empty. A non-numeric id throws
     * NumberFormatException.
     */
    private int getOtherRecipientId() {
        int recipientId = 0;
        String[] ids = recipientIds;
        for (String idStr : ids) {
            String cleanId = idStr.replace("3_", "");
            if (selfId != Integer.valueOf(cleanId).intValue()) {
                recipientId = Integer.valueOf(cleanId);
                break;
            }
        }
        return recipientId;
    }

    /**
     * Builds an image request and shows the bubble at once, but only queues the request.
     * resendAllPending sends it. If the picture cannot be decoded, nothing is queued or shown.
     */
    private void sendImage() {
        if (chatType == 0) {
            // Single chat
            ClientSendReqMediaImReq imReq = new ClientSendReqMediaImReq();
            imReq.setCmd(311);
            imReq.setConversationId(conversationId);

            int sequence = SeqGenerator.getInstance().nextSeq();
            imReq.setToken(0);
            imReq.setSeq(sequence);
            imReq.setType((byte) 2);
            imReq.setManagerId((int) managerId);
            imReq.setRecipientIds(recipientIds);

            // The picture is decoded at a sample of at most 480x800, turned by its stored rotation
            // and re-encoded as JPEG at quality 70.
            int rotation = AvatarUtil.readPictureDegree(currentFilePath);
            Bitmap bitmap = AvatarUtil.decodeSampledBitmap(currentFilePath, 480, 800);
            if (bitmap != null) {
                imReq.setContent(AvatarUtil.compressToBytes(AvatarUtil.rotateBitmap(rotation, bitmap), 70));
                imReq.setImgType("jpg");
                imReq.setModel(model);
                // Message id format is <selfId>_<seq>_<epoch millis>. With selfId 42 and seq 7 it
                // starts with "42_7_".
                String messageId = selfId + "_" + sequence + "_" + System.currentTimeMillis();
                imReq.setMsgId(messageId);
                TranObject tranObject = buildTranObject(2, messageId, sequence);
                onMessageSent(imReq.getSeq(), tranObject, null);
                chatAdapter.notifyDataSetChanged();
                messageList.setSelection(chatAdapter.getCount() - 1);
                mediaReqs.add(imReq);
            }
        } else {
            // Group chat
            GroupReqChatMsgReq imReq = new GroupReqChatMsgReq();
            imReq.setCmd(314);
            imReq.setToken(0);
            imReq.setGroupId(groupId);

            int sequence = SeqGenerator.getInstance().nextSeq();
            ArrayList<GroupReqChatMsg> messages = new ArrayList<>();
            GroupReqChatMsg groupImReq = new GroupReqChatMsg();
            groupImReq.setSeq(sequence);
            groupImReq.setType((byte) 2);
            groupImReq.setSenderId((int) selfId);
            // Group messages carry their own send time as a yyyyMMddHHmmss string.
            groupImReq.setSendTime(StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));

            int rotation = AvatarUtil.readPictureDegree(currentFilePath);
            Bitmap bitmap = AvatarUtil.decodeSampledBitmap(currentFilePath, 480, 800);
            if (bitmap != null) {
                groupImReq.setContent(AvatarUtil.compressToBytes(AvatarUtil.rotateBitmap(rotation, bitmap), 70));
                groupImReq.setImgType("jpg");
                String messageId = selfId + "_" + sequence + "_" + System.currentTimeMillis();
                groupImReq.setModel(model);
                groupImReq.setMsgId(messageId);
                messages.add(groupImReq);
                imReq.setImList(messages);
                TranObject tranObject = buildTranObject(2, messageId, sequence);
                onMessageSent(sequence, tranObject, null);
                chatAdapter.notifyDataSetChanged();
                messageList.setSelection(chatAdapter.getCount() - 1);
                groupChatReqList.add(imReq);
                // no send here
            }
        }
    }

    /**
     * Sends every queued image request for the current chat type. The lists are not cleared here,
     * so each call sends every queued request again.
     */
    private void resendAllPending() {
        if (!canUpdate) {
            canUpdate = true;
        }
        mediaResendPending = false;
        if (chatType == 0) {
            for (int i = 0; i < mediaReqs.size(); i++) {
                ClientSendReqMediaImReq msg = mediaReqs.get(i);
                socketClient.sendBinary(msg.writeBody());
            }
        } else {
            for (int i = 0; i < groupChatReqList.size(); i++) {
                GroupReqChatMsgReq msg = groupChatReqList.get(i);
                socketClient.sendBinary(msg.writeBody());
            }
        }
    }

    // Send the text message
    private void sendTextMessage() {
        // content must be non-null here. Whitespace-only text is refused, and the send button is
        // re-enabled so the user can retry.
        if (TextUtils.isEmpty(content.trim())) {
            Toast.makeText(this, "不能发送空白消息", 1).show();
            sendButton2.setEnabled(true);
        } else {
            int sequence = SeqGenerator.getInstance().nextSeq();
            String messageId = selfId + "_" + sequence + "_" + System.currentTimeMillis();
            // Single chat goes out as JSON text. Group chat goes out as a binary body with
            // GBK-encoded content.
            if (chatType == 0) {
                sendImReq.setToken(0);
                sendImReq.setSeq(sequence);
                sendImReq.setContent(content);
                sendImReq.setRecipientIds(recipientIds);
                // A managerId of 0 leaves whatever manager id the reused request already holds.
                if (managerId != 0) {
                    sendImReq.setManagerId((int) managerId);
                }
                sendImReq.setModel(model);
                sendImReq.setMsgId(messageId);
                TranObject tranObject = buildTranObject(0, messageId, sequence);
                onMessageSent(sendImReq.getSeq(), tranObject, null);
                chatAdapter.notifyDataSetChanged();
                messageList.setSelection(chatAdapter.getCount() - 1);
                Gson gson = new Gson();
                String jsonString = gson.toJson(sendImReq);
                socketClient.sendText(jsonString);
            } else {
                // Group chat message
                groupChatReq.setToken(0);
                groupChatReq.setGroupId(groupId);
                ArrayList<GroupReqChatMsg> imList = new ArrayList<GroupReqChatMsg>();
                GroupReqChatMsg groupMsg = new GroupReqChatMsg();
                groupMsg.setSeq(sequence);
                groupMsg.setType((byte) 0);
                groupMsg.setSenderId((int) selfId);
                groupMsg.setSendTime(StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));
                // If GBK is unsupported, the message is sent with its content unset.
                try {
                    groupMsg.setContent(content.getBytes("GBK"));
                } catch (UnsupportedEncodingException ignored) {
                }
                groupMsg.setModel(model);
                groupMsg.setMsgId(messageId);
                imList.add(groupMsg);
                groupChatReq.setImList(imList);
                TranObject tranObject = buildTranObject(0, messageId, sequence);
                onMessageSent(sequence, tranObject, null);
                chatAdapter.notifyDataSetChanged();
                messageList.setSelection(chatAdapter.getCount() - 1);
                socketClient.sendBinary(groupChatReq.writeBody());
            }
            // Resets the input only after sending. content becomes null, so it must be reassigned
            // before the next call.
            inputEditText.setText("");
            sendButton2.setEnabled(true);
            content = null;
            atMentionText = "";
        }
    }

    //重新发送消息
    private void resendMessage() {
        Chat selectedChat = chatList.get(currentDownloadIndex);
        int sequence = SeqGenerator.getInstance().nextSeq();
        if (chatType == 0) {
            // 发消息
            if (selectedChat.getType() == 0) {
                sendImReq.setToken(0);
                sendImReq.setSeq(sequence);
                sendImReq.setContent(selectedChat.getContent());
                sendImReq.setManagerId((int) managerId);
                sendImReq.setRecipientIds(recipientIds);
                sendImReq.setModel(model);
                sendImReq.setMsgId(selectedChat.getMsgId());
                String json = new Gson().toJson(sendImReq);
                sendButton2.setEnabled(true);
                content = null;
                // Maps the new seq to the chat, so later responses found by seq update this
                // bubble.
                MessageCache.getInstance().put(sendImReq.getSeq(), selectedChat);
                socketClient.sendText(json);
            } else {
                mediaReq.setToken(0);
                mediaReq.setSeq(sequence);
                mediaReq.setManagerId((int) managerId);
                mediaReq.setRecipientIds(recipientIds);
                // Types 3, 8 and 9 resend their stored text as GBK bytes.
                if (selectedChat.getType() == 3 || selectedChat.getType() == 9 || selectedChat.getType() == 8) {
                    try {
                        mediaReq.setContent(selectedChat.getContent().getBytes("GBK"));
                    } catch (UnsupportedEncodingException ignored) {
                    }
                } else if (selectedChat.getType() == 1) {
                    // Type 1 content holds a duration and a file path. Part [0] is the seconds,
                    // parsed as a short, and part [1] is the path read from the cache.
                    String[] splitResult = splitPath(selectedChat.getContent());
                    mediaReq.setContent(CacheDirUtil.getInstance().readFileBytes(splitResult[1]));
                    mediaReq.setSecond(Short.valueOf(splitResult[0]));
                } else if (selectedChat.getType() == 2) {
                    int rotation = AvatarUtil.readPictureDegree(selectedChat.getContent());
                    Bitmap bitmap = AvatarUtil.decodeSampledBitmap(selectedChat.getContent(), 480, 800);
                    // An undecodable picture aborts the resend. Status, seq and
                    // currentDownloadIndex stay as they were.
                    if (bitmap == null) {
                        return;
                    }
                    byte[] imageBytes = AvatarUtil.compressToBytes(AvatarUtil.rotateBitmap(rotation, bitmap), 70);
                    mediaReq.setContent(imageBytes);
                    mediaReq.setImgType("jpg");
                }
                mediaReq.setType((byte) selectedChat.getType());
                mediaReq.setModel(model);
                mediaReq.setMsgId(selectedChat.getMsgId());
                sendButton2.setEnabled(true);
                content = null;
                MessageCache.getInstance().put(mediaReq.getSeq(), selectedChat);
                socketClient.sendBinary(mediaReq.writeBody());
            }
        } else {
            //群聊
            groupChatReq.setToken(0);
            groupChatReq.setGroupId(groupId);
            ArrayList<GroupReqChatMsg> messageList = new ArrayList<GroupReqChatMsg>();
            GroupReqChatMsg groupMsg = new GroupReqChatMsg();
            groupMsg.setSeq(sequence);
            int messageType = selectedChat.getType();
            groupMsg.setType((byte) messageType);
            groupMsg.setSenderId((int) selfId);
            if (messageType == 1) {
                String[] splitResult = splitPath(selectedChat.getContent());
                groupMsg.setContent(CacheDirUtil.getInstance().readFileBytes(splitResult[1]));
                groupMsg.setSecond(Short.valueOf(splitResult[0]));
            } else if (messageType == 2) {
                int rotation = AvatarUtil.readPictureDegree(selectedChat.getContent());
                Bitmap bitmap = AvatarUtil.decodeSampledBitmap(selectedChat.getContent(), 480, 800);
                if (bitmap == null) {
                    return;
                }
                groupMsg.setContent(AvatarUtil.compressToBytes(AvatarUtil.rotateBitmap(rotation, bitmap), 70));
                groupMsg.setImgType("jpg");
            } else if (messageType == 3) {
                try {
                    groupMsg.setContent(selectedChat.getContent().getBytes("GBK"));
                } catch (UnsupportedEncodingException ignored) {
                }
            } else if (messageType == 0) {
                try {
                    groupMsg.setContent(selectedChat.getContent().getBytes("GBK"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            groupMsg.setModel(model);
            groupMsg.setMsgId(selectedChat.getMsgId());
            messageList.add(groupMsg);
            groupChatReq.setImList(messageList);
            MessageCache.getInstance().put(sequence, selectedChat);
            socketClient.sendBinary(groupChatReq.writeBody());
        }
        // Status 0 marks the chat as sending again under its new seq. The index is reset so a
        // later reconnect does not resend it twice.
        selectedChat.setSeq(sequence);
        selectedChat.setStatus(0);
        chatAdapter.notifyDataSetChanged();
        currentDownloadIndex = -1;
    }

    //根据消息ID（messageId）查找聊天消息
    public Chat findChatByMsgId(String messageId) {
        for (int i = 0; i < chatList.size(); i++) {
            if (messageId.equals(chatList.get(i).getMsgId())) {
                return chatList.get(i);
            }
        }

        return null;
    }

    /**
     * Restores the play icon, preview and gray overlay of the video item for playingSourceId, if
     * that item is on screen.
     */
    @Override
    public void resetVideoViews() {
        View chatItemView = findChatItemView(playingSourceId);
        if (chatItemView != null) {
            // 重置所有的值
            chatItemView.findViewById(R.id.img_video_play).setVisibility(View.VISIBLE);
            chatItemView.findViewById(R.id.img_video_preview).setVisibility(View.VISIBLE);
            chatItemView.findViewById(R.id.tv_float_gray).setVisibility(View.VISIBLE);
        }
        handleFlashMessage();
    }

    @Override
    public void onResponse(final int type, final Object object) {
        LogUtil.info("add by wangxiao", "响应请求" + type);

        // Type 999 only re-enables sending and ends the first-load state.
        if (type == 999) {
            sendButton2.setEnabled(true);
            isFirstLoad = false;
        } else if (type == 1000) {
            // On type 1000, pending work runs only during the first load. -999 suppresses it, a
            // non-negative index resends that chat, and anything else replays the send type at
            // lastPosition.
            if (isFirstLoad && currentDownloadIndex != -999) {
                if (currentDownloadIndex >= 0 && currentDownloadIndex <= chatList.size()) {
                    resendMessage();
                } else {
                    onSendTypeSelected(lastPosition);
                }
            }
            isFirstLoad = false;
            app4.setManualOffline(false);
        } else if (type == 33061) {
            SmallVideoRsp videoRsp = (SmallVideoRsp) object;
            final Chat chatMsg = (Chat) MessageCache.getInstance().get(videoRsp.getSeq());
            LogUtil.debug(TAG, "收到sourceId = " + videoRsp.getSourceid() + "  videoChat" + chatMsg);
            if (chatMsg != null) {
                if (1 == videoRsp.getResult()) {
                    chatMsg.setStatus(1);
                    chatDao.updateChat(chatMsg);
                    final FileSendInfo fileInfo = chatMsg.getFile();
                    fileDao.updateSourceId(fileInfo._id, videoRsp.getSourceid());
                    fileInfo.sourceId = videoRsp.getSourceid();
                    startFileTransfer(fileInfo.sourceId, app4.getFileServerIp(),
                            app4.getFileServerPort(), new ChatNetClient.ConnectionCallback() {
                                @Override
                                public void onConnected(ChatNetClient client) {
                                    sendUploadHandshake(client, buildFileTransactionNotice(fileInfo, chatMsg.getType(), false));
                                }

                                @Override
                                public void onConnectFailed() {
                                    // State 2 marks the upload as failed. The refresh is posted at
                                    // the front of the UI queue so the failed state shows first.
                                    showTip("连不上服务器,文件发送失败!");
                                    fileDao.updateUploadState(Short.valueOf("2"), fileInfo.sourceId);
                                    fileInfo.uploadState = 2;//上传失败

                                    uiHandler.postAtFrontOfQueue(new Runnable() {
                                        @Override
                                        public void run() {
                                            chatAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                } else {
                    chatMsg.setStatus(-1);
                    chatDao.updateChat(chatMsg);
                    showShortToast("视频发送失败");
                    chatAdapter.notifyDataSetChanged();
                }
            }
        } else if (type == 292) {
            final FileServerTransmissionReq fileReq = (FileServerTransmissionReq) object;

            LogUtil.debug(TAG, "服务端通知走文件服务器下载文件");
            final long sourceId = fileReq.getSourceid();
            final FileSendInfo fileInfo = findFileSendInfo(sourceId);
            // 文件下载
            fileInfo.serverInfo = "";
            fileDao.updateServerInfo("", sourceId);
            if (!connectionPool.containsKey(sourceId) && fileInfo.optType != 2 && fileInfo.optType != 3) {
                startFileTransfer(sourceId, app4.getFileServerIp(), app4.getFileServerPort(), new ChatNetClient.ConnectionCallback() {
                    @Override
                    public void onConnected(ChatNetClient client) {
                        sendDownloadHandshake(client, sourceId, 1);
                    }

                    @Override
                    public void onConnectFailed() {
                        fileInfo.downState = 2;
                        fileDao.updateDownState(Short.valueOf("2"), sourceId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chatAdapter.notifyDataSetChanged();
                                showShortToast("连不上服务器,下载失败");
                            }
                        });
                    }
                });
            }
        } else if (type == 33059) {
            FileTransmissionRsp mObject = (FileTransmissionRsp) object;
            LogUtil.debug(TAG, "<--------------服务端响应文件传输请求---------------->");
            // Opttype 0 is an upload reply. Success stores the sourceId and starts the timeout
            // check, even when no cached chat matches the seq.
            if (mObject.getOpttype() == 0) {
                LogUtil.debug(TAG, "服务端响应文件传输请求:" + mObject.getResult());
                Chat chatMsg = (Chat) MessageCache.getInstance().get(mObject.getSeq());
                if (1 == mObject.getResult()) {
                    if (chatMsg != null) {
                        chatMsg.setStatus(1);
                        chatDao.updateChat(chatMsg);
                        fileDao.updateSourceId(chatMsg.getFile()._id, mObject.getSourceid());
                        chatMsg.getFile().sourceId = mObject.getSourceid();
                    }
                    startTimeoutCheck(mObject.getSourceid());
                } else {
                    if (chatMsg != null) {
                        chatMsg.setStatus(-1);
                        chatDao.updateChat(chatMsg);
                        // A failed upload still stores the returned sourceId in the database, but
                        // not on the in-memory file.
                        fileDao.updateSourceId(chatMsg.getFile()._id, mObject.getSourceid());
                    }
                    showShortToast("上传失败");
                }
                chatAdapter.notifyDataSetChanged();
            } else if (mObject.getOpttype() == 1) {
                if (1 == mObject.getResult()) {
                    startTimeoutCheck(mObject.getSourceid());
                } else if (2 == mObject.getResult()) {
                    markOperated(mObject.getSourceid());
                } else {
                    showShortToast("下载失败");
                    Chat chat = findChatBySourceId(mObject.getSourceid());
                    pauseDownload(chat.getFile());
                    // Chat types 7 and 12 report the receive failure with code 2, and type -1 with
                    // code 1.
                    if (chat.getType() == 7 || chat.getType() == 12) {
                        showReceiveFailure(mObject.getSourceid(), 2);
                    } else if (chat.getType() == -1) {
                        showReceiveFailure(mObject.getSourceid(), 1);
                    }
                }

            }
        } else if (type == 33097) { //修改聊天框的内容
            if (((Response) object).getResult() == 1) {
                int i = chatDao.getDialogId(conversationId);
                chatDao.updateMessageContent(i, "您撤回了一条消息", recallMsgId);
                Chat chat = findChatByMsgId(recallMsgId);
                chat.setContent("您撤回了一条消息");
                chat.setType(-4);
                chatAdapter.notifyDataSetChanged();
                // The dialog summary and message list are refreshed only when the recalled message
                // is the latest in the dialog.
                if (chatDao.getLatestChat(i).getMsgId().equals(recallMsgId)) {
                    chatDao.updateDialogContent(i, "您撤回了一条消息");
                    sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
                }
            }
        }
    }

    /**
     * A value of 0 means the upload finished. Any other value counts as a failure for this
     * sourceId.
     */
    public void updateFileProgress(long sourceId, int value) {
        Chat chat = findChatBySourceId(sourceId);
        // Prefers the in-memory chat's file so the bubble updates directly, and falls back to the
        // database record.
        FileSendInfo fileInfo = null;
        if (null != chat) {
            fileInfo = chat.getFile();
        } else {
            fileInfo = fileDao.findBySourceId(sourceId);
        }
        //上传完成
        if (value == 0) {
            // what=5 with progress 100 and isComming false marks the outgoing transfer as complete
            // in the UI.
            Message msg = Message.obtain(uiHandler);
            Bundle bundle = new Bundle();
            bundle.putLong("sourceId", sourceId);
            bundle.putInt("progress", 100);
            bundle.putBoolean("isComming", false);
            msg.what = 5;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);

            // Releases the connection and the upload task before the state is saved as 3, meaning
            // finished.
            closeFileManager(sourceId);
            uploadTaskMap.remove(sourceId);

            fileDao.updateUploadState(Short.valueOf("3"), sourceId);
            if (null != chat) {
                fileInfo.uploadState = 3;
                // Types 7, 10 and 12 still need a chat message that refers to the uploaded file.
                if (chat.getType() == 7 || chat.getType() == 10 || chat.getType() == 12) {
                    sendMediaMessage(chat);
                }
            }
        } else {//上传失败
            // Up to 3 failures per sourceId are counted, and each blocks the calling thread for 3
            // s. The fourth failure hands over to resumeOrDownloadFile. Counts are never cleared
            // here.
            Integer retryCount = finishRetryCounts.get(sourceId);
            if (retryCount == null) {
                retryCount = 0;
            }
            if (retryCount >= 3) {
                resumeOrDownloadFile(fileInfo);
            } else {
                finishRetryCounts.put(sourceId, retryCount + 1);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                    LogUtil.error(TAG, "Thread.sleep失败");
                }
            }
        }
    }

}

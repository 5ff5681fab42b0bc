package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.backup.AudioPopup;
import com.melbevex.ipioffice.backup.ChatPicturePagerView;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.ipioffice.view.RoundProgressBar;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * 聊天详情
 */
public class MsgChatActivity extends BaseActivity implements
        TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        MsgChatAdapter.OnMsgChatAdapterClickListener, ChatPicturePagerView.OnArtworkCheckListener,
        AudioPopup.PlayListener, MediaPickerPopup.DismissListener, ChatNetClient.ConnectionListener,
        ResponseListener {

    private static final String TAG = MsgChatActivity.class.getName();

    private Context context3 = this;

    private ChatPicturePagerView chatPopup;

    private MsgChatAdapter chatAdapter;

    private static Handler uiHandler;

    private TextView titleText, radioTipText;
    private MyEditText inputEditText;
    private Button sendButton2;

    private ImageView memberIcon, addIcon;

    private ListView messageList;

    private MsgDao chatDao;
    private FileTransferDao fileDao;

    private List<Chat> chatList;

    private NetGroup netGroup;

    private String conversationId;
    private String chatName;
    private String[] recipientIds;

    private int chatType, nameType, chatUid;

    private boolean isStick, isDisturbing;

    public static int activeChatCount;

    // 当前显示消息的条数,未读消息条数
    private int unreadCount;

    // 重发消息在列表中的位置
    private int currentDownloadIndex = -1;

    // 小视频播放相关参数
    private long playingSourceId;

    private FileSendInfo playingFile;

    // 小视频播放界面的控件
    private SurfaceHolder videoHolder;

    // 录制语音开始时间
    private long recordStartTime;

    private boolean countdownExpired;

    private boolean countdownWarned;

    private boolean countdownSuppressed = false;

    // 接收文件的超时任务
    @SuppressLint("UseSparseArrays")
    public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<>();

    // 文件续传标记
    @SuppressLint("UseSparseArrays")
    private static Map<Long, Boolean> continueFlags = new HashMap<>();

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A non-empty input shows the send button in place of the add icon; clearing the text
        // switches them back.
        if (inputEditText.length() > 0) {
            addIcon.setVisibility(View.GONE);
            sendButton2.setVisibility(View.VISIBLE);
        } else {
            addIcon.setVisibility(View.VISIBLE);
            sendButton2.setVisibility(View.GONE);
        }

    }

    /**
     * Runs on the thread of its Looper and carries the message codes used below: 1 stop recording,
     * 2 remaining speaking time, 3 enable send, 4 prepend records, 5 transfer progress, 6 resume
     * transfer, 8 transfer interrupted.
     */
    private static class ActivityHandler extends Handler {

        WeakReference<MsgChatActivity> activityRef;

        private ActivityHandler(MsgChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the activity only weakly, so messages that arrive after the
            // activity is gone are dropped here instead of touching its views.
            MsgChatActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {

                // 添加到聊天记录顶部
                case 4:
                    // msg.obj must be a List<Chat>; the records go in front of the current ones,
                    // so the adapter index of every loaded message shifts by offlineList.size().
                    List<Chat> offlineList = (List<Chat>) msg.obj;

                    activity.chatList.addAll(0, offlineList);
                    activity.chatAdapter.notifyDataSetChanged();

                    // Added records are counted into unreadCount as well; for example, 5 unread
                    // plus a batch of 3 gives 8.
                    activity.unreadCount = activity.unreadCount + offlineList.size();

                    break;

                // 停止录音
                case 1:
                    activity.stopRecording(false);
                    break;

                case 3:
                    activity.sendButton2.setEnabled(true);
                    break;

                // 更新语音说话时间
                case 2:
                    activity.radioTipText.setText("说话时间还剩" + msg.arg1 + "秒");
                    activity.radioTipText.setFocusableInTouchMode(true);

                    break;

                // 更新传输进度
                case 5:
                    long sourceId = msg.getData().getLong("sourceId");
                    int progress = msg.getData().getInt("progress");
                    boolean isComming = msg.getData().getBoolean("isComming");
                    View itemView = activity.findChatItemView(sourceId);
                    Chat chat = activity.findChatBySourceId(sourceId);
                    if (itemView == null || chat == null) {
                        break;
                    }
                    // Types -1 and 10 share the file row layout; 7 is a short video and 12 an
                    // original picture, and each of these kinds is drawn differently.
                    if (chat.getType() == -1 || chat.getType() == 10) {
                        try {
                            itemView.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
                            itemView.findViewById(R.id.layout_continue).setVisibility(View.GONE);
                            TextView cancelText = (TextView) itemView.findViewById(R.id.tv_upload_cancel);
                            cancelText.setVisibility(View.VISIBLE);
                            View horizontalLine = itemView.findViewById(R.id.id_horizontal_line);

                            TextView tvFileStatus = (TextView) itemView.findViewById(R.id.tv_file_status);
                            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
                            progressBar.setVisibility(View.VISIBLE);

                            // Only 1 to 99 counts as in progress and 100 as done; 0 or any other
                            // value just makes the bar visible and leaves the status text
                            // unchanged.
                            if (progress > 0 && progress <= 99) {
                                if (isComming) {
                                    tvFileStatus.setText("正在接收");
                                } else {
                                    tvFileStatus.setText("正在传输");
                                }
                                progressBar.setProgress(progress);
                            } else if (progress == 100) {
                                progressBar.setProgress(progress);
                                if (isComming) {
                                    tvFileStatus.setText("接收完成");
                                    FileSendInfo fileSendInfo = chat.getFile();
                                    activity.showLongToast("下载完成，文件保存在" + FileTypeUtil.getFileSaveDir(activity.context3) + "目录下");
                                    // 更新聊天记录的状态和文件的下载状态
                                    fileSendInfo.downState = 3;
                                    // State 3 is written both to the in-memory FileSendInfo and to
                                    // the database, so the row and a later reload agree on the
                                    // finished state.
                                    activity.fileDao.updateDownState((short) 3, sourceId);
                                } else {
                                    tvFileStatus.setText("传输完成");
                                    chat.getFile().uploadState = 3;
                                    activity.fileDao.updateUploadState((short) 3, sourceId);
                                }
                                cancelText.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                horizontalLine.setVisibility(View.GONE);
                                // The adapter is refreshed after the direct view edits so that
                                // rebinding gives the row the same finished layout.
                                activity.chatAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    } else if (chat.getType() == 7) {

                        // 小视频传输
                        ImageView failTag = (ImageView) itemView
                                .findViewById(R.id.img_video_load_faile);
                        if (failTag != null) {
                            RoundProgressBar roundProgressBar = (RoundProgressBar) itemView
                                    .findViewById(R.id.round_progressbar);

                            failTag.setVisibility(View.GONE);
                            itemView.findViewById(R.id.img_video_play).setVisibility(View.GONE);
                            roundProgressBar.setVisibility(View.VISIBLE);

                            if (progress > 0 && progress <= 99) {
                                roundProgressBar.setProgress(progress);
                            } else if (progress == 100) {
                                roundProgressBar.setProgress(progress);
                                roundProgressBar.setVisibility(View.GONE);

                                if (isComming) {
                                    chat.getFile().downState = 3;
                                    // 自动播放小视频文件
                                    if (activity.chatAdapter.isPlaying) {
                                        activity.stopPlayback();
                                    }
                                    SurfaceView surfaceView = (SurfaceView) itemView.findViewById(R.id.sv_video);
                                    // The surface is put on top so the video shows over the list
                                    // row rather than behind the window.
                                    surfaceView.setZOrderOnTop(true);
                                    surfaceView.setZOrderMediaOverlay(true);
                                    activity.videoHolder = surfaceView.getHolder();
                                    activity.videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                                    activity.playVideo(itemView, chat.getFile());
                                    // The playing sourceId and file are kept so that later
                                    // playback handling knows which row owns the surface.
                                    activity.playingSourceId = chat.getFile().sourceId;
                                    activity.playingFile = chat.getFile();
                                } else {
                                    chat.getFile().uploadState = 3;

                                    LogUtil.info(TAG, "小视频上传成功,sourceId = " + sourceId);

                                    itemView.findViewById(R.id.img_video_play).setVisibility(
                                            View.VISIBLE);
                                }
                            }
                        }
                    } else if (chat.getType() == 12) {// 接收或发送原图
                        if (isComming) {
                            activity.chatPopup.updateProgress(sourceId, progress);
                            if (progress == 100) {
                                chat.getFile().downState = 3;
                            }
                        } else {
                            // With uploadState 0 the progress goes to chatPopup; any other state
                            // shows it on the list row's round progress bar.
                            if (chat.getFile().uploadState == 0) {// 发送原图
                                activity.chatPopup.updateProgress(sourceId, progress);
                                if (progress == 100) {
                                    chat.getFile().downState = 3;
                                }
                            } else {
                                ImageView failTag = (ImageView) itemView
                                        .findViewById(R.id.img_video_load_faile);
                                if (failTag != null) {
                                    RoundProgressBar roundProgressBar = (RoundProgressBar) itemView
                                            .findViewById(R.id.round_progressbar);

                                    failTag.setVisibility(View.GONE);
                                    roundProgressBar.setVisibility(View.VISIBLE);

                                    if (progress > 0 && progress <= 99) {
                                        roundProgressBar.setProgress(progress);
                                    } else if (progress == 100) {
                                        roundProgressBar.setProgress(progress);
                                        roundProgressBar.setVisibility(View.GONE);
                                        chat.getFile().uploadState = 3;

                                        LogUtil.error(TAG, "原图上传成功,sourceId = " + sourceId);

                                    }
                                }
                            }
                        }
                    }
                    break;

                // 传输中断时，通知界面
                case 8:

                    // msg.obj must be a Long sourceId; arg1 tells the direction, 1 for a send
                    // failure and 2 for a receive failure.
                    long id = (Long) msg.obj;

                    Chat chatTemp = activity.findChatBySourceId(id);
                    if (chatTemp == null) {
                        break;
                    }

                    if (chatTemp.getType() == -1 || chatTemp.getType() == 10) {
                        if (msg.arg1 == 1) {
                            activity.markFileError(id, 1);
                        } else if (msg.arg1 == 2) {
                            activity.showReceiveFailure(id, 1);
                        }
                    } else if (chatTemp.getType() == 7) {
                        if (msg.arg1 == 1) {// 发送小视频失败
                            activity.markFileError(id, 2);
                        } else if (msg.arg1 == 2) {// 接收小视频失败
                            activity.showReceiveFailure(id, 2);
                        }

                    } else if (chatTemp.getType() == 12) {// 发送，接收原图失败

                        if (msg.arg1 == 1) {// 发送原图失败
                            activity.markFileError(id, 2);
                        } else if (msg.arg1 == 2) {// 接收原图失败
                            activity.chatPopup.resetProgress(id);
                        }
                    }

                    break;

                // 中断后从上次位置开始续传
                case 6:

                    long sourceId1 = msg.getData().getLong("sourceId");
                    long position = msg.getData().getLong("position");
                    Chat chattt = activity.findChatBySourceId(sourceId1);
                    if (chattt != null) {
                        chattt.getFile().position = position;
                        // arg1 == 0 is passed as the boolean flag, and position is set on the file
                        // first so the restart begins from the offset the message reported.
                        activity.restartFileTransfer(chattt.getFile(), msg.arg1 == 0);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    // 超时任务
    private class AcceptTimeoutTask implements Runnable {

        private long sourceId;

        private AcceptTimeoutTask(long sourceId) {
            this.sourceId = sourceId;
        }

        /**
         * Fires when no answer arrives for an accepted file; it marks the download as failed
         * (downState 2) and removes itself from timeoutTasks.
         */
        @Override
        public void run() {
            View itemView = findChatItemView(sourceId);
            Chat chatTmp = findChatBySourceId(sourceId);

            FileSendInfo fileSendInfo;
            // A chat that is not in the loaded list is looked up in the database instead, so the
            // timeout still applies to records that are not shown.
            if (chatTmp == null) {
                fileSendInfo = fileDao.getFileInfo(sourceId);
            } else {
                fileSendInfo = chatTmp.getFile();
            }

            // For optType 2, 3 or 4 the task only unregisters itself and leaves the stored
            // download state untouched.
            if (fileSendInfo.optType == 2 || fileSendInfo.optType == 3 || fileSendInfo.optType == 4) {
                timeoutTasks.remove(sourceId);
                return;
            }

            // The row is only redrawn when it is on screen and its chat is loaded, but the toast
            // and the database update below always run.
            if (itemView != null && chatTmp != null) {

                if (chatTmp.getType() == -1) {
                    itemView.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
                    itemView.findViewById(R.id.layout_continue).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
                    ((TextView) itemView.findViewById(R.id.tv_file_status)).setText("接收失败");
                } else if (chatTmp.getType() == 7) {
                    // 接收小视频
                    itemView.findViewById(R.id.img_video_load_faile).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.round_progressbar).setVisibility(View.GONE);
                } else if (chatTmp.getType() == 12) {
                    // 图片的接收和发送
                    chatPopup.resetProgress(sourceId);
                }

            }

            showShortToast("接收失败");

            // The entry is removed before the state is written, so the map never holds a task that
            // has already fired.
            timeoutTasks.remove(sourceId);

            // 更新聊天记录的状态和文件的下载状态
            fileSendInfo.downState = 2;
            fileDao.updateDownState((short) 2, sourceId);

            LogUtil.debug(TAG, "timeout for accepted file");

        }
    }

    // 语音录音时用来更新剩余时间的
    private class CountdownTask extends TimerTask {

        /**
         * Runs on the timer thread, so every UI change goes through uiHandler.
         */
        @Override
        public void run() {
            // Elapsed time is cut to whole seconds; for example, 26,400 ms gives 26, and the
            // message then reports 30 - 26 = 4 seconds left.
            long currentTime = System.currentTimeMillis() - recordStartTime;
            currentTime = currentTime / 1000;

            if (currentTime >= 24 && currentTime < 30) {

                if (!countdownWarned) {
                    countdownWarned = true;

                }

                // While countdownSuppressed is true the remaining-time messages are not sent, but
                // the stop at 30 seconds still happens.
                if (!countdownSuppressed) {
                    Message message = new Message();
                    message.what = 2;
                    message.arg1 = (int) (30 - currentTime);

                    uiHandler.sendMessage(message);
                }

            } else if (currentTime == 30) {
                // At 30 elapsed seconds recording is stopped through message 1, countdownExpired
                // is set and suppression is cleared for the next recording.
                uiHandler.sendEmptyMessage(1);
                countdownExpired = true;
                countdownSuppressed = false;
            }

        }
    }

    /**
     * Receives the app's chat broadcasts and applies each one to this screen's list, title or file
     * transfers, depending on the action string.
     */
    class ChatActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melbevex.ipioffice.action_flush_msg_chat_list".equals(action)) {
                Chat chat = (Chat) intent.getSerializableExtra("chat");

                appendChat(chat);

            } else if ("com.melbevex.ipioffice.action_flush_offline_msg_list".equals(action)) {

                List<Chat> offlineList = (List<Chat>) intent.getSerializableExtra("chatList");
                // A null or empty batch is ignored, so unreadCount and the list scroll position
                // stay unchanged.
                if (offlineList != null && offlineList.size() > 0) {

                    unreadCount = unreadCount + offlineList.size();

                    chatList.addAll(offlineList);
                    chatAdapter.notifyDataSetChanged();

                    // After appending, the list jumps to the last item so the newest message is
                    // visible.
                    messageList.setSelection(chatAdapter.getCount() - 1);
                }

            } else if ("com.melbevex.ipioffice.action_chat_time_out".equals(action)) {
                LogUtil.info(TAG,
                        "刚刚发送消息超时,现界面uid = " + chatUid + ",uid = " + MsgChatActivity.this.getIntent().getIntExtra("uid", 0));
                // The adapter is refreshed only when this screen's chatUid matches the "uid" it
                // was opened with; a missing extra counts as 0.
                if (chatUid == MsgChatActivity.this.getIntent().getIntExtra("uid", 0)) {
                    chatAdapter.notifyDataSetChanged();
                }

            } else if ("com.melbevex.ipioffice.action_resend_msg".equals(action)) {
                // The position from the broadcast indexes chatList directly, and that chat's type
                // picks the resend path.
                currentDownloadIndex = intent.getIntExtra("position", -1);

                Chat chat = chatList.get(currentDownloadIndex);

                onSendTypeSelected(chat.getType());

            } else if ("com.melbevex.ipioffice.action_flush_status".equals(action)) {
                chatAdapter.notifyDataSetChanged();

            } else if ("com.melbevex.ipioffice.action_exit_temp_group".equals(action)) {
                finish();

            } else if ("com.melbevex.ipioffice.action_update_temp_group".equals(action)) {
                TranObject t = chatDao.getTranObject(chatUid);
                recipientIds = t.getRecipientIds();

                // A conversation id containing "_" selects the one-member icon; any other id
                // selects the member-list icon.
                if (t.getConversationId().contains("_")) {
                    memberIcon.setImageResource(R.drawable.chat_one_member_selector);

                } else {
                    memberIcon.setImageResource(R.drawable.chat_member_selector);
                }
                chatName = t.getName();
                nameType = t.getNameType();
                titleText.setText(chatName);

                ArrayList<Chat> newChatList = (ArrayList<Chat>) intent.getSerializableExtra("chatList");
                appendChatList(newChatList);

            } else if ("com.melbevex.ipioffice.action_refresh_conversation_and_chat".equals(action)) {

                // Only chatType 1 handles this broadcast; the group id is compared as text against
                // conversationId to decide whether to close.
                if (chatType == 1) {
                    boolean close = intent.getBooleanExtra("close", false);
                    if (close) {
                        long groupId = intent.getLongExtra("groupId", 0L);
                        if (conversationId.equals(String.valueOf(groupId))) {
                            finish();
                        }
                    } else {
                        chatName = intent.getStringExtra("name");
                        netGroup.groupName = chatName;
                        titleText.setText(chatName);
                    }
                }
            } else if ("com.melbevex.ipioffice.action_notify_send_file".equals(action)) {
                FileSendInfo fileSendInfo = (FileSendInfo) intent
                        .getSerializableExtra("fileSendInfo");
                // optType 0 starts sending, 2 means the peer rejected the file and 3 cancels it;
                // other values are ignored here.
                if (fileSendInfo.optType == 0) {
                    FileSendInfo fileSendInfo1 = findFileSendInfo(fileSendInfo.sourceId);
                    if (fileSendInfo1 != null) {
                        boolean isContinue;
                        // A resumed send is also recorded in continueFlags under its sourceId; a
                        // fresh send leaves the map unchanged.
                        if (fileSendInfo1.isContinue) {
                            continueFlags.put(fileSendInfo.sourceId, true);
                            isContinue = true;
                        } else {
                            isContinue = false;
                        }

                        // Only serverInfo is taken from the broadcast copy, while the local
                        // FileSendInfo keeps its own position and flags for the send.
                        fileSendInfo1.serverInfo = fileSendInfo.serverInfo;
                        sendFile(fileSendInfo1, isContinue);
                    }
                } else if (fileSendInfo.optType == 2) {
                    onPeerRejected(fileSendInfo.sourceId);

                } else if (fileSendInfo.optType == 3) {
                    cancelFileTransfer(fileSendInfo.sourceId);
                }

            } else if ("com.melbevex.ipioffice.action_opt_file_by_other".equals(action)) {
                long sourceId = intent.getLongExtra("sourceId", 0L);
                markOperated(sourceId);
            } else if ("com.melbevex.ipioffice.action_remove_msg".equals(action)) {

                String msgId = intent.getStringExtra("msgId");

                Chat chat = findChatByMsgId(msgId);
                if (chat != null) {
                    chatList.remove(chat);
                    chatAdapter.notifyDataSetChanged();
                }
            } else if ("com.melbevex.ipioffice.action_continue_download".equals(action)) {
                long sourceId = intent.getLongExtra("sourceId", 0L);
                FileSendInfo f = findFileSendInfo(sourceId);

                // downState 3 marks a finished download, so a finished file is never requested
                // again.
                if (f.downState != 3) {
                    View chatItem = findChatItemView(sourceId);

                    if (chatItem != null) {
                        showReceivingState(chatItem);
                    }

                    sendFileRequest(f);
                }

            } else if ("com.melbevex.ipioffice.action_clean_msg".equals(action)) {
                chatList.clear();
                chatAdapter.notifyDataSetChanged();

            } else if ("com.melbevex.ipioffice.action_update_stick_status".equals(action)) {
                isStick = intent.getBooleanExtra("isStick", false);

            } else if ("com.melbevex.ipioffice.action_update_disturbing_status".equals(action)) {
                isDisturbing = intent.getBooleanExtra("isDisturbing", false);

            } else if ("com.melbevex.ipioffice.action_update_to_net_group".equals(action)) {
                finish();
            } else if ("com.melbevex.ipioffice.action_update_revocation".equals(action)) {

                String msgId = intent.getStringExtra("msgId");
                String content = intent.getStringExtra("content");

                Chat info = findChatByMsgId(msgId);
                info.setContent(content);
                // The message keeps its place in the list, but its content is replaced with the
                // broadcast text and its type becomes -4.
                info.setType(-4);
                chatAdapter.notifyDataSetChanged();

            }
        }
    }

}

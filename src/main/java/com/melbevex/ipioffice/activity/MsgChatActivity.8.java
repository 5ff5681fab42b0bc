package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.backup.AudioPopup;
import com.melbevex.ipioffice.backup.ChatPicturePagerView;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.fileThread.BlockLengthStore;
import com.melbevex.ipioffice.fileThread.FileReceiveTask;
import com.melbevex.ipioffice.fileThread.FileUploadThread;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.MsgReadStatusReq;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.AckManager;
import com.melbevex.ipioffice.util.DelayUtil;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.filetransmission.FileServerTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoReq;
import com.melbevex.txl.protocol.message.fileupload.FileDownloadResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionReq;
import com.melbevex.txl.protocol.message.fileupload.FileUploadBase;
import com.melbevex.txl.protocol.message.im.MsgReadedReq;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.ConnectionClosedException;

/**
 * Chat screen that also handles file transfer messages. Transfer state lives in static maps keyed
 * by file sourceId, so it is shared across instances of this screen.
 */
public class MsgChatActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher,
		MsgChatAdapter.OnMsgChatAdapterClickListener, ChatPicturePagerView.OnArtworkCheckListener,
		AudioPopup.PlayListener, MediaPickerPopup.DismissListener,
		ChatNetClient.ConnectionListener, ResponseListener {
    private static final String TAG = MsgChatActivity.class.getName();
    private static Handler uiHandler;
    private Context context2 = this;

    private String conversationId;
    private String[] recipientIds;
    private ListView messageList;
    private ChatPicturePagerView chatPopup;
    private MsgChatAdapter chatAdapter;
    private MsgDao chatDao;
    private FileTransferDao fileDao;
    private WebSocketManager socketClient;
    private Timer recordTimer;
    private Timer pendingTimer;
    private String chatName;
    private int chatType, chatUid;
    private long selfId;
    public static int activeChatCount;
    private boolean chatEmpty, canUpdate;


    /** Map for mapping sourceId of file with its file manager */
    @SuppressLint("UseSparseArrays")
    private static Map<Long, ChatNetClient> connectionPool = new HashMap<>();


    /** Map for mapping sourceId of file with the corresponding download task */
    @SuppressLint("UseSparseArrays")
    private static Map<Long, FileReceiveTask> downloadTaskMap = new HashMap<>();

    /** Map for mapping sourceId of file with the corresponding upload task */
    @SuppressLint("UseSparseArrays")
    public static Map<Long, FileUploadThread> uploadTaskMap = new HashMap<>();


    /** Timeout task for sending file request */
    @SuppressLint("UseSparseArrays")
    public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<>();


    /** Map for counting the sending retry number of the file finish msg */
    @SuppressLint("UseSparseArrays")
    private static Map<Long, Integer> finishRetryCounts = new HashMap<>();

    /** Sending canceled map */
    @SuppressLint("UseSparseArrays")
    public static Map<Long, Boolean> cancelledFlags = new HashMap<>();

    /** Continue-transfer map */
    @SuppressLint("UseSparseArrays")
    private static Map<Long, Boolean> continueFlags = new HashMap<>();


    /** Counts down the last seconds before the 30-second limit is reached. */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Whole seconds since recordStartTime; integer division truncates, so 24 999 ms gives
            // 24.
            long elapsed = (System.currentTimeMillis() - MsgChatActivity.this.recordStartTime) / 1000L;
            // From 24 to 29 seconds the remaining time goes to the UI as what 2. For example,
            // elapsed 26 sends arg1 4.
            if (elapsed >= 24L && elapsed < 30L) {
                if (!MsgChatActivity.this.countdownWarned) {
                    MsgChatActivity.this.countdownWarned = true;
                }
                // While countdownSuppressed is set, no countdown messages go out, but
                // countdownWarned is still set.
                if (!MsgChatActivity.this.countdownSuppressed) {
                    Message message = new Message();
                    message.what = 2;
                    message.arg1 = (int) (30L - elapsed);
                    MsgChatActivity.uiHandler.sendMessage(message);
                }
            } else if (elapsed == 30L) {
                // Only a tick whose truncated value is exactly 30 sends message 1 and marks the
                // countdown finished. Later ticks match neither branch.
                MsgChatActivity.uiHandler.sendEmptyMessage(1);
                MsgChatActivity.this.countdownFinished = true;
                MsgChatActivity.this.countdownSuppressed = false;
            }
        }
    }

    /**
     * Opens the read-status screen for the recipient list. It then sends a read request only for
     * recipients missing from the stored read record.
     */
    @Override
	public void onChatClick(final Chat chat) {
		// The screen is started with this list before the background task trims it.
		final ArrayList<Long> recipients = getRecipientIdList();

		LogUtil.debug(TAG, "\u70b9\u51fb\u6d88\u606f\u9605\u8bfb\u72b6\u6001,\u6d88\u606f\u63a5\u6536\u4ebalist = " + recipients);
		// 如果有未读ids就跳转
		if (recipients.size() > 0) {
            Intent readStatus = new Intent();
            readStatus.setClass(context, MsgReadStatusActivity.class);
            readStatus.putExtra("uid", chatUid);
            readStatus.putExtra("msgId", chat.getMsgId());
            readStatus.putExtra("content", chat.getContent());
            readStatus.putExtra("type", chat.getType());
            readStatus.putExtra("ids", recipients);
            startActivity(readStatus);


			DelayUtil.execute(new Runnable() {
				@Override
				public void run() {
					// Each record entry starts with a uid before the first underscore, and entries
					// are separated by commas. For example, "12_x,15_y" removes 12 and 15.
					String msg = chatDao.getReadRecord(chatUid, chat.getMsgId());

					if (StringUtil.isNotEmpty(msg)) {
						if (!msg.contains(",")) {
							// A non-numeric uid prefix throws NumberFormatException and ends the
							// task without sending.
							long uid = Long.parseLong(msg.split("_")[0]);
							if (recipients.contains(uid)) {
								// Boxing explicitly selects the remove-by-value overload.
								recipients.remove(Long.valueOf(uid));
							}
						} else {

							for (String id : msg.split(",")) {
								long uid = Long.parseLong(id.split("_")[0]);
								if (recipients.contains(uid)) {
									recipients.remove(Long.valueOf(uid));
								}
							}
						}
					}
					int length = recipients.size();
					String[] strArray = new String[length];
					for (int i = 0; i < length; i++) {
						strArray[i] = recipients.get(i).toString();
					}
					LogUtil.debug(TAG, "\u672a\u8bfb\u4ebaid\u96c6\u5408:" + Arrays.toString(strArray));
					// Nothing is sent when every recipient is already in the record or when
					// checkConnection(false) fails.
					if (strArray.length != 0
							&& MsgChatActivity.this.checkConnection(false)) {
						int seq = SeqGenerator.getInstance().nextSeq();

						MsgReadedReq requset = new MsgReadedReq();
						requset.setCmd(315);
						requset.setSeq(seq);
						requset.setToken(0);
						requset.setRecipientIds(strArray);
						// The sender id here is the chat's cid, not selfId.
						requset.setSendId(String.valueOf(chat.getCid()));
						requset.setMsgId(chat.getMsgId());
						requset.setIsReaded(1);
						requset.setType(0);
						requset.setConversationId(conversationId);
						requset.setGrouptype(chatType);

						socketClient.sendText(new Gson().toJson(requset));
					}
				}
			});
		} else {
			Toast.makeText(context2, "\u6ca1\u6709\u9700\u8981\u67e5\u770b\u7684\u4eba\u5458", Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public void onCancelFile(Chat item, View view) {
        Chat chat = item;
        // Network type -1 counts as no connection; nothing is sent or stored.
        if (-1 == NetworkUtil.getNetworkType(this)) {
            showShortToast("\u7f51\u7edc\u672a\u6253\u5f00");
            return;
        }

        FileSendInfo file = chat.getFile();
        // The stored timeout is dropped and unscheduled first so it cannot fire after the refusal.
        uiHandler.removeCallbacks(timeoutTasks.remove(file.sourceId));


        if (view != null) {
            view.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
            view.findViewById(R.id.layout_continue).setVisibility(View.GONE);
            view.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
            view.findViewById(R.id.progressbar).setVisibility(View.GONE);
            view.findViewById(R.id.id_horizontal_line).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.tv_file_status)).setText("\u5df2\u62d2\u7edd");
        }


        FileTransmissionReq fileReq = new FileTransmissionReq(291,
                SeqGenerator.getInstance().nextSeq(), 0);
        fileReq.setConversationId(conversationId);
        fileReq.setFileLength(chat.getFile().fileLength);
        fileReq.setFileName(chat.getFile().fileName);
        fileReq.setOpttype(2);
        fileReq.setRecipientIds(recipientIds);
        fileReq.setServerInfo(chat.getFile().serverInfo);
        fileReq.setSenderId((int) selfId);
        fileReq.setSendTime(chat.getFile().sendTime);
        fileReq.setSourceid(chat.getFile().sourceId);
        socketClient.sendText(new Gson().toJson(fileReq));
        // The refusal goes out with opttype 2, and the same value is kept in memory and in the
        // DAO. handleFileMessage then skips this file.
        file.optType = 2;
        fileDao.updateOptType((short) 2, file.sourceId);
    }

    /**
     * 取消后继续发送或接收
     * @param item 文件消息
     * @param view 消息视图
     * @param type 1 发送, 2 接收
     */
	@Override
	public void onContinueTransfer(Chat item, View view, int type) {
        Chat chat = item;
		FileSendInfo file = chat.getFile();
		if (-1 == NetworkUtil.getNetworkType(this)) {
			showShortToast("\u7f51\u7edc\u672a\u6253\u5f00");
			return;
		}
		if (type == 1) { //发送
			// The send side does nothing when filePath is empty.
			if (StringUtil.isNotEmpty(file.filePath)) {
				boolean fileExit = FileTypeUtil.exists(file.filePath);
				if (!fileExit) {
					showShortToast("\u6587\u4ef6\u5df2\u5220\u9664");
					return;
				}

				// 重新发送取消后点击继续的文件 或者由于网络问题
				// 服务器断开,重新发送
				// 之前就没有上传到文件服务器上
				if (StringUtil.isNotEmpty(file.serverInfo)) {
					// With serverInfo present, the request is re-sent with opttype 0 and a fresh
					// send time, and continueFlags holds false for the source. Without serverInfo,
					// requestFileTransfer restarts with true.
					FileTransmissionReq req = new FileTransmissionReq(
                            291,
							SeqGenerator.getInstance().nextSeq(), 0);
					req.setConversationId(conversationId);
					req.setFileLength(file.fileLength);
					req.setFileName(file.fileName);
					req.setOpttype(0);
					req.setRecipientIds(recipientIds);
					req.setSenderId((int) selfId);
					req.setBlockLength(BlockLengthStore
							.getBlockLength(file.fileLength));
					req.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
					req.setSourceid(file.sourceId);

					socketClient.sendText(new Gson().toJson(req));
					file.isContinue = true;
					continueFlags.put(file.sourceId, false);

				} else {
					requestFileTransfer(file, true);
				}
			}
		} else if (type == 2) { //接收
			//此文件消息还存在
			if (checkDownloadable(file)) {
				// The receiving state is shown before either request is made.
				showReceivingState(view);
				if (StringUtil.isNotEmpty(file.serverInfo)) {
					sendFileRequest(file);
				} else {
					requestDownloadFromServer(file, view);
				}
			}

		}
	}

    @Override
	public void onMsgRead(final MsgReadedReq ireq, String reciveTime) {
		MsgReadedReq req = ireq;

		// ireq is changed in place. The original sender becomes the only recipient and this user
		// becomes the sender.
		req.setCmd(315);
		req.setSeq(SeqGenerator.getInstance().nextSeq());
		req.setToken(0);
		req.setRecipientIds(new String[] { req.getSendId() });
		req.setSendId(String.valueOf(MainApplication.contactId));
		req.setIsReaded(1);
		req.setType(1);
		req.setReciveTime(reciveTime);
		socketClient.sendText(new Gson().toJson(req));

		MsgReadStatusReq requestInfo = new MsgReadStatusReq();
		requestInfo.setCount(1);
		requestInfo.setReq(req);
		// Registered in AckManager under its seq with a count of 1.
		AckManager.getInstance().put(req.getSeq(), requestInfo);

		// 在消息表中标记当前消息已读
		this.chatDao.markRead(req.getMsgId());

	}

    /**
     * 发送小视频文件
     */
    @Override
    public void sendSmallVideo(File smallVideo,short duration) {
        // canUpdate only goes from false to true here.
        if (!canUpdate) {
            canUpdate = true;
        }
        chatEmpty = false;
        int seq = SeqGenerator.getInstance().nextSeq();
        // The string id goes only into the TranObject. The FileSendInfo keeps sourceId 0.
        String sourceId = selfId + "_" + seq + "_" + System.currentTimeMillis();

        SmallVideoReq req = new SmallVideoReq(293, seq, 0);
        socketClient.sendText(new Gson().toJson(req));

        TranObject tran = buildTranObject(7, sourceId, seq);

        FileSendInfo file = new FileSendInfo();
        file.senderId = selfId;
        file.fileLength = (int) smallVideo.length();
        String smallVideoName = smallVideo.getName();
        file.fileName = smallVideoName;
        file.realFileName = smallVideoName;
        String previewFileName = StringUtil.removeExtension(smallVideoName);
        // The preview name wraps the result of removeExtension; a base of "clip" gives
        // "preview_clip.jpg".
        file.previewName  = "preview_"+previewFileName+".jpg";
        file.position = 0;
        file.sourceId = 0;
        file.optType = 0;
        file.serverInfo = "";
        file.sendTime = tran.getSendTime();
        file.uploadState = 0;
        file.downState = 0;
        file.filePath = smallVideo.getAbsolutePath();
        file.videoDuration = duration;
        onMessageSent(req.getSeq(), tran, file);
        chatAdapter.notifyDataSetChanged();
        // Scrolls to the last row after the new message is added.
        messageList.setSelection(chatAdapter.getCount() - 1);
    }

    @Override
    public void handleFileMessage(Object obj) {

		// Every object here is cast to FileUploadBase. Each case then casts to the type that
		// matches its cmd.
		FileUploadBase msg = (FileUploadBase) obj;
		Chat chat;
		long sourceId;

        switch (msg.getCmd()) {
            case 32869: {
                FileTransactionNoticeResp resp = (FileTransactionNoticeResp) msg;
                sourceId = resp.getSourceid();
                FileSendInfo file = findFileSendInfo(sourceId);
                chat = findChatBySourceId(sourceId);

                LogUtil.debug(TAG, "\u670d\u52a1\u5668\u56de\u590d"
                        + file.fileName + "\u4e0a\u4f20\u63e1\u624b\uff1a" + resp.getResult());

                ChatNetClient manager;

                switch (resp.getResult()) {
                    case 0: //操作成功
                        // optType 2, which onCancelFile writes, or 3 ends the handshake before any
                        // upload starts.
                        if (file.optType == 2 || file.optType == 3) {
                            LogUtil.debug(TAG, "<-----\u5df2\u7ecf\u53d6\u6d88\u6216\u8005\u62d2\u7edd\u7684\u6587\u4ef6----->");
                            break;
                        }

                        // The then-branch is empty on purpose. The receiver is notified only when
                        // serverInfo and previewName are both empty and the chat type is not 10.
                        if (!StringUtil.isEmpty(file.serverInfo)
                                || !StringUtil.isEmpty(file.previewName)
                                || chat.getType() == 10) {

                        } else {
                            LogUtil.debug(TAG, "<-----\u901a\u77e5\u5bf9\u65b9\u8d70\u6587\u4ef6\u670d\u52a1\u5668\u8fdb\u884c\u4e0b\u8f7d----->");
                            FileServerTransmissionReq fileReq = new FileServerTransmissionReq(
                                    292,
                                    SeqGenerator.getInstance().nextSeq(), 0);
                            // The last recipient id that differs from selfId, after "3_" is
                            // removed, becomes the receiver. For example, {"3_7", "3_9"} with
                            // selfId 7 gives 9. The receiver stays 0 when every id equals selfId.
                            long receiver = 0;
                            for (String id : recipientIds) {
                                String s = id.replace("3_", "");
                                if (selfId != Long.valueOf(s)) {
                                    receiver = Long.valueOf(s);
                                }
                            }
                            //接收人id
                            fileReq.setRecipientId((int) receiver);
                            fileReq.setSourceid(resp.getSourceid());
                            socketClient.sendText(new Gson().toJson(fileReq));
                        }


                        if (uploadTaskMap != null) {
                            if (uploadTaskMap.get(resp.getSourceid()) != null) {
                                // Any earlier task for this sourceId is dropped before the new one
                                // is stored.
                                uploadTaskMap.remove(resp.getSourceid());
                            }
                            manager = connectionPool.get(file.sourceId);
                            // With no pooled connection, no thread starts. A file not yet on the
                            // file server is reset to optType 0 and uploadState 2, both in memory
                            // and in the DAO.
                            if (manager == null) {
                                showToastOnUiThread("\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u65b0\u518d\u8bd5");

                                if (StringUtil.isEmpty(file.serverInfo)) {
                                    fileDao.updateOptType((short) 0, file.sourceId);
                                    fileDao.updateUploadState((short) 2, file.sourceId);
                                    file.optType = 0;
                                    file.uploadState = 2;
                                }
                                chatAdapter.notifyDataSetChanged();
                                break;
                            }

                            LogUtil.debug(TAG, "<-----\u542f\u52a8\u4e0a\u4f20\u7ebf\u7a0b----->");
                            // The block length is looked up from the file length the same way
                            // onContinueTransfer does.
                            FileUploadThread uploadTask = new FileUploadThread(
                                    file, resp.getList(), this,
                                    uiHandler,
                                    manager, uploadTaskMap,
                                    resp.getBlockCount(), BlockLengthStore
                                    .getBlockLength(file.fileLength));
                            uploadTaskMap.put(resp.getSourceid(), uploadTask);
                            DelayUtil.execute(uploadTask);
                        }
                        break;

                    default: //操作失败
                        showToastOnUiThread("\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
                        // Any non-zero result ends the transfer through finishFileTransfer.
                        finishFileTransfer(file);
                        break;
                }
            }
            break;

            case 32872: {
                final FileDownloadResp downloadResp = (FileDownloadResp) msg;
                // Only a non-zero result is handled; success does nothing here.
                if (downloadResp.getResult() != 0) {
                    showToastOnUiThread("\u670d\u52a1\u5668\u5f02\u5e38\uff0c\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01");
                    chat = findChatBySourceId(downloadResp.getSourceid());
                    pauseDownload(chat.getFile());
                    // The chat type picks the feedback. Types 7 and -1 call showReceiveFailure
                    // with 2 and 1. Type 12 resets the pager progress on the UI thread. Other
                    // types are only paused.
                    if (chat.getType() == 7) {
                        showReceiveFailure(downloadResp.getSourceid(), 2);
                    } else if (chat.getType() == 12) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chatPopup.resetProgress(downloadResp.getSourceid());
                            }
                        });
                    } else if (chat.getType() == -1) {
                        showReceiveFailure(downloadResp.getSourceid(), 1);
                    }
                }
                break;
            }


            case 102:
                sourceId = ((FileTransactionFinishReq) msg).getSourceid();
                FileTransactionFinishResp checkfile = new FileTransactionFinishResp();
                checkfile.setCmd(32870);
                checkfile.setSourceid(((FileTransactionFinishReq) msg)
                        .getSourceid());
                FileSendInfo file = fileDao.getFileSendInfo(((FileTransactionFinishReq) msg)
                        .getSourceid());

                // The reply is 0 only when position has reached or passed fileLength, otherwise 1.
                // For example, position 4096 of 8192 answers 1 and keeps the connection open.
                if (file.position >= file.fileLength) {
                    checkfile.setResult(0);
                } else {
                    checkfile.setResult(1);
                }
                // The reply carries the incoming request's seq, not a new one.
                checkfile.setSeq(((FileTransactionFinishReq) msg).getSeq());

                // A missing pool entry surfaces as NullPointerException and is only logged. A
                // closed connection also removes the pool entry.
                try {
                    connectionPool.get(sourceId)
                            .send(checkfile);
                    if (file.position >= file.fileLength) {
                        // The connection is closed only after a complete file.
                        closeFileManager(sourceId);
                    }
                } catch (NullPointerException e) {
                    LogUtil.error(TAG, "\u56de\u590d\u4e0b\u8f7d\u5b8c\u6210\u53d1\u9001\u9519\u8bef,fileManagerPool\u4e2d\u6b64\u8fde\u63a5\u5df2\u88ab\u5220\u9664", e);
                } catch (ConnectionClosedException e) {
                    connectionPool.remove(sourceId);
                    LogUtil.error(TAG, "\u56de\u590d\u4e0b\u8f7d\u5b8c\u6210\u53d1\u9001\u9519\u8bef", e);
                } catch (IOException e) {
                    LogUtil.error(TAG, "\u56de\u590d\u4e0b\u8f7d\u5b8c\u6210\u53d1\u9001\u9519\u8bef", e);
                }
                break;

            case 32870:
                sourceId = ((FileTransactionFinishResp) msg).getSourceid();
                chat = findChatBySourceId(sourceId);
                // When the chat is not in the current list, the DAO record is used and only the
                // stored state changes.
                file = chat != null ? chat.getFile() : fileDao.getFileSendInfo(sourceId);

                int result = ((FileTransactionFinishResp) msg).getResult();
                // On result 0 the connection and upload task are dropped and uploadState 3 is
                // stored. Chats of type 7, 10 or 12 then send their message.
                if (result == 0) {
                    closeFileManager(sourceId);
                    uploadTaskMap.remove(sourceId);

                    fileDao.updateUploadState((short) 3, sourceId);
                    if (chat != null) {
                        file.uploadState = 3;
                        if (chat.getType() == 7 || chat.getType() == 10 || chat.getType() == 12) {
                            sendMediaMessage(chat);
                        }
                    }

                    // Reports 100 percent for an outgoing file to the UI handler as what 5.
                    Message msg2 = Message.obtain(uiHandler);
                    Bundle bundle = new Bundle();
                    bundle.putLong("sourceId", sourceId);
                    bundle.putInt("progress", 100);
                    bundle.putBoolean("isComming", false);
                    msg2.what = 5;
                    msg2.setData(bundle);
                    uiHandler.sendMessage(msg2);
                } else {
                    // Resends are counted per sourceId. Counts 1, 2 and 3 each lead to a resend
                    // after a 3-second pause. The next non-zero result, seen with count 3, goes to
                    // resumeOrDownloadFile instead.
                    Integer i = finishRetryCounts.get(sourceId);
                    i = i == null ? 0 : i;

                    if (i >= 3) {
                        resumeOrDownloadFile(file);
                    } else {
                        finishRetryCounts.put(sourceId, ++i);
                        try {
                            // This blocks the calling thread for 3 seconds before the resend. An
                            // interrupt is only logged, and the resend still goes out.
                            Thread.sleep(3000);
                        } catch (InterruptedException e2) {
                            LogUtil.warn(TAG, "Thread.sleep\u5931\u8d25");
                        }
                        FileTransactionFinishReq fileFinishReq = new FileTransactionFinishReq(
                                102);
                        fileFinishReq.setSeq(SeqGenerator.getInstance().nextSeq());
                        fileFinishReq.setSourceid(sourceId);

                        // Any send failure here, including a missing pool entry, goes to
                        // resumeOrDownloadFile without further retries.
                        try {
                            connectionPool.get(sourceId)
                                    .send(fileFinishReq);
                        } catch (NullPointerException e) {
                            LogUtil.error(TAG,
                                    "\u53d1\u9001\u6587\u4ef6\u4e0a\u4f20\u5b8c\u6210\u786e\u8ba4\u6d88\u606f\u5931\u8d25,fileManagerPool\u4e2d\u6b64\u8fde\u63a5\u5df2\u88ab\u5220\u9664", e);
                            resumeOrDownloadFile(file);
                        } catch (ConnectionClosedException e) {
                            LogUtil.error(TAG,
                                    "\u53d1\u9001\u6587\u4ef6\u4e0a\u4f20\u5b8c\u6210\u786e\u8ba4\u6d88\u606f\u5931\u8d25", e);
                            resumeOrDownloadFile(file);
                        } catch (IOException e) {
                            LogUtil.error(TAG,
                                    "\u53d1\u9001\u6587\u4ef6\u4e0a\u4f20\u5b8c\u6210\u786e\u8ba4\u6d88\u606f\u5931\u8d25", e);
                            resumeOrDownloadFile(file);
                        }
                    }

                }
                break;

            case 103:

                FileTransactionReq fileReq = (FileTransactionReq) msg;

                // Any incoming request stops pendingTimer, even one that is ignored below.
                if (pendingTimer != null) {
                    pendingTimer.cancel();
                    pendingTimer = null;
                }

                // Checking containsKey before get keeps a missing key from unboxing a null
                // Boolean. Only a stored true stops the request from being handled.
                boolean sourceShouldKill = cancelledFlags.containsKey(fileReq.getSourceid())
                        && cancelledFlags.get(fileReq.getSourceid());
                if (!sourceShouldKill) {
                    file = findFileSendInfo(fileReq.getSourceid());

                    if (file.optType == 2 || file.optType == 3) {
                        break;
                    }
                    // The first request for a sourceId creates one FileReceiveTask. Later requests
                    // go to that task's handleRequest.
                    if (downloadTaskMap.get(fileReq.getSourceid()) == null) {
                        uiHandler.removeCallbacks(timeoutTasks.remove(fileReq
                                .getSourceid()));
                        ChatNetClient manager = connectionPool.get(file.sourceId);
                        // A null manager is only reported, and the task is still built with it.
                        if (manager == null) {
                            showToastOnUiThread("manager==null\uff01");
                        }
                        FileReceiveTask receive = new FileReceiveTask(file, context, uiHandler,
                                downloadTaskMap, manager);

                        // 根据position设置要下载的块号
                        receive.handleRequest(fileReq);

                        // handleRequest runs before the task starts and before it is stored in
                        // downloadTaskMap.
                        DelayUtil.execute(receive);
                        downloadTaskMap.put((fileReq.getSourceid()), receive);
                    } else {
                        downloadTaskMap.get(fileReq.getSourceid())
                                .handleRequest(fileReq);
                    }
                }
                break;

            default:
                break;
        }
    }
}

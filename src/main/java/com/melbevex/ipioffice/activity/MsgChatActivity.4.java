package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.adapter.MsgSearchAtAdapter;
import com.melbevex.ipioffice.backup.AudioPopup;
import com.melbevex.ipioffice.backup.ChatPicturePagerView;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.fileThread.BlockLengthStore;
import com.melbevex.ipioffice.fileThread.FileReceiveTask;
import com.melbevex.ipioffice.fileThread.FileStreamTask;
import com.melbevex.ipioffice.fileThread.FileUploadThread;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.AudioHelper;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.MessageCache;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.PermissionUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoReq;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsg;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.im.ClientSendReqMediaImReq;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgChatActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
		MsgChatAdapter.OnMsgChatAdapterClickListener, ChatPicturePagerView.OnArtworkCheckListener,
		AudioPopup.PlayListener, MediaPickerPopup.OnDismissListener, ChatNetClient.ConnectionListener,
		ResponseListener {
	public static int activeChatCount;
	private static Handler uiHandler;
	private static final String TAG = MsgChatActivity.class.getName();

	/**
	 * The transfer maps are static, keyed by sourceId and shared by every instance of this
	 * activity.
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<Long, FileReceiveTask> downloadTaskMap = new HashMap<>();
	@SuppressLint("UseSparseArrays")
	public static Map<Long, FileUploadThread> uploadTaskMap = new HashMap<>();
	@SuppressLint("UseSparseArrays")
	public static Map<Long, FileStreamTask> downloadServices = new HashMap<>();
	@SuppressLint("UseSparseArrays")
	public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<>();
	@SuppressLint("UseSparseArrays")
	private static Map<Long, Integer> pendingTransferStates = new HashMap<>();

	private ImageView addButtonImage;
	private ImageView emojiButtonImage;
	private Button sendButton;
	private PopupWindow popupWindow;
	private TextView radioTipText;
	private AudioHelper audioLevelMeter;
	private String recordFilePath;
	private Timer recordTimer;
	private long recordStartTime;// 录音开始时间
	private short recordCodec;
	private boolean recordTimedOut; // 超过30秒
	// 消息输入框
	private MyEditText inputEditText;
	private TextView titleText;
	private ListView messageList;
	private MsgChatAdapter chatAdapter;
	private List<Chat> chatList;
	private long managerId;// 班组长id
	private long groupId;// 群id
	private int chatType;// 0：单聊，1：群聊
	private long selfId;
	private FileTransferDao fileDao;
	private MainApplication app4;
	private int chatUid;
	private int unreadCount;
	private String conversationId;
	private String[] recipientIds;
	private WebSocketManager client;
	private ClientSendReqMediaImReq mediaReq;
	private GroupReqChatMsgReq groupChatReq;
	private boolean chatEmpty;
	private int model;
	private ArrayList<SelectedContact> allContacts; // 所有联系人
	private ArrayList<SelectedContact> allContacts2; // 所有联系人
	private RelativeLayout newMsgLayout;
	private boolean countdownWarned;
	private MsgSearchAtAdapter atSearchAdapter;
	private String pendingText;
	private Button sendButton2;
	private Context context3 = this;
	private boolean countdownSuppressed = false; // 是否屏蔽
	private boolean isRecording = false;
	private int currentDownloadIndex = -1;
	private boolean canUpdate;
	private Runnable audioLevelRunnable;

	/**
	 * 录制语音倒计时任务
	 */
	private class CountdownTask extends TimerTask {
		@Override
		public void run() {
			// Whole seconds since recording began. From 24 to 29 the UI gets message 2 with the
			// seconds left in arg1, e.g. 26 elapsed gives 4. Only at exactly 30 does it get
			// message 1 and the timeout flag.
			long spanSecond = (System.currentTimeMillis() - recordStartTime) / 1000;
			if (spanSecond >= 24 && spanSecond < 30) {
				if (!countdownWarned) {
					countdownWarned = true;
				}
				if (countdownSuppressed == false) {
					Message cMsg = new Message();
					cMsg.what = 2;
					cMsg.arg1 = (int) (30 - spanSecond);
					uiHandler.sendMessage(cMsg);
				}
			} else if (spanSecond == 30) {
				uiHandler.sendEmptyMessage(1);
				recordTimedOut = true;// 超过30秒
				countdownSuppressed = false;
			}
		}
	}

	/**
	 * Row layout for an active receive: only the cancel action is left visible.
	 */
	private void showReceivingState(View result) {
		result.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
		result.findViewById(R.id.layout_continue).setVisibility(View.GONE);
		result.findViewById(R.id.tv_offline_down).setVisibility(View.GONE);
		result.findViewById(R.id.tv_upload_cancel).setVisibility(View.VISIBLE);
		((TextView) result.findViewById(R.id.tv_file_status)).setText("正在接收");
	}

	private void appendChat(final Chat chat) {
		// File-type messages (-1, 7 and 12) are deduplicated by their file's sourceId, every other
		// type by msgId. A duplicate returns early, so the unread count, the list and the reset
		// broadcast are left untouched.
		if (chat.getType() == -1 || chat.getType() == 7 || chat.getType() == 12) {
			for (Chat temp : chatList) {
				if(temp.getType() == -1 || temp.getType() == 7 || temp.getType() == 12){
					if (temp.getFile().sourceId == chat.getFile().sourceId) {
						return;
					}
				}
			}
		} else {
			for (Chat temp : chatList) {
				if(StringUtil.isNotEmpty(temp.getMsgId())){
					if(temp.getMsgId().equals(chat.getMsgId())){
						return;
					}
				}
			}
		}
		unreadCount++;
		chatList.add(chat);
		chatAdapter.notifyDataSetChanged();
		messageList.setSelection(chatAdapter.getCount() - 1);
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.melbevex.ipioffice.action_reset_msg_count");
		msgIntent.putExtra("uid", chatUid);
		sendBroadcast(msgIntent);
	}

	private void requestFileTransfer(final FileSendInfo info,final boolean result) {
		// serverInfo is cleared in the database and on the in-memory chat before connecting again.
		fileDao.updateServerInfo("", info.sourceId);
		final Chat chatTemp = findChatBySourceId(info.sourceId);
		if(chatTemp != null){
			chatTemp.getFile().serverInfo = "";
		}
		startFileTransfer(info.sourceId, app4.getFileServerIp(), app4.getFileServerPort(),
				new ChatNetClient.ConnectionCallback() {
					@Override
					public void onConnectFailed() {
						// Connection failures arrive off the main thread, so the toast and
						// clean-up are posted to it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToastOnUiThread("连不上服务器,文件发送失败!");
								finishFileTransfer(info);
							}
						});
					}

					@Override
					public void onConnected(ChatNetClient chatClient) {
						LogUtil.debug(TAG, "连接上文件服务器,准备发送上传握手");
						sendUploadHandshake(chatClient, buildFileTransactionNotice(info, -1, result));
					}
				});
	}

	private void filterAtContacts(CharSequence s){
		// Empty input restores the full list from allContacts; any other text is searched in
		// allContacts2.
		if (StringUtil.isEmpty(s.toString())){
			atSearchAdapter.str=null;
			atSearchAdapter.oldSearchStr=null;
			atSearchAdapter.list.clear();
			atSearchAdapter.list.addAll(allContacts);	
			atSearchAdapter.notifyDataSetChanged();
		}else {
			atSearchAdapter.searchContact(allContacts2, s.toString());
		}		
	}
	private  void sendFiles( List<FileInfoForSend> fileInfoList) {
		// Set before the network check, so it changes even when sending is refused.
		currentDownloadIndex = -999;
		if (!checkNetworkAvailable(true))
			return;
		if (!canUpdate) {
			canUpdate = true;
		}
		chatEmpty = false;
		// 是否有接收方不在线
		boolean hasOffline = false;
		long recipientId=0;
		for (String rid : recipientIds) {
			// Recipient ids may carry a "3_" or "4_" prefix, e.g. "3_1024" becomes 1024.
			long id = Long.valueOf(rid.replace("3_", "").replace("4_", ""));
			if (selfId != id) {
				recipientId = id;
				Integer status = (Integer) app4.getStatusMap().get(recipientId);
				// A missing status counts as offline, the same as 0. The loop stops at the first
				// offline recipient other than self, so recipientId is the last non-self id
				// examined.
				if (status == null || status == 0) {
					hasOffline = true;
					break;
				}
			}
		}
		
		int fileCount = fileInfoList.size();
		// Offline recipients, a conversationId without "_" or a group chat take the SmallVideoReq
		// path with TranObject type 10. Otherwise a FileTransmissionReq carrying the conversation
		// and block length is sent, with type -1.
		if(hasOffline || !conversationId.contains("_") || chatType == 1){
			for (int i = 0; i < fileCount; i++) {
				FileInfoForSend fileInfoForSend = fileInfoList.get(i);
				int seq = SeqGenerator.getInstance().nextSeq();
				String msgId = selfId+"_"+seq+"_"+System.currentTimeMillis();
				SmallVideoReq smallVideoReq = new SmallVideoReq(293, seq, 0);

				client.sendText(new Gson().toJson(smallVideoReq));
				TranObject tranObject = buildTranObject(10, msgId, smallVideoReq.getSeq());
				FileSendInfo fileSendInfo = new FileSendInfo();
				fileSendInfo.senderId = selfId;
				fileSendInfo.recipientId = recipientId;
				fileSendInfo.fileLength = fileInfoForSend.fileSize;
				fileSendInfo.fileName = fileInfoForSend.fileName;
				fileSendInfo.position = 0;
				fileSendInfo.sourceId = 0;
				fileSendInfo.optType = 0;
				fileSendInfo.serverInfo = "";
				fileSendInfo.sendTime = StringUtil.formatNow("yyyyMMddHHmmss");
				fileSendInfo.uploadState = 0;
				fileSendInfo.downState = 0;
				fileSendInfo.filePath = fileInfoForSend.filePath;
				onMessageSent(smallVideoReq.getSeq(),tranObject, fileSendInfo);
			}
		}else{
			for (int i = 0; i < fileCount; i++) {
				FileInfoForSend fileInfoForSend = fileInfoList.get(i);
				int seq = SeqGenerator.getInstance().nextSeq();
				String msgId = selfId+"_"+seq+"_"+System.currentTimeMillis();
				FileTransmissionReq fileTransmissionReq = new FileTransmissionReq(291, seq, 0);
				fileTransmissionReq.setConversationId(conversationId);
				fileTransmissionReq.setMsgId(msgId);
				fileTransmissionReq.setFileLength(fileInfoForSend.fileSize);
				fileTransmissionReq.setFileName(fileInfoForSend.fileName);
				fileTransmissionReq.setOpttype(0);
				fileTransmissionReq.setRecipientIds(recipientIds);
				fileTransmissionReq.setSenderId((int)selfId);
				fileTransmissionReq.setBlockLength(BlockLengthStore.getBlockLength(fileInfoForSend.fileSize));
				fileTransmissionReq.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
				fileTransmissionReq.setSourceid(0L);
				client.sendText(new Gson().toJson(fileTransmissionReq));
				TranObject tranObject = buildTranObject(-1, msgId, fileTransmissionReq.getSeq());
				FileSendInfo fileSendInfo = new FileSendInfo();
				fileSendInfo.senderId = selfId;
				fileSendInfo.recipientId = recipientId;
				fileSendInfo.fileLength = fileInfoForSend.fileSize;
				fileSendInfo.fileName = fileInfoForSend.fileName;
				fileSendInfo.position = 0;
				fileSendInfo.sourceId = 0;
				fileSendInfo.optType = 0;
				fileSendInfo.serverInfo = "";
				fileSendInfo.sendTime = fileTransmissionReq.getSendTime();
				fileSendInfo.uploadState = 0;
				fileSendInfo.downState = 0;
				fileSendInfo.filePath = fileInfoForSend.filePath;
				onMessageSent(fileTransmissionReq.getSeq(),tranObject, fileSendInfo);
			}
		}
		
		chatAdapter.notifyDataSetChanged();
		messageList.setSelection(chatAdapter.getCount() - 1);
	}

	private boolean checkDownloadable(FileSendInfo fileSendInfo) {
		long spanMill = System.currentTimeMillis() - StringUtil.parseTime(fileSendInfo.sendTime, "yyyyMMddHHmmss");
		// 超过7天
		if (spanMill >= 604800000L) {
			this.showShortToast("文件已失效,不能下载！");
			return false;
		}

		currentDownloadIndex = -999;
		if (!checkNetworkAvailable(true))
			return false;

		// 判断内存大小够不够
		long avaliable = StorageUtil.getAvailableSize(context3);
		// Refuse when the file is larger than the free storage reported for this context.
		if (fileSendInfo.fileLength > avaliable) {
			this.showShortToast("内存不足！");
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when a network exists and the user is not manually offline with status 0.
	 * All UI work goes through runOnUiThread, so this may be called off the main thread.
	 */
	private boolean checkNetworkAvailable(final boolean showDialog) {
		boolean rs = false;
		int networkType = NetworkUtil.getNetworkType(MsgChatActivity.this);
		if (-1 == networkType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (showDialog) {
						NetworkUtil.showSettingDialog(MsgChatActivity.this,
								getString(R.string.setnetwork));
					}
					// The send button is re-enabled when there is no network, whether or not the
					// dialog is shown.
					sendButton2.setEnabled(true);
				}
			});
		}
		else if (app4.getCurrStatus() == 0 && app4.isManualOffline()) {
			if (showDialog) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showOfflineDialog();
					}
				});
			}
		} else {
			rs = true;
		}
		return rs;
	}

	private void onPeerRejected(long sourceId) {
		FileSendInfo fileSendInfo = findFileSendInfo(sourceId);
		if (fileSendInfo != null) {

			View view = findChatItemView(sourceId);
			if (view != null) {
				view.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
				view.findViewById(R.id.layout_continue).setVisibility(View.GONE);
				view.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
				view.findViewById(R.id.progressbar).setVisibility(View.GONE);
				view.findViewById(R.id.id_horizontal_line).setVisibility(View.GONE);
				TextView textView = (TextView) view.findViewById(R.id.tv_file_status);
				textView.setText("对方已拒绝");
				fileSendInfo.uploadState = 4;
				fileSendInfo.cancelType = 2;
			}

			// The rejected state (upload 4, cancel type 2) is always written to the database. The
			// in-memory FileSendInfo is only updated when its row view is found.
			fileDao.updateUploadState((short) 4, sourceId);
			fileDao.updateCancelType(2, sourceId);

		}
	}

	private void showReceiveFailure(final long sourceId, final int msgType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View result = findChatItemView(sourceId);
				if (result != null) {
					if (msgType == 1) {
						((TextView) result.findViewById(R.id.tv_file_status)).setText("接收失败");
						result.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
						result.findViewById(R.id.layout_continue).setVisibility(View.VISIBLE);
						result.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
						result.findViewById(R.id.tv_offline_down).setVisibility(View.GONE);
					} else if (msgType == 2) {
						result.findViewById(R.id.img_video_load_faile).setVisibility(View.VISIBLE);
						result.findViewById(R.id.round_progressbar).setVisibility(View.GONE);
					}

				}

			}
		});
	}

	// 通过socket发送media消息
	private void sendMediaMessage(Chat chat) {
		final FileSendInfo fileSendInfo = chat.getFile();
		int seq = SeqGenerator.getInstance().nextSeq();
		String sendTime = StringUtil.formatNow("yyyyMMddHHmmss");
		if (chatType == 0) {// 单聊
			// mediaReq is a shared field, so every field is set again for each message.
			mediaReq.setToken(0);
			mediaReq.setSeq(seq);
			mediaReq.setType((byte)chat.getType());
			mediaReq.setManagerId((int) managerId);
			mediaReq.setRecipientIds(this.recipientIds);
			mediaReq.setModel(model);
			mediaReq.setMsgId(chat.getMsgId());
			try {
				// The JSON is encoded as GBK bytes and becomes the message content. Types 7 and 12
				// also carry the video duration.
				SmallVideoReq smallReq = buildSmallVideoRequest(fileSendInfo, chat.getType());
				if (chat.getType() == 7 || chat.getType() == 12) {
					mediaReq.setSecond(fileSendInfo.videoDuration);
				}
				byte[] bytes = new Gson().toJson(smallReq).getBytes("GBK");
				mediaReq.setContent(bytes);
			} catch (UnsupportedEncodingException e) {
				LogUtil.error(TAG, "smallVideoReq字符串getBytes编码出错");
			}
			byte[] bytes = mediaReq.writeBody();
			// The chat is cached under its seq before the bytes go out, so a reply carrying that
			// seq can find it.
			MessageCache.getInstance().put(seq, chat);
			client.sendBinary(bytes);

		} else if (chatType == 1) {// 群聊
			// groupChatReq is reused as well; its list is replaced with a new one holding only
			// this message.
			groupChatReq.setToken(0);
			groupChatReq.setSeq(seq);
			groupChatReq.setGroupId(this.groupId);
			List<GroupReqChatMsg> list = new ArrayList<>();
			GroupReqChatMsg chatMsg = new GroupReqChatMsg();
			chatMsg.setSenderId((int) selfId);
			chatMsg.setSeq(seq);
			chatMsg.setSendTime(sendTime);
			chatMsg.setType((byte)chat.getType());
			chatMsg.setModel(model);
			chatMsg.setMsgId(chat.getMsgId());
			try {
				SmallVideoReq smallReq = buildSmallVideoRequest(fileSendInfo, chat.getType());
				if (chat.getType() == 7 || chat.getType() == 12) {
					chatMsg.setSecond(fileSendInfo.videoDuration);
				}
				byte[] bytes = new Gson().toJson(smallReq).getBytes("GBK");
				chatMsg.setContent(bytes);
			} catch (UnsupportedEncodingException e) {
				LogUtil.error(TAG, "smallVideoReq字符串getBytes编码出错");
			}
			list.add(chatMsg);
			groupChatReq.setImList(list);
			byte[] bytes = groupChatReq.writeBody();
			MessageCache.getInstance().put(seq, chat);
			client.sendBinary(bytes);
		}

	}

	private void resumeOrDownloadFile(FileSendInfo info) {
		// Any pending state for this transfer is dropped first. A file with a preview name is
		// finished. Otherwise a transfer with server info is restarted, and one without is
		// finished.
		pendingTransferStates.remove(info.sourceId);
		if (StringUtil.isNotEmpty(info.previewName)) {
			finishFileTransfer(info);
			closeFileManager(info.sourceId);
		} else {
			if (StringUtil.isNotEmpty(info.serverInfo)) {// 有服务器额外信息时重新传输
				restartFileTransfer(info, true);
			} else {
				finishFileTransfer(info);
			}
		}
	}

	private void restartFileTransfer(FileSendInfo info, boolean flag) {
		closeFileManager(info.sourceId);
		updateFileProgress(info, flag);
		markTransferFailed(info.sourceId, flag);
	}

	private void appendChatList(List<Chat> resultChatList) {
		if (resultChatList != null) {
			unreadCount += resultChatList.size();
			chatList.addAll(resultChatList);

			chatAdapter.notifyDataSetChanged();
			messageList.setSelection(this.chatAdapter.getCount() - 1);
		}
	}

	private void stopRecording(boolean isCancel) {
		boolean closeRecordPopup = true;
		countdownWarned = false;
		titleText.requestFocus();
		sendButton.setText(R.string.send_radio_hint);

		audioLevelMeter.stop();
		// Recording length in whole seconds, e.g. 2500 ms gives 2. Below 1 second the recording is
		// dropped.
		recordCodec = (short) ((System.currentTimeMillis() - recordStartTime) / 1000);
		uiHandler.removeCallbacks(audioLevelRunnable);

		addButtonImage.setImageResource(R.drawable.amp1);
		// The recording is only handed on when it lasts at least 1 second, the countdown is not
		// suppressed and the user did not cancel. Otherwise the recorded file is deleted.
		if (recordCodec >= 1 && countdownSuppressed == false && !isCancel) {
			if (!PermissionUtil.hasRecordPermission(this.context3)) {
				Toast.makeText(context3, "请确认是否有录音权限", Toast.LENGTH_SHORT).show();
				closeRecordPopup = false;
			} else {
				onSendTypeSelected(1);
				closeRecordPopup = false;
			}
		} else {
			CacheDirUtil.getInstance().deleteFile(new File(recordFilePath));
			if (!countdownSuppressed) {
				// Too short: the warning tip stays on screen until the delayed close below resets
				// it.
				radioTipText.setText(R.string.chat_radio_warn_tip);
				addButtonImage.setVisibility(View.GONE);
				emojiButtonImage.setVisibility(View.VISIBLE);
			} else {
				closeRecordPopup = false;
			}
		}
		recordTimer.cancel();
		if (closeRecordPopup) {
			// The 500 ms delay keeps the tip visible before the popup closes and the buttons swap
			// back.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					radioTipText.setText(R.string.chat_radio_tip_default);
					addButtonImage.setVisibility(View.VISIBLE);
					emojiButtonImage.setVisibility(View.GONE);
				}
			}, 500L);
		} else if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		isRecording = false;
	}

	private boolean isEmojiTag(int selectionStart) {
		String prevStr = inputEditText.getText().toString().substring(0, selectionStart);
		// An emoji tag is 13 characters, like ".0emoji001@2x", so shorter text before the cursor
		// cannot end with one.
		if (prevStr.length() < ".0emoji001@2x".length()) {
			return false;
		}
		String inputEmojiCode = prevStr.substring(prevStr.length() - ".0emoji001@2x".length(), prevStr.length());
		// The digit after the dot is 0 or 1, followed by exactly three digits.
		Pattern pattern = Pattern.compile("\\.[0-1]emoji\\d{3}@2x");
		Matcher matcher = pattern.matcher(inputEmojiCode);
		return matcher.matches();
	}

	private boolean endsWithEmojiTag(int selectionStart) {
		String prevStr = inputEditText.getText().toString().substring(0, selectionStart);
		// Same check with a trailing dot, 14 characters in all.
		if (prevStr.length() < ".0emoji001@2x.".length()) {
			return false;
		}
		String inputEmojiCode = prevStr.substring(prevStr.length() - ".0emoji001@2x.".length(), prevStr.length());
		Pattern pattern = Pattern.compile("\\.[0-1]emoji\\d{3}@2x\\.");
		Matcher matcher = pattern.matcher(inputEmojiCode);
		return matcher.matches();
	}
	private void cancelFileTransfer(long sourceId) {
		FileSendInfo fileSendInfo = this.findFileSendInfo(sourceId);
		if (fileSendInfo != null) {
			// For a receive, both the receive task and the stream task for this sourceId are
			// stopped and removed from the shared maps.
			if (fileSendInfo.optType == 1) {// 接收文件
					FileReceiveTask receiveTask = downloadTaskMap.get(fileSendInfo.sourceId);
					if (receiveTask != null) {
						closeFileManager(fileSendInfo.sourceId);
						receiveTask.setStopped(true);
						downloadTaskMap.remove(fileSendInfo.sourceId);
					}
					FileStreamTask streamTask = downloadServices.get(fileSendInfo.sourceId);
					if (streamTask != null) {
						streamTask.setStopped(true);
						downloadServices.remove(fileSendInfo.sourceId);
					}
			} else if (fileSendInfo.optType == 0) {// 发送文件
				// For a send, the upload thread is stopped and unregistered.
				FileUploadThread uploadThread = uploadTaskMap.get(sourceId);
				if (uploadThread != null) {
					uploadThread.setStopped(true);
					closeFileManager(sourceId);
					uploadTaskMap.remove(sourceId);
				}

			}

			View view = this.findChatItemView(sourceId);
			if (view != null) {
				view.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
				view.findViewById(R.id.layout_continue).setVisibility(View.GONE);
				view.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
				view.findViewById(R.id.progressbar).setVisibility(View.GONE);
				view.findViewById(R.id.id_horizontal_line).setVisibility(View.GONE);
				TextView textView = (TextView) view.findViewById(R.id.tv_file_status);
				textView.setText("对方已取消");
			}

			// The cancelled state 5 goes to uploadState for sends and downState for receives.
			// Cancel type 2 is stored in memory and in the database.
			if (fileSendInfo.optType == 0) {
				fileSendInfo.uploadState = 5;
				fileDao.updateUploadState((short) 5, fileSendInfo.sourceId);
			} else if (fileSendInfo.optType == 1) {
				fileSendInfo.downState = 5;
				fileDao.updateDownState((short) 5, fileSendInfo.sourceId);
			}
			fileDao.updateCancelType(2, sourceId);
			fileSendInfo.cancelType = 2;

			chatAdapter.notifyDataSetChanged();
		}

	}

	private void finishFileTransfer(FileSendInfo fileSendInfo) {
		closeFileManager(fileSendInfo.sourceId);

		pauseUpload(fileSendInfo);
		// The second argument of markFileError is 1 when previewName is empty and 2 otherwise.
		if (StringUtil.isEmpty(fileSendInfo.previewName)) {
			markFileError(fileSendInfo.sourceId, 1);
		} else {
			markFileError(fileSendInfo.sourceId, 2);
		}
	}

	private void updateFileProgress(FileSendInfo fileSendInfo, boolean isUploading) {
			if (isUploading) {
				pauseUpload(fileSendInfo);
			} else {
				pauseDownload(fileSendInfo);
			}
	}

}

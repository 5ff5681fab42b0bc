package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.backup.AudioPopup;
import com.melbevex.ipioffice.backup.ChatPicturePagerView;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.fileThread.FileReceiveTask;
import com.melbevex.ipioffice.fileThread.FileStreamTask;
import com.melbevex.ipioffice.fileThread.FileUploadThread;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.Location;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.AudioHelper;
import com.melbevex.ipioffice.util.DelayUtil;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.MessageCache;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoReq;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.im.ClientSendReqMediaImReq;
import com.melbevex.txl.protocol.message.im.MsgBackReq;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class MsgChatActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, MsgChatAdapter.OnMsgChatAdapterClickListener, ChatPicturePagerView.OnArtworkCheckListener, AudioPopup.PlayListener, MediaPickerPopup.DismissListener, ChatNetClient.ConnectionListener, ResponseListener {
	private MainApplication app;
	private Context context = this;
	private ViewGroup inputContainer;
	private ListView messageList;// 聊天列表
	private MsgChatAdapter chatAdapter;
	private List<Chat> chatList;
	private String conversationId;
	private String[] recipientIds;
	private long selfId;
	private MyEditText inputEditText;// 编辑框
	private WebSocketManager socketClient;
	private ImageView emojiIcon;
	private ImageView keyboardIcon;
	private ImageView attachIcon;
	private ImageView addIcon;
	private Button sendButton;
	private Button sendButton2;// 发送按钮
	private String pendingText;// 提前保存的文字，在文字改变的时候进行比较
	private GridView emojiGrid;
	private String atMentionText;// @成员
	private ImageView attachImageView;
	private boolean isRefreshing;
	private List<GroupReqChatMsgReq> groupChatReqList;
	private List<ClientSendReqMediaImReq> mediaReqs;
	private String currentFilePath;// 当前文件路径
	private String content;
	private RelativeLayout bottomBar;
	private RelativeLayout audioInputLayout;
	private RelativeLayout bottomDeleteLayout;
	private AudioHelper audioLevelMeter;
	private boolean isAudioPressed;
	private TextView radioTipText;
	private TextView audioTipText;
	private TextView audioTimeText;
	private TextView audioStatusText;
	private ImageView audioIcon;
	private ImageView audioEditIcon;
	private EditText audioNoteEdit;
	private String audioTextContent;
	private String audioTextHint;
	private boolean countdownExpired;
	private long recordStartTime;
	private String recallMsgId;// 撤回消息的ID
	private static Handler uiHandler;
	/* 文件上传线程 */
	@SuppressLint("UseSparseArrays")
	public static Map<Long, FileUploadThread> uploadTaskMap = new HashMap<>();
	/* 文件接收线程 */
	@SuppressLint("UseSparseArrays")
	private static Map<Long, FileReceiveTask> downloadTaskMap = new HashMap<>();
	@SuppressLint("UseSparseArrays")
	public static Map<Long, FileStreamTask> downloadServices = new HashMap<>();
	@SuppressLint("UseSparseArrays")
	public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<>();
	private FileSendInfo playingFile;// 正在播放的文件
	private ChatPicturePagerView chatPopup;// 图片浏览弹窗
	private View firstOverlayView;
	public MediaPlayer mediaPlayer;// 播放器
	private View footerView;
	private long playingSourceId;// 正在播放的文件ID
	private SurfaceHolder videoHolder;// 视频播放控件
	private int playingIndex;// 视频的序号
	public static int activeChatCount;
	private FileTransferDao fileDao;
	private List<Chat> filteredChats;
	private int lastPosition;

	// 大图浏览弹窗
	@Override
	public void onImageClick(String filePath, int size) {
		filteredChats.clear();
		int position = 0;
		for (int i = 0; i < chatList.size(); i++) {
			if (chatList.get(i).getType() == 2) {
				filteredChats.add(chatList.get(i));
			} else if (chatList.get(i).getType() == 12) {
				filteredChats.add(chatList.get(i));
			}

		}
		// When several entries share the path, the last match wins. With no match, position stays
		// 0.
		for (int i = 0; i < filteredChats.size(); i++) {
			if (filteredChats.get(i).getType() == 2) {
				if (filteredChats.get(i).getContent().equals(filePath)) {
					position = i;
				}
			} else if (filteredChats.get(i).getType() == 12) {
				if (filteredChats.get(i).getFile().filePath.equals(filePath)) {
					position = i;
				}
			}
		}
		// Keeps at most 100 entries around the clicked one. With 250 entries and a click at 40,
		// 210 remain from there on, so the first 40 go, position becomes 0 and the list is cut to
		// 100 (entries 40 to 139).
		if (filteredChats.size() > 100) {
			if (filteredChats.size() - position > 100) {
				for (int i = 0; i < position; i++) {
					filteredChats.remove(0);
				}
				position = 0;
				int num = filteredChats.size();
				if (num > 100) {
					for (int i = 0; i < num - 100; i++) {
						filteredChats.remove(100);
					}
				}
			} else {
				// Fewer than 100 entries follow the click, so the last 100 are kept. With 250
				// entries and a click at 200, the first 150 go and the rescan below finds the
				// click at 50.
				int num = filteredChats.size() - 100;
				for (int i = 0; i < num; i++) {
					filteredChats.remove(0);
				}
				for (int i = 0; i < filteredChats.size(); i++) {
					if (filteredChats.get(i).getType() == 2) {
						if (filteredChats.get(i).getContent().equals(filePath)) {
							position = i;
						}
					} else if (filteredChats.get(i).getType() == 12) {
						if (filteredChats.get(i).getFile().filePath.equals(filePath)) {
							position = i;
						}
					}
				}
			}
		}
		chatPopup = new ChatPicturePagerView(context, position, filteredChats);
		chatPopup.setListener(this);
		footerView = chatPopup.createView(inputContainer);
	}

	@Override
	public void onFileStateChange(String filePath, short type) {
		// Only acts while something is playing; playback is stopped before the popup opens.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			stopVideoPlayback();
			AudioPopup attachmentPopup = new AudioPopup(filePath, context);
			attachmentPopup.setListener(MsgChatActivity.this);
			firstOverlayView = attachmentPopup.createView(inputContainer, type);
		}
	}

	@Override
	public void afterTextChanged(Editable content) {
		String innerContent = content.toString();
		String strAt = "@";
		String strAtCh = "＠";
		if (content.length() > 0) {
			String text = content.toString();
			String charAt = text.substring(text.length() - 1);
			if (strAt.equals(charAt) || strAtCh.equals(charAt)) {
				// pendingText is set in beforeTextChanged. A longer text means the "@" was typed,
				// not left behind by a delete, so the popup opens only on insertion and only when
				// conversationId has no "_".
				if (innerContent.length() > pendingText.length()) {
					if (!conversationId.contains("_")) {
						hideSoftKeyboard();
						showAtMemberPopup();
					}
				}
			}
		}
		if (inputEditText.getText().length() != 0) {
			// 获得输入光标所在位置
			int position = Selection.getSelectionEnd(inputEditText.getText());
			int start1 = Selection.getSelectionStart(inputEditText.getText());
			// Only runs with a collapsed cursor past the start; a selection or position 0 deletes
			// nothing extra.
			if (position > 0 && position == start1) {
				if (isEmojiTag(position)) {
					// 删除此表情
					int deleteLength = ".0emoji001@2x".length();
					inputEditText.getText().delete(position - deleteLength, position);
				}
				if (innerContent.length() < pendingText.length() && checkMention(position)) {
					// 如果是@成员，需要将所有@项以及成员组成的字符串全部删除，而不能只删除一个@符号
					String[] split = atMentionText.substring(1).split(",");
					String atMemberStr = split[split.length - 1];
					inputEditText.getText().delete((position - atMemberStr.length()) + 1, position);
					if (atMentionText.length() > atMemberStr.length()) {
						atMentionText = atMentionText.substring(0, atMentionText.length() - atMemberStr.length() - 1);
					} else {
						atMentionText = "";
					}
				}
			}
		}
	}

	// 根据文件唯一标识查找聊天Item
	public Chat findChatBySourceId(long sourceId) {
		int size = chatList.size();
		for (int i = 0; i < size; i++) {
			// Returns the first chat with this sourceId, or null. Every chat in chatList is
			// expected to have a file.
			if (chatList.get(i).getFile().sourceId == sourceId) {
				return chatList.get(i);
			}
		}
		return null;
	}

	public void stopVideoPlayback() {
		// stop then reset returns the MediaPlayer to idle so it can be reused for the next file.
		mediaPlayer.stop();
		mediaPlayer.reset();
		isAudioPressed = false;
		if (playingFile != null) {
			playingFile.playState = 0;
			// playState 0 is stored too, so the item does not show as playing when the list
			// reloads.
			fileDao.updatePlayState((short) 0, playingFile.sourceId);
		}
		if (playingSourceId != 0) {
			View view = findChatItemView(playingSourceId);
			Chat chat = findChatBySourceId(playingSourceId);
			if (view != null && chat.getType() != -4) {
				view.findViewById(R.id.img_video_play).setVisibility(View.VISIBLE);
				view.findViewById(R.id.img_video_preview).setVisibility(View.VISIBLE);
				view.findViewById(R.id.tv_float_gray).setVisibility(View.VISIBLE);
			}
			handleFlashMessage();
		}
	}

	// 取消文件传输
	@Override
	public void onUploadCancel(final Chat chat, View view) {
		// Cancelling needs a network, since the server is told of the cancel below.
		if (-1 == NetworkUtil.getNetworkType(this)) {
			showShortToast("网络未打开,无法取消");
		} else {
			FileSendInfo file = chat.getFile();
			// Drops the pending accept-timeout from both the map and the handler, so it cannot
			// fire after the cancel.
			uiHandler.removeCallbacks(timeoutTasks.remove(file.sourceId));
			// Type 10 chats skip the server notice and only stop local work.
			if (chat.getType() != 10) {
				FileTransmissionReq transmissionReq = new FileTransmissionReq(291, SeqGenerator.getInstance().next(), 0);
				transmissionReq.setConversationId(conversationId);
				transmissionReq.setFileLength(chat.getFile().fileLength);
				transmissionReq.setFileName(chat.getFile().fileName);
				transmissionReq.setOpttype(3);
				transmissionReq.setRecipientIds(recipientIds);
				transmissionReq.setServerInfo(chat.getFile().serverInfo);
				transmissionReq.setSenderId((int) selfId);
				transmissionReq.setSendTime(chat.getFile().sendTime);
				transmissionReq.setSourceid(chat.getFile().sourceId);
				socketClient.sendText(new Gson().toJson(transmissionReq));
			}

			if (file.optType == 0) {
				FileUploadThread uploadThread = uploadTaskMap.get(file.sourceId);
				if (uploadThread != null) {
					uploadThread.setCancelled(true);
				}
				closeFileManager(file.sourceId);
			} else if (file.optType == 1) {
				// 取消下载，需要判断一下地址信息，如果是空的取消的是下载线程的取消方式
				if (StringUtil.isEmpty(file.serverInfo)) {
					FileStreamTask downloadService = downloadServices.get(file.sourceId);
					if (downloadService != null) {
						downloadService.setCancelled(true);
						downloadService.stop();
						downloadServices.remove(file.sourceId);
					}
				} else {
					// 否则按照接收线程的处理
					FileReceiveTask downloadThread = downloadTaskMap.get(file.sourceId);
					closeFileManager(file.sourceId);
					if (downloadThread != null) {
						downloadThread.setCancelled(true);
						downloadThread.stop();
						downloadTaskMap.remove(file.sourceId);
					}
				}

			}
			if (view != null) {
				view.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
				view.findViewById(R.id.layout_continue).setVisibility(View.GONE);
				view.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
				view.findViewById(R.id.progressbar).setVisibility(View.GONE);
				view.findViewById(R.id.id_horizontal_line).setVisibility(View.GONE);
				TextView statusView = (TextView) view.findViewById(R.id.tv_file_status);
				statusView.setText("已取消");
			}
			// State 5 and cancelType 1 are written both to the object and to the DAO, so the list
			// and stored data agree.
			if (file.optType == 0) {
				file.uploadState = 5;
				fileDao.updateUploadState((short) 5, file.sourceId);
			} else if (file.optType == 1) {
				file.downState = 5;
				fileDao.updateDownState((short) 5, file.sourceId);
			}
			file.cancelType = 1;
			fileDao.updateCancelType(1, file.sourceId);
			// Blocks the calling thread for 300 ms before the list refresh.
			DelayUtil.sleep(300L);
			chatAdapter.notifyDataSetChanged();
		}
	}

	// 播放视频
	@SuppressWarnings("deprecation")
	@Override
	public void onVideoPlay(Chat chat, View view, int position) {
		final FileSendInfo file = chat.getFile();
		if (view != null) {
			String filePath;
			// For this case playback waits for downState 3; otherwise the file is downloaded first
			// if checkDownloadable allows it.
			if (chat.getIsCome() == 0 || (chat.getIsCome() == 1 && file.uploadState == 0)) {
				if (file.downState == 3) {
					filePath = StorageUtil.getVideoDir(context) + File.separator + file.realFileName;
					if (FileTypeUtil.fileExists(filePath)) {
						SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.sv_video);
						surfaceView.setZOrderOnTop(true);
						surfaceView.setZOrderMediaOverlay(true);
						videoHolder = surfaceView.getHolder();
						videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						// Only one item plays at a time, so any running playback stops first.
						if (chatAdapter.isPlaying) {
							stopPlayback();
						}
						playVideo(view, file);
						// Recorded after playVideo so stopVideoPlayback can find the item again
						// and restore its overlay.
						this.playingIndex = position;
						playingSourceId = file.sourceId;
						playingFile = file;
					} else {
						showShortToast("视频已删除");
					}
				} else if (checkDownloadable(file)) {
					view.findViewById(R.id.img_video_play).setVisibility(View.GONE);
					view.findViewById(R.id.round_progressbar).setVisibility(View.VISIBLE);
					downloadFile(chat, view);
				}
			} else {
				filePath = StorageUtil.getVideoDir(context) + File.separator + file.realFileName;
				if (FileTypeUtil.fileExists(filePath)) {
					SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.sv_video);
					surfaceView.setZOrderMediaOverlay(true);
					videoHolder = surfaceView.getHolder();
					videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					if (chatAdapter.isPlaying) {
						stopPlayback();
					}
					playVideo(view, file);
					this.playingIndex = position;
					playingSourceId = file.sourceId;
					playingFile = file;
				} else {
					showShortToast("视频已删除");
				}
			}
		}
	}

	@Override
	public void onAvatarLongClick(String userName) {
		isRefreshing = true;
		inputEditText.requestFocus();
		showKeyboard(inputEditText);
		// The mention is added only once per name, and the cursor moves to the end.
		if (!inputEditText.getText().toString().contains("@" + userName)) {
			inputEditText.setText(inputEditText.getText() + "@" + userName + " ");
		}
		inputEditText.setSelection(inputEditText.getText().length());
		attachImageView.setVisibility(View.VISIBLE);
		emojiIcon.setVisibility(View.GONE);
		keyboardIcon.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		emojiGrid.setVisibility(View.GONE);
		if (inputEditText.getText().length() > 0) {
			sendButton2.setVisibility(View.VISIBLE);
			addIcon.setVisibility(View.GONE);
		}
		hideMorePanel();
	}

	@Override
	public void beforeTextChanged(CharSequence content, int start, int count, int after) {
		// Snapshot of the text before each edit; afterTextChanged compares lengths against it to
		// tell typing from deleting.
		pendingText = content.toString();
	}

	public void showTextInput() {
		refreshAdapter(true);
		audioInputLayout.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.GONE);
		bottomDeleteLayout.setVisibility(View.GONE);
	}

	// 接收文件
	@Override
	public void onAcceptFile(Chat chat, View view) {
		if (checkDownloadable(chat.getFile())) {
			showReceivingState(view);
			sendFileRequest(chat.getFile());
		}
	}

	// 撤回消息
	@Override
	public void onRevoke(String msgId) {
		recallMsgId = msgId;
		MsgBackReq msgBackReq = new MsgBackReq();
		msgBackReq.setCmd(329);
		msgBackReq.setSeq(SeqGenerator.getInstance().next());
		msgBackReq.setConversationId(conversationId);
		long[] members = new long[recipientIds.length];
		for (int i = 0; i < recipientIds.length; i++) {
			// Each recipient id must contain "_" with a number after it ("a_42" gives 42).
			// Otherwise this throws before anything is sent.
			members[i] = Long.valueOf(recipientIds[i].split("_")[1]);
		}
		msgBackReq.setMembers(members);
		msgBackReq.setMsgId(recallMsgId);
		socketClient.sendText(new Gson().toJson(msgBackReq));
	}

	public View findMessageView(String msgId) {
		int selfPosition = 0;
		for (int i = 0; i < chatList.size(); i++) {
			if (msgId.equals(chatList.get(i).getMsgId())) {
				selfPosition = i;
			}
		}
		// Uses the last matching msgId and falls back to 0 when none match. getChildAt returns
		// null once the row is outside the visible range.
		return messageList.getChildAt(selfPosition - messageList.getFirstVisiblePosition());
	}

	// 离线下载
	@Override
	public void onOfflineDownload(Chat chat, View view) {
		if (checkDownloadable(chat.getFile())) {
			showReceivingState(view);
			downloadFile(chat, view);
		}
	}

	// 视频加载失败后重试
	@Override
	public void onReloadFile(final Chat chat, final View view) {
		if (view != null) {
			view.findViewById(R.id.img_video_load_faile).setVisibility(View.GONE);
			view.findViewById(R.id.round_progressbar).setVisibility(View.VISIBLE);
			if (chat.getIsCome() == 0) {
				downloadFile(chat, view);
			} else {
				final FileSendInfo info = chat.getFile();
				// A sourceId of 0 means the server has not given one yet. A new SmallVideoReq is
				// sent and the chat is cached under its seq so the reply can be matched.
				if (info.sourceId != 0) {
					startFileTransfer(info.sourceId, app.getFileServerIp(), app.getFileServerPort(), new ChatNetClient.ConnectionCallback() {
						@Override
						public void onFailure() {
							// Placed ahead of other queued messages so the failure shows at once.
							// Upload state 2 is then stored and the timeout dropped.
							uiHandler.postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									view.findViewById(R.id.img_video_load_faile).setVisibility(View.VISIBLE);
									view.findViewById(R.id.round_progressbar).setVisibility(View.GONE);
									showShortToast("连不上服务器,上传失败");
								}
							});
							uiHandler.removeCallbacks(timeoutTasks.remove(info.sourceId));
							info.uploadState = 2;
							fileDao.updateUploadState((short) 2, info.sourceId);
						}

						@Override
						public void onConnected(ChatNetClient client) {
							sendUploadHandshake(client, buildFileTransactionNotice(info, 7, false));
						}
					});
				} else {
					int seq = SeqGenerator.getInstance().next();
					SmallVideoReq videoReq = new SmallVideoReq(293, seq, 0);
					socketClient.sendText(new Gson().toJson(videoReq));
					chat.setStatus(0);
					MessageCache.getInstance().put(seq, chat);
				}
			}
		}
	}

	// 下载原图
	@Override
	public void onCheckArtwork(Chat chat, View view) {
		FileSendInfo fileSendInfo = chat.getFile();
		if (view != null && checkDownloadable(fileSendInfo)) {
			view.findViewById(R.id.tv_check_artwork_master).setVisibility(View.GONE);
			view.findViewById(R.id.tv_progress).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_cancel).setVisibility(View.VISIBLE);
			downloadFile(chat, view);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int seq;
		String uuid;
		if (requestCode == 1 && resultCode == 4) {// 返回图片路径
			currentFilePath = data.getStringExtra("picPath");
			onSendTypeSelected(2);
		} else if (requestCode == 103 && resultCode == 200) {
			if (checkNetworkAvailable(true)) {
				boolean isArtworkMaster = data.getBooleanExtra("isArtworkMaster", false);
				List<FileInfoForSend> list = (List<FileInfoForSend>) data.getSerializableExtra("data");
				if (isArtworkMaster) {
					for (int i = 0; i < list.size(); i++) {
						currentFilePath = list.get(i).filePath;
						// Missing files are skipped with no message. Each existing one gets its
						// own seq and a uuid of selfId_seq_millis. sourceId stays 0 until the
						// server assigns one.
						File file = new File(currentFilePath);
						if (file.exists()) {
							seq = SeqGenerator.getInstance().next();
							uuid = selfId + "_" + seq + "_" + System.currentTimeMillis();
							SmallVideoReq videoReq = new SmallVideoReq(293, seq, 0);
							socketClient.sendText(new Gson().toJson(videoReq));
							TranObject tranObject = buildTranObject(12, uuid, seq);
							final FileSendInfo fileSendInfo = new FileSendInfo();
							fileSendInfo.senderId = selfId;
							fileSendInfo.fileLength = (int) file.length();
							fileSendInfo.fileName = file.getName();
							fileSendInfo.realFileName = file.getName();
							fileSendInfo.previewName = file.getName();
							fileSendInfo.position = 0;
							fileSendInfo.sourceId = 0;
							fileSendInfo.optType = 0;
							fileSendInfo.serverInfo = "";
							fileSendInfo.sendTime = tranObject.getSendTime();
							fileSendInfo.uploadState = 0;
							fileSendInfo.downState = 0;
							fileSendInfo.filePath = currentFilePath;
							fileSendInfo.videoDuration = 0;
							onMessageSent(videoReq.getSeq(), tranObject, fileSendInfo);
							chatAdapter.notifyDataSetChanged();
							messageList.setSelection(chatAdapter.getCount() - 1);
						}
					}

				} else {
					// Cleared so that resendAllPending only sends the images picked this time.
					groupChatReqList.clear();
					mediaReqs.clear();
					for (int i = 0; i < list.size(); i++) {
						currentFilePath = list.get(i).filePath;
						sendImage();
					}
					resendAllPending();
				}
			}
		} else if (requestCode == 100 && resultCode == 200) {
			Location loca = (Location) data.getSerializableExtra("location");
			content = JSONObject.toJSONString(loca);
			onSendTypeSelected(3);
		} else if (requestCode == 2 && resultCode == 200) {
			finish();
		} else if (requestCode == 101 && resultCode == 200) {
			List<FileInfoForSend> datas = (List<FileInfoForSend>) data.getSerializableExtra("data");
			sendFiles(datas);
		} else if (requestCode == 104 && resultCode == 200) {
			content = data.getStringExtra("content");
			onSendTypeSelected(8);
		} else if (requestCode == 105 && resultCode == 200) {
			content = data.getStringExtra("content");
			onSendTypeSelected(9);
		} else if (requestCode == 106 && resultCode == 200) {
			int type = data.getIntExtra("type", 0);
			content = data.getStringExtra("content");
			if (type == 0) {
				// Type 0 keeps the text as a hint; type 1 clears the audio note state and switches
				// to send type 0.
				audioTextHint = content;
				setDisplayText(content);
				audioNoteEdit.setSelection(audioNoteEdit.getText().length());
			} else if (type == 1) {
				audioTextContent = "";
				audioTextHint = "";
				bottomDeleteLayout.setVisibility(View.VISIBLE);
				audioEditIcon.setVisibility(View.VISIBLE);
				audioTipText.setVisibility(View.VISIBLE);
				audioIcon.setImageResource(R.drawable.img_msg_chat_audio);
				audioStatusText.setVisibility(View.GONE);
				audioTimeText.setVisibility(View.GONE);
				audioNoteEdit.setText("");
				audioNoteEdit.setHint("");
				onSendTypeSelected(0);
			}
		} else if (requestCode == 107 && resultCode == 200) {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// App state is updated before super.onBackPressed finishes the activity.
		app.setInBackground(true);
		app.setChatUid(-999);
		super.onBackPressed();
	}

	private class CountdownTask extends TimerTask {
		@Override
		public void run() {
			// Whole seconds since recording began.
			long elapsedSeconds = (System.currentTimeMillis() - recordStartTime) / 1000;
			// From 24 to 29 seconds the handler gets what=2 with the seconds left (26 s gives arg1
			// 4), unless countdownSuppressed is set. At exactly 30 it gets what=1 and recording is
			// marked expired.
			if (elapsedSeconds >= 24 && elapsedSeconds < 30) {
				if (!countdownWarned) {
					countdownWarned = true;
				}
				if (!countdownSuppressed) {
					Message message = new Message();
					message.what = 2;
					message.arg1 = (int) (30 - elapsedSeconds);
					uiHandler.sendMessage(message);
				}
			} else if (elapsedSeconds == 30) {
				uiHandler.sendEmptyMessage(1);
				countdownExpired = true;
				countdownSuppressed = false;
			}
		}
	}
}

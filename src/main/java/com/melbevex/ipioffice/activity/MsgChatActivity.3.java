package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.EmojiAdapter;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.backup.AudioPopup;
import com.melbevex.ipioffice.backup.ChatPicturePagerView;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.CrashHandler;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.fileThread.BlockLengthStore;
import com.melbevex.ipioffice.fileThread.FileStreamTask;
import com.melbevex.ipioffice.fileThread.FileThreadManager;
import com.melbevex.ipioffice.fileThread.LanDownloadRegistry;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.LANDownload;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.DelayUtil;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeResp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.ConnectionClosedException;

public class MsgChatActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemClickListener, MsgChatAdapter.OnMsgChatAdapterClickListener,
		ChatPicturePagerView.OnArtworkCheckListener, AudioPopup.PlayListener, MediaPickerPopup.DismissListener,
		ChatNetClient.ConnectionListener, ResponseListener {
	private static final String TAG = MsgChatActivity.class.getName();
	/**
	 * Static maps keyed by sourceId are shared by every instance of this activity.
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<Long, ChatNetClient> connectionPool = new HashMap<Long, ChatNetClient>();
	@SuppressLint("UseSparseArrays")
	public static Map<Long, FileStreamTask> downloadServices = new HashMap<Long, FileStreamTask>();
	@SuppressLint("UseSparseArrays")
	public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<Long, AcceptTimeoutTask>();
	private static Handler uiHandler;

	public static int activeChatCount;

	private Context context3 = this;
	private WebSocketManager socketClient;
	/** 表情 */
	private ArrayList<String> emojiCodes;
	private int lastPosition;
	private ListView messageList;
	private List<Chat> chatList;
	private long selfId;
	private int currentDownloadIndex = -1;
	private String conversationId;
	private String chatTitle;
	private String draftText;
	private boolean countdownExpired;
	/**
	 * Dao
	 */
	private MsgDao chatDao;
	private FileTransferDao fileDao;
	private DeptDao chatDraftStore;

	private MsgChatAdapter chatAdapter;
	private MainApplication app4;
	private MyEditText inputEditText;
	/** 是否正在播放视频 */
	private boolean isAudioPressed;

	private Timer pendingTimer;

	public MediaPlayer mediaPlayer;
	private SurfaceHolder videoHolder;

	// 计时任务：第24秒起发送剩余秒数，到30秒时通知结束
	private class CountdownTask extends TimerTask {
		@Override
		public void run() {
			// Whole seconds since recordStartTime. From second 24 to 29 it posts what=2 with the
			// seconds left in arg1 (at 25 s arg1 is 5). At exactly 30 it posts what=1 once.
			long usedTime = (System.currentTimeMillis() - recordStartTime) / 1000;
			if (usedTime >= 24 && usedTime < 30) {
				// The warned flag is set even when countdownSuppressed stops the message from
				// being posted.
				if(!countdownWarned){
					countdownWarned=true;
				}
				if (countdownSuppressed) {
					return;
				}
				android.os.Message msg = new android.os.Message();
				msg.what = 2;
				msg.arg1 = (int) (30 - usedTime);
				uiHandler.sendMessage(msg);
			} else if (usedTime == 30) {
				uiHandler.sendEmptyMessage(1);
				countdownExpired=true;
				countdownSuppressed=false;
			}
		}
	}

	/**
	 * Callers may be on network threads, so the views are changed on the UI thread. If the item is
	 * scrolled off screen, nothing is updated and no state is stored.
	 */
	private void markTransferFailed(final long sourceId, final boolean isSending) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View itemView = findChatItemView(sourceId);
				if (itemView != null) {
					itemView.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
					itemView.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
					itemView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
					itemView.findViewById(R.id.layout_continue).setVisibility(View.VISIBLE);
					TextView statusView = (TextView) itemView.findViewById(R.id.tv_file_status);
					if (isSending) {
						statusView.setText("传输失败");
					} else {
						statusView.setText("接收失败");
					}
				}
			}
		});
	}

	private void showKeyboard(View v) {
		InputMethodManager manager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.showSoftInput(v, InputMethodManager.RESULT_SHOWN);
		}
	}

	/**
	 * Hides the preview overlays while playing. The completion listener restores them and resets
	 * the player, so it can take a new data source next time.
	 */
	private void playVideo(final View itemView, final FileSendInfo info) {
		String filePath = StorageUtil.getFileDir(context3) + File.separator + info.realFileName;
		itemView.findViewById(R.id.img_video_play).setVisibility(View.GONE);
		itemView.findViewById(R.id.img_video_preview).setVisibility(View.GONE);
		itemView.findViewById(R.id.tv_float_gray).setVisibility(View.GONE);
		itemView.findViewById(R.id.round_progressbar).setVisibility(View.GONE);
		final TextView countdownView = (TextView) itemView.findViewById(R.id.tv_play_time);
		try {
			// With no player, nothing plays and playState is left unchanged.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					stopVideoPlayback();
				}
				mediaPlayer.setDisplay(videoHolder);
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer session) {
						isAudioPressed = false;
						itemView.findViewById(R.id.img_video_play).setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.img_video_preview).setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.tv_float_gray).setVisibility(View.VISIBLE);
						mediaPlayer.reset();
						// playState 0 or 1 is kept both on the FileSendInfo and in the database,
						// so the two stay in step.
						info.playState = 0;
						fileDao.updatePlayState((short) 0, info.sourceId);
						Chat chat = findChatBySourceId(info.sourceId);
						// Only an outgoing chat (isCome 0) with msgMode 1 triggers
						// handleFlashMessage after playback.
						if (chat.getIsCome() == 0 && chat.getMsgMode() == 1) {
							handleFlashMessage();
						}
					}
				});
				mediaPlayer.prepare();
				mediaPlayer.start();
				isAudioPressed = true;

				// Starts the countdown only after start() succeeds. Any of the four exceptions
				// below goes to onVideoPlayFailed instead.
				startPlayCountdown(countdownView, info.videoDuration);
				info.playState = 1;
				fileDao.updatePlayState((short) 1, info.sourceId);
			}
		} catch (IllegalArgumentException e) {
			LogUtil.error(TAG, "IllegalArgumentException:" + e);
			onVideoPlayFailed();
		} catch (SecurityException e) {
			LogUtil.error(TAG, "SecurityException:" + e);
			onVideoPlayFailed();
		} catch (IllegalStateException e) {
			LogUtil.error(TAG, "IllegalStateException:" + e);
			onVideoPlayFailed();
		} catch (IOException e) {
			LogUtil.error(TAG, "IOException:" + e);
			onVideoPlayFailed();
		}
	}

	private short playSecondsLeft;

	/**
	 * Ticks once per second on a background thread while isAudioPressed holds. Clearing that flag,
	 * as the completion listener does, ends the loop within about a second. The label is then
	 * reset to the full duration.
	 */
	private void startPlayCountdown(final TextView countdownView, final short seconds) {
		new Thread() {
			public void run() {
				try {
					// playSecondsLeft is a field, so the UI runnables read the latest value rather
					// than a captured copy.
					playSecondsLeft = seconds;
					while (isAudioPressed && playSecondsLeft >= 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						playSecondsLeft--;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								countdownView.setText(StringUtil.formatSeconds(playSecondsLeft));
							}
						});
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							countdownView.setText(StringUtil.formatSeconds(seconds));
						}
					});
				} catch (Throwable e) {
					CrashHandler.getInstance().saveCrashLog(e);
				}
			}
		}.start();
	}

	private void sendFileRequest(final FileSendInfo info) {
		// The accept timeout is registered by sourceId before anything is sent. Other paths cancel
		// it through timeoutTasks.remove, so the key must match.
		AcceptTimeoutTask timeoutTask = new AcceptTimeoutTask(info.sourceId);
		timeoutTasks.put(info.sourceId, timeoutTask);
		uiHandler.postDelayed(timeoutTask, 30000);

		// optType and downState are set on the object and in the database together.
		info.optType = 1;
		fileDao.updateOptType((short) 1, info.sourceId);
		info.downState = 1;
		fileDao.updateDownState((short) 1, info.sourceId);

		String serverInfo = null;
		// Only on network type 0 does this device advertise itself as a local server on port
		// 21025. This happens once per sourceId with no download service. Otherwise serverInfo
		// goes out as null.
		if (NetworkUtil.getNetworkType(context3) == 0) {
			serverInfo = StringUtil.getLocalIp() + ":21025";
			if (downloadServices.get(info.sourceId) == null) {
				info.serverInfo = serverInfo;
				new Thread(new Runnable() {
					@Override
					public void run() {
						FileThreadManager.getInstance().start();
					}
				}).start();
				LanDownloadRegistry.downloads.put(info.sourceId, new LANDownload(context3, info, uiHandler));
				fileDao.updateServerInfo(serverInfo, info.sourceId);
			}
		}

		FileTransmissionReq tReq = new FileTransmissionReq(291, SeqGenerator.getInstance().nextSeq(), 0);
		tReq.setConversationId(conversationId);
		tReq.setFileLength(info.fileLength);
		tReq.setFileName(info.fileName);
		tReq.setOpttype(1);
		// Block length comes from the stored key "<sourceId>BlockLength", defaulting to a value
		// computed from the file length. The download handshake reads the same key.
		tReq.setBlockLength(
				BlockLengthStore.load(context3, info.sourceId + "BlockLength", BlockLengthStore.computeDefault(info.fileLength)));
		// recipientIds is the field filled by buildRecipientIds, so that must run first.
		tReq.setRecipientIds(recipientIds);
		tReq.setServerInfo(serverInfo);
		tReq.setSenderId((int) selfId);
		tReq.setSendTime(StringUtil.formatCurrentTime("yyyyMMddHHmmss"));
		tReq.setSourceid(info.sourceId);
		tReq.setFileTransPointers(buildFileTransPointers(info.sourceId, false, false, false));
		socketClient.sendText(new Gson().toJson(tReq));
	}

	private void requestDownloadFromServer(final FileSendInfo info, final View itemView) {
		startFileTransfer(info.sourceId, app4.getFileServerIp(), app4.getFileServerPort(),
				new ChatNetClient.ConnectionCallback() {
			@Override
			public void onConnectFailed() {
				runOnUiThread(new Runnable() {
					public void run() {
						showShortToast("连不上服务器,下载失败");

						itemView.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
						itemView.findViewById(R.id.layout_continue).setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
						((TextView) itemView.findViewById(R.id.tv_file_status)).setText("接收失败");
					}
				});
				// Marks the download failed (downState 2) and drops the pending accept timeout
				// from both the map and the handler.
				info.downState = 2;
				fileDao.updateDownState((short) 2, info.sourceId);
				uiHandler.removeCallbacks(timeoutTasks.remove(info.sourceId));
			}

			@Override
			public void onConnected(ChatNetClient clientService) {
				sendDownloadHandshake(clientService, info.sourceId, 1);
			}
		});
	}

	private void sendFile(final FileSendInfo info, final boolean resend) {
		currentDownloadIndex = -999;

		// Order matters: network check, then a local file check, then a direct LAN connection.
		// Only then does it fall back to requestFileTransfer.
		if (!checkNetworkAvailable(true)) {
			return;
		}

		if (StringUtil.isNotEmpty(info.filePath)) {
			if (!FileTypeUtil.fileExists(info.filePath)) {
				showShortToast("文件已删除");
				// A deleted file ends the transfer. An empty path only shows a toast.
				finishFileTransfer(info);
				return;
			}

		} else {
			showToastOnUiThread("文件不存在,发送失败");
			return;
		}

		if (StringUtil.isNotEmpty(info.serverInfo)) {
			if (NetworkUtil.getNetworkType(context3) == 0) {
				// serverInfo is stored as "host:port"; the part after the colon is parsed as the
				// port.
				String[] serverInfo = info.serverInfo.split(":");
				startFileTransfer(info.sourceId, serverInfo[0], Integer.parseInt(serverInfo[1]),
						new ChatNetClient.ConnectionCallback() {
							@Override
							public void onConnectFailed() {
								// If the receiver's LAN server cannot be reached, the file goes
								// through requestFileTransfer instead.
								requestFileTransfer(info, resend);
							}

							@Override
							public void onConnected(ChatNetClient clientService) {
								LogUtil.debug(TAG, "连接上接收方服务器,准备发送上传握手");
								sendUploadHandshake(clientService, buildFileTransactionNotice(info, -1, resend));
								Chat chat = findChatBySourceId(info.sourceId);
								if (chat != null) {
									chat.getFile().serverInfo = info.serverInfo;
								}
								fileDao.updateServerInfo(info.serverInfo, info.sourceId);
							}
						});
				return;
			}
		}

		requestFileTransfer(info, resend);
	}

	private void sendDownloadHandshake(final ChatNetClient clientService, final long sourceId, final int failType) {
		// Runs off the UI thread because it reads the database and writes to the socket.
		DelayUtil.runAsync(new Runnable() {
			@Override
			public void run() {
				FileSendInfo info = fileDao.getFileSendInfo(sourceId);
				FileTransactionNoticeResp reqBody = new FileTransactionNoticeResp(32869);
				reqBody.setSeq(SeqGenerator.getInstance().nextSeq());
				reqBody.setSourceid(sourceId);
				reqBody.setBlockLength((int) BlockLengthStore.load(context, info.sourceId + "BlockLength",
						BlockLengthStore.computeDefault(info.fileLength)));
				ArrayList list = buildFileTransPointers(sourceId, true, false, false);
				reqBody.setList(list);
				// blockCount is the number of pointer entries sent in the list.
				reqBody.setBlockCount(list.size());
				reqBody.setConversationId(conversationId);

				try {
					clientService.send(reqBody);
					LogUtil.error(TAG, "发送下载握手：" + reqBody);

					// If nothing cancels it within 30 s, the receive failure of the given failType
					// is shown. Each call replaces the pendingTimer field.
					pendingTimer = new Timer();
					pendingTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							showReceiveFailure(sourceId, failType);
						}
					}, 30000);

				} catch (ConnectionClosedException e) {
					// Drops the pooled client for this file so a later attempt opens a new
					// connection.
					connectionPool.remove(info.sourceId);
					showToastOnUiThread("与服务器连接已断开,文件下载失败！");
					LogUtil.logException(TAG, "文件下载握手消息发送失败：", e);
				} catch (IOException e) {
					showShortToast("连接不上服务器，文件下载失败");
					LogUtil.logException(TAG, "发送下载握手请求出错", e);
				}

			}
		});

	}

	private void sendUploadHandshake(final ChatNetClient clientService, final FileTransactionNoticeReq request) {
		DelayUtil.runAsync(new Runnable() {
			@Override
			public void run() {
				try {
					LogUtil.debug(TAG, "发送文件:" + request + "的上传握手");
					clientService.send(request);
				} catch (ConnectionClosedException e) {
					showToastOnUiThread("与服务器连接已断开,文件发送失败！");
					finishFileTransfer(findFileSendInfo(request.getSourceid()));
				} catch (IOException e) {
					showToastOnUiThread("文件上传失败,请稍后再试!");
					finishFileTransfer(findFileSendInfo(request.getSourceid()));
				}
			}
		});

	}

	private void insertText(CharSequence text) {
		int start = Selection.getSelectionStart(inputEditText.getText());
		int end = Selection.getSelectionEnd(inputEditText.getText());
		// Deletes a selected range first, so the text replaces the selection and goes in at the
		// cursor that remains.
		if (start != end) {
			inputEditText.getText().replace(start, end, "");
		}

		int curPosition = Selection.getSelectionEnd(inputEditText.getText());
		inputEditText.getText().insert(curPosition, text);
	}

	/**
	 * 将部门转为联系人
	 */
	private void expandRecipients(ArrayList<SelectedContact> list) {
		ArrayList<SelectedContact> newList = new ArrayList<SelectedContact>();
		for (int i = 0, len = list.size(); i < len; i++) {
			SelectedContact contact = list.get(i);
			if (contact.selected_contact_id != 0) {
				SelectedContact newContact = new SelectedContact();
				newContact.openLev = contact.openLev;
				newContact.openAccount = contact.openAccount;
				newList.add(contact);
			} else if (contact.selected_dept_id != 0) {
				List<GrpContact> deptList = app4.getDeptContactMap().get(contact.selected_dept_id);
				if (deptList != null) {
					for (int j = 0; j < deptList.size(); j++) {
						GrpContact dbc = deptList.get(j);
						SelectedContact sc = new SelectedContact();
						sc.selected_contact_id = dbc.get_id();
						sc.selected_contact_name = dbc.getName();
						sc.selected_position = dbc.getPosition();
						sc.openLev = dbc.getOpenLev();
						sc.openAccount = dbc.getOpenAccount();
						newList.add(sc);
					}
				} else {
					// 内存中没有该部门时，先查出其部门列表再逐个取联系人
					List<Long> ddList = new ArrayList<Long>();
					ArrayList<Long> resultList = new ArrayList<Long>();
					List<GrpContact> curDeptContList = new ArrayList<GrpContact>();

					chatDraftStore.collectDeptTree(contact.selected_dept_id, ddList, resultList);

					for (int k = 0; k < ddList.size(); k++) {
						List<GrpContact> dlist = app4.getDeptContactMap().get(ddList.get(k));
						if (dlist != null) {
							curDeptContList.addAll(dlist);
						}
					}

					for (int m = 0; m < curDeptContList.size(); m++) {
						GrpContact dbc = curDeptContList.get(m);
						SelectedContact sc = new SelectedContact();
						sc.selected_contact_id = dbc.get_id();
						sc.selected_contact_name = dbc.getName();
						sc.selected_position = dbc.getPosition();
						sc.openLev = dbc.getOpenLev();
						sc.openAccount = dbc.getOpenAccount();

						newList.add(sc);
					}
				}
			}
		}

		// 只保留有查看权限且 openAccount 不为 3 的联系人
		list.clear();
		for (int m = 0; m < newList.size(); m++) {
			// The filter applies to contacts and expanded members alike.
			if (app4.getViewLev() >= newList.get(m).openLev && newList.get(m).openAccount != 3) {
				list.add(newList.get(m));
			}
		}
		newList.clear();
	}

	/**
	 * 刷新聊天记录列表
	 */
	private void refreshAdapter(boolean isLocal) {
		// The adapter is rebuilt, so the first visible row is restored to stop the list jumping to
		// the top.
		int firstPosition = messageList.getFirstVisiblePosition();
		chatAdapter = new MsgChatAdapter(context, chatList, app4, chatDao, isLocal);
		chatAdapter.setOnMsgChatAdapterClickListener(this);
		messageList.setAdapter(chatAdapter);
		messageList.setSelection(firstPosition);
	}

	private String[] recipientIds;

	/**
	 * The array has one slot per entry: "3_" plus the contact id, or "1_" plus the department id.
	 * A department id wins if both are set. The resolved result is also cached in recipientIds.
	 */
	private String[] buildRecipientIds(List<SelectedContact> list) {
		String[] ids = new String[list.size()];
		for (int i = 0, len = list.size(); i < len; i++) {
			SelectedContact bean = list.get(i);
			if (bean.selected_contact_id != 0 && app4.getViewLev() >= bean.openLev) {
				ids[i] = "3_" + bean.selected_contact_id;
			}
			if (bean.selected_dept_id != 0) {
				ids[i] = "1_" + bean.selected_dept_id;
			}
		}
		recipientIds=chatDao.resolveRecipients(ids, selfId);
		return recipientIds;
	}

	/**
	 * 加载表情
	 */
	private View createEmojiPage(int page) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.emoji_gridview, null);
		GridView gview = (GridView) view.findViewById(R.id.gv_emoji);
		List<String> list = new ArrayList<String>();
		// 20 codes per page plus a delete key. With 45 codes, page 2 takes indices 40 to 44 and
		// then the delete key. Seven columns give three rows for a full page.
		list.addAll(emojiCodes.subList(page * 20,
				(page + 1) * 20 > emojiCodes.size() ? emojiCodes.size() : 20 * (page + 1)));
		list.add("emoji_del.png");
		EmojiAdapter gridAdapter = new EmojiAdapter(this, list);
		gview.setAdapter(gridAdapter);
		gview.setNumColumns(7);
		gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _adapter, View _view, int position, long id) {
				// The code text is read from child 1 of the item layout. The delete key is
				// recognised by the "emoji_del" substring.
				TextView spanCode = (TextView) ((LinearLayout) _view).getChildAt(1);
				String code = spanCode.getText().toString();

				if (code.contains("emoji_del")) {
					deleteBeforeCursor();
				} else {
					insertText(EmojiLoader.createEmojiSpan(MsgChatActivity.this, code,
							MainApplication.emojiList.get(code)));
				}
			}
		});
		return gview;
	}

	private void markFileError(final long sourceId, final int errorType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View itemView = findChatItemView(sourceId);
				LogUtil.debug(TAG, "sourceId = "+sourceId+"  view = "+itemView);
				if (itemView != null) {
					// errorType 1 shows a failed transfer with the continue option, and 2 shows a
					// video load failure. Other values change nothing.
					if (errorType == 1) {
						((TextView) itemView.findViewById(R.id.tv_file_status)).setText("传输失败");
						itemView.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
						itemView.findViewById(R.id.layout_continue).setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
					} else if (errorType == 2) {
						itemView.findViewById(R.id.img_video_load_faile).setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.round_progressbar).setVisibility(View.GONE);
					}
				}
			}
		});
	}
}

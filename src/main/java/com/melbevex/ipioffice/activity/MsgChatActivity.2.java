package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.adapter.MsgSearchAtAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.fileThread.BlockLengthStore;
import com.melbevex.ipioffice.helper.ArtworkCheckHelper;
import com.melbevex.ipioffice.helper.DismissHelper;
import com.melbevex.ipioffice.helper.PlayHelper;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.AudioHelper;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.DelayUtil;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.MessageCache;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.txl.protocol.message.contact.FileTransPointer;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeReq;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MsgChatActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		MsgChatAdapter.OnMsgChatAdapterClickListener, ArtworkCheckHelper.OnArtworkCheckListener,
		PlayHelper.PlayListener, DismissHelper.DismissListener, ChatNetClient.ConnectionListener,
		ResponseListener, TextWatcher {

	public static int activeChatCount = 0;
	private static Handler uiHandler;
	private static final String TAG = MsgChatActivity.class.getName();// 日志标识符
	@SuppressLint("UseSparseArrays")
	private static Map<Long, ChatNetClient> connectionPool = new HashMap<Long, ChatNetClient>();// 维持所有文件传输连接的容器
	@SuppressLint("UseSparseArrays")
	public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<Long, AcceptTimeoutTask>();
	private Context context3 = this;

	private MyEditText inputEditText;
	private ImageView addButtonImage;

	private Button sendButton;
	private TextView radioTipText;
	private LinearLayout emojiLayout;

	private PopupWindow popupWindow;
	private AudioHelper audioLevelMeter;
	private short recordCodec;
	private String recordFilePath;
	private Timer recordTimer;
	private boolean countdownWarned;
	private boolean timeoutReached;
	private long recordStartTime;
	private String currentFilePath;
	private EditText audioNoteEdit;
	private Vibrator vibrator;
	private boolean isRecording = false;

	private MsgDao chatDao;
	private FileTransferDao fileDao;

	private long selfId; // 本人的id
	private String conversationId; // 当前聊天的会话id
	private String[] recipientIds; // 接收方的id

	private String content;
	private ChatTargetUtil chatBuilder;
	/** 适配器 **/
	private MsgChatAdapter chatAdapter;
	/** 消息 **/
	private List<Chat> chatList;
	private int unreadCount;
	private long playingSourceId;// 正在播放声音的消息的sourceId
	private int lastPosition;
	private int chatType;
	private NetGroup netGroup;
	private NetGroupDao chatSettings;

	private int model;// 是否阅后即焚
	private ArrayList<SelectedContact> allContacts, filteredContacts, allContacts2;
	private long managerId;

	private String atMentionText;
	private SelectedContact contact;

	private MsgSearchAtAdapter atSearchAdapter;
	private PopupWindow atMemberPopup;
	private Runnable audioLevelRunnable;
	private String pendingText;

	private class CountdownTask extends TimerTask {
		@Override
		public void run() {
			// This is whole seconds since recording began. The timer ticks every second from 0.
			long elapsed = (System.currentTimeMillis() - recordStartTime) / 1000;
			// From 24 to 29 seconds, message 2 carries the seconds left. For example, elapsed 26
			// gives arg1 4.
			if (elapsed >= 24 && elapsed < 30) {
				if (!countdownWarned) {
					countdownWarned = true;
				}
				if (!countdownSuppressed) {
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = (int) (30 - elapsed);
					uiHandler.sendMessage(msg);
				}
			} else if (elapsed == 30) {
				uiHandler.sendEmptyMessage(1);
				timeoutReached = true;
				countdownSuppressed = false;
			}
		}
	}

	private void showRecordLayout() {
		emojiLayout.setVisibility(View.VISIBLE);
	}

	private void hideSoftKeyboard() {
		View view = getWindow().peekDecorView();
		// peekDecorView returns null before the window's view exists, and nothing is hidden then.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	private void showAtMemberPopup() {

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.msg_group_popup, null);
		// Chat type 0 takes contacts from recipientIds. Any other type takes the members of
		// netGroup.
		if (chatType == 0) {
			allContacts = chatDao.getSelectedContacts(recipientIds);
		} else {
			ArrayList<Long> uIds = chatSettings.getMemberIds(netGroup.groupId);
			allContacts = chatSettings.getContactsByIds(uIds);
		}
		// The adapter is bound to filteredContacts, which filtering changes. allContacts2 keeps a
		// full copy of the list.
		filteredContacts.clear();
		filteredContacts.addAll(allContacts);
		atSearchAdapter = new MsgSearchAtAdapter(context, filteredContacts);
		allContacts2.clear();
		allContacts2.addAll(allContacts);
		final ListView lvSearchList = (ListView) view.findViewById(R.id.lv_msg_search_list);

		RelativeLayout rlALL = (RelativeLayout) view.findViewById(R.id.rl_all);
		rlALL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mention is recorded in atMentionText with a leading comma. The input only
				// gets the name and a space.
				atMentionText = atMentionText + ",@所有成员 ";
				String content = inputEditText.getText().toString();
				inputEditText.setText(content + "所有成员" + " ");
				if (atMemberPopup.isShowing()) {
					atMemberPopup.dismiss();
				}
				SpannableStringBuilder spannableString = new SpannableStringBuilder(inputEditText.getText());
				// The text is set again through parseEmoji so emoji codes in it are shown as
				// images. The cursor then moves to the end.
				inputEditText.setText(EmojiLoader.parseEmoji(context3, spannableString, inputEditText.getText().toString()));
				inputEditText.setSelection(inputEditText.getText().length());
				Handler mHandle = new Handler();
				// Focus and the keyboard are requested 500 ms later, after the popup has been
				// dismissed.
				mHandle.postDelayed(new Runnable() {
					public void run() {
						inputEditText.requestFocus();
						showKeyboard(inputEditText);
					}
				}, 500);
			}
		});
		lvSearchList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View decorView = getWindow().peekDecorView();
				if (decorView != null) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
				}
				// Returning false lets the list still scroll and handle clicks after the keyboard
				// is hidden.
				return false;
			}
		});
		lvSearchList.setAdapter(atSearchAdapter);
		lvSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				contact = (SelectedContact) parent.getAdapter().getItem(position);
				String content = inputEditText.getText().toString();
				atMentionText = atMentionText + ",@" + contact.selected_contact_name + " ";
				inputEditText.setText(content + contact.selected_contact_name + " ");
				if (atMemberPopup.isShowing()) {
					atMemberPopup.dismiss();
				}
				SpannableStringBuilder spannableString = new SpannableStringBuilder(inputEditText.getText());
				inputEditText.setText(EmojiLoader.parseEmoji(context3, spannableString, inputEditText.getText().toString()));
				inputEditText.setSelection(inputEditText.getText().length());
				Handler mHandle = new Handler();
				mHandle.postDelayed(new Runnable() {
					public void run() {
						inputEditText.requestFocus();
						showKeyboard(inputEditText);
					}
				}, 500);
			}
		});

		EditText editText = (EditText) view.findViewById(R.id.et_msg_search_content);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterAtContacts(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Enter is consumed in the search box, so it does not trigger an editor action.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
		Rect outRect1 = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
		int statusBarHeight1 = outRect1.top;

		// The popup fills the screen below the status bar, whose height is read from the visible
		// frame's top.
		atMemberPopup = new PopupWindow(view, DensityUtil.getScreenWidth(context3),
				DensityUtil.getScreenHeight(context3) - statusBarHeight1);
		atMemberPopup.setFocusable(true);
		ColorDrawable colorDrawable = new ColorDrawable(0xffffffff);
		atMemberPopup.setFocusable(true);
		atMemberPopup.setOutsideTouchable(true);
		atMemberPopup.update();
		atMemberPopup.setBackgroundDrawable(colorDrawable);
		atMemberPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
		atMemberPopup.showAtLocation(view.findViewById(R.id.title), Gravity.BOTTOM, 50, 50);
		TextView cancleText = (TextView) view.findViewById(R.id.cancle_text);
		cancleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (atMemberPopup.isShowing()) {
					atMemberPopup.dismiss();
				}
				inputEditText.setSelection(inputEditText.getText().length());
			}
		});
	}

	private void startVoiceRecording() {
		if (chatAdapter.isPlaying) {
			stopPlayback();
		}
		// These flags are reset for each recording so state from the previous recording does not
		// carry over.
		countdownWarned = false;
		timeoutReached = false;
		sendButton.requestFocus();
		sendButton.setText(R.string.send_radio_stop);
		popupWindow.showAtLocation(findViewById(R.id.msg_chat_main_top), 1, 0, 0);
		vibrator.vibrate(20L);
		recordFilePath = CacheDirUtil.getInstance().getDirPath(this, conversationId, "sound");
		// The file name is the current millisecond time, so each recording gets a new .pcm file in
		// the conversation's sound dir.
		recordFilePath = recordFilePath + "/" + System.currentTimeMillis() + ".pcm";
		audioLevelMeter.start(recordFilePath);
		uiHandler.postDelayed(audioLevelRunnable, 300);
		// The start time is set before the timer is scheduled with no delay, so the first tick
		// already reads the new start time.
		recordStartTime = System.currentTimeMillis();
		isRecording = true;
		recordTimer = new Timer();
		recordTimer.scheduleAtFixedRate(new CountdownTask(), 0L, 1000L);
	}

	private void onVideoPlayFailed() {
		stopVideoPlayback();
		showShortToast("视频播放失败!");
	}

	// 获取流程进程通知人（除了自己）
	private ArrayList<Long> getRecipientIdList() {
		ArrayList<Long> recipientIdList = new ArrayList<Long>();
		if (chatType == 0) {
			String[] tempArray = recipientIds;
			for (String recipientId : tempArray) {
				if (recipientId.contains("_")) { // 去除3_和4_
					long id = Long.parseLong(recipientId.split("_")[1]);
					recipientIdList.add(id);
				} else {
					recipientIdList.add(Long.parseLong(recipientId));
				}

			}
		} else {
			// 获取群成员
			NetGroupDao netGroupDao = new NetGroupDao(this);
			recipientIdList.addAll(netGroupDao.getMemberIds(netGroup.groupId));
		}
		// 清除自己
		recipientIdList.remove(selfId);
		return recipientIdList;
	}

	private void handleFlashMessage() {
		Chat flashTempChat = findChatBySourceId(playingSourceId);
		// Only a received message in mode 1 is handled here. An unknown sourceId does nothing.
		if (flashTempChat == null || flashTempChat.getIsCome() != 0 || flashTempChat.getMsgMode() != 1) {
			return;
		}
		chatAdapter.dealWithFlashMsg(flashTempChat);
	}

	private void stopPlayback() {
		// An empty list returns early. Otherwise playingPosition must be a valid index into
		// chatList.
		if (chatList.size() <= 0) {
			return;
		}
		Chat chat = chatList.get(chatAdapter.playingPosition);
		chatAdapter.resumeSound(chat);
		chatAdapter.stopMusic();
		chatAdapter.isPlaying = false;
		// A received (isCome 0) voice message (type 1) in mode 1 is handled as a flash message
		// once playback stops.
		if (chat != null && chat.getType() == 1 && chat.getIsCome() == 0 && chat.getMsgMode() == 1)
			chatAdapter.dealWithFlashMsg(chat);
	}

	// 设置edittext为禁用系统键盘
	private void disableSoftInputOnFocus() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			// Called through reflection. Any failure is only printed, and the window still keeps
			// the keyboard hidden.
			final Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[] { boolean.class });
			method.setAccessible(true);
			method.invoke(audioNoteEdit, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 根据UrI获取路径
	@SuppressWarnings("deprecation")
	private Uri getFilePathFromUri(Uri uri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			// A null cursor returns null. The cursor is closed on every path, including when an
			// exception is thrown.
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				File mFile = new File(cursor.getString(column_index));
				return Uri.fromFile(mFile);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private TranObject buildTranObject(int type, String msgId, int seq) {
		TranObject tranObject = new TranObject();
		tranObject.setConversationId(conversationId);
		tranObject.setRecipientIds(recipientIds);
		tranObject.setSenderId(selfId);
		tranObject.setType(type);
		tranObject.setSeq(seq);
		if (type == 2) {
			tranObject.setContent(currentFilePath);
		} else if (type == -1 || type == 10) {
			tranObject.setContent("[文件]");
		} else if (type == 7) {// 视频
			tranObject.setContent("[视频]");

		} else if (type == 12) {// 图片
			tranObject.setContent("[图片]");
		} else if (type == 1) { // 语音
			// A short added to a String gives the codec number as decimal text followed by the
			// path. For example, codec 2 and "/s/1.pcm" give "2/s/1.pcm".
			tranObject.setContent(recordCodec + recordFilePath);
		} else if (type == 3 || type == 0 || type == 8 || type == 9) {
			tranObject.setContent(content);
		}
		tranObject.setIsCome(1);
		if (managerId != 0) {
			tranObject.setManagerId(managerId);
		}
		// File messages (-1, 10) are always sent with mode 0. All other types take the current
		// model.
		if (type != -1 && type != 10) {
			tranObject.setMsgMode(model);
		} else {
			tranObject.setMsgMode(0);
		}

		tranObject.setMsgId(msgId);
		tranObject.setIsNetGroup(chatType);
		tranObject.setSendTime(StringUtil.getCurrentTime("yyyyMMddHHmmss"));// 发送时间
		return tranObject;
	}

	private SmallVideoReq buildSmallVideoRequest(FileSendInfo fileSendInfo, int type) {
		SmallVideoReq smallVideo = new SmallVideoReq(0, 0, 0);
		smallVideo.setFileLength(fileSendInfo.fileLength);
		smallVideo.setFileName(fileSendInfo.fileName);
		smallVideo.setSourceid(fileSendInfo.sourceId);
		smallVideo.setSendTime(StringUtil.getCurrentTime("yyyyMMddHHmmss"));
		smallVideo.setBlockLength(BlockLengthStore.getBlockLength(fileSendInfo.fileLength));
		// Only types 7 and 12 get preview content, as Base64 text. Other types send no preview.
		if (type == 7) {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fileSendInfo.filePath,
					MediaStore.Video.Thumbnails.MICRO_KIND);
			String imageString = Base64.encodeToString(AvatarUtil.bitmapToBytes(bitmap), Base64.DEFAULT);
			smallVideo.setContant(imageString);
		} else if (type == 12) {
			// 先大致压缩一下
			Bitmap bitmap = AvatarUtil.decodeBitmap(fileSendInfo.filePath, 480, 800);
			bitmap = AvatarUtil.rotateBitmap(AvatarUtil.readPictureDegree(fileSendInfo.filePath), bitmap);
			// 再按质量70压缩
			byte[] bytes = AvatarUtil.compressBitmap(bitmap, 70);
			String imageString = Base64.encodeToString(bytes, Base64.DEFAULT);
			smallVideo.setContant(imageString);
		}
		return smallVideo;
	}

	private FileTransactionNoticeReq buildFileTransactionNotice(FileSendInfo fileSendInfo, int messageType,
			boolean fromScratch) {
		long recipientId = 0;
		try {
			// Strips "3_" and "4_" anywhere in the id. The last id that is not selfId wins. If
			// none qualify, the id stays 0. A parse error stops the loop and keeps what was found
			// so far.
			for (String recipient : recipientIds) {
				recipient = recipient.replace("3_", "");
				recipient = recipient.replace("4_", "");
				if (selfId != Long.valueOf(recipient)) {
					recipientId = Long.valueOf(recipient);
				}
			}

		} catch (NumberFormatException e) {
			LogUtil.e(TAG, "发送上传握手时,接收人解析出错:" + e);
		}
		fileSendInfo.recipientId = recipientId;
		fileSendInfo.senderId = selfId;
		FileTransactionNoticeReq fileTransactionNotice = new FileTransactionNoticeReq();
		fileTransactionNotice.setCmd(101);
		// Maps message type to notice type: -1 and 10 give 0, 7 gives 1, and 12 gives 12. Other
		// types leave the notice type unset.
		if (messageType == -1 || messageType == 10) {
			fileTransactionNotice.setType(0);
		} else if (messageType == 7) {
			fileTransactionNotice.setType(1);
		} else if (messageType == 12) {
			fileTransactionNotice.setType(12);
		}
		fileTransactionNotice.setFileLength(fileSendInfo.fileLength);
		fileTransactionNotice.setFileName(fileSendInfo.fileName);
		fileTransactionNotice.setRecipientId((int) fileSendInfo.recipientId);
		fileTransactionNotice.setSenderId((int) fileSendInfo.senderId);
		fileTransactionNotice.setSendTime(fileSendInfo.sendTime);
		fileTransactionNotice.setSeq(SeqGenerator.getInstance().nextSeq());
		fileTransactionNotice.setSourceid(fileSendInfo.sourceId);
		fileTransactionNotice.setConversationId(conversationId);
		fileTransactionNotice.setBlockLength(BlockLengthStore.getBlockLength(fileSendInfo.fileLength));
		ArrayList<FileTransPointer> blockList = buildFileTransPointers(fileSendInfo.sourceId, false, true, fromScratch);
		fileTransactionNotice.setList(blockList);
		// The count is the number of pointers built, so on a resume it excludes blocks already
		// done.
		fileTransactionNotice.setBlockCount(blockList.size());
		return fileTransactionNotice;
	}

	// 根据文件的最后进度构建文件块指针集合 续传 (进度为0的相当于普通文件发送)
	private ArrayList<FileTransPointer> buildFileTransPointers(long sourceId, boolean uploadOrDownload, boolean fromStore,
			boolean fromScratch) {
		FileSendInfo fileSendInfo = fileDao.getBySourceId(sourceId);
		int blockId; // 文件块的id
		int pointer; // 文件块对应的指针
		String path = fileSendInfo.realFileName;
		String filePath;
		boolean fileExsit;
		if (!fromStore) {
			filePath = fileSendInfo.previewName;
			if (StringUtil.isEmpty(filePath)) {
				filePath = FileTypeUtil.getFileDir(context3);
			} else {
				filePath = StorageUtil.getPictureDir(context3);
			}
			if (StringUtil.isNotEmpty(path)) {
				File file = new File(filePath, path);
				fileExsit = file.exists();
			} else {
				fileExsit = false;
			}
		} else {
			// When reading from the store, only a saved position above 0 counts as earlier
			// progress.
			fileExsit = fileSendInfo.position > 0;
		}
		// Uses the block length saved for this sourceId if there is one, so a resumed transfer
		// keeps its first block layout. Otherwise it is derived from the file length.
		int blockSize = (int) BlockLengthStore.getSavedLong(context, fileSendInfo.sourceId + "BlockLength",
				BlockLengthStore.getBlockLength(fileSendInfo.fileLength));
		int blockAccount;
		try {
			// This is ceiling division. For example, 8192 / 4096 gives 2 blocks, and 8193 / 4096
			// gives 3 blocks.
			if (fileSendInfo.fileLength % blockSize == 0) {
				blockAccount = (int) (fileSendInfo.fileLength / blockSize);
			} else {
				blockAccount = (int) (fileSendInfo.fileLength / blockSize) + 1;
			}
		} catch (Exception e) {
			// 防止分母为0的情况
			blockAccount = 1;
			blockSize = (int) fileSendInfo.fileLength;
		}
		ArrayList<FileTransPointer> blockList = new ArrayList<FileTransPointer>();
		for (blockId = 0; blockId < blockAccount; blockId++) {
			FileTransPointer block = new FileTransPointer();
			block.setBlockId(blockId);
			// With no earlier progress, every block starts at its own offset blockId * blockSize,
			// for both upload and download.
			if (!fileExsit) {
				if (uploadOrDownload) {
					pointer = blockId * blockSize;
					block.setUploadPointer(pointer);
				} else {
					pointer = blockId * blockSize;
					block.setDownLoadPointer(pointer);
				}
				blockList.add(block);
				continue;
			}
			int alreadyRead = 0;
			// From the store, only a fromScratch request reads saved progress and skips blocks
			// with no record (-1). Otherwise alreadyRead stays 0 and each block restarts from its
			// start.
			if (fromStore) {
				if (fromScratch) {
					// The progress key is sourceId and blockId joined as text. For example,
					// sourceId 12 with block 3 gives "123".
					alreadyRead = BlockLengthStore.getSavedInt(MainApplication.instance,
							"" + fileSendInfo.sourceId + blockId, -1);
					if (alreadyRead == -1) // 没有进度记录的块不加入
						continue;
				}
			} else
				alreadyRead = BlockLengthStore.getSavedInt(MainApplication.instance,
						"" + fileSendInfo.sourceId + blockId, 0);
			// 最后一块的长度是剩余的长度
			boolean blockDone = blockId == blockAccount - 1
					? alreadyRead == fileSendInfo.fileLength - blockId * blockSize
					: alreadyRead == blockSize;
			if (blockDone) {
				continue;
			}
			if (uploadOrDownload) {
				// The pointer resumes inside the block. With blockSize 4096, block 1 with 1000
				// bytes read gives 5096.
				pointer = alreadyRead + blockId * blockSize;
				block.setUploadPointer(pointer);
			} else {
				pointer = alreadyRead + blockId * blockSize;
				block.setDownLoadPointer(pointer);
			}
			blockList.add(block);
		}
		return blockList;
	}

	private void updateAmplitudeIcon(double amplitude) {
		// The amplitude is truncated toward zero, so 1.9 shows amp1. Values of 8 or more, and of
		// -1 or less, show amp5.
		switch ((int) amplitude) {
		case 0:
		case 1:
			addButtonImage.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			addButtonImage.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			addButtonImage.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			addButtonImage.setImageResource(R.drawable.amp4);
			break;
		default:
			addButtonImage.setImageResource(R.drawable.amp5);
		}
	}

	// 处理发送消息后UI的更新
	private void onMessageSent(int type, TranObject tranObject, FileSendInfo fileSendInfo) {
		HashMap<String, Object> tempHashMap = chatBuilder.buildChatAndRecent(tranObject, fileSendInfo, false);
		Recent recent = (Recent) tempHashMap.get("recent");
		Intent intent = new Intent();
		// This broadcast lets the message list refresh with the new recent entry. The chat is also
		// added to the list and the cache.
		intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
		intent.putExtra("recent", recent);
		intent.putExtra("type", 1);
		sendBroadcast(intent);
		Chat chat = (Chat) tempHashMap.get("chat");
		chatList.add(chat);
		unreadCount += 1;
		MessageCache cacheHelper = MessageCache.getInstance();
		cacheHelper.add(type, chat);
		LogUtil.debug(TAG, "发送消息seq = " + chat.getSeq() + "  status = " + chat.getStatus());
	}

	// 移除并关闭id所对应的连接
	public static void closeFileManager(long id) {
		try {
			// If no connection is stored for the id, remove returns null. The resulting exception
			// is caught and only logged.
			connectionPool.remove(id).close();
		} catch (Exception e) {
			LogUtil.e(TAG, "关闭连接失败，fileManagerPool中已没有" + id + "对应的连接");
		}
	}

	// 创建文件连接管理类并放入连接池，再在后台执行
	private void startFileTransfer(final long fileId, final String addr, final int port,
			final ChatNetClient.ConnectionCallback callback) {
		final ChatNetClient manager = new ChatNetClient(addr, port);
		manager.setListener(this);
		// The manager is stored before start runs, so closeFileManager can reach it even while it
		// is connecting. An existing entry with the same fileId is replaced, not closed.
		connectionPool.put(fileId, manager);
		LogUtil.e(TAG, "放入id为" + fileId + "的文件管理类manager");
		DelayUtil.execute(new Runnable() {
			@Override
			public void run() {
				// start runs inside the runnable handed to DelayUtil, not within this call.
				manager.start(callback);
			}
		});
	}
}

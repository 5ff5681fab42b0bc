package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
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

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.adapter.MsgSearchAtAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.fileThread.FileReceiveTask;
import com.melbevex.ipioffice.fileThread.FileStreamTask;
import com.melbevex.ipioffice.fileThread.FileUploadThread;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.MsgMore;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.popup.ArtworkPopup;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.popup.PlayPopup;
import com.melbevex.ipioffice.util.AudioHelper;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.LogUtil;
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
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgChatActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener,
		MsgChatAdapter.OnMsgChatAdapterClickListener, ArtworkPopup.OnArtworkCheckListener,
		PlayPopup.PlayListener, MediaPickerPopup.DismissListener, ChatNetClient.ConnectionListener,
		ResponseListener {

	/**
	 * Runs on the recording timer thread and only posts messages to uiHandler; UI changes happen
	 * in the handler. Elapsed time is truncated to whole seconds.
	 */
	private class CountdownTask extends TimerTask {

		@Override
		public void run() {
			// 当前时间戳
			long currentTimestamp = System.currentTimeMillis();
			// 相差时间戳
			long interval = (currentTimestamp - recordStartTime) / 1000;
			// Seconds 24 to 29 post message 2 with the seconds left in arg1, so an interval of 26
			// sends 4.
			if (interval >= 24 && interval < 30) {
				if (!countdownWarned) {
					countdownWarned = true;
				}
				// While the finger is slid up to cancel, the countdown is not posted, so the
				// cancel tip is not overwritten.
				if (!countdownSuppressed) {
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = (int) (30 - interval);
					uiHandler.sendMessage(msg);
				}
			} else if (interval == 30) {
				uiHandler.sendEmptyMessage(1);
				// 超时标志
				recordTimedOut = true;
				countdownSuppressed = false;
			}
		}
	}

	public static int lastVisiblePosition;
	public static int activeChatCount;
	/**
	 * Static, so it is shared by every instance of this activity. Message 1 signals the 30 second
	 * limit and message 2 carries a countdown.
	 */
	private static Handler uiHandler;
	private static final String TAG = MsgChatActivity.class.getName();
	/** Context.RECEIVER_NOT_EXPORTED */
	private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;
	/**
	 * These static maps outlive any single activity instance and are keyed by a long id.
	 */
	@SuppressLint("UseSparseArrays") private static Map<Long, ChatNetClient> connectionPool = new HashMap<Long, ChatNetClient>();
	@SuppressLint("UseSparseArrays") private static Map<Long, FileReceiveTask> downloadTaskMap = new HashMap<Long, FileReceiveTask>();
	@SuppressLint("UseSparseArrays") public static Map<Long, FileUploadThread> uploadTaskMap = new HashMap<Long, FileUploadThread>();
	@SuppressLint("UseSparseArrays") public static Map<Long, FileStreamTask> downloadServices = new HashMap<Long, FileStreamTask>();
	@SuppressLint("UseSparseArrays") public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<Long, AcceptTimeoutTask>();
	@SuppressLint("UseSparseArrays") private static Map<Long, Integer> finishRetryCounts = new HashMap<Long, Integer>();
	@SuppressLint("UseSparseArrays") public static Map<Long, Boolean> cancelledFlags = new HashMap<Long, Boolean>();
	@SuppressLint("UseSparseArrays") private static Map<Long, Boolean> continueFlags = new HashMap<Long, Boolean>();

	private ImageView addButtonImage;
	private ImageView keyboardIcon;
	private ImageView backIcon;
	private Button sendButton;
	private ViewGroup inputContainer;
	private PopupWindow popupWindow;
	private TextView radioTipText;
	private AudioHelper audioLevelMeter;
	private String recordFilePath;
	private String currentFilePath;
	private Timer recordTimer;
	private int lastPosition;
	private long recordStartTime;
	private short recordCodec;
	private Vibrator vibrator;
	private boolean recordTimedOut;
	private ImageView voiceIcon;
	private MyEditText inputEditText;
	private TextView titleText;
	private ListView messageList;
	private MsgDao chatDao;
	private MsgChatAdapter chatAdapter;
	private List<Chat> chatList;
	private List<Chat> selectedChats;
	private long managerId;
	private NetGroup netGroup;
	private long selfId;
	private int chatType;
	private long transferId;
	private FileTransferDao fileDao;
	private View sheetView;
	private MediaPickerPopup mediaPicker;
	private SurfaceHolder videoHolder;
	private long playingSourceId;
	private int playingIndex;
	private MainApplication app4;
	private int chatUid;
	private int nameType;
	private String conversationId;
	private String[] recipientIds;
	private String chatName;
	private String extraText;
	private WebSocketManager socketClient;
	private ChatTargetUtil chatBuilder;
	private ClientSendImReq sendImReq;
	private ClientSendReqMediaImReq mediaReq;
	private List<ClientSendReqMediaImReq> mediaReqs;
	private GroupReqChatMsgReq groupChatReq;
	private List<GroupReqChatMsgReq> groupChatReqList;
	private ChatActionReceiver actionReceiver;
	private String draftText;
	private boolean isRecentEnabled;
	private boolean isDraft;
	private boolean isFirstLoad;
	private ImageView emptyIcon;
	private LinearLayout emojiLayout;
	private ViewPager facePager;
	private CirclePageIndicator pageIndicator;
	private ArrayList<String> emojiNames;
	private RefreshableView refreshableView;
	private boolean isPhotoPicked;
	private boolean isChatAvailable;
	private int pickedCount;
	private String imgPath;
	private String leaveMsg;
	private FileSendInfo playingFile;
	private RelativeLayout outerRelativeLayout;
	private RelativeLayout audioInputLayout; // 临时布局
	private RelativeLayout bottomBar;
	private ImageView audioEditIcon; // 临时编辑图标
	private ImageView audioIcon; // 语音按钮
	private TextView audioTipText; // 临时提示
	private TextView audioTimeText; // 临时提示
	private TextView audioStatusText;
	private EditText audioNoteEdit; // 临时文本框
	private EventManager speechEventManager; // 百度语音实例
	private View grayView;
	private String recallMsgId; // 撤回消息Id
	/** 录音按住开始时间 */
	private long voicePressStartTime;
	private FileSendInfo sendingFile;
	private ArtworkPopup artworkPopup;
	private View footerView;
	private View headerView;
	private Map<String, Integer> disturbStates;
	private CheckBox disturbCheck;
	private int model;
	private int selectedCount;
	private ArrayList<SelectedContact> allContacts;
	private ArrayList<SelectedContact> filteredContacts;
	private ArrayList<SelectedContact> selectedContacts;
	private NetGroupDao netGroupDao;
	private List<Chat> filteredChats; // 已筛选的会话
	private ConfirmDialog offlineDialog;
	private DeptDao deptDao;
	private boolean isStick;
	private List<MsgMore> moreItems;
	private GridView moreGrid;
	private RelativeLayout newMsgLayout;
	private TextView newMsgText;
	private boolean isDisturbing;
	private boolean canUpdate;
	private Uri cameraImageUri;
	private ArrayList<Uri> selectedImageUris;
	private boolean isCameraMode;
	private Timer pendingTimer;
	private short playSecondsLeft;
	private boolean countdownWarned;
	private PopupWindow atPopupWindow;
	private MsgSearchAtAdapter searchAtAdapter;
	private String atKeyword;
	private SelectedContact atContact;
	private Button talkButton;
	private ImageView emojiButtonImage;
	private ImageView phoneCallIcon;
	private ImageView memberIcon;
	private ImageView addIcon;
	private Context context = this;
	private boolean countdownSuppressed = false;
	/** 是否正在录音 */
	private boolean isRecording = false;
	private int currentDownloadIndex = -1;
	/**
	 * Paging offset into stored messages; each load takes pageSize rows.
	 */
	private int pageStart = 0;
	private int pageSize = 20;
	private boolean isLoadingMore = false;
	private final int MAX_SELECT = 2;
	private boolean isPendingFileSelect = false;
	private boolean isPendingPhotoSelect = false;
	/**
	 * Sentinel for a uid that is not set.
	 */
	private final int NO_UID = -999;
	private final short MSG_TEXT = 0;
	private final short MSG_VOICE = 1;
	private final short MSG_IMAGE = 2;
	private final short MSG_FILE = 3;
	public MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean isFirstResume = true;
	private boolean isChatDescSelected = false;
	private String pendingText = "";

	/**
	 * Losing input focus collapses the more panel and resets its toggle icon.
	 */
	View.OnFocusChangeListener inputFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// 输入框失去焦点时收起更多面板
			if (!hasFocus) {
				moreGrid.setVisibility(View.GONE);
				addIcon.setImageResource(R.drawable.chat_iv_add_up);
			}
		}
	};

	View.OnTouchListener talkTouchListener = new View.OnTouchListener() {

		@Override
		@SuppressLint({ "NewApi", "ResourceAsColor" })
		public boolean onTouch(View v, MotionEvent event) {

			// 上滑超过150取消发送
			float eventY = -event.getY();
			if (eventY > 150.0F) {
				radioTipText.setText(R.string.chat_radio_tip_cancel);
				radioTipText.setFocusableInTouchMode(true);
				countdownSuppressed = true;
			} else {
				// After the countdown warning has started, the tip text is left as the countdown
				// set it.
				if (countdownWarned) {
					radioTipText.setFocusableInTouchMode(true);
					countdownSuppressed = false;
				} else {
					radioTipText.setText(R.string.chat_radio_tip_default);
					radioTipText.setFocusable(false);
					countdownSuppressed = false;
				}
			}

			// The tip logic above runs for every event, including DOWN.
			switch (event.getAction()) {
			// 按下
			case MotionEvent.ACTION_DOWN:
				startVoiceRecording();
				break;
			// 抬起
			case MotionEvent.ACTION_UP:
				// After the timeout the recording has already been ended by the timer path, so
				// release does nothing here.
				if (!recordTimedOut) {
					if (isRecording) {
						stopRecording(false);
					}
				}
				break;
			// 取消
			case MotionEvent.ACTION_CANCEL:
				if (!recordTimedOut && isRecording) {
					stopRecording(true);
				}
				LogUtil.debug(TAG, "录音时弹出权限对话框");
				break;
			}

			// Returning false lets the Button's own touch handling run, and that keeps MOVE and UP
			// events coming to this listener.
			return false;
		}

	};

	/** 本次识别的中间结果 */
	private String partialSpeechText = "";
	/** 已识别完成的文本 */
	private String recognizedText = "";
	/** 是否已松开语音按钮 */
	private boolean isTalkReleased = false;
	/** 是否正在录音识别 */
	private boolean isSpeechRecognizing = false;

	/** 实时语音转换 */
	EventListener speechListener = new EventListener() {
		@Override
		public void onEvent(String name, String params, byte[] data,
				int offset, int length) {

			try {
				// Engine events arrive by name. A partial result replaces partialSpeechText; a
				// finish without error appends it to recognizedText.
				if (name.equals("asr.ready")) {
					audioNoteEdit.setHint("请说话..");
				}
				if (name.equals("asr.finish")) {
					isSpeechRecognizing = false;
					// 识别结束， 最终识别结果或可能的错误
					JSONObject json = new JSONObject(params);
					int error = json.optInt("error");
					if (error == 0) {
						recognizedText = recognizedText + partialSpeechText;
						setDisplayText(recognizedText);
					}
					// If the button was already released while recognition was still running,
					// cleanup was deferred to this finish event.
					if (isTalkReleased) {
						// 手工取消后， 关闭识别引擎。
						speechEventManager.send("asr.cancel",
								"{}", null, 0, 0);
						audioIcon
								.setImageResource(R.drawable.img_msg_chat_audio);
						grayView.setVisibility(View.GONE);
						// An empty result restores the idle hint layout; otherwise the status and
						// time views show the recognized text.
						if (StringUtil.isEmpty(audioNoteEdit.getText()
								.toString()) == true) {// 临时编辑框为空，临时布局则可见
							partialSpeechText = "";
							recognizedText = "";
							audioNoteEdit.setText("");
							audioNoteEdit.setHint("");
							audioInputLayout.setVisibility(View.VISIBLE);
							audioEditIcon.setVisibility(View.VISIBLE);
							audioTipText.setVisibility(View.VISIBLE);

							audioStatusText.setVisibility(View.GONE);
							audioTimeText.setVisibility(View.GONE);
						}  else {
							audioStatusText.setVisibility(View.VISIBLE);
							audioTimeText.setVisibility(View.VISIBLE);
						}
					}
				}
				if (name.equals("asr.partial")) {
					isSpeechRecognizing = true;

					partialSpeechText = parseSpeechResult(params);
					setDisplayText(recognizedText + partialSpeechText);
				}
				// Keeps the cursor at the end after every engine event.
				audioNoteEdit.setSelection(audioNoteEdit.getText().toString().length());
			} catch (JSONException e) {
			}
		}

	};

	View.OnTouchListener audioTouchListener = new View.OnTouchListener() {
		@Override
		@SuppressLint({ "NewApi", "ResourceAsColor" })
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {

			// 按下
			case MotionEvent.ACTION_DOWN:
				// Starts continuous recognition on press; release decides whether to stop now or
				// wait for asr.finish.
				isTalkReleased = false;
				// 记录时刻
				voicePressStartTime = System.currentTimeMillis();
				audioTipText.setVisibility(View.GONE);
				audioEditIcon.setVisibility(View.GONE);
				audioIcon.setImageResource(R.drawable.img_msg_chat_audio_press);

				grayView.setVisibility(View.VISIBLE);

				Map<String, Object> arg = new HashMap<String, Object>();
				// Parameters are serialized to JSON for asr.start.
				arg.put("pid", 1537);
				// 去除强制断句问题
				arg.put("vad.endpoint-timeout", 0);
				String json = new com.alibaba.fastjson.JSONObject(arg).toString();
				speechEventManager.send("asr.start", json, null, 0,
						0);
				break;
			// 抬起
			case MotionEvent.ACTION_UP:
				isTalkReleased = true;
				// While a partial result is pending, cancel and UI reset happen in the asr.finish
				// branch instead, because isTalkReleased is now true.
				if (!isSpeechRecognizing) {
					speechEventManager.send("asr.cancel", "{}",
							null, 0, 0);
					audioIcon.setImageResource(R.drawable.img_msg_chat_audio);
					grayView.setVisibility(View.GONE);
					if (StringUtil.isEmpty(audioNoteEdit.getText()
							.toString()) == true) {// 临时编辑框为空，临时布局则可见
						partialSpeechText = "";
						recognizedText = "";
						audioNoteEdit.setText("");
						audioNoteEdit.setHint("");
						audioInputLayout.setVisibility(View.VISIBLE);
						audioEditIcon.setVisibility(View.VISIBLE);
						audioTipText.setVisibility(View.VISIBLE);

						audioStatusText.setVisibility(View.GONE);
						audioTimeText.setVisibility(View.GONE);
					}  else {
						audioStatusText.setVisibility(View.VISIBLE);
						audioTimeText.setVisibility(View.VISIBLE);
					}

					// 计算录音时间
					if (System.currentTimeMillis() - voicePressStartTime < 1000) {
						Toast.makeText(mContext, "说话时间太短", Toast.LENGTH_SHORT).show();
					}

				}

				break;
			}
			// Consumes every event so the press and release pair always reaches this listener.
			return true;
		}

	};

	/**
	 * Reposts itself every 300 ms and runs until it is removed from uiHandler.
	 */
	private Runnable audioLevelRunnable = new Runnable() {

		@Override
		public void run() {
			// 每300毫秒刷新一次音量图标
			double amplitude = audioLevelMeter.getAmplitude();
			updateAmplitudeIcon(amplitude);
			uiHandler.postDelayed(audioLevelRunnable, 300);
		}
	};

	private AdapterView.OnItemClickListener deleteItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 删除模式下切换消息的勾选状态
			Chat chat = chatList.get(position);
			// Only in delete mode, and never for types 4, 6, -2 or -4. The checkbox state and
			// selectedChats must change together.
			if (chat.getType() != 4 && chat.getType() != 6 && chat.getType() != -2 && chat.getType() != -4
					&& chatAdapter.isDelete()) {
				CheckBox box = (CheckBox) view.findViewById(R.id.cb_delete);
				if (box.isChecked()) {
					box.setChecked(false);
					selectedChats.remove(chatList.get(position));
				} else {
					box.setChecked(true);
					selectedChats.add(chatList.get(position));
				}
			}
		}
	};

	/**
	 * A single dialog is reused. The listener is replaced on each show so it sees the current
	 * pending flags.
	 */
	private void showOfflineDialog() {
		if (offlineDialog == null) {
			offlineDialog = new ConfirmDialog(context, "您现在处于离线状态，是否重新登录？", "确定",
					"取消");
		}
		offlineDialog.show();
		offlineDialog.setListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				app4.setManualOffline(false);
				// The pending file or photo selection resumes only when ensureConnected returns
				// false.
				if (!socketClient.ensureConnected()) {
					if (isPendingFileSelect) {
						isPendingFileSelect = false;
						Intent intent = new Intent(context,
								SelectFileActivity.class); // 文件选择
						startActivityForResult(intent,
								101);
					} else if (isPendingPhotoSelect) {
						isPendingPhotoSelect = false;
						if (moreGrid.getVisibility() == View.VISIBLE) {
							moreGrid.setVisibility(View.GONE);
							addIcon.setImageResource(R.drawable.chat_iv_add_up);
						}

						mediaPicker = new MediaPickerPopup(MsgChatActivity.this);
						sheetView = mediaPicker.createView(inputContainer);
						mediaPicker.setDismissListener(MsgChatActivity.this);
					}
				}
				offlineDialog.dismiss();
			}

			@Override
			public void onCancel() {
				// Cancelling drops any pending selection so a later reconnect does not reopen a
				// picker.
				offlineDialog.dismiss();
				if (isPendingFileSelect) {
					isPendingFileSelect = false;
				} else if (isPendingPhotoSelect) {
					isPendingPhotoSelect = false;
				}
			}
		});
	}

	/**
	 * Updates the recent-conversation entry only when the input differs from the draft stored on
	 * entry.
	 */
	private void flushMsgList() {
		if (isRecentEnabled) {
			// 更新会话信息
			String content = inputEditText.getText().toString().trim();

			if (!content.equals(draftText)) {

				Recent recent = new Recent();
				recent.setUid(chatUid);
				recent.setName(chatName);
				recent.setMembers(chatBuilder.buildMembers(recipientIds));
				// Fourteen digit timestamp, year through seconds.
				recent.setDate(StringUtil.formatNow("yyyyMMddHHmmss"));

				int type = -1;
				// Empty input clears the draft and previews the last message instead.
				if ("".equals(content.trim())) {
					chatDao.clearRecent(chatUid);
					// 取最后一条消息作为会话内容
					Chat chat = null;
					if(chatList!=null && chatList.size()>0){
						chat = chatList.get(chatList.size()-1);
					}

					if (chat != null) {
						String name = "";

						// In a one-to-one chat, a message from someone other than the current user
						// gets a "name:" prefix.
						if (!chatBuilder.isGroup(recipientIds)
								&& !chat.getName().equals(app4.getUserName())) {
							name = chat.getName() + ":";
						}

						// Whisper mode takes precedence over the message type when choosing the
						// preview label.
						if (chat.getMsgMode() == 1) {
							recent.setContent(name + "[悄悄话]");
						} else if (chat.getType() == 1) {
							recent.setContent(name + "[语音]");
						} else if (chat.getType() == 2
								|| chat.getType() == 12) {
							recent.setContent(name + "[图片]");
						} else if (chat.getType() == 3) {
							recent.setContent(name + "[位置]");
						} else if (chat.getType() == -1) {
							recent.setContent(name + "[文件]");
						} else if (chat.getType() == 7) { // 视频
							recent.setContent(name + "[视频]");
						} else {
							recent.setContent(name+chat.getContent());
						}
						recent.setIsCome(1);
						recent.setType(chat.getType());
						chatDao.saveRecent(recent, 1, false);
						type = -2;
					} else {
						chatDao.setRecentHidden(chatUid, true);
						recent = null;
						type = -1;
					}
				} else {
					// Non-empty input is saved as the entry content with isCome -1 and stored as
					// this chat's draft.
					type = -1;
					recent.setContent(content);
					recent.setIsCome(-1);
					chatDao.saveRecent(recent, 1, false);
					// 更新草稿
					chatDao.clearRecent(chatUid);
					chatDao.updateDraft(chatUid, content);
				}

				if (recent == null) {
					Intent intent = new Intent();
					intent.setAction("com.melbevex.ipioffice.action_remove_msg_list");
					// Limits delivery to this app's own receivers.
					intent.setPackage(getPackageName());
					intent.putExtra("uid", chatUid);
					sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
					intent.setPackage(getPackageName());
					intent.putExtra("recent", recent);
					// -2 marks a preview built from the last message and -1 marks a draft or
					// hidden entry.
					intent.putExtra("type", type);
					sendBroadcast(intent);
				}
			}
		}
	}

	private void cancelNotification() {
		// Only clears the notification if it belongs to this chat. 999 has to match the id the
		// notification was posted under.
		if (app4.getNotifyUid() == chatUid) {
			Object object = app4.getSystemService(Context.NOTIFICATION_SERVICE);
			if (object != null) {
				NotificationManager notifyManager = (NotificationManager) object;
				notifyManager.cancel(999);
			}
		}
	}

	private void registerActionReceiver() {
		actionReceiver = new ChatActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melbevex.ipioffice.action_chat_time_out");
		filter.addAction("com.melbevex.ipioffice.action_flush_msg_chat_list");
		filter.addAction("com.melbevex.ipioffice.action_flush_offline_msg_list");
		filter.addAction("com.melbevex.ipioffice.action_resend_msg");
		filter.addAction("com.melbevex.ipioffice.action_flush_status");
		filter.addAction("com.melbevex.ipioffice.action_exit_temp_group");
		filter.addAction("com.melbevex.ipioffice.action_update_temp_group");
		filter.addAction("com.melbevex.ipioffice.action_refresh_conversation_and_chat");
		filter.addAction("com.melbevex.ipioffice.action_notify_send_file");
		filter.addAction("com.melbevex.ipioffice.action_remove_msg");
		filter.addAction("com.melbevex.ipioffice.action_continue_download");
		filter.addAction("com.melbevex.ipioffice.action_clean_msg");
		filter.addAction("com.melbevex.ipioffice.action_update_stick_status"); // 置顶
		filter.addAction("com.melbevex.ipioffice.action_update_disturbing_status");// 消息免打扰
		filter.addAction("com.melbevex.ipioffice.action_opt_file_by_other");
		filter.addAction( "com.melbevex.ipioffice.action_update_to_net_group");
		filter.addAction("com.melbevex.ipioffice.action_update_revocation"); // 撤回消息

		// Priority only affects ordered broadcasts.
		filter.setPriority(10000);
		// From API 33 the receiver is registered as not exported, so only broadcasts from within
		// the app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(actionReceiver, filter, FLAG_RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter);
		}
	}

	private void hideMorePanel() {
		emojiLayout.setVisibility(View.GONE);
	}
}

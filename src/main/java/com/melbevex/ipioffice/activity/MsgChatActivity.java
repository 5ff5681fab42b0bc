/*
 * Runs one chat conversation screen: it resolves the conversation and its recipient ids from the
 * launching Intent and MsgDao, lists stored messages through MsgChatAdapter, and sends text,
 * voice, picture, location, file and short-video messages over the shared WebSocketManager. File
 * payloads travel over one ChatNetClient per transfer, kept with their upload, receive and timeout
 * tasks in static maps keyed by sourceId. Replies arrive through onResponse and handleFileMessage,
 * app broadcasts through ChatActionReceiver, and worker progress through the static uiHandler.
 * onCreate must run view lookup, createHandler, initViews, initData, initRequests and initChatList
 * in that order, since each reads fields set before it.
 */
package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.EmojiAdapter;
import com.melbevex.ipioffice.base.ViewPageAdapter;
import com.melbevex.ipioffice.adapter.MsgChatAdapter;
import com.melbevex.ipioffice.adapter.MsgMoreAdapter;
import com.melbevex.ipioffice.adapter.MsgSearchAtAdapter;
import com.melbevex.ipioffice.backup.AudioPopup;
import com.melbevex.ipioffice.backup.ChatPicturePagerView;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.CrashHandler;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.fileThread.BlockLengthStore;
import com.melbevex.ipioffice.fileThread.FileReceiveTask;
import com.melbevex.ipioffice.fileThread.FileStreamTask;
import com.melbevex.ipioffice.fileThread.FileThreadManager;
import com.melbevex.ipioffice.fileThread.FileUploadThread;
import com.melbevex.ipioffice.fileThread.LanDownloadRegistry;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.LANDownload;
import com.melbevex.ipioffice.model.Location;
import com.melbevex.ipioffice.model.MsgMore;
import com.melbevex.ipioffice.model.MsgReadStatusReq;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.AckManager;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AudioHelper;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.DelayUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.MessageCache;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.NotificationHelper;
import com.melbevex.ipioffice.util.PermissionUtil;
import com.melbevex.ipioffice.util.RecipientUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.CirclePageIndicator;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.ipioffice.view.RefreshableView;
import com.melbevex.ipioffice.view.RoundProgressBar;
import com.melbevex.txl.protocol.message.contact.FileTransPointer;
import com.melbevex.txl.protocol.message.filetransmission.FileServerTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionRsp;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoReq;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoRsp;
import com.melbevex.txl.protocol.message.fileupload.FileDownloadResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionReq;
import com.melbevex.txl.protocol.message.fileupload.FileUploadBase;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsg;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.im.ClientSendImReq;
import com.melbevex.txl.protocol.message.im.ClientSendReqMediaImReq;
import com.melbevex.txl.protocol.message.im.MsgBackReq;
import com.melbevex.txl.protocol.message.im.MsgReadedReq;
import com.melbevex.txl.protocol.message.im.Response;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.ConnectionClosedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import statusbar.StatusBarUtil;

/**
 * One instance listens for the adapter's row callbacks, the picture pager, the audio and media
 * popups, every ChatNetClient it opens and the socket's responses, so all of these callbacks land
 * here and share this activity's fields.
 */
public class MsgChatActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener,
		MsgChatAdapter.OnMsgChatAdapterClickListener, ChatPicturePagerView.OnArtworkCheckListener,
		AudioPopup.PlayListener, MediaPickerPopup.DismissListener, ChatNetClient.ConnectionListener,
		ResponseListener {

	/**
	 * Scheduled every second by startVoiceRecording, it turns the elapsed recording time into
	 * messages for uiHandler. From 24 to 29 whole seconds it posts message 2 with the seconds
	 * left, and at 30 it posts message 1, which ActivityHandler turns into stopRecording(false).
	 * For example, 26 s after recordStartTime it posts arg1 = 4.
	 */
	private class CountdownTask extends TimerTask {

		@Override
		public void run() {
			// 当前时间戳
			long currentTimestamp = System.currentTimeMillis();
			// 相差时间戳
			long interval = (currentTimestamp - recordStartTime) / 1000;
			if (interval >= 24 && interval < 30) {
				// countdownWarned stays set until startVoiceRecording or stopRecording clears it;
				// talkTouchListener reads it to keep the countdown text instead of restoring the
				// default tip when the finger comes back down.
				if (!countdownWarned) {
					countdownWarned = true;
				}
				// countdownSuppressed is true while the finger is slid up into the cancel zone, so
				// the countdown text does not overwrite the cancel tip.
				if (!countdownSuppressed) {
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = (int) (30 - interval);
					uiHandler.sendMessage(msg);
				}
			} else if (interval == 30) {
				// Message 1 makes ActivityHandler call stopRecording(false). recordTimedOut then
				// keeps talkTouchListener's ACTION_UP and ACTION_CANCEL branches from stopping the
				// recording a second time.
				uiHandler.sendEmptyMessage(1);
				// 超时标志
				recordTimedOut = true;
				countdownSuppressed = false;
			}
		}
	}

	/**
	 * Written by the message list's scroll listener: the adapter position of the last visible row.
	 * Being public and static, it can be read without an instance.
	 */
	public static int lastVisiblePosition;
	/**
	 * Also written by the scroll listener; it holds the first visible row's position.
	 */
	public static int activeChatCount;
	/**
	 * Static and replaced by createHandler on every onCreate. Worker tasks keep a reference to it,
	 * and cancelAllFileTasks re-points running tasks at the newest one.
	 */
	private static Handler uiHandler;
	private static final String TAG = MsgChatActivity.class.getName();
	/** Context.RECEIVER_NOT_EXPORTED */
	private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;
	/**
	 * One ChatNetClient per transfer, keyed by the file's sourceId. startFileTransfer adds entries
	 * and closeFileManager removes and closes them. Being static, entries outlive this activity
	 * instance.
	 */
	@SuppressLint("UseSparseArrays") private static Map<Long, ChatNetClient> connectionPool = new HashMap<Long, ChatNetClient>();
	/**
	 * One FileReceiveTask per sourceId, created on the first block request (cmd 103) in
	 * handleFileMessage and removed when the receive is cancelled.
	 */
	@SuppressLint("UseSparseArrays") private static Map<Long, FileReceiveTask> downloadTaskMap = new HashMap<Long, FileReceiveTask>();
	/**
	 * One FileUploadThread per sourceId, started after a successful upload handshake reply (cmd
	 * 32869) and removed when the upload completes or is cancelled.
	 */
	@SuppressLint("UseSparseArrays") public static Map<Long, FileUploadThread> uploadTaskMap = new HashMap<Long, FileUploadThread>();
	/**
	 * One FileStreamTask per sourceId. sendFileRequest registers a LAN download only when no entry
	 * exists here, and onUploadCancel stops and removes the entry.
	 */
	@SuppressLint("UseSparseArrays") public static Map<Long, FileStreamTask> downloadServices = new HashMap<Long, FileStreamTask>();
	/**
	 * One AcceptTimeoutTask per sourceId, posted on uiHandler for 30 s when a receive starts.
	 * Success and failure paths remove it from here and pass it to removeCallbacks.
	 */
	@SuppressLint("UseSparseArrays") public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<Long, AcceptTimeoutTask>();
	/**
	 * Counts failed upload completion checks per sourceId. After three are counted, the next
	 * failure calls resumeOrDownloadFile, which clears the entry.
	 */
	@SuppressLint("UseSparseArrays") private static Map<Long, Integer> finishRetryCounts = new HashMap<Long, Integer>();
	/**
	 * When true for a sourceId, handleFileMessage ignores incoming block requests (cmd 103) for
	 * that file.
	 */
	@SuppressLint("UseSparseArrays") public static Map<Long, Boolean> cancelledFlags = new HashMap<Long, Boolean>();
	/**
	 * Set to false when a stopped upload is continued, and to true when the receiver's notify
	 * broadcast for that sourceId arrives; startTimeoutCheck reads it 10 s later.
	 */
	@SuppressLint("UseSparseArrays") private static Map<Long, Boolean> continueFlags = new HashMap<Long, Boolean>();

	private ImageView addButtonImage;
	private ImageView keyboardIcon;
	private ImageView backIcon;
	private Button sendButton;
	private ViewGroup inputContainer;
	private PopupWindow popupWindow;
	private TextView radioTipText;
	private AudioHelper audioLevelMeter;
	/**
	 * Path of the current voice clip, <sound cache dir>/<millis>.pcm, set by startVoiceRecording
	 * and read when the voice message is built and sent.
	 */
	private String recordFilePath;
	/**
	 * Local path of the picture being sent; buildTranObject stores it as the content of type 2
	 * messages.
	 */
	private String currentFilePath;
	private Timer recordTimer;
	/**
	 * Last type passed to onSendTypeSelected; onResponse replays it on response 1000 during the
	 * first load.
	 */
	private int lastPosition;
	private long recordStartTime;
	/**
	 * Length in whole seconds of the last recording, set by stopRecording. It is sent as the voice
	 * duration and prefixed to the path in the stored content.
	 */
	private short recordCodec;
	private Vibrator vibrator;
	/**
	 * Set when CountdownTask reaches 30 s, so the later touch release does not stop the recording
	 * a second time.
	 */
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
	/**
	 * 0 for a contact conversation and 1 for a network group, as initData sets it; every send path
	 * branches on it to pick the request type.
	 */
	private int chatType;
	private long transferId;
	private FileTransferDao fileDao;
	private MediaPickerPopup mediaPicker;
	private SurfaceHolder videoHolder;
	/**
	 * sourceId of the video last started; findChatItemView refreshes playingIndex whenever it
	 * looks this id up.
	 */
	private long playingSourceId;
	private int playingIndex;
	private int chatUid;
	private int nameType;
	private String conversationId;
	/**
	 * Recipient ids as prefixed strings such as "3_42" or "4_42"; most uses strip the part up to
	 * '_' to get the numeric id.
	 */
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
	/**
	 * Draft stored for this conversation when the screen opened; flushMsgList writes only when the
	 * input differs from it.
	 */
	private String draftText;
	/**
	 * True from onResume until the member screen is opened; while false, onPause leaves the recent
	 * entry and the draft untouched.
	 */
	private boolean isRecentEnabled;
	private boolean isDraft;
	private boolean isFirstLoad;
	private LinearLayout emojiLayout;
	private CirclePageIndicator pageIndicator;
	private boolean isChatAvailable;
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
	private View footerView;
	private View headerView;
	/**
	 * Application-wide map from conversationId to the message-mode checkbox state, 0 for unchecked
	 * and 1 for checked.
	 */
	private Map<String, Integer> disturbStates;
	private CheckBox disturbCheck;
	/**
	 * Message mode sent with every outgoing non-file message: 1 while the mode checkbox is ticked,
	 * otherwise 0.
	 */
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
	private boolean isDisturbing;
	/**
	 * Set to true by every send path and passed on to ChatMembersActivity.
	 */
	private boolean canUpdate;
	/**
	 * 30 s receive-failure timer armed by sendDownloadHandshake and cancelled when the first block
	 * request (cmd 103) arrives.
	 */
	private Timer pendingTimer;
	/**
	 * Written by the countdown thread in startPlayCountdown and read on the UI thread to show the
	 * remaining playback time.
	 */
	private short playSecondsLeft;
	private boolean countdownWarned;
	private Button talkButton;
	private ImageView emojiButtonImage;
	private ImageView phoneCallIcon;
	private ImageView memberIcon;
	private ImageView addIcon;
	private Context context = this;
	/**
	 * True while the finger on the talk button is more than 150 px above it; stopRecording then
	 * discards the clip instead of sending it.
	 */
	private boolean countdownSuppressed = false;
	/** 是否正在录音 */
	private boolean isRecording = false;
	/**
	 * Index in chatList of a message waiting to be resent, -1 for none, or -999 after a file or
	 * media action so a reconnect (response 1000) replays nothing.
	 */
	private int currentDownloadIndex = -1;
	/**
	 * Offset passed to queryChats when older history is loaded; set to the current list size
	 * before each page.
	 */
	private int loadedCount = 0;
	private int pageSize = 20;
	private boolean isLoadingMore = false;
	private final int MAX_SELECT = 2;
	private boolean isPendingFileSelect = false;
	private boolean isPendingPhotoSelect = false;
	private final int NO_UID = -999;
	private final short MSG_TEXT = 0;
	private final short MSG_VOICE = 1;
	private final short MSG_IMAGE = 2;
	private final short MSG_FILE = 3;
	/**
	 * Plays short videos inside list rows; voice clips use the adapter's own player, released
	 * separately in onDestroy.
	 */
	public MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean isFirstResume = true;
	private boolean isChatDescSelected = false;
	/**
	 * Copy of the input taken in beforeTextChanged, so afterTextChanged can tell an insertion from
	 * a deletion by comparing lengths.
	 */
	private String pendingText = "";

	private String content;
	private int unreadCount;
	private String atMentionText;
	private SelectedContact contact;
	private MsgSearchAtAdapter atSearchAdapter;
	private PopupWindow atMemberPopup;

	/** 表情 */
	private ArrayList<String> emojiCodes;
	/** 是否正在播放视频 */
	private boolean isAudioPressed;

	/**
	 * Numeric group id, parsed from conversationId for group chats and set on every group request.
	 */
	private long groupId;// 群id
	/**
	 * onDestroy deletes the conversation only when this is true and both the list and the input
	 * are empty; each send path sets it to false.
	 */
	private boolean chatEmpty;

    /*---------------- 文件发送 ---------------- */
    /** 是否只发送单个内容 */
    private boolean isTranspond;
    /** 单个内容的类型 */
    private int sendType;
    /** 文件发送对象 */
    private FileSendInfo mFileSendInfo;
    /** 照相的图片的地址 */
    private Uri photoUri;
    /** 选择后的地址集合 */
    private ArrayList<Uri> returnList;
    /** 是否单选 */
    private boolean isOneFile;
    /** 表情按钮 */
    private ImageView emojiIcon;

    private boolean pendingRefresh;
    private boolean isNewConversation;
    private ViewPager emojiPager;
    private RefreshableView refreshView;
    private RelativeLayout bottomDeleteLayout;
    private TextView newMsgCountText;
    private boolean noMoreHistory = false;
    private boolean isPrivateChat;
    /**
     * Set by onAvatarLongClick so the next touch on the list does not hide the keyboard it just
     * opened; cleared on the following ACTION_UP.
     */
    private boolean ignoreTouch;

    private boolean mediaResendPending;

    /**
     * Picture pager opened by the last onImageClick; progress and failures for original-picture
     * transfers (type 12) are routed to it.
     */
    private ChatPicturePagerView chatPopup;

	/**
	 * AudioPopup view added by onFileStateChange; the back key removes it.
	 */
	private View firstOverlayView;

	/**
	 * Toggled by the emoji button to switch between the emoji panel and the soft keyboard.
	 */
	private boolean emojiPanelShown;
	private View mediaPickerView;

	/**
	 * Attached to addIcon in initViews: when that view loses focus the more grid is hidden and the
	 * add icon goes back to its up image.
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

	/**
	 * Hold-to-talk on talkButton. Every event first sets the tip from the finger's height; then
	 * DOWN starts recording and UP or CANCEL stops it unless the 30 s timeout already did.
	 */
	View.OnTouchListener talkTouchListener = new View.OnTouchListener() {

		@Override
		@SuppressLint({ "NewApi", "ResourceAsColor" })
		public boolean onTouch(View v, MotionEvent event) {

			// 上滑超过150取消发送
			float eventY = -event.getY();
			// getY is negative above the button, so eventY is the distance above its top edge: a
			// finger 200 px above gives 200, past the 150 threshold, and the clip is discarded on
			// release.
			if (eventY > 150.0F) {
				radioTipText.setText(R.string.chat_radio_tip_cancel);
				radioTipText.setFocusableInTouchMode(true);
				countdownSuppressed = true;
			} else {
				// Once the countdown has started, the tip keeps showing the countdown text rather
				// than the default.
				if (countdownWarned) {
					radioTipText.setFocusableInTouchMode(true);
					countdownSuppressed = false;
				} else {
					radioTipText.setText(R.string.chat_radio_tip_default);
					radioTipText.setFocusable(false);
					countdownSuppressed = false;
				}
			}

			switch (event.getAction()) {
			// 按下
			case MotionEvent.ACTION_DOWN:
				startVoiceRecording();
				break;
			// 抬起
			case MotionEvent.ACTION_UP:
				// recordTimedOut means CountdownTask already stopped the recording at 30 s.
				if (!recordTimedOut) {
					if (isRecording) {
						// stopRecording(false) sends the clip unless it lasted under 1 s or the
						// finger was released in the cancel zone.
						stopRecording(false);
					}
				}
				break;
			// 取消
			case MotionEvent.ACTION_CANCEL:
				if (!recordTimedOut && isRecording) {
					// A cancelled gesture always discards the clip, because isCancel true skips
					// the send branch of stopRecording.
					stopRecording(true);
				}
				LogUtil.debug(TAG, "录音时弹出权限对话框");
				break;
			}

			// Returning false leaves the event to the Button's own handling as well, so its click
			// listener still runs.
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
		// Receives recognizer events by name: asr.ready sets the prompt hint, asr.partial shows
		// recognizedText plus the latest partial text, and asr.finish commits the partial text
		// when error is 0. recognizedText grows across presses, so the note box accumulates
		// several utterances until it is cleared.
		@Override
		public void onEvent(String name, String params, byte[] data,
				int offset, int length) {

			try {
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
					// If the button was released while recognition was still running,
					// audioTouchListener left the cleanup to this point: the engine is cancelled
					// and the voice panel restored, showing the send and clear buttons only when
					// text was recognized.
					if (isTalkReleased) {
						// 手工取消后， 关闭识别引擎。
						speechEventManager.send("asr.cancel",
								"{}", null, 0, 0);
						audioIcon
								.setImageResource(R.drawable.img_msg_chat_audio);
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
					}
				}
				if (name.equals("asr.partial")) {
					isSpeechRecognizing = true;

					partialSpeechText = parseSpeechResult(params);
					setDisplayText(recognizedText + partialSpeechText);
				}
				// Keeps the cursor at the end of the note box after each update; a JSONException
				// from the finish parameters is ignored.
				audioNoteEdit.setSelection(audioNoteEdit.getText().toString().length());
			} catch (JSONException e) {
			}
		}

	};

	/**
	 * Press-and-hold speech-to-text on audioIcon. DOWN starts recognition; UP marks the release
	 * and, when no partial result has arrived, cancels the engine and restores the panel at once,
	 * otherwise asr.finish in speechListener does that. Returning true consumes every event for
	 * this view.
	 */
	View.OnTouchListener audioTouchListener = new View.OnTouchListener() {
		@Override
		@SuppressLint({ "NewApi", "ResourceAsColor" })
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {

			// 按下
			case MotionEvent.ACTION_DOWN:
				isTalkReleased = false;
				// 记录时刻
				voicePressStartTime = System.currentTimeMillis();
				audioTipText.setVisibility(View.GONE);
				audioEditIcon.setVisibility(View.GONE);
				audioIcon.setImageResource(R.drawable.img_msg_chat_audio_press);

				grayView.setVisibility(View.VISIBLE);

				Map<String, Object> arg = new HashMap<String, Object>();
				arg.put("pid", 1537);
				// 去除强制断句问题
				arg.put("vad.endpoint-timeout", 0);
				// The start arguments go to the recognizer as a JSON string built with fastjson.
				String json = new com.alibaba.fastjson.JSONObject(arg).toString();
				speechEventManager.send("asr.start", json, null, 0,
						0);
				break;
			// 抬起
			case MotionEvent.ACTION_UP:
				isTalkReleased = true;
				// isSpeechRecognizing is set by asr.partial and cleared by asr.finish.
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
						// A press shorter than 1000 ms only adds a toast; any text already shown
						// stays.
						Toast.makeText(context, "说话时间太短", Toast.LENGTH_SHORT).show();
					}

				}

				break;
			}
			return true;
		}

	};

	/**
	 * Polls the recorder's amplitude every 300 ms by reposting itself on uiHandler; stopRecording
	 * removes it, so it runs only while a clip is being recorded.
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

	/**
	 * In delete mode a row tap toggles its checkbox and its membership in selectedChats. Rows of
	 * types 4, 6, -2 and -4 cannot be selected; -4 is the type this class gives revoked messages.
	 */
	private AdapterView.OnItemClickListener deleteItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 删除模式下切换消息的勾选状态
			Chat chat = chatList.get(position);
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
	 * The dialog is created once and reused, but its listener is replaced on every call. Confirm
	 * clears the manual-offline flag and, when ensureConnected() returns false, resumes the file
	 * or video picker request that set isPendingFileSelect or isPendingPhotoSelect; cancel only
	 * clears those flags.
	 */
	private void showOfflineDialog() {
		if (offlineDialog == null) {
			offlineDialog = new ConfirmDialog(context, "您现在处于离线状态，是否重新登录？", "确定",
					"取消");
		}
		offlineDialog.show();
		offlineDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				app.setManualOffline(false);
				if (!socketClient.ensureConnected()) {
					if (isPendingFileSelect) {
						isPendingFileSelect = false;
						Intent intent = new Intent(context,
								YunFileAllSelectActivity.class); // 文件选择
						startActivityForResult(intent,
								101);
					} else if (isPendingPhotoSelect) {
						isPendingPhotoSelect = false;
						if (moreGrid.getVisibility() == View.VISIBLE) {
							moreGrid.setVisibility(View.GONE);
							addIcon.setImageResource(R.drawable.chat_iv_add_up);
						}

						mediaPicker = new MediaPickerPopup(MsgChatActivity.this);
						mediaPickerView = mediaPicker.createView(inputContainer);
						mediaPicker.setDismissListener(MsgChatActivity.this);
					}
				}
				offlineDialog.dismiss();
			}

			@Override
			public void onCancel() {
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
	 * Runs from onPause, only while isRecentEnabled and only when the input differs from the draft
	 * loaded at start. A non-empty input becomes both the draft and the recent entry's content; an
	 * empty input clears the draft and uses the last message as content, or hides the recent entry
	 * when there are no messages. The result goes out as action_flush_msg_list or
	 * action_remove_msg_list.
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
				recent.setDate(StringUtil.formatNow("yyyyMMddHHmmss"));

				int type = -1;
				// Empty input: the recent entry falls back to the last message in chatList.
				if ("".equals(content.trim())) {
					chatDao.clearDraft(chatUid);
					// 取最后一条消息作为会话内容
					Chat chat = null;
					if(chatList!=null && chatList.size()>0){
						chat = chatList.get(chatList.size()-1);
					}

					if (chat != null) {
						String name = "";

						// Outside group conversations, a message from someone other than the
						// current user gets the sender's name and a colon in front, e.g.
						// "Ann:[语音]" for another user's voice message.
						if (!chatBuilder.isGroup(recipientIds)
								&& !chat.getName().equals(app.getUserName())) {
							name = chat.getName() + ":";
						}

						// msgMode 1 is checked first, so such a message shows its placeholder
						// whatever its type; other types map to fixed placeholders and anything
						// else shows its own content.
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
						chatDao.insertRecent(recent, 1, false);
						// type travels with the broadcast: -2 when the content came from the last
						// message, -1 when it is the typed draft.
						type = -2;
					} else {
						chatDao.setRecentHidden(chatUid, true);
						recent = null;
						type = -1;
					}
				} else {
					type = -1;
					recent.setContent(content);
					recent.setIsCome(-1);
					chatDao.insertRecent(recent, 1, false);
					// 更新草稿
					chatDao.clearDraft(chatUid);
					chatDao.updateDraft(chatUid, content);
				}

				// recent is null only when there are no messages and no draft, and then the
				// conversation's removal is broadcast instead.
				if (recent == null) {
					Intent intent = new Intent();
					intent.setAction("com.melbevex.ipioffice.action_remove_msg_list");
					intent.setPackage(getPackageName());
					intent.putExtra("uid", chatUid);
					sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
					intent.setPackage(getPackageName());
					intent.putExtra("recent", recent);
					intent.putExtra("type", type);
					sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Cancels notification 999 only when the app's current notification belongs to this
	 * conversation.
	 */
	private void cancelNotification() {
		if (app.getNotifyUid() == chatUid) {
			Object object = app.getSystemService(Context.NOTIFICATION_SERVICE);
			if (object != null) {
				NotificationManager notifyManager = (NotificationManager) object;
				notifyManager.cancel(999);
			}
		}
	}

	/**
	 * Registers ChatActionReceiver for the app-internal actions that push messages, file events
	 * and conversation changes into this screen; onDestroy unregisters it.
	 */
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

		// The priority only orders this receiver among ordered broadcasts.
		filter.setPriority(10000);
		// From API 33 the receiver is registered as not exported, and below it only senders that
		// hold this app's signature permission reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(actionReceiver, filter, FLAG_RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter, "com.melbevex.ipioffice.permission.APP_BROADCAST", null);
		}
	}

	/**
	 * Hides the emoji panel; showRecordLayout below shows it again.
	 */
	private void hideMorePanel() {
		emojiLayout.setVisibility(View.GONE);
	}

	private void showRecordLayout() {
		emojiLayout.setVisibility(View.VISIBLE);
	}

	private void hideSoftKeyboard() {
		View view = getWindow().peekDecorView();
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
		if (chatType == 0) {
			allContacts = chatDao.getSelectedContacts(recipientIds);
		} else {
			ArrayList<Long> uIds = netGroupDao.getMemberIds(netGroup.groupId);
			allContacts = netGroupDao.getContactsByIds(uIds);
		}
		// The adapter is bound to filteredContacts, which filtering changes. selectedContacts keeps a
		// full copy of the list.
		filteredContacts.clear();
		filteredContacts.addAll(allContacts);
		atSearchAdapter = new MsgSearchAtAdapter(context, filteredContacts);
		selectedContacts.clear();
		selectedContacts.addAll(allContacts);
		final ListView lvSearchList = (ListView) view.findViewById(R.id.lv_msg_search_list);

		RelativeLayout rlALL = (RelativeLayout) view.findViewById(R.id.rl_all);
		rlALL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With atMentionText "" and input "hi @", this row gives atMentionText ",@所有成员 "
				// and input "hi @所有成员 "; the name goes after the '@' already typed.
				atMentionText = atMentionText + ",@所有成员 ";
				String content = inputEditText.getText().toString();
				inputEditText.setText(content + "所有成员" + " ");
				if (atMemberPopup.isShowing()) {
					atMemberPopup.dismiss();
				}
				// Setting plain text drops emoji spans, so the text is run through EmojiLoader
				// again and the cursor moved to the end.
				SpannableStringBuilder spannableString = new SpannableStringBuilder(inputEditText.getText());
				inputEditText.setText(EmojiLoader.replaceEmojis(context, spannableString, inputEditText.getText().toString()));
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
		// Touching the result list hides the keyboard; returning false lets the list scroll and
		// take clicks as usual.
		lvSearchList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View decorView = getWindow().peekDecorView();
				if (decorView != null) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
				}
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
				inputEditText.setText(EmojiLoader.replaceEmojis(context, spannableString, inputEditText.getText().toString()));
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

				// Enter is consumed, so it does nothing in the search box.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
		// visibleFrame.top is the status bar height, so the popup fills the screen below it.
		Rect visibleFrame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		int statusBarHeight = visibleFrame.top;

		atMemberPopup = new PopupWindow(view, DensityUtil.getScreenWidth(context),
				DensityUtil.getScreenHeight(context) - statusBarHeight);
		atMemberPopup.setFocusable(true);
		ColorDrawable colorDrawable = new ColorDrawable(0xffffffff);
		atMemberPopup.setFocusable(true);
		atMemberPopup.setOutsideTouchable(true);
		atMemberPopup.update();
		atMemberPopup.setBackgroundDrawable(colorDrawable);
		atMemberPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
		atMemberPopup.showAtLocation((View) findViewById(R.id.msg_chat_main_top), Gravity.BOTTOM, 50, 50);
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

	/**
	 * Starts a voice clip: stops voice playback, resets the timeout flags, shows the talk popup,
	 * vibrates 20 ms, records to a new file named by the current time in this conversation's sound
	 * cache, and starts 300 ms level polling plus a CountdownTask every second from now.
	 * recordStartTime is what CountdownTask and stopRecording measure from.
	 */
	private void startVoiceRecording() {
		if (chatAdapter.isPlaying) {
			stopPlayback();
		}
		countdownWarned = false;
		recordTimedOut = false;
		talkButton.requestFocus();
		talkButton.setText(R.string.send_radio_stop);
		popupWindow.showAtLocation((View) findViewById(R.id.msg_chat_main_top), Gravity.CENTER_HORIZONTAL, 0, 0);
		vibrator.vibrate(20L);
		recordFilePath = CacheDirUtil.getInstance().getDir(this, conversationId, "sound");
		recordFilePath = recordFilePath + "/" + System.currentTimeMillis() + ".pcm";
		audioLevelMeter.start(recordFilePath);
		uiHandler.postDelayed(audioLevelRunnable, 300);
		recordStartTime = System.currentTimeMillis();
		isRecording = true;
		recordTimer = new Timer();
		recordTimer.scheduleAtFixedRate(new CountdownTask(), 0L, 1000L);
	}

	/**
	 * Stops the player and restores the row before telling the user playback failed.
	 */
	private void onVideoPlayFailed() {
		stopVideoPlayback();
		showShortToast("视频播放失败!");
	}

	// 获取流程进程通知人（除了自己）
	private ArrayList<Long> getRecipientIdList() {
		// In a contact conversation each id loses its prefix up to '_', e.g. "3_42" becomes 42,
		// and an id with no '_' is parsed whole; a group reads its member table. selfId is a long,
		// so remove(Object) is chosen below and the value, not an index, is removed.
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
		// Acts only on an incoming (isCome 0) msgMode 1 message whose file has the playing
		// sourceId; the adapter decides what happens to it.
		Chat flashTempChat = findChatBySourceId(playingSourceId);
		if (flashTempChat == null || flashTempChat.getIsCome() != 0 || flashTempChat.getMsgMode() != 1) {
			return;
		}
		chatAdapter.dealWithFlashMsg(flashTempChat);
	}

	private void stopPlayback() {
		// playingPosition comes from the adapter; an empty list returns before it is used as an
		// index.
		if (chatList.size() <= 0) {
			return;
		}
		Chat chat = chatList.get(chatAdapter.playingPosition);
		chatAdapter.resumeSound(chat);
		chatAdapter.stopMusic();
		chatAdapter.isPlaying = false;
		// An incoming msgMode 1 voice message also goes through dealWithFlashMsg once playback
		// stops.
		if (chat != null && chat.getType() == 1 && chat.getIsCome() == 0 && chat.getMsgMode() == 1)
			chatAdapter.dealWithFlashMsg(chat);
	}

	// 设置edittext为禁用系统键盘
	private void disableSoftInputOnFocus() {
		// Keeps the soft keyboard from opening when audioNoteEdit gains focus; tapping it with
		// text opens AudioTextEditActivity instead. setShowSoftInputOnFocus is called through
		// reflection and any failure is only printed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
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
		// Resolves a content Uri to a file Uri through the MediaStore DATA column of the first
		// row; returns null when the resolver gives no cursor, and the cursor is closed either
		// way.
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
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
		// Builds the local record of an outgoing message. Content depends on type: the picture
		// path for 2, a placeholder for files (-1, 10), videos (7) and original pictures (12),
		// duration plus path for voice (1), and the content field for 0, 3, 8 and 9.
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
			// Voice content is the duration in seconds followed directly by the path, e.g. 5 and
			// "/sound/1.pcm" give "5/sound/1.pcm"; resendMessage splits it back at the first '/'
			// with splitPath.
			tranObject.setContent(recordCodec + recordFilePath);
		} else if (type == 3 || type == 0 || type == 8 || type == 9) {
			tranObject.setContent(content);
		}
		tranObject.setIsCome(1);
		if (managerId != 0) {
			tranObject.setManagerId(managerId);
		}
		// File messages always go out with mode 0; every other type takes the current model.
		if (type != -1 && type != 10) {
			tranObject.setMsgMode(model);
		} else {
			tranObject.setMsgMode(0);
		}

		tranObject.setMsgId(msgId);
		tranObject.setIsNetGroup(chatType);
		tranObject.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));// 发送时间
		return tranObject;
	}

	private SmallVideoReq buildSmallVideoRequest(FileSendInfo fileSendInfo, int type) {
		// Describes a file with its length, name, sourceId, time and the block length for its
		// size. A video (7) also carries a micro thumbnail compressed at quality 100, and an
		// original picture (12) a copy scaled to fit 480x800, rotated by readPictureDegree and
		// compressed at quality 70, both Base64 encoded; other types carry no content.
		SmallVideoReq smallVideo = new SmallVideoReq(0, 0, 0);
		smallVideo.setFileLength(fileSendInfo.fileLength);
		smallVideo.setFileName(fileSendInfo.fileName);
		smallVideo.setSourceid(fileSendInfo.sourceId);
		smallVideo.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
		smallVideo.setBlockLength(BlockLengthStore.getBlockLength(fileSendInfo.fileLength));
		if (type == 7) {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fileSendInfo.filePath,
					MediaStore.Video.Thumbnails.MICRO_KIND);
			String imageString = Base64.encodeToString(AvatarUtil.compressBitmap(bitmap, 100), Base64.DEFAULT);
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
		// Announces an upload (cmd 101) to the receiving side. The recipient is the last id in
		// recipientIds that differs from selfId after removing "3_" and "4_"; if one fails to
		// parse, the id found so far is kept. messageType maps to the notice type: files (-1, 10)
		// to 0, video (7) to 1, original picture (12) to 12.
		long recipientId = 0;
		try {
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
		if (messageType == -1 || messageType == 10) {
			fileTransactionNotice.setType(0);
		} else if (messageType == 7) {
			fileTransactionNotice.setType(1);
		} else if (messageType == 12) {
			fileTransactionNotice.setType(12);
		}
		fileTransactionNotice.setFileLength(fileSendInfo.fileLength);
		fileTransactionNotice.setFileName(fileSendInfo.fileName);
		// Both ids are cast to int for the protocol fields.
		fileTransactionNotice.setRecipientId((int) fileSendInfo.recipientId);
		fileTransactionNotice.setSenderId((int) fileSendInfo.senderId);
		fileTransactionNotice.setSendTime(fileSendInfo.sendTime);
		fileTransactionNotice.setSeq(SeqGenerator.getInstance().nextSeq());
		fileTransactionNotice.setSourceid(fileSendInfo.sourceId);
		fileTransactionNotice.setConversationId(conversationId);
		fileTransactionNotice.setBlockLength(BlockLengthStore.getBlockLength(fileSendInfo.fileLength));
		ArrayList<FileTransPointer> blockList = buildFileTransPointers(fileSendInfo.sourceId, false, true, fromScratch);
		fileTransactionNotice.setList(blockList);
		fileTransactionNotice.setBlockCount(blockList.size());
		return fileTransactionNotice;
	}

	// 根据文件的最后进度构建文件块指针集合 续传 (进度为0的相当于普通文件发送)
	private ArrayList<FileTransPointer> buildFileTransPointers(long sourceId, boolean uploadOrDownload, boolean fromStore,
			boolean fromScratch) {
		// Splits the file into blocks and returns a pointer for each block still to transfer;
		// uploadOrDownload picks whether the upload or download pointer is set. Without usable
		// progress every block is listed from its start; otherwise each block's stored byte count
		// moves its pointer forward and finished blocks are dropped.
		FileSendInfo fileSendInfo = fileDao.getFileSendInfo(sourceId);
		int blockId; // 文件块的id
		int pointer; // 文件块对应的指针
		String path = fileSendInfo.realFileName;
		String filePath;
		boolean fileExsit;
		// Without fromStore, progress counts only if the local file exists, in the picture
		// directory when previewName is set and otherwise the file directory. With fromStore, it
		// counts when the stored position is above zero.
		if (!fromStore) {
			filePath = fileSendInfo.previewName;
			if (StringUtil.isEmpty(filePath)) {
				filePath = StorageUtil.getFileDir(context);
			} else {
				filePath = StorageUtil.getPicDir(context);
			}
			if (StringUtil.isNotEmpty(path)) {
				File file = new File(filePath, path);
				fileExsit = file.exists();
			} else {
				fileExsit = false;
			}
		} else {
			fileExsit = fileSendInfo.position > 0;
		}
		// Block size is the one saved for this sourceId under "<sourceId>BlockLength", or the
		// default for this file length.
		int blockSize = (int) BlockLengthStore.getSavedLong(context, fileSendInfo.sourceId + "BlockLength",
				BlockLengthStore.getBlockLength(fileSendInfo.fileLength));
		int blockAccount;
		// blockAccount is the length divided by the block size, rounded up: 2,500,000 bytes in
		// 1,000,000-byte blocks give 3 blocks, the last holding 500,000.
		try {
			if (fileSendInfo.fileLength % blockSize == 0) {
				blockAccount = (int) (fileSendInfo.fileLength / blockSize);
			} else {
				blockAccount = (int) (fileSendInfo.fileLength / blockSize) + 1;
			}
		} catch (Exception e) {
			// 防止分母为0的情况
			blockAccount = 1;
			// A zero block size makes the remainder throw ArithmeticException, and the whole file
			// then becomes one block.
			blockSize = (int) fileSendInfo.fileLength;
		}
		ArrayList<FileTransPointer> blockList = new ArrayList<FileTransPointer>();
		for (blockId = 0; blockId < blockAccount; blockId++) {
			FileTransPointer block = new FileTransPointer();
			block.setBlockId(blockId);
			// No usable progress: every block starts at blockId * blockSize, e.g. block 2 of
			// 1,000,000-byte blocks at 2,000,000.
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
			// The byte count for block 3 of sourceId 57 is read under key "573". With fromStore
			// and fromScratch a block with no record is skipped; with fromStore alone the count
			// stays 0; otherwise a missing record reads as 0.
			int alreadyRead = 0;
			if (fromStore) {
				if (fromScratch) {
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
			// A block is done when its count equals its full length, which for the last block is
			// the remainder: with 2,500,000 bytes in 1,000,000-byte blocks, block 2 is done at
			// 500,000.
			if (blockDone) {
				continue;
			}
			if (uploadOrDownload) {
				// Resumes inside the block: 300,000 bytes already done in block 1 put the pointer
				// at 1,300,000.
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
		// The amplitude is truncated to an int and shown in five levels: 0-1, 2-3, 4-5, 6-7 and
		// anything else, so 4.9 shows amp3 and 12 shows amp5. addButtonImage is the volume image
		// in the talk popup.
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
		// Adds an outgoing message locally: chatBuilder builds its Chat and Recent, the Recent is
		// broadcast with type 1, and the Chat is appended to chatList. Every caller passes the
		// request's seq as type, and the chat is cached under it so onResponse can match the
		// server's reply by seq. Callers refresh the adapter themselves.
		HashMap<String, Object> tempHashMap = chatBuilder.buildMessage(tranObject, fileSendInfo, false);
		Recent recent = (Recent) tempHashMap.get("recent");
		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
		intent.setPackage(getPackageName());
		intent.putExtra("recent", recent);
		intent.putExtra("type", 1);
		sendBroadcast(intent);
		Chat chat = (Chat) tempHashMap.get("chat");
		chatList.add(chat);
		unreadCount += 1;
		MessageCache cacheHelper = MessageCache.getInstance();
		cacheHelper.put(type, chat);
		LogUtil.debug(TAG, "发送消息seq = " + chat.getSeq() + "  status = " + chat.getStatus());
	}

	// 移除并关闭id所对应的连接
	public static void closeFileManager(long id) {
		// If the id has no entry, remove returns null and the resulting exception is only logged,
		// so a closed or unknown id leads to nothing else.
		try {
			connectionPool.remove(id).close();
		} catch (Exception e) {
			LogUtil.e(TAG, "关闭连接失败，fileManagerPool中已没有" + id + "对应的连接");
		}
	}

	// 创建文件连接管理类并放入连接池，再在后台执行
	private void startFileTransfer(final long fileId, final String addr, final int port,
			final ChatNetClient.ConnectionCallback callback) {
		// Opens a ChatNetClient to addr:port for one file and hands manager.start(callback) to
		// DelayUtil.execute rather than running it on the calling thread; callbacks that touch
		// views go through runOnUiThread or uiHandler.
		final ChatNetClient manager = new ChatNetClient(addr, port);
		manager.setListener(this);
		// The manager is stored before start runs, so closeFileManager can reach it even while it
		// is connecting. An existing entry with the same fileId is closed and then replaced.
		if (connectionPool.containsKey(fileId)) {
			closeFileManager(fileId);
		}
		connectionPool.put(fileId, manager);
		LogUtil.e(TAG, "放入id为" + fileId + "的文件管理类manager");
		DelayUtil.execute(new Runnable() {
			@Override
			public void run() {
				manager.start(callback);
			}
		});
	}

	private void markTransferFailed(final long sourceId, final boolean isSending) {
		// Shows the failed state on the file's row, if it is on screen, with the continue button
		// visible; isSending picks the send or receive wording.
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

	private void playVideo(final View itemView, final FileSendInfo info) {
		// Plays a downloaded video in its row's surface from the file directory under
		// realFileName. The player must be idle when setDataSource runs, and both
		// stopVideoPlayback and the completion listener reset it. Completion restores the row's
		// play overlays, records play state 0 and hands msgMode 1 messages to handleFlashMessage.
		String filePath = StorageUtil.getFileDir(context) + File.separator + info.realFileName;
		itemView.findViewById(R.id.img_video_play).setVisibility(View.GONE);
		itemView.findViewById(R.id.img_video_preview).setVisibility(View.GONE);
		itemView.findViewById(R.id.tv_float_gray).setVisibility(View.GONE);
		itemView.findViewById(R.id.round_progressbar).setVisibility(View.GONE);
		final TextView countdownView = (TextView) itemView.findViewById(R.id.tv_play_time);
		try {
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
						info.playState = 0;
						fileDao.updatePlayState((short) 0, info.sourceId);
						Chat chat = findChatBySourceId(info.sourceId);
						if (chat.getIsCome() == 0 && chat.getMsgMode() == 1) {
							handleFlashMessage();
						}
					}
				});
				// prepare is synchronous, so it blocks until the file is ready; start then begins
				// playback and the countdown thread follows.
				mediaPlayer.prepare();
				mediaPlayer.start();
				isAudioPressed = true;

				startPlayCountdown(countdownView, info.videoDuration);
				info.playState = 1;
				fileDao.updatePlayState((short) 1, info.sourceId);
			}
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, "IllegalArgumentException:" + e);
			onVideoPlayFailed();
		} catch (SecurityException e) {
			LogUtil.e(TAG, "SecurityException:" + e);
			onVideoPlayFailed();
		} catch (IllegalStateException e) {
			LogUtil.e(TAG, "IllegalStateException:" + e);
			onVideoPlayFailed();
		} catch (IOException e) {
			LogUtil.e(TAG, "IOException:" + e);
			onVideoPlayFailed();
		}
	}

	private void startPlayCountdown(final TextView countdownView, final short seconds) {
		// Shows the remaining playback time from a background thread: playSecondsLeft starts at
		// seconds and drops by one each second while isAudioPressed stays true and it is not
		// negative, each value posted to the UI thread. When the loop ends the full duration is
		// shown again. Any Throwable goes to the crash log.
		new Thread() {
			public void run() {
				try {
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
								countdownView.setText(StringUtil.formatDuration(playSecondsLeft));
							}
						});
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							countdownView.setText(StringUtil.formatDuration(seconds));
						}
					});
				} catch (Throwable e) {
					CrashHandler.getInstance().saveCrashLog(e);
				}
			}
		}.start();
	}

	private void sendFileRequest(final FileSendInfo info) {
		// Accepts an incoming file from the sender. A 30 s AcceptTimeoutTask is armed and the file
		// is marked as receiving (optType 1, downState 1). On network type 0 this device offers
		// itself at its local IP and port 21025, starting FileThreadManager and registering a
		// LANDownload unless a FileStreamTask exists. A cmd 291 request with opttype 1 and
		// stored-progress pointers follows; serverInfo stays null on other network types.
		AcceptTimeoutTask timeoutTask = new AcceptTimeoutTask(info.sourceId);
		timeoutTasks.put(info.sourceId, timeoutTask);
		uiHandler.postDelayed(timeoutTask, 30000);

		info.optType = 1;
		fileDao.updateOptType((short) 1, info.sourceId);
		info.downState = 1;
		fileDao.updateDownState((short) 1, info.sourceId);

		String serverInfo = null;
		if (NetworkUtil.getNetworkType(context) == 0) {
			serverInfo = StringUtil.getLocalIp() + ":21025";
			if (downloadServices.get(info.sourceId) == null) {
				info.serverInfo = serverInfo;
				new Thread(new Runnable() {
					@Override
					public void run() {
						FileThreadManager.getInstance().start();
					}
				}).start();
				LanDownloadRegistry.downloads.put(info.sourceId, new LANDownload(context, info, uiHandler));
				fileDao.updateServerInfo(serverInfo, info.sourceId);
			}
		}

		FileTransmissionReq tReq = new FileTransmissionReq(291, SeqGenerator.getInstance().nextSeq(), 0);
		tReq.setConversationId(conversationId);
		tReq.setFileLength(info.fileLength);
		tReq.setFileName(info.fileName);
		tReq.setOpttype(1);
		tReq.setBlockLength(
				BlockLengthStore.getSavedLong(context, info.sourceId + "BlockLength", BlockLengthStore.getBlockLength(info.fileLength)));
		tReq.setRecipientIds(recipientIds);
		tReq.setServerInfo(serverInfo);
		tReq.setSenderId((int) selfId);
		tReq.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
		tReq.setSourceid(info.sourceId);
		tReq.setFileTransPointers(buildFileTransPointers(info.sourceId, false, false, false));
		socketClient.sendText(new Gson().toJson(tReq));
	}

	private void requestDownloadFromServer(final FileSendInfo info, final View itemView) {
		// Downloads through the file server. A failed connection shows the receive failure on
		// itemView, stores downState 2 and cancels the accept timeout; a connection sends the
		// download handshake with failure type 1.
		startFileTransfer(info.sourceId, app.getFileServerIp(), app.getFileServerPort(),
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
		// Starts the upload after the receiver accepted. -999 keeps a reconnect from replaying a
		// send. A missing file fails the transfer. With serverInfo of the form host:port on
		// network type 0, the receiver is contacted directly, falling back to the file server
		// through requestFileTransfer only if that connection fails; every other case uses
		// requestFileTransfer at once.
		currentDownloadIndex = -999;

		if (!checkNetworkAvailable(true)) {
			return;
		}

		if (StringUtil.isNotEmpty(info.filePath)) {
			if (!FileTypeUtil.fileExists(info.filePath)) {
				showShortToast("文件已删除");
				finishFileTransfer(info);
				return;
			}

		} else {
			showToastOnUiThread("文件不存在,发送失败");
			return;
		}

		if (StringUtil.isNotEmpty(info.serverInfo)) {
			if (NetworkUtil.getNetworkType(context) == 0) {
				String[] serverInfo = info.serverInfo.split(":");
				startFileTransfer(info.sourceId, serverInfo[0], Integer.parseInt(serverInfo[1]),
						new ChatNetClient.ConnectionCallback() {
							@Override
							public void onConnectFailed() {
								requestFileTransfer(info, resend);
							}

							@Override
							public void onConnected(ChatNetClient clientService) {
								LogUtil.debug(TAG, "连接上接收方服务器,准备发送上传握手");
								// resend is passed as fromScratch: when the stored position is
								// above zero and resend is true, blocks with no stored count are
								// left out of the notice.
								sendUploadHandshake(clientService, buildFileTransactionNotice(info, -1, resend));
								Chat chat = findChatBySourceId(info.sourceId);
								if (chat != null) {
									// The chat's in-memory file and the database both keep the
									// receiver's address for later continues.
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
		// On a DelayUtil task, asks for the blocks still missing (cmd 32869 body with upload
		// pointers from stored progress), then arms pendingTimer. If no block request (cmd 103)
		// cancels it within 30 s, showReceiveFailure runs with failType, 1 for a file row and 2
		// for video or picture. A closed connection drops the pool entry without closing it.
		DelayUtil.execute(new Runnable() {
			@Override
			public void run() {
				FileSendInfo info = fileDao.getFileSendInfo(sourceId);
				FileTransactionNoticeResp reqBody = new FileTransactionNoticeResp(32869);
				reqBody.setSeq(SeqGenerator.getInstance().nextSeq());
				reqBody.setSourceid(sourceId);
				reqBody.setBlockLength((int) BlockLengthStore.getSavedLong(context, info.sourceId + "BlockLength",
						BlockLengthStore.getBlockLength(info.fileLength)));
				ArrayList list = buildFileTransPointers(sourceId, true, false, false);
				reqBody.setList(list);
				reqBody.setBlockCount(list.size());
				reqBody.setConversationId(conversationId);

				try {
					clientService.send(reqBody);
					LogUtil.e(TAG, "发送下载握手：" + reqBody);

					// If nothing cancels it within 30 s, the receive failure of the given failType
					// is shown. Each call cancels and replaces the pendingTimer field.
					if (pendingTimer != null) {
						pendingTimer.cancel();
					}
					pendingTimer = new Timer();
					pendingTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							showReceiveFailure(sourceId, failType);
						}
					}, 30000);

				} catch (ConnectionClosedException e) {
					connectionPool.remove(info.sourceId);
					showToastOnUiThread("与服务器连接已断开,文件下载失败！");
					LogUtil.e(TAG, "文件下载握手消息发送失败：", e);
				} catch (IOException e) {
					showShortToast("连接不上服务器，文件下载失败");
					LogUtil.e(TAG, "发送下载握手请求出错", e);
				}

			}
		});

	}

	private void sendUploadHandshake(final ChatNetClient clientService, final FileTransactionNoticeReq request) {
		// Sends the upload notice on a DelayUtil task; a closed connection or other I/O error
		// shows a toast and fails the transfer through finishFileTransfer, which also closes the
		// connection.
		DelayUtil.execute(new Runnable() {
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
		// Inserts at the cursor, replacing any selection first: with "abcd" and "bc" selected,
		// inserting "X" gives "aXd".
		int start = Selection.getSelectionStart(inputEditText.getText());
		int end = Selection.getSelectionEnd(inputEditText.getText());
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
		// Expands the selection in place into single contacts. Contacts stay as they are; a
		// department adds every contact the app holds for it or, when the app's map lacks it, the
		// contacts of each department id collectDeptIds puts into ddList. Finally only contacts
		// with openLev at most the user's view level and openAccount other than 3 remain, in
		// order.
		ArrayList<SelectedContact> newList = new ArrayList<SelectedContact>();
		for (int i = 0, len = list.size(); i < len; i++) {
			SelectedContact contact = list.get(i);
			if (contact.selected_contact_id != 0) {
				SelectedContact newContact = new SelectedContact();
				newContact.openLev = contact.openLev;
				newContact.openAccount = contact.openAccount;
				newList.add(contact);
			} else if (contact.selected_dept_id != 0) {
				List<GrpContact> deptList = app.getDeptContactMap().get(contact.selected_dept_id);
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

					deptDao.collectDeptIds(contact.selected_dept_id, ddList, resultList);

					for (int k = 0; k < ddList.size(); k++) {
						List<GrpContact> dlist = app.getDeptContactMap().get(ddList.get(k));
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
			if (app.getViewLev() >= newList.get(m).openLev && newList.get(m).openAccount != 3) {
				list.add(newList.get(m));
			}
		}
		newList.clear();
	}

	/**
	 * 刷新聊天记录列表
	 */
	private void refreshAdapter(boolean isLocal) {
		// Replaces the adapter, passing isLocal through, and keeps the first visible row;
		// showTextInput passes true and the other callers false.
		int firstPosition = messageList.getFirstVisiblePosition();
		chatAdapter = new MsgChatAdapter(context, chatList, app, chatDao, isLocal);
		chatAdapter.setOnMsgChatAdapterClickListener(this);
		messageList.setAdapter(chatAdapter);
		messageList.setSelection(firstPosition);
	}

	private String[] buildRecipientIds(List<SelectedContact> list) {
		// Turns contacts into prefixed ids: "3_" plus the contact id when the view level allows
		// it, "1_" plus the department id for departments, which wins when both are set; other
		// entries stay null. chatDao.expandRecipientIds then builds the final array with selfId,
		// which is stored in recipientIds as well as returned.
		String[] ids = new String[list.size()];
		for (int i = 0, len = list.size(); i < len; i++) {
			SelectedContact bean = list.get(i);
			if (bean.selected_contact_id != 0 && app.getViewLev() >= bean.openLev) {
				ids[i] = "3_" + bean.selected_contact_id;
			}
			if (bean.selected_dept_id != 0) {
				ids[i] = "1_" + bean.selected_dept_id;
			}
		}
		recipientIds=chatDao.expandRecipientIds(ids, selfId);
		return recipientIds;
	}

	/**
	 * 加载表情
	 */
	private View createEmojiPage(int page) {
		// Builds one emoji page: codes from 20*page up to 20*(page+1) or the end of the list,
		// followed by the delete key, in 7 columns. With 45 codes, page 2 holds codes 40 to 44 and
		// the delete key.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.emoji_gridview, null);
		GridView emojiGrid = (GridView) view.findViewById(R.id.gv_emoji);
		List<String> list = new ArrayList<String>();
		list.addAll(emojiCodes.subList(page * 20,
				(page + 1) * 20 > emojiCodes.size() ? emojiCodes.size() : 20 * (page + 1)));
		list.add("emoji_del.png");
		EmojiAdapter gridAdapter = new EmojiAdapter(this, list);
		emojiGrid.setAdapter(gridAdapter);
		emojiGrid.setNumColumns(7);
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View emojiView, int position, long id) {
				// The code text sits in the item's second child; the delete key removes one emoji
				// or character before the cursor, any other code inserts its span.
				TextView spanCode = (TextView) ((LinearLayout) emojiView).getChildAt(1);
				String code = spanCode.getText().toString();

				if (code.contains("emoji_del")) {
					deleteBeforeCursor();
				} else {
					insertText(EmojiLoader.getEmojiSpan(MsgChatActivity.this, code,
							MainApplication.emojiList.get(code)));
				}
			}
		});
		return emojiGrid;
	}

	private void markFileError(final long sourceId, final int errorType) {
		// errorType 1 shows the file-row failure with the continue button, 2 the load-failed mark
		// on a video or picture; nothing happens when the row is off screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View itemView = findChatItemView(sourceId);
				LogUtil.debug(TAG, "sourceId = "+sourceId+"  view = "+itemView);
				if (itemView != null) {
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

	private void showReceivingState(View result) {
		// Switches a file row to receiving, leaving only the cancel action visible.
		result.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
		result.findViewById(R.id.layout_continue).setVisibility(View.GONE);
		result.findViewById(R.id.tv_offline_down).setVisibility(View.GONE);
		result.findViewById(R.id.tv_upload_cancel).setVisibility(View.VISIBLE);
		((TextView) result.findViewById(R.id.tv_file_status)).setText("正在接收");
	}

	private void appendChat(final Chat chat) {
		// Adds a broadcast message unless it is already listed: file, video and original-picture
		// chats (-1, 7, 12) are matched by sourceId, others by msgId. The list scrolls to the end
		// and action_reset_msg_count is sent with this uid.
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
		// Uploads through the file server. serverInfo is cleared in the database and on the chat
		// first, so later code treats the file as server-routed; for a plain file
		// handleFileMessage then sends the receiver a cmd 292 notice. result is passed as
		// fromScratch to the notice.
		fileDao.updateServerInfo("", info.sourceId);
		final Chat chatTemp = findChatBySourceId(info.sourceId);
		if(chatTemp != null){
			chatTemp.getFile().serverInfo = "";
		}
		startFileTransfer(info.sourceId, app.getFileServerIp(), app.getFileServerPort(),
				new ChatNetClient.ConnectionCallback() {
					@Override
					public void onConnectFailed() {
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
		// selectedContacts.
		if (StringUtil.isEmpty(s.toString())){
			atSearchAdapter.str=null;
			atSearchAdapter.oldSearchStr=null;
			atSearchAdapter.list.clear();
			atSearchAdapter.list.addAll(allContacts);	
			atSearchAdapter.notifyDataSetChanged();
		}else {
			atSearchAdapter.searchContact(selectedContacts, s.toString());
		}		
	}
	private  void sendFiles( List<FileInfoForSend> fileInfoList) {
		// Sends picked files. If another recipient is offline (status missing or 0), the
		// conversation is not two-person (no '_' in its id), or it is a group, each file becomes a
		// type 10 message announced with cmd 293; otherwise a type -1 message announced with a cmd
		// 291 request, opttype 0. sourceId stays 0 until the server's reply assigns one; message
		// ids look like "42_7_<millis>".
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
		// The loop stops at the first offline recipient, so recipientId ends as that id or as the
		// last id other than selfId.
		for (String rid : recipientIds) {
			long id = Long.valueOf(rid.replace("3_", "").replace("4_", ""));
			if (selfId != id) {
				recipientId = id;
				Integer status = (Integer) app.getStatusMap().get(recipientId);
				if (status == null || status == 0) {
					hasOffline = true;
					break;
				}
			}
		}

		int fileCount = fileInfoList.size();
		if(hasOffline || !conversationId.contains("_") || chatType == 1){
			for (int i = 0; i < fileCount; i++) {
				FileInfoForSend fileInfoForSend = fileInfoList.get(i);
				int seq = SeqGenerator.getInstance().nextSeq();
				String msgId = selfId+"_"+seq+"_"+System.currentTimeMillis();
				SmallVideoReq smallVideoReq = new SmallVideoReq(293, seq, 0);

				socketClient.sendText(new Gson().toJson(smallVideoReq));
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
				socketClient.sendText(new Gson().toJson(fileTransmissionReq));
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
		// Rejects a file sent 604800000 ms (7 x 24 x 3600 x 1000, seven days) ago or earlier, then
		// needs a network and free storage of at least fileLength. It also sets
		// currentDownloadIndex to -999 so a reconnect replays no send.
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
		long avaliable = StorageUtil.getAvailableSize(context);
		if (fileSendInfo.fileLength > avaliable) {
			this.showShortToast("内存不足！");
			return false;
		}
		return true;
	}

	private boolean checkNetworkAvailable(final boolean showDialog) {
		// Returns true only with a network and no manual offline state. Without a network, the
		// settings prompt (when showDialog) and re-enabling the send button are posted to the UI
		// thread; a manual offline state posts the offline dialog when showDialog is set.
		boolean found = false;
		int networkType = NetworkUtil.getNetworkType(MsgChatActivity.this);
		if (-1 == networkType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (showDialog) {
						NetworkUtil.promptNetworkSettings(MsgChatActivity.this,
								getString(R.string.setnetwork));
					}
					sendButton.setEnabled(true);
				}
			});
		}
		else if (app.getCurrStatus() == 0 && app.isManualOffline()) {
			if (showDialog) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showOfflineDialog();
					}
				});
			}
		} else {
			found = true;
		}
		return found;
	}

	private void onPeerRejected(long sourceId) {
		// Handles the receiver rejecting this upload: the row shows the rejected state and the
		// database records uploadState 4 and cancelType 2.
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

			fileDao.updateUploadState((short) 4, sourceId);
			fileDao.updateCancelType(2, sourceId);

		}
	}

	private void showReceiveFailure(final long sourceId, final int msgType) {
		// msgType 1 shows the file-row receive failure with continue, 2 the load-failed mark on a
		// video or picture.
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
		// Sends the chat message for a video, file or original picture once its upload finished.
		// The shared mediaReq (contact chat) or groupChatReq (group) gets a new seq, the chat's
		// type and msgId, and buildSmallVideoRequest's JSON as GBK bytes, plus the duration for
		// types 7 and 12. The chat is cached under the new seq before sending.
		final FileSendInfo fileSendInfo = chat.getFile();
		int seq = SeqGenerator.getInstance().nextSeq();
		String sendTime = StringUtil.formatNow("yyyyMMddHHmmss");
		if (chatType == 0) {// 单聊
			mediaReq.setToken(0);
			mediaReq.setSeq(seq);
			mediaReq.setType((byte)chat.getType());
			mediaReq.setManagerId((int) managerId);
			mediaReq.setRecipientIds(this.recipientIds);
			mediaReq.setModel(model);
			mediaReq.setMsgId(chat.getMsgId());
			try {
				SmallVideoReq smallReq = buildSmallVideoRequest(fileSendInfo, chat.getType());
				if (chat.getType() == 7 || chat.getType() == 12) {
					mediaReq.setSecond(fileSendInfo.videoDuration);
				}
				byte[] bytes = new Gson().toJson(smallReq).getBytes("GBK");
				mediaReq.setContent(bytes);
			} catch (UnsupportedEncodingException e) {
				LogUtil.e(TAG, "smallVideoReq字符串getBytes编码出错");
			}
			byte[] bytes = mediaReq.writeBody();
			MessageCache.getInstance().put(seq, chat);
			socketClient.sendBinary(bytes);

		} else if (chatType == 1) {// 群聊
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
				LogUtil.e(TAG, "smallVideoReq字符串getBytes编码出错");
			}
			list.add(chatMsg);
			groupChatReq.setImList(list);
			byte[] bytes = groupChatReq.writeBody();
			MessageCache.getInstance().put(seq, chat);
			socketClient.sendBinary(bytes);
		}

	}

	private void resumeOrDownloadFile(FileSendInfo info) {
		// Runs after upload completion retries run out and clears the retry count. Media with a
		// previewName just fails; a file with serverInfo is restarted as a paused upload with the
		// continue button shown; otherwise it fails.
		finishRetryCounts.remove(info.sourceId);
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
		// Closes the connection, stores the paused state (upload when flag is true, download
		// otherwise) and shows the failed row with the continue button; ActivityHandler message 6
		// passes flag as arg1 == 0.
		closeFileManager(info.sourceId);
		updateFileProgress(info, flag);
		markTransferFailed(info.sourceId, flag);
	}

	private void appendChatList(List<Chat> resultChatList) {
		// Appends broadcast chats, counting each as unread; a null list is ignored.
		if (resultChatList != null) {
			unreadCount += resultChatList.size();
			chatList.addAll(resultChatList);

			chatAdapter.notifyDataSetChanged();
			messageList.setSelection(this.chatAdapter.getCount() - 1);
		}
	}

	private void stopRecording(boolean isCancel) {
		// Ends a voice clip; its length in whole seconds goes to recordCodec, so 3.8 s gives 3. A
		// clip of at least 1 s not slid into the cancel zone or cancelled is sent as type 1 when
		// record permission is held. Otherwise the file is deleted: a short or cancelled clip
		// shows the warning for 500 ms before the popup closes, a slid-up clip closes it at once.
		boolean closeRecordPopup = true;
		countdownWarned = false;
		titleText.requestFocus();
		talkButton.setText(R.string.send_radio_hint);

		audioLevelMeter.stop();
		recordCodec = (short) ((System.currentTimeMillis() - recordStartTime) / 1000);
		uiHandler.removeCallbacks(audioLevelRunnable);

		addButtonImage.setImageResource(R.drawable.amp1);
		// Both the send path and the missing-permission path close the popup right away instead of
		// after the delay.
		if (recordCodec >= 1 && countdownSuppressed == false && !isCancel) {
			if (!PermissionUtil.hasRecordPermission(this.context)) {
				Toast.makeText(context, "请确认是否有录音权限", Toast.LENGTH_SHORT).show();
				closeRecordPopup = false;
			} else {
				onSendTypeSelected(1);
				closeRecordPopup = false;
			}
		} else {
			CacheDirUtil.getInstance().delete(new File(recordFilePath));
			if (!countdownSuppressed) {
				radioTipText.setText(R.string.chat_radio_warn_tip);
				addButtonImage.setVisibility(View.GONE);
				emojiButtonImage.setVisibility(View.VISIBLE);
			} else {
				closeRecordPopup = false;
			}
		}
		// The countdown timer stops in every case.
		recordTimer.cancel();
		if (closeRecordPopup) {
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
		// True when the 13 characters before the cursor form an emoji code without its closing
		// dot, matching ".[0-1]emoji<3 digits>@2x", e.g. ".0emoji001@2x". afterTextChanged deletes
		// such a remainder, so removing only the closing '.' of a 14-character code takes the rest
		// with it.
		String prevStr = inputEditText.getText().toString().substring(0, selectionStart);
		if (prevStr.length() < ".0emoji001@2x".length()) {
			return false;
		}
		String inputEmojiCode = prevStr.substring(prevStr.length() - ".0emoji001@2x".length(), prevStr.length());
		Pattern pattern = Pattern.compile("\\.[0-1]emoji\\d{3}@2x");
		Matcher matcher = pattern.matcher(inputEmojiCode);
		return matcher.matches();
	}

	private boolean endsWithEmojiTag(int selectionStart) {
		// Same test for a complete 14-character code ending in '.', e.g. ".0emoji001@2x.";
		// deleteBeforeCursor then removes all 14 characters at once.
		String prevStr = inputEditText.getText().toString().substring(0, selectionStart);
		if (prevStr.length() < ".0emoji001@2x.".length()) {
			return false;
		}
		String inputEmojiCode = prevStr.substring(prevStr.length() - ".0emoji001@2x.".length(), prevStr.length());
		Pattern pattern = Pattern.compile("\\.[0-1]emoji\\d{3}@2x\\.");
		Matcher matcher = pattern.matcher(inputEmojiCode);
		return matcher.matches();
	}
	private void cancelFileTransfer(long sourceId) {
		// Handles the peer cancelling a transfer (notify optType 3). A receive stops its
		// FileReceiveTask, closing its connection, and its FileStreamTask; a send stops its
		// FileUploadThread. The row shows the peer-cancelled state and the file records state 5
		// and cancelType 2, while onUploadCancel stores 1 for this user's own cancel.
		FileSendInfo fileSendInfo = this.findFileSendInfo(sourceId);
		if (fileSendInfo != null) {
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
		// Fails a transfer: closes its connection, stores uploadState 2 and shows the file-row
		// failure, or the media failure when previewName is set.
		closeFileManager(fileSendInfo.sourceId);

		pauseUpload(fileSendInfo);
		if (StringUtil.isEmpty(fileSendInfo.previewName)) {
			markFileError(fileSendInfo.sourceId, 1);
		} else {
			markFileError(fileSendInfo.sourceId, 2);
		}
	}

	private void updateFileProgress(FileSendInfo fileSendInfo, boolean isUploading) {
			// Stores the paused state 2 for the upload or the download; the public
			// updateFileProgress(long, int) further down is a separate method.
			if (isUploading) {
				pauseUpload(fileSendInfo);
			} else {
				pauseDownload(fileSendInfo);
			}
	}

    /**
     * 计算页数
     */
    private int pageCount(int max) {
        // Pages needed to cover max rows at pageSize each, rounded up: 45 gives 3.
        int tempP = 0;
        if (max % pageSize == 0) {
            tempP = max / pageSize;
        } else {
            tempP = (max / pageSize) + 1;
        }
        return tempP;
    }

    private void markOperated(long sourceId) {
        // Marks a file as handled elsewhere (optType 4); the row shows that state, and a pending
        // AcceptTimeoutTask then exits without reporting failure.
        FileSendInfo fileinfo = findFileSendInfo(sourceId);
        if (fileinfo != null) {
            fileinfo.optType = 4;
            fileDao.updateOptType((short) 4, sourceId);

            View itemView = findChatItemView(sourceId);
            if (itemView != null) {
                itemView.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
                itemView.findViewById(R.id.layout_continue).setVisibility(View.GONE);
                itemView.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
                itemView.findViewById(R.id.progressbar).setVisibility(View.GONE);
                itemView.findViewById(R.id.id_horizontal_line).setVisibility(View.GONE);
                ((TextView) itemView.findViewById(R.id.tv_file_status)).setText("已被操作");
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void pauseUpload(FileSendInfo fileSendInfo)
    {
        fileDao.updateUploadState((short) 2, fileSendInfo.sourceId);
        fileSendInfo.uploadState = 2;
    }

    private View findChatItemView(long sourceId)
    {
        // Returns the row now showing the chat with this sourceId, or null. The last matching
        // index is used, and the row is the child at that index minus the first visible position:
        // index 25 with row 20 at the top gives child 5. getChildAt returns null for an index
        // outside the visible children.
        boolean isFindView = false;
        int index = 0;

        for (int i = 0, size = chatList.size(); i < size; i++)
        {
            Chat chat = chatList.get(i);
            if (chat.getFile().sourceId == sourceId)
            {
                isFindView = true;
                index = i;
            }
        }

        View itemView = null;
        if (isFindView)
        {
            // playingIndex is updated when the match is the playing item, even if its row is off
            // screen.
            if (sourceId == playingSourceId) {
                playingIndex = index;
            }

            int itemIndex = index;
            itemIndex -= messageList.getFirstVisiblePosition();

            itemView = messageList.getChildAt(itemIndex);
        }

        return itemView;
    }

    private void onSendTypeSelected(int type)
    {
        // Central send entry. type is remembered in lastPosition so response 1000 can replay it;
        // without network or while manually offline nothing is sent. A pending resend (valid
        // currentDownloadIndex) takes priority over type; otherwise type 0 sends the text in
        // content and any other type goes to sendChatMessage.
        lastPosition = type;

        if(checkNetworkAvailable(true) == false)
        {
            return;
        }

        if(!canUpdate){
            canUpdate = true;
        }
        chatEmpty = false;
        if(currentDownloadIndex >= 0 && currentDownloadIndex < chatList.size()){
            resendMessage();
            return;
        }
        if (type == 0)
        {
            sendTextMessage();
        }
        else
        {
            sendChatMessage(type);
        }
    }

    private void pauseDownload(FileSendInfo fileSendInfo)
    {
        fileDao.updateDownState((short) 2, fileSendInfo.sourceId);
        fileSendInfo.downState = 2;
    }

    /**
     * 发送聊天信息
     * 
     * @param type
     */
    private void sendChatMessage(int type)
    {
        // Sends a voice (1), picture (2) or content-carrying (3, 8, 9) message. Contact chats
        // reuse mediaReq; groups reuse groupChatReq with a one-item list. A picture is scaled to
        // fit 480x800, rotated by readPictureDegree and compressed as JPEG at quality 70; if it
        // cannot be decoded nothing is shown or sent. The message is listed before the binary
        // frame goes out.
        if (chatType == 0)
        {
            int seq = SeqGenerator.getInstance().nextSeq();
            mediaReq.setToken(0);
            mediaReq.setSeq(seq);

            mediaReq.setType((byte) type);

            mediaReq.setManagerId((int)managerId);
            mediaReq.setRecipientIds(recipientIds);
            if (type == 1)
            {
                // Voice carries the recorded file's bytes and its length in seconds from
                // stopRecording.
                mediaReq.setContent(CacheDirUtil.getInstance().readBytes(recordFilePath));
                mediaReq.setSecond(recordCodec);
            }
            else if (type == 3 || type == 8 || type == 9)
            {
                try
                {
                    mediaReq.setContent(content.getBytes("GBK"));

                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
            else if (type == 2)
            {
                int degree = AvatarUtil.readPictureDegree(currentFilePath);
                Bitmap bitmap = AvatarUtil.decodeBitmap(currentFilePath, 480, 800);
                if (bitmap == null)
                {
                    return;
                }
                bitmap = AvatarUtil.rotateBitmap(degree, bitmap);
                byte[] content = AvatarUtil.compressBitmap(bitmap, 70);
                mediaReq.setContent(content);
                mediaReq.setImgType("jpg");
            }

            mediaReq.setModel(model);
            // The message id joins selfId, seq and the current millis with '_'.
            String msgId = selfId + "_" + seq + "_" + System.currentTimeMillis();
            mediaReq.setMsgId(msgId);

            TranObject tranObj = buildTranObject(type, msgId, seq);

            this.onMessageSent(mediaReq.getSeq(), tranObj, null);
            chatAdapter.notifyDataSetChanged();
            messageList.setSelection(chatAdapter.getCount() - 1);
            socketClient.sendBinary(mediaReq.writeBody());
        }
        else
        {
            // 群组
            groupChatReq.setToken(0);
            groupChatReq.setGroupId(groupId);
            groupChatReq.setGroupId(groupId);
            int seq = SeqGenerator.getInstance().nextSeq();
            ArrayList<GroupReqChatMsg> imlist = new ArrayList<GroupReqChatMsg>();
            GroupReqChatMsg imMsg = new GroupReqChatMsg();
            imMsg.setSeq(seq);
            imMsg.setType((byte) type);
            imMsg.setSenderId((int) selfId);
            imMsg.setSendTime(StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));
            if (type == 1)
            {
                imMsg.setContent(CacheDirUtil.getInstance().readBytes(recordFilePath));
                imMsg.setSecond(recordCodec);
            }
            else if (type == 2)
            {
                int degree = AvatarUtil.readPictureDegree(currentFilePath);
                Bitmap bitmap = AvatarUtil.decodeBitmap(currentFilePath, 480, 800);
                if (bitmap == null)
                {
                    return;
                }
                bitmap = AvatarUtil.rotateBitmap(degree, bitmap);
                byte[] content = AvatarUtil.compressBitmap(bitmap, 70);
                imMsg.setContent(content);
                imMsg.setImgType("jpg");
            }
            else if (type == 3)
            {
                try
                {
                    imMsg.setContent(content.getBytes("GBK"));

                }
                catch (UnsupportedEncodingException e)
                {
                }
            }

            String msgId = selfId + "_" + seq + "_" + System.currentTimeMillis();
            imMsg.setModel(model);
            imMsg.setMsgId(msgId);
            imlist.add(imMsg);
            groupChatReq.setImList(imlist);
            TranObject tranObj = buildTranObject(type, msgId, seq);
            this.onMessageSent(seq, tranObj, null);
            chatAdapter.notifyDataSetChanged();
            messageList.setSelection(chatAdapter.getCount() - 1);
            socketClient.sendBinary(groupChatReq.writeBody());
        }
    }

    private void startTimeoutCheck(final long sourceId)
    {
        FileSendInfo fileinfo = findFileSendInfo(sourceId);
        if (fileinfo.isContinue)
        {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run()
                {
                    boolean status = continueFlags.get(sourceId);
                    if (!status)
                    {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run()
                            {
                                showShortToast("对方无网络");
                            }
                        });
                    }
                }
            }, 10 * 1000);
        }
    }

    /**
     * 下载文件
     * 
     * @param chat
     * @param view
     */
    private void downloadFile(final Chat chat, final View view)
    {
        // Downloads a file, video or original picture through the file server. A 30 s
        // AcceptTimeoutTask is armed; once connected, the handshake uses failure type 2 for video
        // and picture rows and 1 otherwise. A failed connection shows the matching failure on
        // view, cancels the timeout and stores downState 2.
        final FileSendInfo fileSendInfo = chat.getFile();
        AcceptTimeoutTask timeoutTask = new AcceptTimeoutTask(fileSendInfo.sourceId);
        timeoutTasks.put(fileSendInfo.sourceId, timeoutTask);
        uiHandler.postDelayed(timeoutTask, 30 * 1000);
        startFileTransfer(fileSendInfo.sourceId, app.getFileServerIp(), app.getFileServerPort(), new ChatNetClient.ConnectionCallback()
        {

            @Override
            public void onConnected(ChatNetClient netClient) 
            {
                if (chat.getType() == 7 || chat.getType() == 12)
                {
                    sendDownloadHandshake(netClient, fileSendInfo.sourceId, 2);
                }
                else
                {
                    sendDownloadHandshake(netClient, fileSendInfo.sourceId, 1);
                }
            }

            @Override
            public void onConnectFailed()
            {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        if (chat.getType() == 7)
                        {
                            view.findViewById(R.id.img_video_load_faile).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.round_progressbar).setVisibility(View.GONE);
                        }
                        else if (chat.getType() == 12)
                        {
                            view.findViewById(R.id.tv_check_artwork_master).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.tv_progress).setVisibility(View.GONE);
                            view.findViewById(R.id.iv_cancel).setVisibility(View.GONE);
                        }
                        else
                        {
                            ((TextView) view.findViewById(R.id.tv_file_status)).setText("接收失败");
                            view.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
                            view.findViewById(R.id.layout_continue).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
                            view.findViewById(R.id.tv_offline_down).setVisibility(View.GONE);
                        }
                        showShortToast("连不上服务器,下载失败");
                    }
                });
                uiHandler.removeCallbacks(timeoutTasks.remove(fileSendInfo.sourceId));
                fileSendInfo.downState = 2;
                fileDao.updateDownState((short) 2, fileSendInfo.sourceId);
            }
        });
    }

    private FileSendInfo findFileSendInfo(long sourceId)
    {
        Chat chat = findChatBySourceId(sourceId);
        FileSendInfo fileInfo = null;
        if (chat != null)
        {
            fileInfo = chat.getFile();
        }
        else
        {
            fileInfo = fileDao.getFileSendInfo(sourceId);
        }
        return fileInfo;
    }

    private void setDisplayText(String msg) 
    {
        // Shows text in the speech note box, turning emoji codes into spans only when EmojiLoader
        // counts at least one.
        int count = EmojiLoader.countEmojis(msg);
        if (count == 0) 
        {
            audioNoteEdit.setText(msg);
        } 
        else 
        {
            // 这里得到SpannableStringBuilder包含所有的字符串解析出的表现
            SpannableStringBuilder builder = new SpannableStringBuilder(msg);
            SpannableStringBuilder finalBuilder = EmojiLoader.replaceEmojis(context, builder, msg);
            audioNoteEdit.setText(finalBuilder);
        }
    }

    /**
     * 检查光标前的输入是否以最后一个 @ 对象结尾
     * 
     * @param index
     * @return
     */
    private boolean checkMention(int index) 
    {

        // atMentionText holds a leading separator, dropped by substring(1), then comma-separated mentions
        // that each end in a space. Only the last mention is checked. With atMentionText ",@Ann ,@Bob "
        // and the text before the cursor "hi @Bob", the last 4 characters "@Bob" plus a space
        // equal "@Bob ", giving true.
        if (StringUtil.isNotEmpty(atMentionText)) 
        {
            String sub = atMentionText.substring(1);
            String[] subs = sub.split(",");
            String input = inputEditText.getText().toString().substring(0, index);
            String delete = subs[subs.length - 1];

            if (input.length() >= delete.length() - 1) {
                String str = input.substring(input.length() - delete.length() + 1,
                        input.length())
                        + " ";

                if (str.equals(delete)) 
                {
                    return true;
                }
            }
        }
        return false;
    }

    private String  parseSpeechResult(String result)
    {
        String results = "";
        try
        {
           JSONObject json_temp = new JSONObject(result);
           int len = json_temp.optInt("error");
          if (len == 0)
          {
            JSONArray json_array = json_temp.optJSONArray("results_recognition");
            if (json_array != null)
            {
                len = json_array.length();
                String[] results_recognition = new String[len];
                for (int i = 0; i < len; i++)
                {
                    results_recognition[i] = json_array.getString(i);
                }

                results = results_recognition[0];
            }
          }
       }
        catch (JSONException e)
       {
         e.printStackTrace();
        }
        return results;
    }

    /**
     * 语音转文字初始化
     */
    private void initSpeechRecognizer()
    {
        // Creates the recognizer once; onPause unregisters and drops it, and onResume calls this
        // again.
        if (speechEventManager == null)
        {
            speechEventManager = EventManagerFactory.create(this, "asr");
            speechEventManager.registerListener(speechListener);
        }

    }

    private void sendVoiceText()
    {
        // A leaveMsg extra from the launching Intent is sent at once as a text message.
        if (StringUtil.isNotEmpty(leaveMsg))
        {
            content = leaveMsg;
            onSendTypeSelected(0);
        }
    }

    private String[] splitPath(String path )
    {
        // Splits stored voice content at its first '/': "5/sound/1.pcm" gives "5" and
        // "/sound/1.pcm". The path must contain '/'.
        int index = path.indexOf("/");

        String[] spb = new String[2];
        spb[0] = path.substring(0, index);
        spb[1] = path.substring(path.indexOf("/"));
        return spb;
    }
    private void sendPendingMedia()
    {
        // Sends content handed over by the launching Intent, once, from onCreate. With isTranspond
        // the forwarded item goes out by sendType: pictures (2, 12) as type 2 from imgPath, text
        // (0) from content, video (7) as a type 7 message announced with cmd 293, anything else as
        // a file if it still exists. Otherwise shared Uris are sent: one as a picture or file, a
        // list as files.
        if(photoUri == null && returnList == null && StringUtil.isEmpty(imgPath)
                && mFileSendInfo == null && StringUtil.isEmpty(content))
        {
            return;
        }

        if (isTranspond)
        {
            if (sendType == 2 || sendType == 12)
            {
                currentFilePath = imgPath;
                sendChatMessage(2);
                return;
            }
            else if(sendType==0)//文本
            {
                onSendTypeSelected(0);
                return;
            }
            else if(sendType==7)//视频
            {
                int seq = SeqGenerator.getInstance().nextSeq();
                String msgId = selfId + "_" + seq + "_" + System.currentTimeMillis();
                SmallVideoReq mSmallVideoReq = new SmallVideoReq(293, seq, 0);

                socketClient.sendText(new Gson().toJson(mSmallVideoReq));
                TranObject tranObj  = buildTranObject(7, msgId, seq);
                FileSendInfo uploadFileInfo = new FileSendInfo();
                uploadFileInfo.senderId = selfId;
                uploadFileInfo.fileLength = mFileSendInfo.fileLength;
                uploadFileInfo.fileName = mFileSendInfo.fileName;

                uploadFileInfo.realFileName = uploadFileInfo.fileName;
                String s = StringUtil.removeExtension(uploadFileInfo.fileName);
                String previewName = "preview_" + s + ".png";
                uploadFileInfo.previewName = previewName;

                uploadFileInfo.position = 0;
                uploadFileInfo.sourceId = 0;
                uploadFileInfo.optType = 0;
                uploadFileInfo.serverInfo = "";
                uploadFileInfo.sendTime = tranObj.getSendTime();
                uploadFileInfo.uploadState = 0;
                uploadFileInfo.downState = 0;
                uploadFileInfo.filePath = mFileSendInfo.filePath;
                uploadFileInfo.videoDuration = mFileSendInfo.videoDuration;
                onMessageSent(mSmallVideoReq.getSeq(), tranObj, uploadFileInfo);
                chatAdapter.notifyDataSetChanged();
                messageList.setSelection(chatAdapter.getCount() - 1);
                return;
            }
            else
            {
                File fileSend = new File(mFileSendInfo.filePath);
                if (fileSend.exists())
                {
                    FileInfoForSend fileInfo = new FileInfoForSend();
                    fileInfo.fileName = fileSend.getName();
                    fileInfo.filePath = fileSend.getPath();
                    fileInfo.fileLogo = getResources().getDrawable(FileTypeUtil.getFileIcon(fileSend.getName()));
                    fileInfo.fileSize = fileSend.length();
                    fileInfo.fileDate = StringUtil.formatTime(fileSend.lastModified(), "yyyy-MM-dd HH:mm");
                    fileInfo.isDir = false;
                    List<FileInfoForSend> list = new ArrayList<>();
                    list.add(fileInfo);
                    sendFiles(list);
                    return;
                }
            }
            return;
        }

        if (isOneFile && photoUri != null)
        {
            String url = photoUri.toString();
            if (url.startsWith("content://"))
            {
                photoUri = getFilePathFromUri(photoUri);
            }

            int type = FileTypeUtil.getFileType(photoUri.toString());
            // When FileTypeUtil gives 9, the file is decoded, rotated and compressed at quality
            // 70, saved in this conversation's picture cache as <millis>.jpg and sent as type 2;
            // an undecodable file sends nothing.
            if(type == 9)
            {
                Bitmap bitmap = AvatarUtil.decodeBitmap(photoUri.getPath(), 480, 800);
                if (bitmap != null)
                {
                    int degree = AvatarUtil.readPictureDegree(photoUri.getPath());

                    bitmap = AvatarUtil.rotateBitmap(degree, bitmap);
                    int quality = 70;
                    byte[] content = AvatarUtil.compressBitmap(bitmap, quality);

                    currentFilePath = CacheDirUtil.getInstance().getDir(context, conversationId, "picture") + "/" + System.currentTimeMillis() + ".jpg";
                    CacheDirUtil.getInstance().saveFile(content, currentFilePath);
                    sendChatMessage(2);
                }
            }
            else
            {
                if (StringUtil.isEmpty(photoUri.getPath()))
                {
                    return;
                }

                File fileSend = new File(photoUri.getPath());
                if (fileSend.exists())
                {
                    FileInfoForSend fileInfo = new FileInfoForSend();
                    fileInfo.fileName = fileSend.getName();
                    fileInfo.filePath = fileSend.getPath();
                    fileInfo.fileLogo = getResources().getDrawable(FileTypeUtil.getFileIcon(fileSend.getName()));
                    fileInfo.fileSize = fileSend.length();
                    fileInfo.fileDate = StringUtil.formatTime(fileSend.lastModified(), "yyyy-MM-dd HH:mm");
                    fileInfo.isDir = false;
                    List<FileInfoForSend> list = new ArrayList<>();
                    list.add(fileInfo);
                    sendFiles(list);
                }
            }
        }
        else
        {
            List<FileInfoForSend> list = new ArrayList<>();
            // Entries with an empty path or a missing file are skipped, and the rest go out
            // together in one sendFiles call.
            for (int i = 0; i < returnList.size(); i++)
            {
                if (!StringUtil.isEmpty(returnList.get(i).getPath()))
                {
                    Uri picUri = returnList.get(i);
                    if(picUri.toString().startsWith("content://"))
                    {
                        picUri = getFilePathFromUri(picUri);
                    }

                    File fileSend = new File(picUri.getPath());
                    if (fileSend.exists())
                    {
                        FileInfoForSend fileInfo = new FileInfoForSend();
                        fileInfo.fileName = fileSend.getName();
                        fileInfo.filePath = fileSend.getPath();
                        fileInfo.fileLogo = getResources().getDrawable(FileTypeUtil.getFileIcon(fileSend.getName()));
                        fileInfo.fileSize = fileSend.length();
                        fileInfo.fileDate = StringUtil.formatTime(fileSend.lastModified(), "yyyy-MM-dd HH:mm");
                        fileInfo.isDir = false;
                        list.add(fileInfo);
                    }
                }
            }
            sendFiles(list);
        }
    }

    /**
     * Despite the name, nothing is stopped here: every running transfer task, of all three kinds,
     * is re-pointed at the current static uiHandler so its progress messages reach the handler
     * created last.
     */
    private void cancelAllFileTasks() 
    {
        if (!downloadServices.isEmpty())
        {
            for (FileStreamTask serv : downloadServices.values())
            {
                serv.setHandler(uiHandler);
            }

        }
        if (!uploadTaskMap.isEmpty())
        {
            for (FileUploadThread task : uploadTaskMap.values())
            {
                task.setHandler(uiHandler);
            }
        }
        if (!downloadTaskMap.isEmpty())
        {
            for (FileReceiveTask task : downloadTaskMap.values())
            {
                task.setHandler(uiHandler);
            }
        }

    }

    /**
     * 消息处理
     */
    private void createHandler() 
    {

        // Creates this instance's handler, which holds the activity only weakly.
        uiHandler = new ActivityHandler(MsgChatActivity.this);
    }

    private void initEmojiList(){
        // Collects emojiList's keys and sorts them by the number between index 7 and the '@': a
        // key shaped like ".0emoji012@2x." sorts as 12. Every key needs digits there, or parseInt
        // throws.
        emojiCodes = new ArrayList<String>();

        Set<String> codes = MainApplication.emojiList.keySet();
        Iterator<String> it = codes.iterator();
        while(it.hasNext()){
            emojiCodes.add(it.next());
        }
        Collections.sort(emojiCodes, new Comparator(){
            @Override
            public int compare(Object lhs, Object rhs) {
                int index1 = Integer.parseInt(((String)lhs).substring(7, ((String)lhs).indexOf("@")));
                int index2 = Integer.parseInt(((String)rhs).substring(7, ((String)rhs).indexOf("@")));
                return index1 - index2;
            }
        });
    }

    // 初始化会话内容
    private void initData() {
        // Sets up the conversation from the Intent. Forwarded or shared content is read first for
        // sendPendingMedia. Then one source applies: a stored conversation when uid is above 0, a
        // network group passed as "data" when from is "img_person_group", or a new conversation
        // from selected contacts. The title, more-grid items, unread bar, saved draft and message
        // mode follow.
        selfId = MainApplication.contactId;
        Intent intent = getIntent();
        chatUid = intent.getIntExtra("uid", 0);
        unreadCount = intent.getIntExtra("read", 0);
        String stringExtra = intent.getStringExtra("from");
        isStick = intent.getBooleanExtra("isStick", false);
        isDisturbing = intent.getBooleanExtra("isDisturbing", false);
        isTranspond = intent.getBooleanExtra("isTranspond", false);
        leaveMsg = intent.getStringExtra("leaveMsg");
        if (isTranspond) {
            sendType = intent.getIntExtra("sendType", 0);
            if (sendType != 2 && sendType != 12) {
                if (sendType == 0) {
                    content = intent.getStringExtra("content");
                } else {
                    mFileSendInfo = (FileSendInfo) intent.getSerializableExtra("fileInfo");
                }
            } else {
                imgPath = intent.getStringExtra("imgPath");
            }
        } else {
            // Otherwise shared content arrives as one photoUri or, when isOneFile is false, a list
            // of them. isOneFile defaults to true.
            isOneFile = intent.getBooleanExtra("isOneFile", true);
            if (isOneFile) {
                photoUri = (Uri) intent.getParcelableExtra("shareUri");
            } else {
                returnList = intent.getParcelableArrayListExtra("shareUris");
            }
        }
        if (chatUid > 0) {
            TranObject object = chatDao.getTranObject(chatUid);
            conversationId = object.getConversationId();
            chatType = object.getIsNetGroup();
            // A chatType of 0 means a contact conversation with prefixed recipient ids. Any
            // other value treats conversationId as a numeric group id.
            if (chatType == 0) {
                String[] ids = object.getRecipientIds();
                int length = ids.length;
                int index = 0;
                // Looks for any "1_" entry: ["3_5", "1_9"] stops at index 1 with containsGroup 1,
                // and the ids are expanded through chatDao.
                int containsGroup;
                // 判断成员中是否包含群组
                while (true) {
                    if (index >= length) {
                        containsGroup = 0;
                        break;
                    }
                    if (ids[index].startsWith("1_")) {
                        containsGroup = 1;
                        break;
                    }
                    index++;
                }
                if (containsGroup != 0) {
                    recipientIds = chatDao.expandRecipientIds(object.getRecipientIds(), selfId);
                    // nameType 2 keeps the stored name; any other value rebuilds it from the
                    // members.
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
                // A '_' in conversationId marks a two-person conversation, whose id is built from
                // the two member ids as in the new-conversation branch below.
                if (conversationId.contains("_")) {
                    memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_one_member_selector);
                    isSingleChat = true;
                } else {
                    memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_member_selector);
                    isSingleChat = false;
                }
                // 成员有变化时更新会话
                ArrayList<SelectedContact> list = chatDao.getSelectedContacts(recipientIds);
                // Fewer resolvable contacts than ids means the membership changed, so the ids and,
                // unless the name is kept, the name are rebuilt and stored.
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
                // For a group, conversationId is the numeric group id and recipients are all
                // members but this user, each prefixed "4_". This user must be in the member list,
                // since indexOf would give -1 and remove(-1) would throw.
                groupId = Long.valueOf(conversationId);
                ArrayList list = netGroupDao.getMemberIds(groupId);
                list.remove(list.indexOf(Long.valueOf(selfId)));
                int size = list.size();
                String[] ids = new String[size];
                for (int i = 0; i < size; i++) {
                    ids[i] = "4_" + list.get(i);
                }
                recipientIds = ids;
                netGroup = netGroupDao.getGroup(groupId);
                memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_member_selector);
            }
            chatName = object.getName();
            managerId = object.getManagerId();
        } else if ("img_person_group".equals(stringExtra)) {
            memberIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_member_selector);
            netGroup = (NetGroup) getIntent().getSerializableExtra("data");
            ArrayList list = netGroupDao.getMemberIds(netGroup.groupId);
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
            object.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
            object.setIsNetGroup(1);
            // After insertNetGroupChat the object's id becomes chatUid, and the group's stick and
            // disturb flags come from its recent entry.
            isNewConversation = chatDao.insertNetGroupChat(object);
            managerId = object.getManagerId();
            chatName = object.getName();
            chatUid = object.getId();
            chatType = 1;
            groupId = netGroup.groupId;
            Recent recent = chatDao.queryRecent(chatUid);
            isStick = recent.isStick();
            isDisturbing = recent.isDisturbing();
        } else {
            ArrayList serializableExtra = (ArrayList) getIntent().getSerializableExtra(DefaultResources.SELECTED_CONTACTS);
            expandRecipients(serializableExtra);
            recipientIds = buildRecipientIds(serializableExtra);
            // No usable recipient ids closes the screen with a toast.
            if (recipientIds == null) {
                Toast.makeText(this, "\u6ca1\u6709\u53ef\u7528\u7684\u8054\u7cfb\u4eba", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            TranObject object = new TranObject();
            object.setRecipientIds(recipientIds);
            object.setType(0);
            object.setNameType(1);
            object.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
            // Two ids form a two-person conversation id, smaller first: "3_17" and "3_5" give
            // "5_17". An existing conversation with that id is reused.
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
                // More recipients always create a new conversation.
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
        ChatTargetUtil.cancelNotification(app, chatUid);
        app.setChatUid(chatUid);
        if (StringUtil.isEmpty(chatName)) {
            chatName = app.getUserName();
        }
        titleText.setText(chatName);
        // Two-person contact conversations get the single-chat items for the more grid, all others
        // the full list.
        if (recipientIds != null && conversationId.contains("_") && chatType != 1) {
            moreItems = app.getSignleList();
        } else {
            moreItems = app.getMoreList();
        }
        // The jump-to-new-messages bar appears only from 10 unread messages upward.
        if (unreadCount < 10) {
            newMsgLayout.setVisibility(View.GONE);
        } else {
            newMsgLayout.setVisibility(View.VISIBLE);
            newMsgCountText.setText(unreadCount + "\u6761\u65b0\u6d88\u606f");
        }
        // 从数据库导入草稿内容
        draftText = chatDao.queryDraft(chatUid);
        if (StringUtil.isNotEmpty(draftText)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(draftText);
            inputEditText.setText(EmojiLoader.replaceEmojis(context, builder, draftText));
            inputEditText.setSelection(inputEditText.getText().length());
            sendButton.setVisibility(View.VISIBLE);
            addIcon.setVisibility(View.GONE);
        }
        // disturbStates keeps the option checkbox per conversation. With no entry, the box and
        // model keep their prior values. 0 means unchecked and anything else means checked.
        Integer integer = disturbStates.get(conversationId);
        if (integer != null) {
            if (integer.intValue() == 0) {
                disturbCheck.setChecked(false);
                model = 0;
            } else {
                disturbCheck.setChecked(true);
                model = 1;
            }
        }
    }

    // 初始化网络连接与请求对象
    private void initRequests() {
        // Hooks this screen to the shared socket and prepares the request templates every send
        // reuses and overwrites: text (cmd 264) and media (cmd 311) for contact chats, and group
        // messages (cmd 314). The contact templates take conversationId, so initData must run
        // first; onDestroy removes the listener.
        socketClient = WebSocketManager.getInstance();
        socketClient.addListener(this);
        chatBuilder = new ChatTargetUtil(chatDao, this, app);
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
        // disturbCheck, titleText, backIcon, memberIcon, phoneCallIcon and uiHandler are
        // not looked up in this method, so they must already be assigned before it runs.
        sendButton = (Button) findViewById(com.melbevex.ipioffice.R.id.chat_send);
        sendButton.setOnClickListener(this);
        inputEditText = (MyEditText) findViewById(com.melbevex.ipioffice.R.id.chat_editmessage);
        inputEditText.setOnClickListener(this);
        inputEditText.requestFocus();
        disturbCheck.setOnClickListener(this);
        titleText.setFocusableInTouchMode(true);
        titleText.setFocusable(true);
        newMsgLayout = (RelativeLayout) findViewById(com.melbevex.ipioffice.R.id.layout_new_msg);
        newMsgLayout.setOnClickListener(this);
        newMsgCountText = (TextView) findViewById(com.melbevex.ipioffice.R.id.tv_new_msg_count);
        messageList = (ListView) findViewById(com.melbevex.ipioffice.R.id.chat_list);
        messageList.setOnItemClickListener(deleteItemClickListener);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 正在播放的语音滑出屏幕时停止播放
                if (MsgChatActivity.this.mediaPlayer != null && MsgChatActivity.this.mediaPlayer.isPlaying()
                        && (MsgChatActivity.this.playingIndex < firstVisibleItem
                        || MsgChatActivity.this.playingIndex > firstVisibleItem + visibleItemCount - 1)) {
                    // Stops a playing video once its row leaves the visible range; with row 10 at
                    // the top and 8 rows visible, the range is 10 to 17.
                    MsgChatActivity.this.stopVideoPlayback();
                }
                MsgChatActivity.lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
                MsgChatActivity.activeChatCount = firstVisibleItem;
                // 滑到第一条未读消息时插入分隔提示
                if (MsgChatActivity.this.chatList != null && MsgChatActivity.this.newMsgLayout.getVisibility() == View.VISIBLE
                        && MsgChatActivity.this.chatList.size() - firstVisibleItem == MsgChatActivity.this.unreadCount) {
                    // When the rows from the top to the end equal unreadCount, the top row is the
                    // first unread message, e.g. 30 messages, 5 unread, row 25 at the top. A
                    // divider of type -3 goes above it and the bar is hidden, so this happens
                    // once.
                    Chat chat = new Chat();
                    chat.setContent("\u4ee5\u4e0b\u4e3a\u65b0\u6d88\u606f");
                    chat.setType(-3);
                    chat.setDate(((Chat) MsgChatActivity.this.chatList.get(firstVisibleItem)).getDate());
                    MsgChatActivity.this.chatList.add(firstVisibleItem, chat);
                    MsgChatActivity.this.chatAdapter.notifyDataSetChanged();
                    MsgChatActivity.this.newMsgLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑到顶部时加载更早的聊天记录
                if (scrollState == 0 && MsgChatActivity.this.messageList.getFirstVisiblePosition() == 0
                        && !MsgChatActivity.this.noMoreHistory) {
                    // At rest (state 0) on the top row, the next older page is queried from the
                    // current list size and put in front; selecting list.size() keeps the former
                    // top message in view. A page under 20 sets noMoreHistory, which stops further
                    // loading.
                    View pulldownView = LayoutInflater.from(MsgChatActivity.this.context)
                            .inflate(com.melbevex.ipioffice.R.layout.view_pulldown, null, true);
                    MsgChatActivity.this.refreshView.addView(pulldownView, 0);
                    if (MsgChatActivity.this.chatList != null) {
                        MsgChatActivity.this.loadedCount = MsgChatActivity.this.chatList.size();
                    } else {
                        MsgChatActivity.this.loadedCount = MsgChatActivity.this.loadedCount + MsgChatActivity.this.pageSize;
                    }
                    List<Chat> list = MsgChatActivity.this.chatDao.queryChats(MsgChatActivity.this.chatUid,
                            MsgChatActivity.this.loadedCount);
                    MsgChatActivity.this.refreshView.removeView(pulldownView);
                    if (!list.isEmpty()) {
                        if (list.size() < 20) {
                            MsgChatActivity.this.noMoreHistory = true;
                        }
                        MsgChatActivity.this.chatList.addAll(0, list);
                        MsgChatActivity.this.chatAdapter.notifyDataSetChanged();
                        MsgChatActivity.this.messageList.setSelection(list.size());
                    }
                }
            }
        });
        refreshView = (RefreshableView) findViewById(com.melbevex.ipioffice.R.id.refreshableView);
        refreshView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull refresh finishes at once; older history is loaded by the scroll
                // listener instead.
                MsgChatActivity.this.refreshView.finishRefreshing();
            }
        }, com.melbevex.ipioffice.R.id.refreshableView);
        refreshView.setOnTouchListener(new RefreshableView.OnTouchEventListener() {
            @Override
            public void onTouch(MotionEvent event) {
                switch (event.getAction()) {
                    // While ignoreTouch is set, a down press does not collapse the panels, and the
                    // next up press clears the flag.
                    case MotionEvent.ACTION_DOWN:
                        // 按下时收起更多面板和键盘
                        if (!MsgChatActivity.this.ignoreTouch) {
                            MsgChatActivity.this.moreGrid.setVisibility(View.GONE);
                            MsgChatActivity.this.addIcon.setImageResource(com.melbevex.ipioffice.R.drawable.chat_iv_add_up);
                            MsgChatActivity.this.hideSoftKeyboard();
                            MsgChatActivity.this.hideMorePanel();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (MsgChatActivity.this.ignoreTouch) {
                            MsgChatActivity.this.ignoreTouch = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        backIcon.setOnClickListener(this);
        memberIcon.setOnClickListener(this);
        phoneCallIcon.setOnClickListener(this);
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
        addIcon.setOnFocusChangeListener(inputFocusListener);
        emojiIcon = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_emoji);
        emojiIcon.setOnClickListener(this);
        emojiLayout = (LinearLayout) findViewById(com.melbevex.ipioffice.R.id.emoji_layout);
        emojiPager = (ViewPager) findViewById(com.melbevex.ipioffice.R.id.vp_emoji);
        pageIndicator = (CirclePageIndicator) findViewById(com.melbevex.ipioffice.R.id.emoji_indicator);
        // The emoji pager is built one second later, posted on uiHandler.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MsgChatActivity.this.initEmojiList();
                MsgChatActivity.this.setupViewPager();
            }
        }, 1000L);
        // 按住说话时的弹窗
        View view = getLayoutInflater().inflate(com.melbevex.ipioffice.R.layout.chat_talk_popup, null);
        radioTipText = (TextView) view.findViewById(com.melbevex.ipioffice.R.id.tv_talk_tip);
        addButtonImage = (ImageView) view.findViewById(com.melbevex.ipioffice.R.id.iv_volume);
        emojiButtonImage = (ImageView) view.findViewById(com.melbevex.ipioffice.R.id.chat_talk_warn);
        // The talk popup is 155 dp square.
        popupWindow = new PopupWindow(view, DensityUtil.dpToPx(context, 155.0F), DensityUtil.dpToPx(context, 155.0F));
        audioLevelMeter = new AudioHelper();
        moreGrid = (GridView) findViewById(com.melbevex.ipioffice.R.id.gv_msg_more);
        grayView = findViewById(com.melbevex.ipioffice.R.id.view_gray);
        bottomBar = (RelativeLayout) findViewById(com.melbevex.ipioffice.R.id.rl_chat_bottom);
        // 语音转文字界面
        audioInputLayout = (RelativeLayout) findViewById(com.melbevex.ipioffice.R.id.rl_audio_to_text);
        audioInputLayout.setVisibility(View.GONE);
        audioEditIcon = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_hide_audio);
        audioEditIcon.setOnClickListener(this);
        audioIcon = (ImageView) findViewById(com.melbevex.ipioffice.R.id.iv_audio);
        audioIcon.setOnTouchListener(audioTouchListener);
        audioTipText = (TextView) findViewById(com.melbevex.ipioffice.R.id.tv_audio_tip);
        audioTimeText = (TextView) findViewById(com.melbevex.ipioffice.R.id.tv_send_audio_text);
        audioTimeText.setOnClickListener(this);
        audioStatusText = (TextView) findViewById(com.melbevex.ipioffice.R.id.tv_clean);
        audioStatusText.setOnClickListener(this);
        audioNoteEdit = (EditText) findViewById(com.melbevex.ipioffice.R.id.et_result);
        audioNoteEdit.setOnClickListener(this);
        audioNoteEdit.requestFocus();
        audioNoteEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });
        initSpeechRecognizer();
        bottomDeleteLayout = (RelativeLayout) findViewById(com.melbevex.ipioffice.R.id.rl_bottom_delete);
        bottomDeleteLayout.setOnClickListener(this);
    }

    // 初始化聊天记录列表和更多界面的列表
    private void initChatList() {
        // Creates the working lists, loads the newest messages for chatUid (loadedCount is 0 here)
        // scrolled to the end, and fills the more grid from the moreItems initData chose.
        mediaReqs = new ArrayList<>();
        groupChatReqList = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        filteredContacts = new ArrayList<>();
        filteredChats = new ArrayList<>();
        selectedChats = new ArrayList<>();
        chatList = chatDao.queryChats(chatUid, loadedCount);
        chatAdapter = new MsgChatAdapter(context, chatList, app, chatDao, false);
        chatAdapter.setOnMsgChatAdapterClickListener(this);
        messageList.setAdapter(chatAdapter);
        messageList.setSelection(chatAdapter.getCount() - 1);
        MsgMoreAdapter adapter = new MsgMoreAdapter(context, moreItems);
        moreGrid.setAdapter(adapter);
        moreGrid.setOnItemClickListener(this);
    }

    private void setupViewPager() {
        ArrayList<View> emojiViews = new ArrayList<View>();
        for (int i = 0; i < getPageCount(); i++) {
            emojiViews.add(createEmojiPage(i));
        }
        ViewPageAdapter pagerAdapter = new ViewPageAdapter(emojiViews);
        emojiPager.setAdapter(pagerAdapter);
        emojiPager.setCurrentItem(0);
        pageIndicator.setViewPager(emojiPager);
    }

    // 20 emojis per page
    private int getPageCount() {
        // With 45 codes, 45 % 20 is 5, so 45 / 20 + 1 = 3 pages.
        int i = emojiCodes.size();
        if (i % 20 == 0) {
            return i / 20;
        }
        return i / 20 + 1;
    }

    private void deleteBeforeCursor() {
        // Backspace for the emoji keyboard. With no selection it removes a whole 14-character
        // emoji code ending at the cursor, otherwise one character; with a selection it removes
        // the selection. Empty text or a cursor at 0 does nothing.
        if (inputEditText.getText().length() == 0) {
            return;
        }
        int selectionEnd = Selection.getSelectionEnd(inputEditText.getText());
        int selectionStart = Selection.getSelectionStart(inputEditText.getText());
        if (selectionEnd <= 0) {
            return;
        }
        if (selectionEnd == selectionStart) {
            if (endsWithEmojiTag(selectionEnd)) {
                inputEditText.getText().delete(selectionEnd - ".0emoji001@2x.".length(), selectionEnd);
            } else {
                inputEditText.getText().delete(selectionEnd - 1, selectionEnd);
            }
        } else {
            inputEditText.getText().delete(selectionStart, selectionEnd);
        }
    }

    private int getOtherRecipientId() {
        // Returns the first recipient other than this user after removing "3_", parsed as Integer;
        // used as the callee for voice and video calls.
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

    private void sendImage() {
        // Prepares one picture per call as its own request, shows it in the list and queues the
        // request in mediaReqs or groupChatReqList; the caller sends the queue afterwards with
        // resendAllPending. A picture that cannot be decoded is neither shown nor queued.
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

            int rotation = AvatarUtil.readPictureDegree(currentFilePath);
            Bitmap bitmap = AvatarUtil.decodeBitmap(currentFilePath, 480, 800);
            if (bitmap != null) {
                imReq.setContent(AvatarUtil.compressBitmap(AvatarUtil.rotateBitmap(rotation, bitmap), 70));
                imReq.setImgType("jpg");
                imReq.setModel(model);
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
            groupImReq.setSendTime(StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));

            int rotation = AvatarUtil.readPictureDegree(currentFilePath);
            Bitmap bitmap = AvatarUtil.decodeBitmap(currentFilePath, 480, 800);
            if (bitmap != null) {
                groupImReq.setContent(AvatarUtil.compressBitmap(AvatarUtil.rotateBitmap(rotation, bitmap), 70));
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

    private void resendAllPending() {
        // Sends every queued picture request for the current chat type; onActivityResult clears
        // both queues before filling them, so each selection's batch goes out once.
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
        // content must be set by the caller. Whitespace-only text is refused with a toast. A
        // contact chat sends sendImReq as JSON text, a group sends groupChatReq as a binary frame
        // with the text as GBK bytes. Afterwards the input, content and atMentionText are cleared.
        if (TextUtils.isEmpty(content.trim())) {
            Toast.makeText(this, "不能发送空白消息", Toast.LENGTH_LONG).show();
            sendButton.setEnabled(true);
        } else {
            int sequence = SeqGenerator.getInstance().nextSeq();
            String messageId = selfId + "_" + sequence + "_" + System.currentTimeMillis();
            if (chatType == 0) {
                sendImReq.setToken(0);
                sendImReq.setSeq(sequence);
                sendImReq.setContent(content);
                sendImReq.setRecipientIds(recipientIds);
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
            inputEditText.setText("");
            sendButton.setEnabled(true);
            content = null;
            atMentionText = "";
        }
    }

    //重新发送消息
    private void resendMessage() {
        // Resends chatList[currentDownloadIndex] with a new seq but its original msgId, caching
        // the chat under the new seq so the reply updates it. Voice content is split back into
        // duration and path and pictures rebuilt from the stored path; an undecodable picture
        // returns without sending. The chat then takes the new seq and status 0, and the index
        // returns to -1.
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
                sendButton.setEnabled(true);
                content = null;
                MessageCache.getInstance().put(sendImReq.getSeq(), selectedChat);
                socketClient.sendText(json);
            } else {
                mediaReq.setToken(0);
                mediaReq.setSeq(sequence);
                mediaReq.setManagerId((int) managerId);
                mediaReq.setRecipientIds(recipientIds);
                if (selectedChat.getType() == 3 || selectedChat.getType() == 9 || selectedChat.getType() == 8) {
                    try {
                        mediaReq.setContent(selectedChat.getContent().getBytes("GBK"));
                    } catch (UnsupportedEncodingException ignored) {
                    }
                } else if (selectedChat.getType() == 1) {
                    String[] splitResult = splitPath(selectedChat.getContent());
                    mediaReq.setContent(CacheDirUtil.getInstance().readBytes(splitResult[1]));
                    mediaReq.setSecond(Short.valueOf(splitResult[0]));
                } else if (selectedChat.getType() == 2) {
                    int rotation = AvatarUtil.readPictureDegree(selectedChat.getContent());
                    Bitmap bitmap = AvatarUtil.decodeBitmap(selectedChat.getContent(), 480, 800);
                    if (bitmap == null) {
                        return;
                    }
                    byte[] imageBytes = AvatarUtil.compressBitmap(AvatarUtil.rotateBitmap(rotation, bitmap), 70);
                    mediaReq.setContent(imageBytes);
                    mediaReq.setImgType("jpg");
                }
                mediaReq.setType((byte) selectedChat.getType());
                mediaReq.setModel(model);
                mediaReq.setMsgId(selectedChat.getMsgId());
                sendButton.setEnabled(true);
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
                groupMsg.setContent(CacheDirUtil.getInstance().readBytes(splitResult[1]));
                groupMsg.setSecond(Short.valueOf(splitResult[0]));
            } else if (messageType == 2) {
                int rotation = AvatarUtil.readPictureDegree(selectedChat.getContent());
                Bitmap bitmap = AvatarUtil.decodeBitmap(selectedChat.getContent(), 480, 800);
                if (bitmap == null) {
                    return;
                }
                groupMsg.setContent(AvatarUtil.compressBitmap(AvatarUtil.rotateBitmap(rotation, bitmap), 70));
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
        selectedChat.setSeq(sequence);
        selectedChat.setStatus(0);
        chatAdapter.notifyDataSetChanged();
        currentDownloadIndex = -1;
    }

    //根据消息ID（messageId）查找聊天消息
    public Chat findChatByMsgId(String messageId) {
        // Linear search over the loaded chats; messageId must be non-null.
        for (int i = 0; i < chatList.size(); i++) {
            if (messageId.equals(chatList.get(i).getMsgId())) {
                return chatList.get(i);
            }
        }

        return null;
    }

    @Override
    public void resetVideoViews() {
        // Restores the play overlays on the playing video's row and hands a msgMode 1 message to
        // handleFlashMessage.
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
        // Handles socket replies by type. 999 and 1000 end the first load, and 1000 also replays a
        // pending send. 33061 and 33059 answer media (cmd 293) and file (cmd 291) announcements,
        // assigning the sourceId and, for media, starting the upload. 292 tells this side to
        // download through the file server, and 33097 confirms a revoke.
        LogUtil.info("add by wangxiao", "响应请求" + type);

        if (type == 999) {
            sendButton.setEnabled(true);
            isFirstLoad = false;
        } else if (type == 1000) {
            // On type 1000, pending work runs only during the first load. -999 suppresses it, an
            // index within chatList resends that chat, and anything else replays the send type at
            // lastPosition.
            if (isFirstLoad && currentDownloadIndex != -999) {
                if (currentDownloadIndex >= 0 && currentDownloadIndex < chatList.size()) {
                    resendMessage();
                } else {
                    onSendTypeSelected(lastPosition);
                }
            }
            isFirstLoad = false;
            app.setManualOffline(false);
        } else if (type == 33061) {
            // The cached chat is the one onMessageSent stored under the request's seq; an unknown
            // seq does nothing.
            SmallVideoRsp videoRsp = (SmallVideoRsp) object;
            final Chat chatMsg = (Chat) MessageCache.getInstance().getMessage(videoRsp.getSeq());
            LogUtil.debug(TAG, "收到sourceId = " + videoRsp.getSourceid() + "  videoChat" + chatMsg);
            if (chatMsg != null) {
                // Accepted: the chat is marked sent, the server's sourceId is stored on its file,
                // and the upload to the file server starts with a notice typed by the chat type.
                if (1 == videoRsp.getResult()) {
                    chatMsg.setStatus(1);
                    chatDao.updateChat(chatMsg);
                    final FileSendInfo fileInfo = chatMsg.getFile();
                    fileDao.updateSourceId(fileInfo._id, videoRsp.getSourceid());
                    fileInfo.sourceId = videoRsp.getSourceid();
                    startFileTransfer(fileInfo.sourceId, app.getFileServerIp(),
                            app.getFileServerPort(), new ChatNetClient.ConnectionCallback() {
                                @Override
                                public void onConnected(ChatNetClient client) {
                                    sendUploadHandshake(client, buildFileTransactionNotice(fileInfo, chatMsg.getType(), false));
                                }

                                @Override
                                public void onConnectFailed() {
                                    showShortToast("连不上服务器,文件发送失败!");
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
            // The server asks for a download through the file server: the sender's address is
            // cleared, and a connection opens unless one exists or the file was rejected or
            // cancelled (optType 2 or 3).
            final FileServerTransmissionReq fileReq = (FileServerTransmissionReq) object;

            LogUtil.debug(TAG, "服务端通知走文件服务器下载文件");
            final long sourceId = fileReq.getSourceid();
            final FileSendInfo fileInfo = findFileSendInfo(sourceId);
            // 文件下载
            fileInfo.serverInfo = "";
            fileDao.updateServerInfo("", sourceId);
            if (!connectionPool.containsKey(sourceId) && fileInfo.optType != 2 && fileInfo.optType != 3) {
                startFileTransfer(sourceId, app.getFileServerIp(), app.getFileServerPort(), new ChatNetClient.ConnectionCallback() {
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
            FileTransmissionRsp rsp = (FileTransmissionRsp) object;
            LogUtil.debug(TAG, "<--------------服务端响应文件传输请求---------------->");
            // opttype 0 answers this side's send: result 1 stores the sourceId and runs
            // startTimeoutCheck, which acts only for continued uploads; anything else marks the
            // chat failed.
            if (rsp.getOpttype() == 0) {
                LogUtil.debug(TAG, "服务端响应文件传输请求:" + rsp.getResult());
                Chat chatMsg = (Chat) MessageCache.getInstance().getMessage(rsp.getSeq());
                if (1 == rsp.getResult()) {
                    if (chatMsg != null) {
                        chatMsg.setStatus(1);
                        chatDao.updateChat(chatMsg);
                        fileDao.updateSourceId(chatMsg.getFile()._id, rsp.getSourceid());
                        chatMsg.getFile().sourceId = rsp.getSourceid();
                    }
                    startTimeoutCheck(rsp.getSourceid());
                } else {
                    if (chatMsg != null) {
                        chatMsg.setStatus(-1);
                        chatDao.updateChat(chatMsg);
                        fileDao.updateSourceId(chatMsg.getFile()._id, rsp.getSourceid());
                    }
                    showShortToast("上传失败");
                }
                chatAdapter.notifyDataSetChanged();
            } else if (rsp.getOpttype() == 1) {
                if (1 == rsp.getResult()) {
                    startTimeoutCheck(rsp.getSourceid());
                } else if (2 == rsp.getResult()) {
                    markOperated(rsp.getSourceid());
                } else {
                    showShortToast("下载失败");
                    Chat chat = findChatBySourceId(rsp.getSourceid());
                    pauseDownload(chat.getFile());
                    if (chat.getType() == 7 || chat.getType() == 12) {
                        showReceiveFailure(rsp.getSourceid(), 2);
                    } else if (chat.getType() == -1) {
                        showReceiveFailure(rsp.getSourceid(), 1);
                    }
                }

            }
        } else if (type == 33097) { //修改聊天框的内容
            // A confirmed revoke replaces the message text and sets type -4; when it was the
            // conversation's last message, the stored last content is updated and
            // action_update_msg_list is sent.
            if (((Response) object).getResult() == 1) {
                int i = chatDao.getUidByConversationId(conversationId);
                chatDao.updateMessageContent(i, "您撤回了一条消息", recallMsgId);
                Chat chat = findChatByMsgId(recallMsgId);
                chat.setContent("您撤回了一条消息");
                chat.setType(-4);
                chatAdapter.notifyDataSetChanged();
                if (chatDao.getLastMsg(i).getMsgId().equals(recallMsgId)) {
                    chatDao.updateLastContent(i, "您撤回了一条消息");
                    sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
                }
            }
        }
    }

    public void updateFileProgress(long sourceId, int value) {
        // Value 0 means an upload completed: progress 100 is posted as message 5, the connection
        // and task are dropped, uploadState 3 is stored and video, server-routed file and
        // original-picture chats (7, 10, 12) send their message. Any other value counts a failure:
        // the first three are counted and the calling thread sleeps 3 s; the fourth calls
        // resumeOrDownloadFile.
        Chat chat = findChatBySourceId(sourceId);
        FileSendInfo fileInfo = null;
        if (null != chat) {
            fileInfo = chat.getFile();
        } else {
            fileInfo = fileDao.getFileSendInfo(sourceId);
        }
        //上传完成
        if (value == 0) {
            Message msg = Message.obtain(uiHandler);
            Bundle bundle = new Bundle();
            bundle.putLong("sourceId", sourceId);
            bundle.putInt("progress", 100);
            bundle.putBoolean("isComming", false);
            msg.what = 5;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);

            closeFileManager(sourceId);
            uploadTaskMap.remove(sourceId);

            fileDao.updateUploadState(Short.valueOf("3"), sourceId);
            if (null != chat) {
                fileInfo.uploadState = 3;
                if (chat.getType() == 7 || chat.getType() == 10 || chat.getType() == 12) {
                    sendMediaMessage(chat);
                }
            }
        } else {//上传失败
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
                    LogUtil.e(TAG, "Thread.sleep失败");
                }
            }
        }
    }

    @Override
	public void onChatClick(final Chat chat) {
		// Opens the read-status screen with every other member's id, then on a DelayUtil task
		// removes the ids in the message's read record and, if any remain and the network is
		// usable, sends a read request (cmd 315, type 0) for them. Each record entry is parsed up
		// to its first '_', so "5_..." stands for user 5.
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
					String msg = chatDao.getReadContactIds(chatUid, chat.getMsgId());

					if (StringUtil.isNotEmpty(msg)) {
						if (!msg.contains(",")) {
							long uid = Long.parseLong(msg.split("_")[0]);
							if (recipients.contains(uid)) {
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
					// checkNetworkAvailable(false) fails.
					if (strArray.length != 0
							&& MsgChatActivity.this.checkNetworkAvailable(false)) {
						int seq = SeqGenerator.getInstance().nextSeq();

						MsgReadedReq readReq = new MsgReadedReq();
						readReq.setCmd(315);
						readReq.setSeq(seq);
						readReq.setToken(0);
						readReq.setRecipientIds(strArray);
						readReq.setSendId(String.valueOf(chat.getCid()));
						readReq.setMsgId(chat.getMsgId());
						readReq.setIsReaded(1);
						readReq.setType(0);
						readReq.setConversationId(conversationId);
						readReq.setGrouptype(chatType);

						socketClient.sendText(new Gson().toJson(readReq));
					}
				}
			});
		} else {
			// With no other members only a toast is shown.
			Toast.makeText(context, "\u6ca1\u6709\u9700\u8981\u67e5\u770b\u7684\u4eba\u5458", Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public void onCancelFile(Chat chat, View view) {
        // Rejects an incoming file: cancels the accept timeout, shows the rejected row, sends a
        // cmd 291 request with opttype 2 and stores optType 2, after which handshake replies and
        // block requests for this file are ignored.
        if (-1 == NetworkUtil.getNetworkType(this)) {
            showShortToast("\u7f51\u7edc\u672a\u6253\u5f00");
            return;
        }

        FileSendInfo file = chat.getFile();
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
        file.optType = 2;
        fileDao.updateOptType((short) 2, file.sourceId);
    }

    /**
     * 取消后继续发送或接收
     * @param chat 文件消息
     * @param view 消息视图
     * @param type 1 发送, 2 接收
     */
	@Override
	public void onContinueTransfer(Chat chat, View view, int type) {
		// Continues a stopped transfer. type 1 resends this side's file: with a known receiver
		// address, a fresh cmd 291 request (opttype 0) with the same sourceId goes out, the file
		// is marked isContinue and continueFlags set false until the receiver's notify arrives;
		// without one, the upload goes straight to the file server with fromScratch true. type 2
		// resumes a receive from the sender or, without an address, the file server.
		FileSendInfo file = chat.getFile();
		if (-1 == NetworkUtil.getNetworkType(this)) {
			showShortToast("\u7f51\u7edc\u672a\u6253\u5f00");
			return;
		}
		if (type == 1) { //发送
			if (StringUtil.isNotEmpty(file.filePath)) {
				boolean fileExit = FileTypeUtil.fileExists(file.filePath);
				if (!fileExit) {
					showShortToast("\u6587\u4ef6\u5df2\u5220\u9664");
					return;
				}

				// 重新发送取消后点击继续的文件 或者由于网络问题
				// 服务器断开,重新发送
				// 之前就没有上传到文件服务器上
				if (StringUtil.isNotEmpty(file.serverInfo)) {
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
	public void onMsgRead(final MsgReadedReq req, String reciveTime) {

		// req is changed in place. The original sender becomes the only recipient and this user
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

		// The receipt is registered with AckManager under its new seq with count 1, and the
		// message is marked read locally.
		MsgReadStatusReq requestInfo = new MsgReadStatusReq();
		requestInfo.setCount(1);
		requestInfo.setReq(req);
		AckManager.getInstance().put(req.getSeq(), requestInfo);

		// 在消息表中标记当前消息已读
		this.chatDao.markRead(req.getMsgId());

	}

    /**
     * 发送小视频文件
     */
    @Override
    public void sendSmallVideo(File smallVideo,short duration) {
        // Sends a recorded short video: cmd 293 asks the server for an id, and a type 7 message is
        // listed with sourceId 0 until response 33061 supplies one and starts the upload. The
        // value named sourceId here is the message id. The preview name is "preview_" plus the
        // name without extension plus ".jpg".
        if (!canUpdate) {
            canUpdate = true;
        }
        chatEmpty = false;
        int seq = SeqGenerator.getInstance().nextSeq();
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
        messageList.setSelection(chatAdapter.getCount() - 1);
    }

    @Override
    public void handleFileMessage(Object obj) {

		// Dispatches file-protocol messages from transfer connections by cmd: 32869 answers an
		// upload notice, 32872 a download, 102 asks this receiver to confirm completion, 32870
		// answers this sender's completion check, and 103 brings a block request for a download.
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
                    // Success, unless the file was rejected or cancelled meanwhile.
                    case 0: //操作成功
                        if (file.optType == 2 || file.optType == 3) {
                            LogUtil.debug(TAG, "<-----\u5df2\u7ecf\u53d6\u6d88\u6216\u8005\u62d2\u7edd\u7684\u6587\u4ef6----->");
                            break;
                        }

                        // Only a plain file with no receiver address (no previewName, type not 10)
                        // makes this side send the receiver a cmd 292 notice to fetch it from the
                        // file server; the receiver is the last id other than selfId after
                        // removing "3_".
                        if (!StringUtil.isEmpty(file.serverInfo)
                                || !StringUtil.isEmpty(file.previewName)
                                || chat.getType() == 10) {

                        } else {
                            LogUtil.debug(TAG, "<-----\u901a\u77e5\u5bf9\u65b9\u8d70\u6587\u4ef6\u670d\u52a1\u5668\u8fdb\u884c\u4e0b\u8f7d----->");
                            FileServerTransmissionReq fileReq = new FileServerTransmissionReq(
                                    292,
                                    SeqGenerator.getInstance().nextSeq(), 0);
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
                                uploadTaskMap.remove(resp.getSourceid());
                            }
                            // The upload needs the connection opened for this sourceId; without it
                            // the user is told to retry and, for a server-routed file, it is
                            // stored as a paused send.
                            manager = connectionPool.get(file.sourceId);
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
                            // The upload thread gets the pointers the server returned and is
                            // stored before it starts.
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

                    // Any other result fails the transfer.
                    default: //操作失败
                        showToastOnUiThread("\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
                        finishFileTransfer(file);
                        break;
                }
            }
            break;

            case 32872: {
                final FileDownloadResp downloadResp = (FileDownloadResp) msg;
                // Only failures are handled: the download is paused and the failure shown for the
                // chat type, with the picture pager resetting its progress for original pictures.
                if (downloadResp.getResult() != 0) {
                    showToastOnUiThread("\u670d\u52a1\u5668\u5f02\u5e38\uff0c\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01");
                    chat = findChatBySourceId(downloadResp.getSourceid());
                    pauseDownload(chat.getFile());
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

                // Result 0 confirms the whole file arrived (position at least fileLength), 1 that
                // it did not; the connection closes only after a complete file. The reply reuses
                // the request's seq.
                if (file.position >= file.fileLength) {
                    checkfile.setResult(0);
                } else {
                    checkfile.setResult(1);
                }
                checkfile.setSeq(((FileTransactionFinishReq) msg).getSeq());

                try {
                    connectionPool.get(sourceId)
                            .send(checkfile);
                    if (file.position >= file.fileLength) {
                        closeFileManager(sourceId);
                    }
                } catch (NullPointerException e) {
                    LogUtil.e(TAG, "\u56de\u590d\u4e0b\u8f7d\u5b8c\u6210\u53d1\u9001\u9519\u8bef,fileManagerPool\u4e2d\u6b64\u8fde\u63a5\u5df2\u88ab\u5220\u9664", e);
                } catch (ConnectionClosedException e) {
                    connectionPool.remove(sourceId);
                    LogUtil.e(TAG, "\u56de\u590d\u4e0b\u8f7d\u5b8c\u6210\u53d1\u9001\u9519\u8bef", e);
                } catch (IOException e) {
                    LogUtil.e(TAG, "\u56de\u590d\u4e0b\u8f7d\u5b8c\u6210\u53d1\u9001\u9519\u8bef", e);
                }
                break;

            case 32870:
                sourceId = ((FileTransactionFinishResp) msg).getSourceid();
                chat = findChatBySourceId(sourceId);
                file = chat != null ? chat.getFile() : fileDao.getFileSendInfo(sourceId);

                int result = ((FileTransactionFinishResp) msg).getResult();
                // On success the connection closes, uploadState 3 is stored, media chats send
                // their message and progress 100 is posted. On failure the completion check (cmd
                // 102) is sent again after 3 s, up to three times; the next failure, or a failed
                // send, goes to resumeOrDownloadFile.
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

                    Message uiMsg = Message.obtain(uiHandler);
                    Bundle bundle = new Bundle();
                    bundle.putLong("sourceId", sourceId);
                    bundle.putInt("progress", 100);
                    bundle.putBoolean("isComming", false);
                    uiMsg.what = 5;
                    uiMsg.setData(bundle);
                    uiHandler.sendMessage(uiMsg);
                } else {
                    Integer i = finishRetryCounts.get(sourceId);
                    i = i == null ? 0 : i;

                    if (i >= 3) {
                        resumeOrDownloadFile(file);
                    } else {
                        finishRetryCounts.put(sourceId, ++i);
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e2) {
                            LogUtil.warn(TAG, "Thread.sleep\u5931\u8d25");
                        }
                        FileTransactionFinishReq fileFinishReq = new FileTransactionFinishReq(
                                102);
                        fileFinishReq.setSeq(SeqGenerator.getInstance().nextSeq());
                        fileFinishReq.setSourceid(sourceId);

                        try {
                            connectionPool.get(sourceId)
                                    .send(fileFinishReq);
                        } catch (NullPointerException e) {
                            LogUtil.e(TAG,
                                    "\u53d1\u9001\u6587\u4ef6\u4e0a\u4f20\u5b8c\u6210\u786e\u8ba4\u6d88\u606f\u5931\u8d25,fileManagerPool\u4e2d\u6b64\u8fde\u63a5\u5df2\u88ab\u5220\u9664", e);
                            resumeOrDownloadFile(file);
                        } catch (ConnectionClosedException e) {
                            LogUtil.e(TAG,
                                    "\u53d1\u9001\u6587\u4ef6\u4e0a\u4f20\u5b8c\u6210\u786e\u8ba4\u6d88\u606f\u5931\u8d25", e);
                            resumeOrDownloadFile(file);
                        } catch (IOException e) {
                            LogUtil.e(TAG,
                                    "\u53d1\u9001\u6587\u4ef6\u4e0a\u4f20\u5b8c\u6210\u786e\u8ba4\u6d88\u606f\u5931\u8d25", e);
                            resumeOrDownloadFile(file);
                        }
                    }

                }
                break;

            case 103:

                FileTransactionReq fileReq = (FileTransactionReq) msg;

                // A block request shows the download handshake worked, so the 30 s failure timer
                // from sendDownloadHandshake is cancelled.
                if (pendingTimer != null) {
                    pendingTimer.cancel();
                    pendingTimer = null;
                }

                // A sourceId flagged in cancelledFlags, or a file rejected or cancelled (optType 2
                // or 3), gets no further handling.
                boolean sourceShouldKill = cancelledFlags.containsKey(fileReq.getSourceid())
                        && cancelledFlags.get(fileReq.getSourceid());
                if (!sourceShouldKill) {
                    file = findFileSendInfo(fileReq.getSourceid());

                    if (file.optType == 2 || file.optType == 3) {
                        break;
                    }
                    // The first request for a sourceId creates one FileReceiveTask. Later requests
                    // go to that task's onBlockReceived.
                    if (downloadTaskMap.get(fileReq.getSourceid()) == null) {
                        // The first request also cancels the accept timeout.
                        uiHandler.removeCallbacks(timeoutTasks.remove(fileReq
                                .getSourceid()));
                        ChatNetClient manager = connectionPool.get(file.sourceId);
                        if (manager == null) {
                            showToastOnUiThread("manager==null\uff01");
                        }
                        FileReceiveTask receive = new FileReceiveTask(file, context, uiHandler,
                                downloadTaskMap, manager);

                        // 根据position设置要下载的块号
                        receive.onBlockReceived(fileReq);

                        // onBlockReceived runs before the task starts and before it is stored in
                        // downloadTaskMap.
                        DelayUtil.execute(receive);
                        downloadTaskMap.put((fileReq.getSourceid()), receive);
                    } else {
                        downloadTaskMap.get(fileReq.getSourceid())
                                .onBlockReceived(fileReq);
                    }
                }
                break;

            default:
                break;
        }
    }

	// 大图浏览弹窗
	@Override
	public void onImageClick(String filePath, int size) {
		// Opens the picture pager over all pictures (types 2 and 12), starting at the tapped one,
		// matched by content for 2 and file path for 12; the last match wins. At most 100 are
		// passed: with 150 pictures and position 20 tapped, the 20 before it go and the next 100
		// stay, starting at 0; with position 120, the oldest 50 go and it becomes 70.
		filteredChats.clear();
		int position = 0;
		for (int i = 0; i < chatList.size(); i++) {
			if (chatList.get(i).getType() == 2) {
				filteredChats.add(chatList.get(i));
			} else if (chatList.get(i).getType() == 12) {
				filteredChats.add(chatList.get(i));
			}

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
		// Only while a video is playing: it stops and an AudioPopup opens for filePath, kept in
		// firstOverlayView so the back key can remove it.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			stopVideoPlayback();
			AudioPopup attachmentPopup = new AudioPopup(filePath, context);
			attachmentPopup.setListener(MsgChatActivity.this);
			firstOverlayView = attachmentPopup.createView(inputContainer, type);
		}
	}

	@Override
	public void afterTextChanged(Editable content) {
		// Runs after each edit. Typing '@' or '＠' as the last character of a longer text in a
		// multi-member conversation (no '_' in conversationId) opens the member picker. With a
		// collapsed cursor, a leftover 13-character emoji code before it is deleted, and a
		// deletion that leaves the last mention without its space removes the whole mention. Edits
		// made here run the watchers again.
		String innerContent = content.toString();
		String strAt = "@";
		String strAtCh = "＠";
		if (content.length() > 0) {
			String text = content.toString();
			String charAt = text.substring(text.length() - 1);
			if (strAt.equals(charAt) || strAtCh.equals(charAt)) {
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
			int selectionStart = Selection.getSelectionStart(inputEditText.getText());
			if (position > 0 && position == selectionStart) {
				if (isEmojiTag(position)) {
					// 删除此表情
					int deleteLength = ".0emoji001@2x".length();
					inputEditText.getText().delete(position - deleteLength, position);
				}
				// With atMentionText ",@Ann ,@Bob " and "hi @Ann @Bob" left after deleting the
				// final space, the cursor is at 12 and the piece "@Bob " is 5 long, so characters
				// 8 to 12 go, leaving "hi @Ann ", and atMentionText keeps its first 12 - 5 - 1 = 6
				// characters, ",@Ann ".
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
		// Linear search returning the first chat whose file has this sourceId, or null.
		int size = chatList.size();
		for (int i = 0; i < size; i++) {
			if (chatList.get(i).getFile().sourceId == sourceId) {
				return chatList.get(i);
			}
		}
		return null;
	}

	public void stopVideoPlayback() {
		// Stops and resets the video player to idle, records play state 0 for the last played
		// file, and restores the overlays on its row unless that message was revoked (type -4).
		mediaPlayer.stop();
		mediaPlayer.reset();
		isAudioPressed = false;
		if (playingFile != null) {
			playingFile.playState = 0;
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
		// Cancels this user's own transfer. Except for type 10, a cmd 291 request with opttype 3
		// informs the other side. A send stops its upload thread and closes the connection; a
		// receive without a sender address stops its FileStreamTask, otherwise its FileReceiveTask
		// and connection. The file stores state 5 and cancelType 1, and the UI thread sleeps 300
		// ms before the list refreshes.
		if (-1 == NetworkUtil.getNetworkType(this)) {
			showShortToast("网络未打开,无法取消");
		} else {
			FileSendInfo file = chat.getFile();
			uiHandler.removeCallbacks(timeoutTasks.remove(file.sourceId));
			if (chat.getType() != 10) {
				FileTransmissionReq transmissionReq = new FileTransmissionReq(291, SeqGenerator.getInstance().nextSeq(), 0);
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
					uploadThread.setStopped(true);
				}
				closeFileManager(file.sourceId);
			} else if (file.optType == 1) {
				// 取消下载，需要判断一下地址信息，如果是空的取消的是下载线程的取消方式
				if (StringUtil.isEmpty(file.serverInfo)) {
					FileStreamTask downloadService = downloadServices.get(file.sourceId);
					if (downloadService != null) {
						downloadService.setStopped(true);
						downloadService.stop();
						downloadServices.remove(file.sourceId);
					}
				} else {
					// 否则按照接收线程的处理
					FileReceiveTask downloadThread = downloadTaskMap.get(file.sourceId);
					closeFileManager(file.sourceId);
					if (downloadThread != null) {
						downloadThread.setStopped(true);
						downloadThread.stopTimer();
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
			if (file.optType == 0) {
				file.uploadState = 5;
				fileDao.updateUploadState((short) 5, file.sourceId);
			} else if (file.optType == 1) {
				file.downState = 5;
				fileDao.updateDownState((short) 5, file.sourceId);
			}
			file.cancelType = 1;
			fileDao.updateCancelType(1, file.sourceId);
			DelayUtil.sleep(300L);
			chatAdapter.notifyDataSetChanged();
		}
	}

	// 播放视频
	@SuppressWarnings("deprecation")
	@Override
	public void onVideoPlay(Chat chat, View view, int position) {
		// Plays or fetches a video. Incoming videos, and own videos not yet uploaded (isCome 1,
		// uploadState 0), play from the file directory once downloaded (downState 3) and otherwise
		// start a download if allowed; other own videos play their local copy. Voice playback
		// stops first, and the position and sourceId are recorded as the playing item.
		final FileSendInfo file = chat.getFile();
		if (view != null) {
			String filePath;
			if (chat.getIsCome() == 0 || (chat.getIsCome() == 1 && file.uploadState == 0)) {
				if (file.downState == 3) {
					filePath = StorageUtil.getFileDir(context) + File.separator + file.realFileName;
					if (FileTypeUtil.fileExists(filePath)) {
						SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.sv_video);
						surfaceView.setZOrderOnTop(true);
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
				} else if (checkDownloadable(file)) {
					view.findViewById(R.id.img_video_play).setVisibility(View.GONE);
					view.findViewById(R.id.round_progressbar).setVisibility(View.VISIBLE);
					downloadFile(chat, view);
				}
			} else {
				filePath = StorageUtil.getFileDir(context) + File.separator + file.realFileName;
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
		// Mentions the long-pressed sender: "@name " is appended once, keyboard mode is shown, and
		// ignoreTouch keeps the next list touch from hiding the keyboard.
		ignoreTouch = true;
		inputEditText.requestFocus();
		showKeyboard(inputEditText);
		if (!inputEditText.getText().toString().contains("@" + userName)) {
			inputEditText.setText(inputEditText.getText() + "@" + userName + " ");
		}
		inputEditText.setSelection(inputEditText.getText().length());
		emojiIcon.setVisibility(View.VISIBLE);
		voiceIcon.setVisibility(View.GONE);
		keyboardIcon.setVisibility(View.VISIBLE);
		talkButton.setVisibility(View.GONE);
		moreGrid.setVisibility(View.GONE);
		if (inputEditText.getText().length() > 0) {
			sendButton.setVisibility(View.VISIBLE);
			addIcon.setVisibility(View.GONE);
		}
		hideMorePanel();
	}

	@Override
	public void beforeTextChanged(CharSequence content, int start, int count, int after) {
		// Snapshot for afterTextChanged's insertion-or-deletion test.
		pendingText = content.toString();
	}

	public void showTextInput() {
		// Switches to message selection: the adapter is rebuilt with true and the delete bar
		// replaces the input bar.
		refreshAdapter(true);
		bottomDeleteLayout.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.GONE);
		audioInputLayout.setVisibility(View.GONE);
	}

	// 接收文件
	@Override
	public void onAcceptFile(Chat chat, View view) {
		// Accepting a file uses the direct request path in sendFileRequest after the age, network
		// and storage checks.
		if (checkDownloadable(chat.getFile())) {
			showReceivingState(view);
			sendFileRequest(chat.getFile());
		}
	}

	// 撤回消息
	@Override
	public void onRevoke(String msgId) {
		// Asks the server (cmd 329) to revoke msgId for every recipient, each parsed from the part
		// after '_'. Only one revoke is tracked, in recallMsgId, until response 33097 applies it.
		recallMsgId = msgId;
		MsgBackReq msgBackReq = new MsgBackReq();
		msgBackReq.setCmd(329);
		msgBackReq.setSeq(SeqGenerator.getInstance().nextSeq());
		msgBackReq.setConversationId(conversationId);
		long[] members = new long[recipientIds.length];
		for (int i = 0; i < recipientIds.length; i++) {
			members[i] = Long.valueOf(recipientIds[i].split("_")[1]);
		}
		msgBackReq.setMembers(members);
		msgBackReq.setMsgId(recallMsgId);
		socketClient.sendText(new Gson().toJson(msgBackReq));
	}

	public View findMessageView(String msgId) {
		// Returns the row of the last chat with msgId, with the same position arithmetic as
		// findChatItemView.
		int selfPosition = 0;
		for (int i = 0; i < chatList.size(); i++) {
			if (msgId.equals(chatList.get(i).getMsgId())) {
				selfPosition = i;
			}
		}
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
		// Retries a failed video. Incoming ones download again; outgoing ones with a sourceId
		// reconnect and resend the upload notice as type 7, while ones without a sourceId request
		// an id again with cmd 293, caching the chat under the new seq so response 33061 resumes
		// it.
		if (view != null) {
			view.findViewById(R.id.img_video_load_faile).setVisibility(View.GONE);
			view.findViewById(R.id.round_progressbar).setVisibility(View.VISIBLE);
			if (chat.getIsCome() == 0) {
				downloadFile(chat, view);
			} else {
				final FileSendInfo info = chat.getFile();
				if (info.sourceId != 0) {
					startFileTransfer(info.sourceId, app.getFileServerIp(), app.getFileServerPort(), new ChatNetClient.ConnectionCallback() {
						@Override
						public void onConnectFailed() {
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
					int seq = SeqGenerator.getInstance().nextSeq();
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
		// Downloads the original picture after the usual checks, showing progress and cancel
		// controls on the row.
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
		// Dispatches results by request code: 1 sends a photo as type 2; 103 sends picked
		// pictures, either as original-picture uploads (type 12, announced with cmd 293) or
		// compressed and queued by sendImage, then sent by resendAllPending; 100 sends a location
		// as JSON (type 3); 101 sends files; 104 and 105 send returned content as types 8 and 9;
		// 106 returns edited speech text; 2 and 107 close this screen.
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
						File file = new File(currentFilePath);
						if (file.exists()) {
							seq = SeqGenerator.getInstance().nextSeq();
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
			content = com.alibaba.fastjson.JSONObject.toJSONString(loca);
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
			// Edited speech text either returns to the note box for more dictation (type 0) or is
			// sent as text with the panel reset (type 1).
			if (type == 0) {
				recognizedText = content;
				setDisplayText(content);
				audioNoteEdit.setSelection(audioNoteEdit.getText().length());
			} else if (type == 1) {
				partialSpeechText = "";
				recognizedText = "";
				audioInputLayout.setVisibility(View.VISIBLE);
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
		// -999 marks that no conversation is open.
		app.setInBackground(true);
		app.setChatUid(-999);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handles every click registered with this listener in initViews and onCreate, by view id.
		switch (view.getId()) {
			case R.id.iv_keyboard:
				// 切换为键盘
				inputEditText.setVisibility(View.VISIBLE);
				emojiIcon.setVisibility(View.VISIBLE);
				keyboardIcon.setVisibility(View.GONE);
				voiceIcon.setVisibility(View.VISIBLE);
				talkButton.setVisibility(View.GONE);
				moreGrid.setVisibility(View.GONE);
				if (inputEditText.getText().length() > 0) {
					sendButton.setVisibility(View.VISIBLE);
					addIcon.setVisibility(View.GONE);
				}
				inputEditText.requestFocus();
				showKeyboard(inputEditText);
				hideMorePanel();
				break;
			case R.id.iv_radio:
				// 切换为语音
				inputEditText.setVisibility(View.GONE);
				emojiIcon.setVisibility(View.GONE);
				voiceIcon.setVisibility(View.GONE);
				keyboardIcon.setVisibility(View.VISIBLE);
				talkButton.setVisibility(View.VISIBLE);
				moreGrid.setVisibility(View.GONE);
				sendButton.setVisibility(View.GONE);
				addIcon.setVisibility(View.VISIBLE);
				emojiLayout.setVisibility(View.GONE);
				addIcon.setImageResource(R.drawable.chat_iv_add_up);
				hideSoftKeyboard();
				break;
			case R.id.btn_talk:
				radioTipText.setText(R.string.chat_radio_tip_default);
				break;
			case R.id.chat_send:
				// The send button copies the input into content, which sendTextMessage reads.
				content = inputEditText.getText().toString();
				onSendTypeSelected(0);
				break;
			case R.id.iv_hide_audio:
				bottomBar.setVisibility(View.VISIBLE);
				audioInputLayout.setVisibility(View.GONE);
				break;
			case R.id.back_btn:
			case R.id.rl_back_btn:
				// In delete mode, back leaves it by rebuilding the normal adapter; otherwise the
				// screen closes.
				if (chatAdapter.isDelete()) {
					selectedChats.clear();
					int topIndex = messageList.getFirstVisiblePosition();
					chatAdapter = new MsgChatAdapter(context, chatList, app, chatDao,
							false);
					chatAdapter.setOnMsgChatAdapterClickListener(this);
					messageList.setAdapter(chatAdapter);
					messageList.setSelection(topIndex);
					bottomDeleteLayout.setVisibility(View.GONE);
					audioInputLayout.setVisibility(View.GONE);
					bottomBar.setVisibility(View.VISIBLE);
				} else {
					app.setChatUid(-999);
					hideSoftKeyboard();
					finish();
				}
				break;
			case R.id.tv_send_audio_text:
				partialSpeechText = "";
				recognizedText = "";
				audioInputLayout.setVisibility(View.VISIBLE);
				audioEditIcon.setVisibility(View.VISIBLE);
				audioTipText.setVisibility(View.VISIBLE);
				audioIcon.setImageResource(R.drawable.img_msg_chat_audio);
				audioStatusText.setVisibility(View.GONE);
				audioTimeText.setVisibility(View.GONE);
				content = audioNoteEdit.getText().toString();
				onSendTypeSelected(0);
				audioNoteEdit.setText("");
				audioNoteEdit.setHint("");
				break;
			case R.id.chat_phone_call:
				ArrayList<Long> list = getRecipientIdList();
				if (list.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(context, MsgChatPhoneActivity.class);
					intent.putExtra("ids", list);
					startActivity(intent);
				} else {
					Toast.makeText(context, "没有需要拨打电话的成员", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.chat_member:
				// Turning isRecentEnabled off keeps onPause from rewriting the recent entry while
				// the member screen is open; onResume turns it back on.
				isRecentEnabled = false;
				if (chatType == 0) {
					Intent intent = new Intent(context, ChatMembersActivity.class);
					intent.putExtra("recipientIds", (Serializable) recipientIds);
					intent.putExtra("groupName", chatName);
					intent.putExtra("managerId", managerId);
					intent.putExtra("conversationId", conversationId);
					intent.putExtra("nameType", nameType);
					intent.putExtra("uid", chatUid);
					intent.putExtra("isStick", isStick);
					intent.putExtra("isDisturbing", isDisturbing);
					intent.putExtra("canUpdate", canUpdate);
					startActivityForResult(intent, 107);
				} else {
					Intent intent = new Intent(context, NetGroupMainActivity.class);
					intent.putExtra("img_person_group", netGroup);
					intent.putExtra("uid", chatUid);
					intent.putExtra("isStick", isStick);
					intent.putExtra("isDisturbing", isDisturbing);
					startActivityForResult(intent, 2);
				}
				break;
			case R.id.rl_bottom_delete:
				if (selectedChats.size() == 0) {
					Toast.makeText(context, "请选择消息", Toast.LENGTH_SHORT).show();
				} else {
					final ConfirmDialog confirmDialog = new ConfirmDialog(context, "确定删除消息?", "确定", "取消");
					confirmDialog.show();
					confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							confirmDialog.dismiss();
							// Deleted chats leave the database and the list; the recent entry then
							// shows the new last message, or none.
							for (int i = 0; i < selectedChats.size(); i++) {
								chatDao.deleteChat(selectedChats.get(i));
								chatList.remove(selectedChats.get(i));
							}
							if (chatList.size() >= 1) {
								Chat c = chatList.get(chatList.size() - 1);
								chatAdapter.updateRecent(chatUid, c);
							} else {
								chatAdapter.updateRecent(chatUid, null);
							}
							context.sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
							refreshAdapter(false);
							bottomBar.setVisibility(View.VISIBLE);
							bottomDeleteLayout.setVisibility(View.GONE);
							audioInputLayout.setVisibility(View.GONE);
						}

						@Override
						public void onCancel() {
							confirmDialog.dismiss();
						}
					});
				}
				break;
			case R.id.tv_clean:
				partialSpeechText = "";
				recognizedText = "";
				audioNoteEdit.setText("");
				audioNoteEdit.setHint("");
				audioInputLayout.setVisibility(View.VISIBLE);
				audioEditIcon.setVisibility(View.VISIBLE);
				audioTipText.setVisibility(View.VISIBLE);
				audioStatusText.setVisibility(View.GONE);
				audioTimeText.setVisibility(View.GONE);
				break;
			case R.id.et_result:
				audioNoteEdit.requestFocus();
				if (audioNoteEdit.getText().length() > 0) {
					Intent intent = new Intent();
					intent.putExtra("content", audioNoteEdit.getText().toString());
					intent.setClass(context, AudioTextEditActivity.class);
					startActivityForResult(intent, 106);
				}
				break;
			case R.id.iv_emoji:
				addIcon.setImageResource(R.drawable.chat_iv_add_up);
				keyboardIcon.setVisibility(View.GONE);
				voiceIcon.setVisibility(View.VISIBLE);
				talkButton.setVisibility(View.GONE);
				moreGrid.setVisibility(View.GONE);
				if (!emojiPanelShown) {
					emojiPanelShown = true;
					hideSoftKeyboard();
					if (inputEditText.getText().length() > 0) {
						sendButton.setVisibility(View.VISIBLE);
						addIcon.setVisibility(View.GONE);
					}
					inputEditText.requestFocus();
					showRecordLayout();
				} else {
					emojiPanelShown = false;
					hideMorePanel();
					if (inputEditText.getText().length() > 0) {
						sendButton.setVisibility(View.VISIBLE);
						addIcon.setVisibility(View.GONE);
					}
					inputEditText.requestFocus();
					showKeyboard(inputEditText);
				}
				break;
			case R.id.iv_add:
				hideSoftKeyboard();
				addIcon.setImageResource(R.drawable.chat_iv_add_down);
				moreGrid.setVisibility(View.VISIBLE);
				hideMorePanel();
				break;
			case R.id.layout_new_msg:
				newMsgLayout.setVisibility(View.GONE);
				// Fewer than pageSize unread: the divider goes above the first unread, e.g. 50
				// messages with 5 unread put it at 45 and scroll there. Otherwise
				// pageCount(unreadCount) older pages load first, e.g. 45 unread loads 3.
				if (unreadCount < pageSize) {
					Chat c = new Chat();
					c.setContent("以下为新消息");
					c.setType(-3);
					c.setDate(chatList.get(chatList.size() - unreadCount).getDate());
					chatList.add(chatList.size() - unreadCount, c);
					chatAdapter.notifyDataSetChanged();
					messageList.smoothScrollToPositionFromTop(chatList.size() - unreadCount - 1, 0);
				} else {
					int page = pageCount(unreadCount);
					for (int i = 0; i < page; i++) {
						List<Chat> olderChats = chatDao.queryChats(chatUid, chatList.size());
						if (!olderChats.isEmpty()) {
							if (olderChats.size() < 20) {
								noMoreHistory = true;
							}
							chatList.addAll(0, olderChats);
						}
						if (i == page - 1) {
							Chat c = new Chat();
							c.setContent("以下为新消息");
							c.setType(-3);
							c.setDate(chatList.get(chatList.size() - unreadCount).getDate());
							chatList.add(chatList.size() - unreadCount, c);
							chatAdapter.notifyDataSetChanged();
							messageList.smoothScrollToPositionFromTop(chatList.size() - unreadCount - 1, 0);
						}
					}
				}
				break;
			case R.id.cb_msg_mode:
				// The checkbox sets model for later messages and saves its state for this
				// conversation.
				if (disturbCheck.isChecked()) {
					disturbStates.put(conversationId, 1);
					model = 1;
					Toast.makeText(context, "进入快闪模式", Toast.LENGTH_SHORT).show();
				} else {
					disturbStates.put(conversationId, 0);
					model = 0;
					Toast.makeText(context, "退出快闪模式", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_picture:
				Intent intent = new Intent();
				intent.putExtra("in_type", 0);
				intent.setClass(context, SelectPictureActivity.class);
				startActivityForResult(intent, 103);
				break;
			case R.id.chat_editmessage:
				addIcon.setImageResource(R.drawable.chat_iv_add_up);
				moreGrid.setVisibility(View.GONE);
				hideMorePanel();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the header views and DAOs are set before initViews uses them,
		// createHandler precedes initViews, which posts on uiHandler, and initData precedes
		// initRequests and initChatList, which need conversationId, chatUid and moreItems. The
		// text watcher is added after initData loaded the draft, so that draft does not run
		// afterTextChanged. Shared content and leaveMsg are sent last.
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.msg_chat_main);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		app.setMsgAct(this);
		chatDao = new MsgDao(context);
		deptDao = new com.melbevex.ipioffice.dao.DeptDao(context);
		netGroupDao = new NetGroupDao(context);
		disturbStates = app.getMsgModeMap();
		fileDao = new com.melbevex.ipioffice.dao.FileTransferDao(context);
		inputContainer = (ViewGroup) findViewById(R.id.layout_msg_main_container);
		backIcon = (ImageView) findViewById(R.id.back_btn);
		memberIcon = (ImageView) findViewById(R.id.chat_member);
		phoneCallIcon = (ImageView) findViewById(R.id.chat_phone_call);
		disturbCheck = (CheckBox) findViewById(R.id.cb_msg_mode);
		titleText = (TextView) findViewById(R.id.chat_name);
		RelativeLayout rlBackBtn = (RelativeLayout) findViewById(R.id.rl_back_btn);
		rlBackBtn.setOnClickListener(this);
		createHandler();
		cancelAllFileTasks();
		initViews();
		registerActionReceiver();
		initData();
		initRequests();
		initChatList();
		inputEditText.addTextChangedListener(this);
		sendPendingMedia();
		sendVoiceText();
	}

	// 释放所有引用
	@Override
	protected void onDestroy() {
		// Unregisters the receiver and socket listener, deletes the conversation and its cache
		// when it stayed empty, and releases both media players, recording play state 0 for the
		// last played video.
		if (mediaPicker != null) {
			mediaPicker = null;
		}
		unregisterReceiver(actionReceiver);
		socketClient.removeListener(this);
		ActivityStack.getInstance().removeActivity(this);
		if (chatEmpty && chatList.size() == 0 && TextUtils.isEmpty(inputEditText.getText().toString())) {
			chatDao.deleteConversation(chatUid, true);
			CacheDirUtil.getInstance().deleteConversationCache(context, conversationId);
		}
		chatAdapter.mMediaPlayer.release();
		EmojiLoader.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			fileDao.updatePlayState((short) 0, playingSourceId);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long arg3) {
		// More-grid actions by item id: 1 pictures, 2 ChatPhotoPreviewActivity, 3 location, 4
		// files, 5 short video, 6 and 7 voice and video calls, 8 the speech-to-text panel. Files
		// and short videos set currentDownloadIndex to -999 and, when manually offline, toggle a
		// pending flag that showOfflineDialog's confirm can resume.
		switch (moreItems.get(position).getId()) {
			case 1:
				Intent intent = new Intent();
				intent.putExtra("in_type", 0);
				intent.setClass(context, SelectPictureActivity.class);
				startActivityForResult(intent, 103);
				break;
			case 2:
				Intent picIntent = new Intent(this, ChatPhotoPreviewActivity.class);
				picIntent.putExtra("type", 0);
				picIntent.putExtra("conversationId", conversationId);
				startActivityForResult(picIntent, 1);
				break;
			case 3:
				startActivityForResult(new Intent(this, LocationActivity.class), 100);
				break;
			case 4:
				currentDownloadIndex = -999;
				if (app.getCurrStatus() == 0) {
					if (app.isManualOffline()) {// 是手动形成的离线状态
						isPendingFileSelect = !isPendingFileSelect;
						showOfflineDialog();
						return;
					}
				}
				startActivityForResult(new Intent(context, YunFileAllSelectActivity.class), 101);
				break;
			case 5:
				currentDownloadIndex = -999;
				if (-1 == NetworkUtil.getNetworkType(this)) {
					showShortToast("无网络,无法发送小视频");
					return;
				}
				if (app.getCurrStatus() == 0 && app.isManualOffline()) {// 是手动形成的离线状态
					isPendingPhotoSelect = !isPendingPhotoSelect;
					showOfflineDialog();
				} else {
					if (moreGrid.getVisibility() == View.VISIBLE) {
						addIcon.setImageResource(R.drawable.chat_iv_add_up);
						moreGrid.setVisibility(View.GONE);
					}
					mediaPicker = new MediaPickerPopup(this);
					mediaPickerView = mediaPicker.createView(inputContainer);
					mediaPicker.setDismissListener(this);
				}
				if (chatAdapter.isPlaying) {
					stopPlayback();
				}
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					stopVideoPlayback();
				}
				break;
			case 6:
				if (-1 == NetworkUtil.getNetworkType(this)) {
					showShortToast("没有网络,无法进行语音聊天");
					break;
				}
				Intent intentCall = new Intent();
				intentCall.putExtra("receivedId", getOtherRecipientId());
				intentCall.putExtra("isCallOut", true);
				intentCall.setClass(context, VideoCallActivity.class);
				intentCall.putExtra("isVideo", false);
				intentCall.putExtra("conversationId", conversationId);
				startActivityForResult(intentCall, 104);
				break;
			case 7:
				if (-1 == NetworkUtil.getNetworkType(this)) {
					showShortToast("没有网络,无法进行视频聊天");
					break;
				}
				Intent vCallIntent = new Intent();
				vCallIntent.putExtra("receivedId", getOtherRecipientId());
				vCallIntent.putExtra("isCallOut", true);
				vCallIntent.setClass(context, VideoCallActivity.class);
				vCallIntent.putExtra("isVideo", true);
				vCallIntent.putExtra("conversationId", conversationId);
				startActivityForResult(vCallIntent, 105);
				break;
			case 8:
				bottomBar.setVisibility(View.GONE);
				moreGrid.setVisibility(View.GONE);
				audioInputLayout.setVisibility(View.VISIBLE);
				audioEditIcon.setVisibility(View.VISIBLE);
				audioTipText.setVisibility(View.VISIBLE);
				audioIcon.setImageResource(R.drawable.img_msg_chat_audio);
				audioStatusText.setVisibility(View.GONE);
				audioTimeText.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back closes the topmost overlay in this order: media picker, more grid, emoji panel,
		// audio popup, picture pager, delete mode; only with none open does the default handling
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mediaPickerView != null && inputContainer.indexOfChild(mediaPickerView) != -1) {
				inputContainer.removeView(mediaPickerView);
			} else if (moreGrid.getVisibility() == View.VISIBLE) {
				moreGrid.setVisibility(View.GONE);
				addIcon.setImageResource(R.drawable.chat_iv_add_up);
			} else if (emojiLayout.getVisibility() == View.VISIBLE) {
				hideMorePanel();
			} else if (firstOverlayView != null && inputContainer.indexOfChild(firstOverlayView) != -1) {
				inputContainer.removeView(firstOverlayView);
			} else if (footerView != null && inputContainer.indexOfChild(footerView) != -1) {
				inputContainer.removeView(footerView);
			} else if (chatAdapter.isDelete()) {
				selectedChats.clear();
				refreshAdapter(false);
				bottomDeleteLayout.setVisibility(View.GONE);
				audioInputLayout.setVisibility(View.GONE);
				bottomBar.setVisibility(View.VISIBLE);
			} else {
				return super.onKeyDown(keyCode, keyEvent);
			}
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	protected void onPause() {
		// A recording in progress is discarded, the recent entry and draft are written, and the
		// recognizer is released.
		if (isRecording) {
			stopRecording(true);
		}
		flushMsgList();
		if (speechEventManager != null) {
			speechEventManager.unregisterListener(speechListener);
			speechEventManager = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Coming back clears this conversation's notification and, when there were unread
		// messages, its stored unread count, broadcasting both changes.
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
		cancelNotification();
		isRecentEnabled = true;
		app.setInBackground(false);
		app.setChatUid(chatUid);
		if (chatUid > 0 && unreadCount > 0) {
			chatDao.setUnreadCount(chatUid, 0);
			Intent intent = new Intent();
			intent.setAction("com.melbevex.ipioffice.action_reset_msg_count");
			intent.putExtra("uid", chatUid);
			sendBroadcast(intent);
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_msg_count"));
		}
		initSpeechRecognizer();
	}

	@Override
	protected void onStop() {
		app.setInBackground(true);
		// Voice and video playback stop whenever the screen is no longer visible.
		if (chatAdapter.isPlaying) {
			stopPlayback();
		}
		stopVideoPlayback();
		super.onStop();
	}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A non-empty input shows the send button in place of the add icon.
        if (inputEditText.length() > 0) {
            addIcon.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            addIcon.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        }

    }

    /**
     * Static handler that reaches the activity through a WeakReference, so queued messages from
     * worker tasks do not keep a destroyed activity alive; messages arriving after it is collected
     * are dropped.
     */
    private static class ActivityHandler extends Handler {

        WeakReference<MsgChatActivity> activityRef;

        private ActivityHandler(MsgChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MsgChatActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {

                // 添加到聊天记录顶部
                case 4:
                    // Message 4 puts offline messages at the top and counts them as unread.
                    List<Chat> offlineList = (List<Chat>) msg.obj;

                    activity.chatList.addAll(0, offlineList);
                    activity.chatAdapter.notifyDataSetChanged();

                    activity.unreadCount = activity.unreadCount + offlineList.size();

                    break;

                // 停止录音
                case 1:
                    activity.stopRecording(false);
                    break;

                case 3:
                    activity.sendButton.setEnabled(true);
                    break;

                // 更新语音说话时间
                case 2:
                    activity.radioTipText.setText("说话时间还剩" + msg.arg1 + "秒");
                    activity.radioTipText.setFocusableInTouchMode(true);

                    break;

                // 更新传输进度
                case 5:
                    // Message 5 carries sourceId, progress 0 to 100 and isComming, true for
                    // receiving. Rows off screen or chats not loaded are skipped.
                    long sourceId = msg.getData().getLong("sourceId");
                    int progress = msg.getData().getInt("progress");
                    boolean isComming = msg.getData().getBoolean("isComming");
                    View itemView = activity.findChatItemView(sourceId);
                    Chat chat = activity.findChatBySourceId(sourceId);
                    if (itemView == null || chat == null) {
                        break;
                    }
                    // File rows (-1, 10): 1 to 99 update the bar, and 100 stores the finished
                    // state and hides the controls. Exceptions from the row views are ignored.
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
                                    activity.showLongToast("下载完成，文件保存在" + StorageUtil.getFileDir(activity.context) + "目录下");
                                    // 更新聊天记录的状态和文件的下载状态
                                    fileSendInfo.downState = 3;
                                    activity.fileDao.updateDownState((short) 3, sourceId);
                                } else {
                                    tvFileStatus.setText("传输完成");
                                    chat.getFile().uploadState = 3;
                                    activity.fileDao.updateUploadState((short) 3, sourceId);
                                }
                                cancelText.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                horizontalLine.setVisibility(View.GONE);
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

                                // A finished incoming video plays at once in its row.
                                if (isComming) {
                                    chat.getFile().downState = 3;
                                    // 自动播放小视频文件
                                    if (activity.chatAdapter.isPlaying) {
                                        activity.stopPlayback();
                                    }
                                    SurfaceView surfaceView = (SurfaceView) itemView.findViewById(R.id.sv_video);
                                    surfaceView.setZOrderOnTop(true);
                                    surfaceView.setZOrderMediaOverlay(true);
                                    activity.videoHolder = surfaceView.getHolder();
                                    activity.videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                                    activity.playVideo(itemView, chat.getFile());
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
                        // Original pictures report to the picture pager when receiving or while
                        // not yet uploaded, otherwise to the row's round progress bar; chatPopup
                        // must exist for the pager paths.
                        if (isComming) {
                            activity.chatPopup.updateProgress(sourceId, progress);
                            if (progress == 100) {
                                chat.getFile().downState = 3;
                            }
                        } else {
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

                                        LogUtil.e(TAG, "原图上传成功,sourceId = " + sourceId);

                                    }
                                }
                            }
                        }
                    }
                    break;

                // 传输中断时，通知界面
                case 8:

                    // Message 8 reports an interruption: obj is the sourceId and arg1 is 1 for
                    // sending, 2 for receiving; the failure view depends on the chat type.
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

                    // Message 6 stores the resume position and restarts the transfer as paused;
                    // arg1 0 means an upload.
                    long resumeSourceId = msg.getData().getLong("sourceId");
                    long position = msg.getData().getLong("position");
                    Chat resumeChat = activity.findChatBySourceId(resumeSourceId);
                    if (resumeChat != null) {
                        resumeChat.getFile().position = position;
                        activity.restartFileTransfer(resumeChat.getFile(), msg.arg1 == 0);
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
         * Runs 30 s after a receive starts unless removed first. A file already rejected,
         * cancelled or handled elsewhere (optType 2, 3 or 4) is just dropped; otherwise the row
         * shows the receive failure for its type, a toast appears and downState 2 is stored.
         */
        @Override
        public void run() {
            View itemView = findChatItemView(sourceId);
            Chat chatTmp = findChatBySourceId(sourceId);

            FileSendInfo fileSendInfo;
            if (chatTmp == null) {
                fileSendInfo = fileDao.getFileSendInfo(sourceId);
            } else {
                fileSendInfo = chatTmp.getFile();
            }

            if (fileSendInfo.optType == 2 || fileSendInfo.optType == 3 || fileSendInfo.optType == 4) {
                timeoutTasks.remove(sourceId);
                return;
            }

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

            timeoutTasks.remove(sourceId);

            // 更新聊天记录的状态和文件的下载状态
            fileSendInfo.downState = 2;
            fileDao.updateDownState((short) 2, sourceId);

            LogUtil.debug(TAG, "timeout for accepted file");

        }
    }

    /**
     * Applies app-internal broadcasts to the open conversation: new and offline messages,
     * timeouts, resend requests, member and name changes, file accept, reject and cancel notices,
     * removals, clears, flag updates and revokes.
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
                if (offlineList != null && offlineList.size() > 0) {

                    unreadCount = unreadCount + offlineList.size();

                    chatList.addAll(offlineList);
                    chatAdapter.notifyDataSetChanged();

                    messageList.setSelection(chatAdapter.getCount() - 1);
                }

            } else if ("com.melbevex.ipioffice.action_chat_time_out".equals(action)) {
                LogUtil.info(TAG,
                        "刚刚发送消息超时,现界面uid = " + chatUid + ",uid = " + MsgChatActivity.this.getIntent().getIntExtra("uid", 0));
                // Refreshes only if chatUid still equals the uid this screen was launched with.
                if (chatUid == MsgChatActivity.this.getIntent().getIntExtra("uid", 0)) {
                    chatAdapter.notifyDataSetChanged();
                }

            } else if ("com.melbevex.ipioffice.action_resend_msg".equals(action)) {
                // The resend position goes into currentDownloadIndex, which makes
                // onSendTypeSelected call resendMessage.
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

                // Membership changed elsewhere: recipients, icon, name and title are reloaded, and
                // any chats in the extra are appended.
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

                // Only groups react: close finishes the screen when the closed group is this one,
                // otherwise the new name is shown.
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
                // optType 0 means the receiver accepted and sent its address, so the upload
                // starts; a continued upload also sets continueFlags so startTimeoutCheck stays
                // quiet. 2 means the receiver rejected, 3 that it cancelled.
                if (fileSendInfo.optType == 0) {
                    FileSendInfo localInfo = findFileSendInfo(fileSendInfo.sourceId);
                    if (localInfo != null) {
                        boolean isContinue;
                        if (localInfo.isContinue) {
                            continueFlags.put(fileSendInfo.sourceId, true);
                            isContinue = true;
                        } else {
                            isContinue = false;
                        }

                        localInfo.serverInfo = fileSendInfo.serverInfo;
                        sendFile(localInfo, isContinue);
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

                // A file not yet fully received (downState other than 3) is requested again from
                // the sender.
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

                // A revoke by someone else replaces the message text and marks it type -4.
                Chat info = findChatByMsgId(msgId);
                info.setContent(content);
                info.setType(-4);
                chatAdapter.notifyDataSetChanged();

            }
        }
    }

}

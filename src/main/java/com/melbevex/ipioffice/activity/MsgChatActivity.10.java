package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.melbevex.ipioffice.backup.AudioPopup;
import com.melbevex.ipioffice.backup.ChatPicturePagerView;
import com.melbevex.ipioffice.backup.MediaPickerPopup;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.MsgMore;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.view.MyEditText;
import statusbar.StatusBarUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// 会话聊天类
public class MsgChatActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemClickListener, MsgChatAdapter.OnMsgChatAdapterClickListener,
		ChatPicturePagerView.OnArtworkCheckListener, AudioPopup.PlayListener, MediaPickerPopup.DismissListener,
		ChatNetClient.ConnectionListener, ResponseListener {

	private Context context3 = this;
	private static final String TAG = MsgChatActivity.class.getName();
	private Timer recordTimer;
	// 计时开始时间
	private long recordStartTime;
	private boolean countdownFinished;
	private TextView radioTipText;
	public static int activeChatCount;
	private boolean isRecording = false;
	private CheckBox disturbCheck;
	private ViewGroup inputContainer;
	private RelativeLayout newMsgLayout;
	private ListView messageList;
	private RelativeLayout audioInputLayout;
	private RelativeLayout bottomDeleteLayout;
	private ImageView audioEditIcon;
	private ImageView audioIcon;
	private TextView audioTipText;
	private TextView audioTimeText;
	private TextView audioStatusText;
	private EditText audioNoteEdit;
	private RelativeLayout bottomBar;
	EventListener speechListener;
	View.OnTouchListener audioTouchListener;
	private ImageView attachIcon;
	private ImageView memberIcon;
	private ImageView phoneCallIcon;
	private TextView titleText;
	private ImageView emojiButtonImage;
	private ImageView keyboardIcon;
	private MyEditText inputEditText;
	private ImageView attachImageView;
	private ImageView emojiIcon;
	private ImageView addButtonImage;
	private ImageView addIcon;
	private Button sendButton;
	private Button sendButton2;
	private LinearLayout emojiLayout;
	/**
	 * Page size used for history loading and the unread check.
	 */
	private int pageSize = 20;
	private boolean canUpdate;
	private List<Chat> chatList;
	private List<Chat> selectedChats;
	private String conversationId;
	private int chatUid;
	private long playingSourceId;
	private int chatType;
	private String chatName;
	private long managerId;
	private int nameType;
	private String[] recipientIds;
	private boolean isStick, isDisturbing;
	private com.melbevex.ipioffice.dao.DeptDao chatDraftStore;
	private MsgChatAdapter chatAdapter;
	private boolean isRecentEnabled;
	private boolean isPendingPhotoSelect;
	private boolean isPendingFileSelect;
	private int unreadCount;
	public MediaPlayer mediaPlayer;
	private WebSocketManager socketClient;
	private PopupWindow popupWindow;
	private NetGroupDao chatSettings;
	private MsgDao chatDao;
	private com.melbevex.ipioffice.dao.FileTransferDao fileDao;
	private boolean allLoaded = false;
	private boolean emojiPanelShown;
	private String content;
	private EventManager speechEventManager;
	private View mediaPickerView;
	private ChatActionReceiver actionReceiver;
	private int currentDownloadIndex = -1;
	private List<MsgMore> moreMenuItems;
	private GridView emojiGrid;
	private int msgMode;
	@SuppressLint("UseSparseArrays")
	public static Map<Long, AcceptTimeoutTask> timeoutTasks = new HashMap<>();
	/**
	 * Static and shared by every instance of this screen. CountdownTask posts to it, so
	 * createHandler runs early in onCreate.
	 */
	private static Handler uiHandler;
	private NetGroup netGroup;
	private MediaPickerPopup mediaPicker;
	private boolean chatEmpty;
	private String audioTextContent;
	private String audioTextHint;
	private View firstOverlayView;
	private View footerView;
	private Map<String, Integer> disturbStates;
	private MainApplication app4;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_keyboard:
				// 切换为键盘
				inputEditText.setVisibility(View.VISIBLE);
				attachImageView.setVisibility(View.VISIBLE);
				keyboardIcon.setVisibility(View.GONE);
				emojiIcon.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.GONE);
				emojiGrid.setVisibility(View.GONE);
				// With text already typed, the send button replaces the add icon.
				if (inputEditText.getText().length() > 0) {
					sendButton2.setVisibility(View.VISIBLE);
					addIcon.setVisibility(View.GONE);
				}
				inputEditText.requestFocus();
				showKeyboard(inputEditText);
				hideMorePanel();
				break;
			case R.id.iv_radio:
				// 切换为语音
				inputEditText.setVisibility(View.GONE);
				attachImageView.setVisibility(View.GONE);
				emojiIcon.setVisibility(View.GONE);
				keyboardIcon.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				emojiGrid.setVisibility(View.GONE);
				sendButton2.setVisibility(View.GONE);
				addIcon.setVisibility(View.VISIBLE);
				emojiLayout.setVisibility(View.GONE);
				addIcon.setImageResource(R.drawable.chat_iv_add_up);
				hideSoftKeyboard();
				break;
			case R.id.btn_talk:
				radioTipText.setText(R.string.chat_radio_tip_default);
				break;
			case R.id.chat_send:
				content = inputEditText.getText().toString();
				onSendTypeSelected(0);
				break;
			case R.id.iv_hide_audio:
				bottomBar.setVisibility(View.VISIBLE);
				audioInputLayout.setVisibility(View.GONE);
				break;
			case R.id.back_btn:
			case R.id.rl_back_btn:
				// In delete mode, back leaves delete mode instead of closing. The adapter is
				// rebuilt with false and the previous scroll position is restored.
				if (chatAdapter.isDelete()) {
					selectedChats.clear();
					int topIndex = messageList.getFirstVisiblePosition();
					chatAdapter = new MsgChatAdapter(context, chatList, app4, chatDao,
							false);
					chatAdapter.setOnMsgChatAdapterClickListener(this);
					messageList.setAdapter(chatAdapter);
					messageList.setSelection(topIndex);
					bottomDeleteLayout.setVisibility(View.GONE);
					audioInputLayout.setVisibility(View.GONE);
					bottomBar.setVisibility(View.VISIBLE);
				} else {
					// This clears the open-chat uid before finishing. onResume sets it back to
					// chatUid.
					app4.setChatUid(-999);
					hideSoftKeyboard();
					finish();
				}
				break;
			case R.id.tv_send_audio_text:
				audioTextContent = "";
				audioTextHint = "";
				audioInputLayout.setVisibility(View.VISIBLE);
				audioEditIcon.setVisibility(View.VISIBLE);
				audioTipText.setVisibility(View.VISIBLE);
				audioIcon.setImageResource(R.drawable.img_msg_chat_audio);
				audioStatusText.setVisibility(View.GONE);
				audioTimeText.setVisibility(View.GONE);
				// The recognized or edited voice text is sent as a text message, then the field
				// and hint are emptied.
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
					Toast.makeText(context3, "没有需要拨打电话的成员", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.chat_member:
				isRecentEnabled = false;
				if (chatType == 0) {
					Intent intent = new Intent(context3, ChatMembersActivity.class);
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
					Intent intent = new Intent(context3, NetGroupMainActivity.class);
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
					confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							confirmDialog.dismiss();
							for (int i = 0; i < selectedChats.size(); i++) {
								chatDao.deleteChat(selectedChats.get(i));
								chatList.remove(selectedChats.get(i));
							}
							// The recent-list entry shows the last remaining message, or null once
							// the conversation is empty. The broadcast lets the message list
							// refresh.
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
				audioTextContent = "";
				audioTextHint = "";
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
				emojiIcon.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.GONE);
				emojiGrid.setVisibility(View.GONE);
				if (!emojiPanelShown) {
					emojiPanelShown = true;
					hideSoftKeyboard();
					if (inputEditText.getText().length() > 0) {
						sendButton2.setVisibility(View.VISIBLE);
						addIcon.setVisibility(View.GONE);
					}
					inputEditText.requestFocus();
					showRecordLayout();
				} else {
					emojiPanelShown = false;
					hideMorePanel();
					if (inputEditText.getText().length() > 0) {
						sendButton2.setVisibility(View.VISIBLE);
						addIcon.setVisibility(View.GONE);
					}
					inputEditText.requestFocus();
					showKeyboard(inputEditText);
				}
				break;
			case R.id.iv_add:
				hideSoftKeyboard();
				addIcon.setImageResource(R.drawable.chat_iv_add_down);
				emojiGrid.setVisibility(View.VISIBLE);
				hideMorePanel();
				break;
			case R.id.layout_new_msg:
				newMsgLayout.setVisibility(View.GONE);
				// Fewer unread than one page means every unread message is already loaded, so no
				// more pages are fetched.
				if (unreadCount < pageSize) {
					Chat c = new Chat();
					c.setContent("以下为新消息");
					c.setType(-3);
					// The divider goes at index size - unreadCount, just before the first unread
					// message. For example, with 20 loaded and 5 unread it is inserted at 15. This
					// needs unreadCount between 1 and chatList.size(), or the get call is out of
					// range.
					c.setDate(chatList.get(chatList.size() - unreadCount).getDate());
					chatList.add(chatList.size() - unreadCount, c);
					chatAdapter.notifyDataSetChanged();
					// After the insert the list is one longer, so size - unreadCount - 1 is the
					// divider's own index. With 21 items and 5 unread that is 15.
					messageList.smoothScrollToPositionFromTop(chatList.size() - unreadCount - 1, 0);
				} else {
					// Each pass fetches older messages starting at the current list size and
					// prepends them. The divider is added only after the last page, so its index
					// counts every prepended page.
					int page = pageCount(unreadCount);
					for (int i = 0; i < page; i++) {
						List<Chat> list1 = chatDao.loadMessages(chatUid, chatList.size());
						if (!list1.isEmpty()) {
							// A page shorter than 20, the page size, means nothing older remains,
							// so further loading stops.
							if (list1.size() < 20) {
								allLoaded = true;
							}
							chatList.addAll(0, list1);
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
				if (disturbCheck.isChecked()) {
					// The app-wide map keyed by conversationId records the mode: 1 for 快闪, 0 for
					// normal.
					disturbStates.put(conversationId, 1);
					msgMode = 1;
					Toast.makeText(context3, "进入快闪模式", Toast.LENGTH_SHORT).show();
				} else {
					disturbStates.put(conversationId, 0);
					msgMode = 0;
					Toast.makeText(context3, "退出快闪模式", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_picture:
				Intent intent = new Intent();
				intent.putExtra("in_type", 0);
				intent.setClass(context3, SelectPictureActivity.class);
				startActivityForResult(intent, 103);
				break;
			case R.id.chat_editmessage:
				addIcon.setImageResource(R.drawable.chat_iv_add_up);
				emojiGrid.setVisibility(View.GONE);
				hideMorePanel();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.msg_chat_main);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		app4 = (MainApplication) getApplication();
		app4.setMsgAct(this);
		chatDao = new MsgDao(context3);
		chatDraftStore = new com.melbevex.ipioffice.dao.DeptDao(context);
		chatSettings = new NetGroupDao(context3);
		disturbStates = app4.getMsgModeMap();
		fileDao = new com.melbevex.ipioffice.dao.FileTransferDao(context3);
		inputContainer = (ViewGroup) findViewById(R.id.layout_msg_main_container);
		attachIcon = (ImageView) findViewById(R.id.back_btn);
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
		initConversation();
		initSenders();
		initAdapters();
		inputEditText.addTextChangedListener(this);
		sendPendingMedia();
		sendVoiceText();
	}

	// 释放所有引用
	@Override
	protected void onDestroy() {
		if (mediaPicker != null) {
			mediaPicker = null;
		}
		// This pairs with registerActionReceiver in onCreate.
		unregisterReceiver(actionReceiver);
		socketClient.removeListener(this);
		ActivityStack.getInstance().removeActivity(this);
		// The conversation and its cache folder are dropped only if it was flagged empty, still
		// has no messages and has no unsent text in the input box.
		if (chatEmpty && chatList.size() == 0 && TextUtils.isEmpty(inputEditText.getText().toString())) {
			chatDao.removeConversation(chatUid, true);
			CacheDirUtil.getInstance().clearCache(context3, conversationId);
		}
		// The adapter owns a separate voice player from mediaPlayer. Both are released here.
		chatAdapter.mMediaPlayer.release();
		EmojiLoader.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			// This resets the stored state of the item whose playback was cut off by destroy.
			fileDao.updateState((short) 0, playingSourceId);
		}
		super.onDestroy();
	}

	// 第24至30秒之间每秒通知剩余秒数，满30秒时通知计时结束
	private class CountdownTask extends TimerTask {

		@Override
		public void run() {
			// Whole seconds since recording started. Seconds 24 to 29 send what=2 with the seconds
			// left (elapsed 26 gives arg1 4). Exactly 30 sends what=1 once.
			long elapsed = (System.currentTimeMillis() - recordStartTime) / 1000;
			if (elapsed >= 24 && elapsed < 30) {
				if (!countdownWarned) {
					countdownWarned = true;
				}
				// countdownSuppressed mutes the per-second notices. It is cleared again when the
				// countdown finishes.
				if (!countdownSuppressed) {
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = (int) (30 - elapsed);
					// This runs on the Timer thread, so the result goes to uiHandler rather than
					// touching views here.
					uiHandler.sendMessage(msg);
				}
			} else if (elapsed == 30) {
				uiHandler.sendEmptyMessage(1);
				countdownFinished = true;
				countdownSuppressed = false;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long arg3) {
		switch (moreMenuItems.get(position).getId()) {
			case 1:
				Intent intent = new Intent();
				intent.putExtra("in_type", 0);
				intent.setClass(context3, SelectPictureActivity.class);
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
				// This value is set before picking a file or video.
				currentDownloadIndex = -999;
				if (app4.getCurrStatus() == 0) {
					if (app4.isManualOffline()) {// 是手动形成的离线状态
						// This flips rather than sets the pending flag while manually offline,
						// then asks via showOfflineDialog.
						isPendingFileSelect = !isPendingFileSelect;
						showOfflineDialog();
						return;
					}
				}
				startActivityForResult(new Intent(context3, SelectFileActivity.class), 101);
				break;
			case 5:
				currentDownloadIndex = -999;
				// A network type of -1 is treated as no network, and the action is refused.
				if (-1 == NetworkUtil.getNetworkType(this)) {
					showShortToast("无网络,无法发送小视频");
					return;
				}
				if (app4.getCurrStatus() == 0 && app4.isManualOffline()) {// 是手动形成的离线状态
					isPendingPhotoSelect = !isPendingPhotoSelect;
					showOfflineDialog();
				} else {
					if (emojiGrid.getVisibility() == View.VISIBLE) {
						addIcon.setImageResource(R.drawable.chat_iv_add_up);
						emojiGrid.setVisibility(View.GONE);
					}
					mediaPicker = new MediaPickerPopup(this);
					mediaPickerView = mediaPicker.createView(inputContainer);
					mediaPicker.setDismissListener(this);
				}
				// Any voice or video playback is stopped before the video picker is used.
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
				intentCall.setClass(context3, VideoCallActivity.class);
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
				vCallIntent.setClass(context3, VideoCallActivity.class);
				vCallIntent.putExtra("isVideo", true);
				vCallIntent.putExtra("conversationId", conversationId);
				startActivityForResult(vCallIntent, 105);
				break;
			case 8:
				bottomBar.setVisibility(View.GONE);
				emojiGrid.setVisibility(View.GONE);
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the innermost open panel first: media picker, add grid, emoji panel, the
			// two overlay views, then delete mode. Returning true consumes the key. Only when
			// nothing is open does the default back run.
			if (mediaPickerView != null && inputContainer.indexOfChild(mediaPickerView) != -1) {
				inputContainer.removeView(mediaPickerView);
			} else if (emojiGrid.getVisibility() == View.VISIBLE) {
				emojiGrid.setVisibility(View.GONE);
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
		// An active recording is stopped when the screen leaves the foreground.
		if (isRecording) {
			stopRecording(true);
		}
		updateRecentList();
		// The speech listener is detached and the manager dropped here. onResume rebuilds it
		// through initSpeechRecognizer.
		if (speechEventManager != null) {
			speechEventManager.unregisterListener(speechListener);
			speechEventManager = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentActivity(this);
		cancelNotification();
		isRecentEnabled = true;
		app4.setInBackground(false);
		app4.setChatUid(chatUid);
		// Unread is reset and counters are rebroadcast only for a real uid with unread messages.
		// Otherwise nothing is sent.
		if (chatUid > 0 && unreadCount > 0) {
			chatDao.resetUnread(chatUid, 0);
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
		// The app is marked as in background and all playback stops when the screen is no longer
		// visible.
		app4.setInBackground(true);
		if (chatAdapter.isPlaying) {
			stopPlayback();
		}
		stopVideoPlayback();
		super.onStop();
	}
}

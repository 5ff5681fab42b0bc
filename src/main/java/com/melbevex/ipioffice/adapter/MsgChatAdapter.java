/*
 * Feeds a chat ListView. Each Chat in the caller's list becomes a row, with one of nine layouts
 * chosen by direction (getIsCome 0 is incoming and drawn on the left) and by message type; getView
 * then shows, hides and wires the parts needed for text, voice, image, location, file, video,
 * call-record and system rows. Some row actions are handled here and the rest go to a registered
 * OnMsgChatAdapterClickListener. All voice messages share one MediaPlayer, and timer threads post
 * icon frames through audioAnimationHandler. A shared Timer fails sends that stall for 60 s and
 * deletes burn-after-reading messages after 30 s.
 */
package com.melbevex.ipioffice.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.MapActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.PhoneDetailActivity;
import com.melbevex.ipioffice.activity.SystemShareActivity;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.CrashHandler;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dialog.AudioToTextDialog;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.Location;
import com.melbevex.ipioffice.sync.ContactPhotoRequest;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.AvatarCache;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.BitmapCache;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.MessageCache;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundProgressBar;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;
import com.melbevex.txl.protocol.message.im.MsgReadedReq;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * 聊天的Adapter
 * 
 */
public class MsgChatAdapter extends BaseAdapter {
	public MsgChatAdapter adapter = this;
	private LayoutInflater mInflater;
	private List<Chat> list;
	private MsgChatActivity activity;
	/**
	 * View-type indices returned by getItemViewType; ListView recycles rows by this index, so the
	 * values must stay contiguous from 0 and below getViewTypeCount (9).
	 */
	private static final int CHAT_TYPE_NORMAL_LEFT = 0;
	private static final int CHAT_TYPE_NORMAL_RIGHT = 1;
	private static final int CHAT_TYPE_FILE_LEFT = 2;
	private static final int CHAT_TYPE_FILE_RIGHT = 3;
	private static final int CHAT_TYPE_VIDEO_LEFT = 4;
	private static final int CHAT_TYPE_VIDEO_RIGHT = 5;
	/**
	 * Only outgoing voice has its own layout; an incoming voice message (isCome 0, type 1) falls
	 * into CHAT_TYPE_NORMAL_LEFT and shares the text layout.
	 */
	private static final int CHAT_TYPE_SOUND_RIGHT = 6;
	private static final int CHAT_TYPE_ARTWORK_MASTER_LEFT = 7;
	private static final int CHAT_TYPE_ARTWORK_MASTER_RIGHT = 8;

	/**
	 * Timer and task that drive the voice-icon animation of the message now playing; playSound
	 * replaces them on each play and stopTimer cancels and clears both.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;

	/**
	 * AudioManager mode the user last picked from the menu, saved as "msgSoundPlayMode"; 0 is
	 * MODE_NORMAL, so speaker playback is the default. changePlayMode reapplies it before
	 * playback.
	 */
	private int lastPlayMode = 0;
	
	/**
	 * List index of the voice message last started; the handler checks it against the activity's
	 * visible range, and playSound reads it to find the message to stop when another one starts.
	 */
	public int playingPosition;
	/**
	 * True from the start of playback until completion, error or a stop click; each animation tick
	 * checks it to know when to reset the icon.
	 */
	public boolean isPlaying;
	/**
	 * Set by a click only when the clicked voice message was still unread; completion then chains
	 * into playNext instead of stopping.
	 */
	private boolean isAutoplayNext = false;
	/**
	 * Current animation frame, cycled 0-1-2 by the timer tasks; playSound sets it to 2 so the
	 * first tick gives (2 + 1) % 3 = 0.
	 */
	private int index;// 序号为0-1-2循环
	/**
	 * Position of the last voice row clicked; getChatPosition searches after it, and the delete
	 * menu item stops playback when it deletes this position.
	 */
	private int lastClickPosition;//上次点击播放的位置

	/**
	 * Text view and direction of the last voice message started, kept so resumeSound can put that
	 * row's icon back to its resting frame.
	 */
	private TextView lastSoundTv;
	private int lastIsCome;
	/**
	 * String ids of outgoing messages that already have a SendTimeoutTask scheduled; synchronized
	 * because getView adds on the UI thread while the timer thread removes.
	 */
	private List<String> checkTimeOutList;
	/**
	 * Multi-select delete mode: rows show their checkbox and most click and long-press listeners
	 * are not installed.
	 */
	private boolean isDelete;
	
	private MainApplication app;
	private OnMsgChatAdapterClickListener onMsgChatAdapterClickListener;
	
	/**
	 * Speech-to-text results keyed by msgId; static, so they are shared by every adapter instance
	 * and reused without a second recognition request.
	 */
	private static Map<String, String> soundToTextMap = new HashMap<String, String>();
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * built the adapter. Timer threads post here rather than touching views themselves. A message
	 * carrying "isTmieOut" refreshes the whole list; any other is an animation frame with what =
	 * frame 0-2, arg1 = isCome, obj = fallback TextView and a "msgId" extra.
	 */
	private Handler audioAnimationHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	Bundle data = msg.getData();
        	// The key and value keep this exact spelling; SendTimeoutTask writes the same string,
        	// so both must change together.
        	String isTmieOut = data.getString("isTmieOut");
        	if (StringUtil.isNotBlank(isTmieOut) && isTmieOut.equals("isTmieOut")) {
				notifyData();
			}else if(playingPosition <= MsgChatActivity.lastVisiblePosition && playingPosition >= MsgChatActivity.activeChatCount) {
				int isCome = msg.arg1;
				TextView tv;
				// Prefer the row that shows this msgId right now, because the TextView captured
				// when playback began may since have been recycled for another message; msg.obj is
				// used only when no such row is found.
				String msgId = data.getString("msgId");
        		if (StringUtil.isNotBlank(msgId)) {
        			View view = activity.findMessageView(msgId);
        			if (view != null) {
        				tv = (TextView) view.findViewById(R.id.chat_content);
        			}else {
        				tv = (TextView) msg.obj;
        			}
        		}else {
        			tv = (TextView) msg.obj;
        		}
				// Incoming bubbles draw the frame on the left of the text, outgoing on the right;
				// frame 2 (the "3" drawables) is the resting icon that getView also sets.
				if (isCome == 0) {
					
					switch (msg.what) {
					case 0:
						Drawable drawable = context.getResources().getDrawable(R.drawable.chat_talk_frame_left1);
						// setCompoundDrawables uses the drawable's own bounds, so each frame is
						// first sized to the 20 dp icon square; without setBounds it would not
						// show at the intended size.
						drawable.setBounds(0, 0, iconWidth, iconHeight);
						tv.setCompoundDrawables(drawable, null,
								null, null);
						break;
					case 1:
						Drawable drawable2 = context.getResources().getDrawable(R.drawable.chat_talk_frame_left2);
						drawable2.setBounds(0, 0, iconWidth, iconHeight);
						tv.setCompoundDrawables(drawable2, null,
								null, null);
						break;
					case 2:
						Drawable drawable3 = context.getResources().getDrawable(R.drawable.chat_talk_frame_left3);
						drawable3.setBounds(0, 0, iconWidth, iconHeight);
						tv.setCompoundDrawables(drawable3, null,
								null, null);
						break;
					}
				} else {
					switch (msg.what) {
					case 0:
						Drawable drawable = context.getResources().getDrawable(R.drawable.chat_talk_frame_right1);
						drawable.setBounds(0, 0, iconWidth, iconHeight);
						tv.setCompoundDrawables(null, null, drawable,
								null);
						break;
					case 1:
						Drawable drawable2 = context.getResources().getDrawable(R.drawable.chat_talk_frame_right2);
						drawable2.setBounds(0, 0, iconWidth, iconHeight);
						tv.setCompoundDrawables(null, null, drawable2,
								null);
						break;
					case 2:
						Drawable drawable3 = context.getResources().getDrawable(R.drawable.chat_talk_frame_right3);
						drawable3.setBounds(0, 0, iconWidth, iconHeight);
						tv.setCompoundDrawables(null, null, drawable3,
								null);
						break;
					}
				}
			}
        };
	};
	
	
	
	/**
	 * Last accepted click time per action key, for isFastClick; one entry per distinct key, and
	 * nothing here removes entries.
	 */
	private Map<String, Long> clickMap = new HashMap<String, Long>();
	/**
	 * One Timer thread shared by SendTimeoutTask and FlashMsgTask; their run methods execute on
	 * it, not on the UI thread.
	 */
	private Timer timer;
	
	// 音频处理
	public MediaPlayer mMediaPlayer;
	/**
	 * The long-press menu now showing; each long press replaces it, and any click inside it
	 * dismisses it.
	 */
	private PopupWindow copyPop;
	private Vibrator vib;
	/**
	 * Phone number per contact id from dao.queryPhone, filled the first time getView meets a cid,
	 * so each contact costs one query per adapter.
	 */
	private Map<Long, String> imgMap;
	/**
	 * Photo state per contact id; AvatarSyncCallback sets levelLow after a download, which stops
	 * getView from queueing that contact again.
	 */
	private Map<Long, Integer> syncMap;
	private MsgDao dao;
	private ContactPhotoRequest manager;
	private NetTask callback;
	private FileTransferDao fileSendInfoDao;
	/* 图片宽度 */
	private int iconWidth;
	private int iconHeight;
	/**
	 * Horizontal popup offset (100 dp) subtracted when the menu is placed.
	 */
	private int width;
	/**
	 * Estimated menu height in pixels chosen per message type in onLongClick; 0 means the menu is
	 * not shown at all.
	 */
	private int height;
	/**
	 * Status-bar height, used to decide whether the menu fits above the touch point.
	 */
	private int noticeHeight;
	private AudioManager am;
	private SharedPreferences shared;
	private Context context;
	/**
	 * Row view per msgId for unread incoming voice messages met by getView; playNext reads the
	 * icon and text view for the next message from here, and entries are removed once played.
	 */
	private Map<String, View> soundViewMap;


	private AudioToTextDialog mAudioToStringDialog;

	/**
	 * The context must be a MsgChatActivity or the cast throws ClassCastException. The MediaPlayer
	 * and Timer made here live as long as the adapter, and the saved play mode is loaded here.
	 */
	@SuppressLint("UseSparseArrays")
	public MsgChatAdapter(Context context, List<Chat> list, MainApplication app, MsgDao dao, boolean isDelete) {
		this.activity = (MsgChatActivity) context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		imgMap = new HashMap<Long, String>();
		syncMap = new HashMap<Long, Integer>();
		this.dao = dao;
		mMediaPlayer = new MediaPlayer();
		manager = new ContactPhotoRequest(app, null);
		callback = new AvatarSyncCallback();
		fileSendInfoDao = new FileTransferDao(context);
		this.app = app;
		
		timer = new Timer();
		
		iconWidth = AppHelper.dpToPx(context, 20);
		iconHeight = AppHelper.dpToPx(context, 20);
		width = DensityUtil.dpToPx(context, 100);
		noticeHeight = AppHelper.getStatusBarHeight(context);
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		shared = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		lastPlayMode = shared.getInt("msgSoundPlayMode", 0);
		soundViewMap = new HashMap<String, View>();
		// Wrapped with Collections.synchronizedList because contains/add (UI thread) and remove
		// (timer thread) run on different threads.
		checkTimeOutList = Collections.synchronizedList(new ArrayList<String>());
		this.isDelete = isDelete;
	}
	@Override
	public int getCount() {
		// Reads the caller's list directly, so any change to it must be followed by
		// notifyDataSetChanged.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when messages are inserted or
		// removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of CHAT_TYPE constants (0 to 8), since getItemViewType returns
		// them as indices.
		return 9;
	}

	@Override
	public int getItemViewType(int position) {
		// File types -1 and 10 map to the FILE layouts, 7 to VIDEO, 12 to ARTWORK_MASTER, outgoing
		// type 1 to SOUND_RIGHT, and everything else to NORMAL. For example an outgoing voice
		// message (isCome 1, type 1) gets 6, while an incoming one (isCome 0, type 1) gets 0.
		Chat message = list.get(position);
		return message.getIsCome() == 0 ? 
				(message.getType() != -1 && message.getType() != 10 ? 
					(message.getType() == 7 ? 
							CHAT_TYPE_VIDEO_LEFT: 
							(message.getType() == 12 ? 
									CHAT_TYPE_ARTWORK_MASTER_LEFT: 
									CHAT_TYPE_NORMAL_LEFT)): 
					CHAT_TYPE_FILE_LEFT): 
				(message.getType() != -1 && message.getType() != 10 ?
					(message.getType() == 7 ? 
							CHAT_TYPE_VIDEO_RIGHT: 
							(message.getType() == 1 ? 
									CHAT_TYPE_SOUND_RIGHT: 
									(message.getType() == 12 ? 
											CHAT_TYPE_ARTWORK_MASTER_RIGHT: 
											CHAT_TYPE_NORMAL_RIGHT)))	: 
					CHAT_TYPE_FILE_RIGHT);
	}
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// getView inflates and caches views only when no recycled row is given. It then sets
		// visibility and listeners per message type, then the time header, then avatar and send
		// status, and last it marks the message read.
		Chat chat = list.get(position);
		final int type = getItemViewType(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case CHAT_TYPE_NORMAL_LEFT:// 左邊
				// Inflated without a parent, so the root's layout params are not resolved against
				// the list; the InflateParams lint warning is suppressed on the method.
				convertView = mInflater.inflate(R.layout.chat_list_item_left,
						null);
				break;
			case CHAT_TYPE_NORMAL_RIGHT:// 右边
				convertView = mInflater.inflate(R.layout.chat_list_item_right,
						null);
				break;
			case CHAT_TYPE_FILE_LEFT:// 左边发送文件
				convertView = mInflater.inflate(
						R.layout.item_send_file_left, null);
				break;
			case CHAT_TYPE_FILE_RIGHT:// 右边发送文件
				convertView = mInflater.inflate(
						R.layout.item_send_file_right, null);
				break;
			case CHAT_TYPE_VIDEO_LEFT:
				convertView = mInflater.inflate(
						R.layout.item_send_video_left, null);
				break;
			case CHAT_TYPE_VIDEO_RIGHT:
				convertView = mInflater.inflate(
						R.layout.item_send_video_right, null);
				break;
			case CHAT_TYPE_SOUND_RIGHT:
				convertView = mInflater.inflate(
						R.layout.chat_list_item_sound_right, null);
				break;
			case CHAT_TYPE_ARTWORK_MASTER_LEFT:
				convertView = mInflater.inflate(R.layout.item_send_artwork_master_left, null);
				break;
			case CHAT_TYPE_ARTWORK_MASTER_RIGHT:
				convertView = mInflater.inflate(R.layout.item_send_artwork_master_right, null);
				break;
			}
			
			// One TouchPoint per row: the listener records the last touch position and returns
			// false, so taps still reach the click and long-click listeners. The point is stored
			// under R.id.hos_tag on each touchable view, and ChatMenuListener.onLongClick reads it
			// there to place the menu near the finger.
			final TouchPoint touchPoint = new TouchPoint();
			OnTouchListener listener = new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					touchPoint.touchX = event.getX();
					touchPoint.touchY = event.getY();
					return false;
				}
			};
			holder.timeLayout = (LinearLayout) convertView
					.findViewById(R.id.chat_item_time);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.chat_time);
			holder.avatarView = (RoundedImageView) convertView
					.findViewById(R.id.chat_icon);
			holder.imgNameView = (TextView) convertView
					.findViewById(R.id.tv_img_name);
			holder.statusView = (ImageView) convertView
					.findViewById(R.id.chat_status);
			holder.deleteCheck = (CheckBox) convertView
					.findViewById(R.id.cb_delete);
			
			// Only incoming rows have a sender-name view; outgoing holders keep whoView null, and
			// it is used later only when isCome is 0.
			if (chat.getIsCome() == 0) {
				holder.whoView = (TextView) convertView
						.findViewById(R.id.chat_who);
			}
			// Which holder fields get looked up depends on the message type at inflate time. This
			// works because every view type maps to exactly one of these four branches, so a
			// recycled row always has the fields its next message needs; any field not looked up
			// stays null.
			if (chat.getType() == -1 || chat.getType() == 10) {// 文件左右方通用部分
				holder.fileTypeView = (ImageView) convertView
						.findViewById(R.id.img_file_type);
				holder.fileNameView = (TextView) convertView
						.findViewById(R.id.tv_file_name);
				holder.fileSizeView = (TextView) convertView
						.findViewById(R.id.tv_file_size);
				holder.fileStatusView = (TextView) convertView
						.findViewById(R.id.tv_file_status);
				
				holder.acceptOrCancelLayout = (LinearLayout) convertView
						.findViewById(R.id.layout_accept_or_cancel);
				holder.acceptView = (TextView) convertView
						.findViewById(R.id.tv_accept);
				holder.cancelView = (TextView) convertView
						.findViewById(R.id.tv_cancel);
				holder.uploadCancelView = (TextView) convertView
						.findViewById(R.id.tv_upload_cancel);
				holder.offlineDownView = (TextView) convertView
						.findViewById(R.id.tv_offline_down);
				
				holder.continueLayout = (LinearLayout) convertView
						.findViewById(R.id.layout_continue);
				holder.continueButton = (TextView) convertView
						.findViewById(R.id.tv_continue_upload_or_download);
				holder.continueCancelView = (TextView) convertView
						.findViewById(R.id.tv_continue_cancel);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressbar);

				// Only the file layouts have mainContentLayout, the area that takes the open
				// click, the long press and the touch-point tag.
				holder.mainContentLayout = (RelativeLayout) convertView.findViewById(R.id.layout_main_content);
				holder.horizontalLine = convertView.findViewById(R.id.id_horizontal_line);
				holder.mainContentLayout.setOnTouchListener(listener);
				holder.mainContentLayout.setTag(R.id.hos_tag, touchPoint);
			} else if(chat.getType() == 12){
				holder.pictureView = (ImageView) convertView.findViewById(R.id.chat_picture);
				holder.roundProgress = (RoundProgressBar) convertView
						.findViewById(R.id.round_progressbar);
				holder.videoLoadFailView = (ImageView) convertView
						.findViewById(R.id.img_video_load_faile);
				holder.msgModeView = (ImageView) convertView.findViewById(R.id.img_msg_mode);
				holder.checkStateView = (TextView) convertView
						.findViewById(R.id.tv_check_state);
				holder.pictureView.setTag(R.id.hos_tag, touchPoint);
			} else if(chat.getType() == 7){//左右方视频交互通用部分
				holder.videoPreviewView = (ImageView) convertView
						.findViewById(R.id.img_video_preview);
				holder.videoLoadFailView = (ImageView) convertView
						.findViewById(R.id.img_video_load_faile);
				holder.videoPlayView = (ImageView) convertView
						.findViewById(R.id.img_video_play);
				holder.floatGrayView = (TextView) convertView
						.findViewById(R.id.tv_float_gray);
				holder.playTimeView = (TextView) convertView
						.findViewById(R.id.tv_play_time);
				holder.roundProgress = (RoundProgressBar) convertView
						.findViewById(R.id.round_progressbar);
				holder.videoSurface = (SurfaceView) convertView
						.findViewById(R.id.sv_video);
				holder.msgModeView = (ImageView) convertView.findViewById(R.id.img_msg_mode);
				holder.floatGrayView.setOnTouchListener(listener);
				holder.videoSurface.setOnTouchListener(listener);
				holder.floatGrayView.setTag(R.id.hos_tag, touchPoint);
				holder.videoSurface.setTag(R.id.hos_tag, touchPoint);
				holder.videoPlayView.setTag(R.id.hos_tag, touchPoint);
			}else {// 消息左右方不同部分

				holder.contentView = (TextView) convertView
						.findViewById(R.id.chat_content);
				holder.voiceSecondView = (TextView) convertView
						.findViewById(R.id.chat_voice_second);
				holder.pictureView = (ImageView) convertView
						.findViewById(R.id.chat_picture);
				holder.newSoundImg = (ImageView) convertView
						.findViewById(R.id.new_sound_msg_img);
				holder.contentView.setOnTouchListener(listener);
				holder.pictureView.setOnTouchListener(listener);
				holder.contentView.setTag(R.id.hos_tag, touchPoint);
				holder.pictureView.setTag(R.id.hos_tag, touchPoint);
				
				holder.locationIcon = (ImageView) convertView
						.findViewById(R.id.chat_location);
				holder.locationView = (TextView) convertView
						.findViewById(R.id.tv_location);
				holder.contentLayout = (RelativeLayout) convertView
						.findViewById(R.id.layout_chat_content);
				holder.locationContentView = (TextView) convertView
						.findViewById(R.id.tv_location_content);
				holder.locationContentView.setOnTouchListener(listener);
				holder.locationContentView.setTag(R.id.hos_tag, touchPoint);
				holder.contentLayout.setTag(R.id.hos_tag, touchPoint);
				holder.itemLayout = (RelativeLayout) convertView
						.findViewById(R.id.chat_item);
				holder.tempGroupChangeInfoView = (TextView) convertView
						.findViewById(R.id.temp_group_change_info);
				holder.msgModeView = (ImageView) convertView.findViewById(R.id.img_msg_mode);
				holder.checkStateView = (TextView) convertView
						.findViewById(R.id.tv_check_state);
				holder.callIcon = (ImageView) convertView.findViewById(R.id.iv_media_call);
				holder.lineLeft = convertView.findViewById(R.id.line_left);
				holder.lineRight = convertView.findViewById(R.id.line_right);
				holder.systemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_system);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Text, voice, image and location rows get the long-press menu only in normal mode
		// (msgMode 0); for other modes the listener is removed from contentView. Outgoing rows
		// also make the read-state label clickable.
		if ((chat.getType() == 0 || chat.getType() == 2 || chat.getType() == 1 || chat.getType() == 3)&&!isDelete) {
			if (chat.getMsgMode() == 0) {
				holder.contentView.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
				holder.contentLayout.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
				
				if (chat.getIsCome() == 1) {
					holder.checkStateView.setOnClickListener(new ChatItemClickListener(position));
				}
				
			} else {
				holder.contentView.setOnLongClickListener(null);
			}
		}
		// Message types handled: 0/11 text (11 drawn grey), -1/10 file, 2 picture, 3 location, 1
		// voice, 12 an image sent as a file, 7 video, 8/9 call records, and -3, -4, -2, 4, 6
		// one-line system notices.
		switch (chat.getType()) {
		case 0:// 文字
		case 11:
			if (isDelete) {
				holder.deleteCheck.setVisibility(View.VISIBLE);
			}else {
				holder.deleteCheck.setVisibility(View.GONE);
			}
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.locationIcon.setVisibility(View.GONE);
			holder.locationView.setVisibility(View.GONE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.systemLayout.setVisibility(View.GONE);
			holder.callIcon.setVisibility(View.GONE);
			// Incoming text is white and outgoing uses the headline colour; type 11 is dark grey
			// on both sides.
			if (chat.getIsCome() == 0) {
				if (chat.getType() == 11) {
					holder.contentView.setTextColor(context.getResources().getColor(R.color.darker_gray));
				}else{
					holder.contentView.setTextColor(Color.WHITE);
				}
			} else {
				if (chat.getType() == 11) {
					holder.contentView.setTextColor(context.getResources().getColor(R.color.darker_gray));
				}else{
					holder.contentView.setTextColor(context
							.getResources().getColor(
									R.color.all_headline_background));
				}
			}
			// Rows of the same view type are reused between text, voice and location messages, so
			// the line limit and the voice icon left by an earlier binding are reset here.
			holder.contentView
					.setMaxLines(Integer.MAX_VALUE);
			holder.pictureView.setVisibility(View.GONE);
			if(holder.newSoundImg != null){
				holder.newSoundImg.setVisibility(View.GONE);
			}
			holder.contentView.setCompoundDrawablesWithIntrinsicBounds(0,
					0, 0, 0);
			SpannableStringBuilder content = new SpannableStringBuilder(
					chat.getContent());
			// The emoji pass runs only when the content has at least one emoji; otherwise the
			// plain builder is shown as it is.
			if (EmojiLoader.countEmojis(chat.getContent()) == 0) {
				holder.contentView.setText(content);
			} else {
				SpannableStringBuilder replaceEmojis = EmojiLoader.replaceEmojis(context, 
						content, chat.getContent());
				holder.contentView.setText(replaceEmojis);
			}
			// msgModeView marks burn-after-reading messages (msgMode 1). On outgoing rows it takes
			// the place of the read-state label, so the two are never shown together.
			if (chat.getIsCome() == 0) {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
				}
			}else {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
					holder.checkStateView.setVisibility(View.GONE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
					holder.checkStateView.setVisibility(View.VISIBLE);
				}
			}
			
			// 隐藏地点部分
			holder.locationContentView.setVisibility(View.GONE);
			holder.voiceSecondView.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.VISIBLE);
			// Clears click listeners that a recycled voice or location row may have set on the
			// same views.
			if (!isDelete) {
				holder.contentView.setOnClickListener(null);
				holder.contentLayout.setOnClickListener(null);
			}
			break;

		case -1:
		case 10:// 文件
			if (isDelete) {
				holder.deleteCheck.setVisibility(View.VISIBLE);
			}else {
				holder.deleteCheck.setVisibility(View.GONE);
			}
			// File rows depend on chat.getFile() being present; fileName, fileLength and the state
			// fields below are read from it.
			FileSendInfo file = chat.getFile();
			if (!isDelete) {
				holder.mainContentLayout
						.setOnClickListener(new FileOpenListener(chat));
				holder.mainContentLayout.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
			}
			holder.fileTypeView.setImageResource(FileTypeUtil
					.getFileIcon(file.fileName));
			holder.fileNameView.setText(file.fileName);
			holder.fileSizeView.setText(StringUtil
					.formatFileSize(file.fileLength));
			String fileStatus = "";

			// optType 0 is an upload, 1 a download, and 2 to 4 are end states. uploadState 0-3 map
			// to the texts of getFileSendStatus; 4 and 5 get their text here.
			if (file.optType==0) {//上传
				
				holder.acceptOrCancelLayout.setVisibility(View.GONE);
				holder.offlineDownView.setVisibility(View.GONE);
				fileStatus = getFileSendStatus(file.uploadState);
				if (file.uploadState == 3) {
					holder.progressBar.setVisibility(View.GONE);
					holder.uploadCancelView.setVisibility(View.GONE);
					holder.continueLayout.setVisibility(View.GONE);
					holder.horizontalLine.setVisibility(View.GONE);
				} else if (file.uploadState == 0||file.uploadState == 1) {
					holder.deleteCheck.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					// Percentage uses long arithmetic and shows 0 for empty files. For example
					// position 5,000,000 of fileLength 10,000,000 gives 50. It is capped at 99, so
					// the bar never shows 100 while the upload is unfinished; state 3 hides the
					// bar instead.
					long progress = file.fileLength == 0 ? 0 : file.position * 100 / file.fileLength;
					holder.progressBar.setProgress((int) (progress >= 100 ? 99
							: progress));
					holder.uploadCancelView.setVisibility(View.VISIBLE);
					holder.continueLayout.setVisibility(View.GONE);
					holder.horizontalLine.setVisibility(View.VISIBLE);
				}  else if (file.uploadState == 2) {
					holder.deleteCheck.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					long progress = file.fileLength == 0 ? 0 : file.position * 100 / file.fileLength;
					holder.progressBar.setProgress((int) (progress >= 100 ? 99
							: progress));
					holder.uploadCancelView.setVisibility(View.GONE);
					holder.continueLayout.setVisibility(View.VISIBLE);
					holder.horizontalLine.setVisibility(View.VISIBLE);
				} else {
					holder.progressBar.setVisibility(View.GONE);
					holder.uploadCancelView.setVisibility(View.GONE);
					holder.acceptOrCancelLayout.setVisibility(View.GONE);
					holder.continueLayout.setVisibility(View.GONE);
					holder.offlineDownView.setVisibility(View.GONE);
					holder.horizontalLine.setVisibility(View.GONE);
					if (file.uploadState == 4)
						fileStatus = "对方已拒绝";
					else if (file.uploadState == 5){
						if (file.cancelType == 1)
							fileStatus = "已取消";
						else if (file.cancelType == 2)
							fileStatus = "对方已取消";
					}
				}
			} else if (file.optType==1) { // 下载
				fileStatus = getFileDownloadStatus(file.downState);
				if (file.downState == 3) {
					holder.progressBar.setVisibility(View.GONE);
					holder.uploadCancelView.setVisibility(View.GONE);
					holder.acceptOrCancelLayout.setVisibility(View.GONE);
					holder.continueLayout.setVisibility(View.GONE);
					holder.horizontalLine.setVisibility(View.GONE);
					holder.offlineDownView.setVisibility(View.GONE);
				} else if (file.downState == 0||file.downState == 1) {
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.horizontalLine.setVisibility(View.VISIBLE);
					holder.progressBar.setProgress(file.fileLength == 0 ? 0 : (int) (file.position * 100 / file.fileLength));
					holder.continueLayout.setVisibility(View.GONE);
					// While receiving, type -1 rows offer cancel and type 10 rows offer no action.
					if (file.downState == 1) {// 正在传输
						holder.deleteCheck.setVisibility(View.GONE);
						if ((chat.getType() == -1)) {
							holder.uploadCancelView.setVisibility(View.VISIBLE);
							holder.acceptOrCancelLayout.setVisibility(View.GONE);
							holder.offlineDownView.setVisibility(View.GONE);
						} else if (chat.getType() == 10) {
							holder.acceptOrCancelLayout.setVisibility(View.GONE);
							holder.uploadCancelView.setVisibility(View.GONE);
							holder.offlineDownView.setVisibility(View.GONE);
						}
					} else {// 未传输状态
						// While waiting, type -1 rows offer accept/cancel and type 10 rows offer
						// the offline-download action.
						if (chat.getType() == -1) {
							holder.acceptOrCancelLayout.setVisibility(View.VISIBLE);
							holder.uploadCancelView.setVisibility(View.GONE);
							holder.offlineDownView.setVisibility(View.GONE);
						} else if (chat.getType() == 10) {
							holder.acceptOrCancelLayout.setVisibility(View.GONE);
							holder.uploadCancelView.setVisibility(View.GONE);
							holder.offlineDownView.setVisibility(View.VISIBLE);
						}
					}
				} else if (file.downState == 2) {
					holder.deleteCheck.setVisibility(View.GONE);
					holder.continueLayout.setVisibility(View.VISIBLE);
					holder.horizontalLine.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressBar.setProgress(file.fileLength == 0 ? 0 : (int) (file.position * 100 / file.fileLength));
					holder.acceptOrCancelLayout.setVisibility(View.GONE);
					holder.uploadCancelView.setVisibility(View.GONE);
					holder.offlineDownView.setVisibility(View.GONE);
				
				} 
				else {
					holder.progressBar.setVisibility(View.GONE);
					holder.uploadCancelView.setVisibility(View.GONE);
					holder.acceptOrCancelLayout.setVisibility(View.GONE);
					holder.continueLayout.setVisibility(View.GONE);
					holder.offlineDownView.setVisibility(View.GONE);
					holder.horizontalLine.setVisibility(View.GONE);
					if (file.cancelType == 1)
						fileStatus = "已取消";
					else if (file.cancelType == 2)
						fileStatus = "对方已取消";
				}
			} else if (file.optType == 2 || file.optType == 3 || file.optType == 4) {
				// A refusal reads "已拒绝" on incoming rows and "对方已拒绝" on outgoing ones; optType 4
				// always reads "已被操作".
				if (file.optType == 2) {
					fileStatus = chat.getIsCome() == 0 ? "已拒绝" : "对方已拒绝";
				} else if (file.optType == 3) {
					if (file.cancelType == 1)
						fileStatus = "已取消";
					else if (file.cancelType == 2)
						fileStatus = "对方已取消";
				}else{
					fileStatus = "已被操作";
				}
				holder.progressBar.setVisibility(View.GONE);
				holder.uploadCancelView.setVisibility(View.GONE);
				holder.acceptOrCancelLayout.setVisibility(View.GONE);
				holder.continueLayout.setVisibility(View.GONE);
				holder.offlineDownView.setVisibility(View.GONE);
				holder.horizontalLine.setVisibility(View.GONE);
			}
			holder.fileStatusView.setText(fileStatus);

			// Each action is debounced by isFastClick with its own key, sourceId plus a suffix, so
			// one file's buttons do not block each other. Accept and offline download share "_1",
			// so pressing either blocks both for a second. The row view is passed on so the
			// listener can update it in place.
			if (!isDelete) {
				final View rowView = convertView;
				holder.acceptView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isFastClick(file.sourceId + "_1")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null)
							onMsgChatAdapterClickListener.onAcceptFile(chat, rowView);
					}
				});
				holder.offlineDownView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isFastClick(file.sourceId + "_1")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null)
							onMsgChatAdapterClickListener.onOfflineDownload(chat, rowView);
					}
				});
				holder.cancelView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isFastClick(file.sourceId + "_2")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null)
							onMsgChatAdapterClickListener
									.onCancelFile(chat, rowView);
					}
				});
				holder.uploadCancelView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isFastClick(file.sourceId + "_3")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null)
							onMsgChatAdapterClickListener.onUploadCancel(chat, rowView);
					}
				});
				holder.continueButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (isFastClick(file.sourceId + "_4")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null) {
							// Continue-transfer tells the listener the direction: 2 for an
							// incoming file, 1 for an outgoing one.
							if (chat.getIsCome() == 0) {
								onMsgChatAdapterClickListener.onContinueTransfer(chat, rowView, 2);
							}else {
								onMsgChatAdapterClickListener.onContinueTransfer(chat, rowView, 1);
							}
						}
					}
				});
				holder.continueCancelView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (isFastClick(file.sourceId + "_5")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null)
							onMsgChatAdapterClickListener.onUploadCancel(chat, rowView);
					}
				});
			}
			break;
		case 2:// 图片
			if (isDelete) {
				holder.deleteCheck.setVisibility(View.VISIBLE);
			}else {
				holder.deleteCheck.setVisibility(View.GONE);
			}
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.locationIcon.setVisibility(View.GONE);
			holder.callIcon.setVisibility(View.GONE);
			holder.locationView.setVisibility(View.GONE);
			holder.contentLayout.setVisibility(View.GONE);
			holder.systemLayout.setVisibility(View.GONE);
			holder.locationContentView.setVisibility(View.GONE);
			if (!isDelete) {
				holder.contentLayout.setOnClickListener(null);
				if (chat.getMsgMode() == 0) {
					holder.pictureView.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
				}else{
					holder.pictureView.setOnLongClickListener(null);
				}
			}
			holder.voiceSecondView.setVisibility(View.GONE);
			if(holder.newSoundImg != null){
				holder.newSoundImg.setVisibility(View.GONE);
			}
			holder.contentView.setCompoundDrawablesWithIntrinsicBounds(0,
					0, 0, 0);
			holder.contentView.setVisibility(View.GONE);
			holder.pictureView.setVisibility(View.VISIBLE);

			// Picture content is a local file path. It is decoded on each bind and scaled by
			// AvatarUtil.scaleBitmap against a quarter of the display width, and the view is sized
			// to the scaled bitmap. A missing or undecodable file shows the deleted-picture image
			// with no click action.
			File imageFile = new File(chat.getContent());
			Bitmap pictureOrg = imageFile.exists() ? BitmapFactory.decodeFile(chat.getContent()) : null;
			if (pictureOrg != null) {
				Bitmap bitmap = AvatarUtil.scaleBitmap(pictureOrg, ((Activity)context).getWindowManager().getDefaultDisplay()
						.getWidth() / 4);
				holder.pictureView
						.setLayoutParams(new LinearLayout.LayoutParams(bitmap
								.getWidth(), bitmap.getHeight()));
				holder.pictureView.setImageBitmap(bitmap);
				if (!isDelete) {
					holder.pictureView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (onMsgChatAdapterClickListener != null)
								onMsgChatAdapterClickListener.onImageClick(chat
										.getContent(), chat.getMsgMode());
						}
					});
				}
			} else {
				holder.pictureView.setImageResource(R.drawable.chat_pic_delete);
				if (!isDelete) {
					holder.pictureView.setOnClickListener(null);
				}
			}
			if (chat.getIsCome() == 0) {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
				}
			}else {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
					holder.checkStateView.setVisibility(View.GONE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
					holder.checkStateView.setVisibility(View.VISIBLE);
				}
			}

			break;

		case 3:// 位置
			if (isDelete) {
				holder.deleteCheck.setVisibility(View.VISIBLE);
			}else {
				holder.deleteCheck.setVisibility(View.GONE);
			}
			holder.itemLayout.setVisibility(View.VISIBLE);
			// Location content is JSON parsed with fastjson into Location. A name equal to "当前位置"
			// is shown as "位置分享", and the address is limited to three lines with an ellipsis.
			JSONObject jsonObject = JSONObject.parseObject(chat.getContent());
			Location location = JSONObject.toJavaObject(jsonObject, Location.class);
			holder.locationIcon.setVisibility(View.VISIBLE);
			holder.locationView.setVisibility(View.VISIBLE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.locationContentView.setVisibility(View.VISIBLE);
			holder.systemLayout.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.GONE);
			holder.callIcon.setVisibility(View.GONE);
			holder.locationContentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if ("当前位置".equals(location.name)) {
				holder.locationView.setText("位置分享");
			}else {
				holder.locationView.setText(location.name);
			}
			holder.locationContentView.setText(location.address);
			holder.locationContentView.setMaxLines(3);
			holder.locationContentView.setEllipsize(TextUtils.TruncateAt.END);
			holder.voiceSecondView.setVisibility(View.GONE);
			// One listener instance serves both the content area and the address text, so either
			// opens MapActivity with the same Location.
			final LocationClickListener locationListener = new LocationClickListener(location);
			if (!isDelete) {
				holder.contentLayout.setOnClickListener(locationListener);
				if (chat.getMsgMode() == 0) {
					holder.contentLayout.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
					holder.locationContentView.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
				}else {
					holder.contentLayout.setOnLongClickListener(null);
				}
				holder.locationContentView.setOnClickListener(locationListener);
			}
			holder.pictureView.setVisibility(View.GONE);
			if(holder.newSoundImg != null){
				holder.newSoundImg.setVisibility(View.GONE);
			}
			if (chat.getIsCome() == 0) {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
				}
			}else {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
					holder.checkStateView.setVisibility(View.GONE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
					holder.checkStateView.setVisibility(View.VISIBLE);
				}
			}
			
			break;
		case 1:// 语音
			if (isDelete) {
				holder.deleteCheck.setVisibility(View.VISIBLE);
			}else {
				holder.deleteCheck.setVisibility(View.GONE);
			}
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.locationIcon.setVisibility(View.GONE);
			holder.locationView.setVisibility(View.GONE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.contentLayout.setOnClickListener(null);
			holder.contentView.setTextColor(context.getResources().getColor(R.color.all_headline_background));
			holder.contentView.setMaxLines(Integer.MAX_VALUE);
			holder.systemLayout.setVisibility(View.GONE);
			
			// 隐藏地点部分
			holder.locationContentView.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.VISIBLE);
			holder.pictureView.setVisibility(View.GONE);
			holder.callIcon.setVisibility(View.GONE);
			if(holder.newSoundImg != null){
				// Unread incoming voice rows show the new-message dot and are registered in
				// soundViewMap, which is how playNext later finds them for autoplay.
				if (chat.getIsRead() == 0 && chat.getIsCome() == 0) {
					holder.newSoundImg.setVisibility(View.VISIBLE);
					soundViewMap.put(chat.getMsgId(),convertView);
				}else {
					holder.newSoundImg.setVisibility(View.INVISIBLE);
				}
			}
            
			// Content is "seconds/path": for "5/dir/a.amr" the bubble gets five spaces of text and
			// the label 5". Integer.valueOf throws if the part before the slash is not a number.
			String[] audioInfo = getAudioInfo(chat.getContent());
			// 根据语音的长度设置TextView的宽度
			int second = Integer.valueOf(audioInfo[0]);
            holder.contentView.setText(transformSecondToLength(second));
            holder.voiceSecondView.setText((audioInfo[0] + "\""));
            holder.voiceSecondView.setVisibility(View.VISIBLE);
			// Both sides start from the resting frame; the animation handler changes it only while
			// that message is playing.
			if (chat.getIsCome() == 0) {
				Drawable drawable = context.getResources().getDrawable(R.drawable.chat_talk_frame_left3);
				drawable.setBounds(0, 0, iconWidth, iconHeight);
				holder.contentView.setCompoundDrawables(drawable, null,
						null, null);
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
				}
				holder.voiceSecondView.setTextColor(Color.WHITE);
			} else {
				Drawable drawable = context.getResources().getDrawable(R.drawable.chat_talk_frame_right3);
				drawable.setBounds(0, 0, iconWidth, iconHeight);
				holder.contentView.setCompoundDrawables(null, null,
						drawable, null);
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
					holder.checkStateView.setVisibility(View.GONE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
					holder.checkStateView.setVisibility(View.VISIBLE);
				}
				holder.voiceSecondView.setTextColor(context.getResources().getColor(R.color.all_headline_background));
			}
			// The same click handler goes on the text and its container, so a tap on either part
			// of the bubble plays the clip.
			if (!isDelete) {
				holder.contentView.setOnClickListener(new AudioPlayClickListener(audioInfo[1], holder.contentView, holder.newSoundImg,position));
				holder.contentLayout.setOnClickListener(new AudioPlayClickListener(audioInfo[1], holder.contentView, holder.newSoundImg,position));
			}
			break;
			
		case 12:
			if (isDelete) {
				holder.deleteCheck.setVisibility(View.VISIBLE);
			}else {
				holder.deleteCheck.setVisibility(View.GONE);
			}
			
			FileSendInfo info = chat.getFile();
			if (!isDelete) {
				if (chat.getMsgMode() == 0) {
					holder.pictureView.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
				}else{
					holder.pictureView.setOnLongClickListener(null);
				}
			}
			// The file is decoded before the existence check; a missing or unreadable file yields
			// null, and the deleted-picture placeholder is shown.
			Bitmap bitmapOrg = BitmapFactory.decodeFile(info.filePath);
			if (new File(info.filePath).exists() && bitmapOrg != null) {
				Bitmap bitmap = AvatarUtil.scaleBitmap(bitmapOrg, ((Activity)context).getWindowManager().getDefaultDisplay()
						.getWidth() / 4);
				holder.pictureView.setLayoutParams(new FrameLayout.LayoutParams(bitmap
						.getWidth(), bitmap.getHeight()));
				holder.pictureView.setImageBitmap(bitmap);
				if (!isDelete) {
					holder.pictureView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (onMsgChatAdapterClickListener != null)
								onMsgChatAdapterClickListener.onImageClick(info.filePath, chat.getMsgMode());
						}
					});
				}
			} else {
				holder.pictureView.setImageResource(R.drawable.chat_pic_delete);
				if (!isDelete) {
					holder.pictureView.setOnClickListener(null);
				}
			}
			
			// A failed transfer (downState or uploadState 2) shows the reload icon. A running
			// transfer, or sourceId 0, shows the progress ring, whose value is set only when
			// fileLength is non-zero. Any other state shows neither.
			if (info.downState != 2 && info.uploadState != 2) {
				if (info.downState == 1 || info.uploadState == 1 || info.sourceId == 0) {
					holder.videoLoadFailView.setVisibility(View.GONE);
					holder.roundProgress.setVisibility(View.VISIBLE);
					if (info.fileLength != 0) {
						holder.roundProgress.setProgress((int)(info.position * 100 / info.fileLength));
					}
				}else {
					holder.roundProgress.setVisibility(View.GONE);
					holder.videoLoadFailView.setVisibility(View.GONE);
				}
			}else {
				holder.videoLoadFailView.setVisibility(View.VISIBLE);
				holder.roundProgress.setVisibility(View.GONE);
			}
			
			if (chat.getIsCome() == 0) {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
				}
			}else {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
					holder.checkStateView.setVisibility(View.GONE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
					holder.checkStateView.setVisibility(View.VISIBLE);
					// For this type the read-state label gets its click handler here as well, in
					// normal mode on outgoing rows.
					holder.checkStateView.setOnClickListener(new ChatItemClickListener(position));
				}
			}
			if (!isDelete) {
				final View rowView = convertView;
				holder.videoLoadFailView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (onMsgChatAdapterClickListener != null) {
							onMsgChatAdapterClickListener.onReloadFile(chat, rowView);
						}
					}
				});
			}
		
			break;
		case 7:// 视频
			if (isDelete) {
				holder.deleteCheck.setVisibility(View.VISIBLE);
			}else {
				holder.deleteCheck.setVisibility(View.GONE);
			}
			final FileSendInfo videoFile = chat.getFile();
			if (!isDelete) {
				holder.videoPlayView.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
				holder.floatGrayView.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
				holder.videoSurface.setOnLongClickListener(new ChatMenuListener(position,holder.newSoundImg));
			}
			BitmapDrawable bitmapDrawable = null;
			String fileName;
			Bitmap preview = null;
			// The preview bitmap is looked up in BitmapCache by previewName. On a miss it is
			// decoded from the app file directory and put in the cache, so later binds of the same
			// video skip the decode.
			if (StringUtil.isNotBlank(videoFile.previewName)) {
				preview = BitmapCache.getInstance().get(videoFile.previewName);
				if (preview == null) {
					fileName = StorageUtil.getFileDir(context) + File.separator + videoFile.previewName;
					preview = BitmapFactory
						.decodeFile(fileName);
					if (preview != null) {
						BitmapCache.getInstance().put(videoFile.previewName, preview);
					}
				}
			}
			holder.playTimeView.setText(StringUtil.formatDuration(videoFile.videoDuration));
			bitmapDrawable = new BitmapDrawable(preview);
			holder.videoPreviewView.setBackgroundDrawable(bitmapDrawable);
			// 显示状态，是否失败，是否在加载，是否有播放源，是否播放过
			if (videoFile.downState == 2 || videoFile.uploadState == 2) {
				holder.videoLoadFailView.setVisibility(View.VISIBLE);
				holder.videoPlayView.setVisibility(View.GONE);
				holder.roundProgress.setVisibility(View.GONE);
			}else if (videoFile.downState == 1 || videoFile.uploadState == 1 || videoFile.sourceId == 0) {
				if (videoFile.senderId != 0) {
					holder.deleteCheck.setVisibility(View.GONE);
				}
				holder.videoPlayView.setVisibility(View.GONE);
				holder.videoLoadFailView.setVisibility(View.GONE);
				holder.roundProgress.setVisibility(View.VISIBLE);
				if (videoFile.fileLength != 0) {
					holder.roundProgress.setProgress((int)(videoFile.position * 100 / videoFile.fileLength));
				}
			}else {
				holder.roundProgress.setVisibility(View.GONE);
				holder.videoLoadFailView.setVisibility(View.GONE);				
				if (videoFile.playState == 1) {
					holder.videoPlayView.setVisibility(View.GONE);
					holder.floatGrayView.setVisibility(View.GONE);
				}else {
					holder.videoPlayView.setVisibility(View.VISIBLE);
					holder.floatGrayView.setVisibility(View.VISIBLE);
				}
			}
			
			if (chat.getIsCome() == 0) {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
				}
			}else {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
				}
			}
			if (!isDelete) {
				final View rowView = convertView;
				holder.videoPlayView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Play, reload and surface taps use the keys "_6", "_7" and "_8" so each
						// action on one video is debounced on its own.
						if (isFastClick(videoFile.sourceId + "_6")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null) {
							onMsgChatAdapterClickListener.onVideoPlay(chat, rowView, position);
						}
					}
				});
				holder.videoLoadFailView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (isFastClick(videoFile.sourceId + "_7")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null) {
							onMsgChatAdapterClickListener.onReloadFile(chat, rowView);
						}
					}
				});
				holder.videoSurface.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (isFastClick(videoFile.sourceId + "_8")) {
							return;
						}
						if (onMsgChatAdapterClickListener != null) {
							onMsgChatAdapterClickListener.onFileStateChange(videoFile.realFileName, videoFile.videoDuration);
						}
					}
				});
			}
			break;
			
		// Call records (8 voice, 9 video) keep JSON content with resultType, time and hangUpId.
		// When resultType is 0 or 2 the text depends on whether hangUpId equals the static
		// MainApplication.contactId. Any other result shows the time string. Only resultType 0
		// gets the "_e" icon variant.
		case 8:
		case 9:
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.locationIcon.setVisibility(View.GONE);
			holder.locationView.setVisibility(View.GONE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.systemLayout.setVisibility(View.GONE);
			holder.callIcon.setVisibility(View.VISIBLE);
			if (chat.getIsCome() == 0) {
				holder.contentView.setTextColor(Color.WHITE);
			} else {
				holder.contentView.setTextColor(context.getResources().getColor(R.color.all_headline_background));
			}
			holder.contentView
					.setMaxLines(Integer.MAX_VALUE);
			holder.pictureView.setVisibility(View.GONE);
			if(holder.newSoundImg != null){
				holder.newSoundImg.setVisibility(View.GONE);
			}
			holder.contentView.setCompoundDrawablesWithIntrinsicBounds(0,
					0, 0, 0);
			// 消息状态
			if (chat.getIsCome() == 0) {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
				}
			}else {
				if (chat.getMsgMode() == 1) {
					holder.msgModeView.setVisibility(View.VISIBLE);
					holder.checkStateView.setVisibility(View.GONE);
				}else {
					holder.msgModeView.setVisibility(View.GONE);
					holder.checkStateView.setVisibility(View.VISIBLE);
				}
			}
			
			// 隐藏地点部分
			holder.locationContentView.setVisibility(View.GONE);
			holder.voiceSecondView.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.VISIBLE);
			if (!isDelete) {
				holder.contentLayout.setOnClickListener(null);
				holder.contentView.setOnClickListener(null);
			}
			// 根据type类型和type内容设置通话的内容信息
			try {
				org.json.JSONObject callInfo = new org.json.JSONObject(chat.getContent());
				int resultType = callInfo.getInt("resultType");
				String time = callInfo.getString("time");
				int hangUpId = callInfo.getInt("hangUpId");
				/**
				 * resultType 0: 取消，2: 长时间未接听
				 */
				if (resultType == 0) {
					if (hangUpId == MainApplication.contactId) {
						holder.contentView.setText("已取消");
					}else {
						holder.contentView.setText("对方已取消");
					}
				}else if (resultType == 2){
					if (hangUpId == MainApplication.contactId) {
						holder.contentView.setText("对方长时间未接听");
					}else {
						holder.contentView.setText("已取消");
					}
				}else {
					holder.contentView.setText(time);
				}
				if (chat.getType() == 8) {
					if (resultType == 0) {
						holder.callIcon.setImageResource(R.drawable.img_chat_audio_call_e);
					}else {
						holder.callIcon.setImageResource(R.drawable.img_chat_audio_call);
					}
				}else if (chat.getType() == 9){
					if (resultType == 0) {
						holder.callIcon.setImageResource(R.drawable.img_chat_video_call_e);
					}else {
						holder.callIcon.setImageResource(R.drawable.img_chat_video_call);
					}
				}
				
			} catch (JSONException e1) {
			}
			break;
			
		// Type -3 hides the bubble and shows the content as a centred notice with divider lines on
		// both sides; the next case is the same without the lines.
		case -3:
			holder.deleteCheck.setVisibility(View.GONE);
			holder.itemLayout.setVisibility(View.GONE);
			holder.timeLayout.setVisibility(View.GONE);
			holder.systemLayout.setVisibility(View.VISIBLE);
			holder.lineLeft.setVisibility(View.VISIBLE);
			holder.lineRight.setVisibility(View.VISIBLE);
			holder.tempGroupChangeInfoView.setVisibility(View.VISIBLE);
			holder.tempGroupChangeInfoView.setText(chat.getContent());
			break;
			
		case -4:
		case -2:
		case 4:
		case 6:
			holder.deleteCheck.setVisibility(View.GONE);
			holder.itemLayout.setVisibility(View.GONE);
			holder.timeLayout.setVisibility(View.GONE);
			holder.systemLayout.setVisibility(View.VISIBLE);
			holder.lineLeft.setVisibility(View.GONE);
			holder.lineRight.setVisibility(View.GONE);
			holder.tempGroupChangeInfoView.setVisibility(View.VISIBLE);
			holder.tempGroupChangeInfoView.setText(chat.getContent());
			break;
		default:
			break;
		}
		/** 时间设置，会话进行设置 */
		holder.timeLayout.setVisibility(View.VISIBLE);
		// The text comes from formatRecentTime, falls back to formatRecentDate when that is blank,
		// and then goes through formatShowTime.
		String date = StringUtil.formatRecentTime(chat.getDate());//消息日期
		if(StringUtil.isBlank(date)){
			date = StringUtil.formatRecentDate(chat.getDate());//消息时间
		}
		if(StringUtil.isNotBlank(date)){
			date = StringUtil.formatShowTime(date);
		}
		holder.timeView.setText(date);
		// Dates are 12 digits (yyMMddHHmmss) or 14 (yyyyMMddHHmmss); any other length counts as 0.
		// If two messages are 150 s apart, 150,000 ms is under 180,000, so the header is hidden.
		// An unreadable current date gives a negative gap and also hides it.
		if (position > 0) {
			Chat previous = list.get(position - 1);
			long before;
			if (previous.getDate().length() == 12) {
				before = StringUtil.parseTime(previous
						.getDate(), "yyMMddHHmmss");
			}else if (previous.getDate().length() == 14) {
				before = StringUtil.parseTime(previous
						.getDate(), "yyyyMMddHHmmss");
			}else {
				before = 0;
			}
			long time;
			if (chat.getDate().length() == 12) {
				time = StringUtil.parseTime(chat
						.getDate(), "yyMMddHHmmss");
			}else if (chat.getDate().length() == 14) {
				time = StringUtil.parseTime(chat
						.getDate(), "yyyyMMddHHmmss");
			}else {
				time = 0;
			}
			if (time -before < 3 * 60 * 1000) {
				holder.timeLayout.setVisibility(View.GONE);
			}
		}
		
		// Types 6 and -2 skip the avatar, sender and status work; every other type, system notices
		// included, goes through it.
		if (chat.getType() != 6 && chat.getType() != -2) {
			/** 头像设置,缓存设置 */
			chat.setUserImg(((MainApplication)context.getApplicationContext()).getBitmapFromMemCache(chat.getCid()));
			// The phone number and photo state come from the per-cid caches, so the DAO is queried
			// only the first time a contact appears; a phone already on the Chat is kept.
			if (!imgMap.containsKey(chat.getCid())) {
				imgMap.put(chat.getCid(), dao.queryPhone(""+chat.getCid()));
			}
			if (chat.getPhone() == null) {
				chat.setPhone(imgMap.get(chat.getCid()));
			}
			if (!syncMap.containsKey(chat.getCid())) {
				syncMap.put(chat.getCid(), dao.getPhotoState("" + chat.getCid()));
			}
			chat.setSync(syncMap.get(chat.getCid()));
			// A photo download is queued on every bind until AvatarSyncCallback records levelLow
			// for that contact.
			if (chat.getSync() != DefaultResources.levelLow) {
				getPhoto(chat.getCid());
			}
			
			//设置用户名字
			if (chat.getIsCome() == 0) {
				holder.whoView.setText(chat.getName());
			}
			AvatarLoader.loadAvatar(app, chat.getCid(), chat.getPhone(), holder.avatarView, holder.imgNameView, chat.getName(), 45);
			if (!isDelete) {
				// Tapping the avatar or name badge opens the contact detail only when the app's
				// view level is at least the contact's open level; otherwise, or if the contact is
				// not found, a toast is shown.
				holder.avatarView.setOnClickListener(new OnClickListener() {
		            public void onClick(View view) {
		            	GrpContact contact;
		            	long rawContactId = chat.getCid();
		            	contact = app.getGrpContactDao().getContactById(rawContactId);
		            	if (contact != null) {
		            		if (app.getViewLev() >= contact.getOpenLev()) {
		            			showDetail(rawContactId, contact.getDept_id(),contact.getOpenAccount());
		            		}else {
		            			Toast.makeText(context, "您无权限操作!", Toast.LENGTH_SHORT).show();
		            		}
		            	}else {
							Toast.makeText(context, "找不到联系人", Toast.LENGTH_SHORT).show();
						}
		            }
		        });
				holder.imgNameView.setOnClickListener(new OnClickListener() {
		            public void onClick(View view) {
		            	GrpContact contact;
		            	long rawContactId = chat.getCid();
		            	contact = app.getGrpContactDao().getContactById(rawContactId);
		            	if (contact != null) {
		            		if (app.getViewLev() >= contact.getOpenLev()) {
		            			showDetail(rawContactId, contact.getDept_id(),contact.getOpenAccount());
		            		}else {
		            			Toast.makeText(context, "您无权限操作!", Toast.LENGTH_SHORT).show();
		            		}
		            	}else {
		            		Toast.makeText(context, "找不到联系人", Toast.LENGTH_SHORT).show();
						}
		            }
		        });
				// Long press on the avatar forwards the sender's name and returns true, so no
				// other long-press handling runs.
				holder.avatarView.setOnLongClickListener(new OnLongClickListener() {
 					
 					@Override
 					public boolean onLongClick(View v) {
 						if (onMsgChatAdapterClickListener != null) {
 							onMsgChatAdapterClickListener.onAvatarLongClick(chat.getName());
 						}
 						return true;
 					}
 				});
				holder.imgNameView.setOnLongClickListener(new OnLongClickListener() {
 					
 					@Override
 					public boolean onLongClick(View v) {
 						if (onMsgChatAdapterClickListener != null) {
 							onMsgChatAdapterClickListener.onAvatarLongClick(chat.getName());
 						}
 						return true;
 					}
 				});
			}
			// Send state is shown for outgoing messages except video (7) and type 10. -1 shows the
			// fail icon, which resends on click; a type -1 file row instead gets "发送失败" in its
			// status text. 0 shows the sending animation. 1 hides the icon and shows the read
			// state in normal mode.
			if (chat.getIsCome() == 1&&chat.getType() != 7&&chat.getType() != 10) {// 发送状态

				if (chat.getStatus() == -1) {// 发送失败
					holder.statusView.setImageResource(R.drawable.chat_send_fail);
					holder.statusView.setVisibility(View.VISIBLE);
					if (holder.checkStateView != null) {
						holder.checkStateView.setVisibility(View.GONE);
					}
					if (chat.getType() != -1) {
						if(!isDelete){
							holder.statusView.setOnClickListener(new ResendClickListener(position));
						}
					} else {
						holder.progressBar.setVisibility(View.GONE);
						holder.fileStatusView.setText("发送失败");
						holder.acceptOrCancelLayout.setVisibility(View.GONE);
						holder.cancelView.setVisibility(View.GONE);
						holder.horizontalLine.setVisibility(View.GONE);
					}

				} else if (chat.getStatus() == 0) {// 发送中
					holder.statusView
							.setImageResource(R.drawable.chat_status_animation);
					// The cast depends on chat_status_animation being a frame animation, which
					// makes getDrawable an AnimationDrawable.
					AnimationDrawable anim = (AnimationDrawable) holder.statusView
							.getDrawable();
					anim.start();
					if (holder.checkStateView != null) {
						holder.checkStateView.setVisibility(View.GONE);
					}
					if (chat.getType() == -1) {
						holder.acceptOrCancelLayout.setVisibility(View.GONE);
						holder.cancelView.setVisibility(View.GONE);
						holder.horizontalLine.setVisibility(View.GONE);
					}
					if (chat.getType() == 12) {
						holder.statusView.setVisibility(View.GONE);
					}else {
						holder.statusView.setVisibility(View.VISIBLE);
					}
					
					// The id check means repeated binds of a pending message schedule only one 60
					// s timeout. The task removes the id only if the message is still sending when
					// it fires.
					if (!checkTimeOutList.contains(""+chat.getId())) {
						timer.schedule(new SendTimeoutTask(chat), 60*1000);
						checkTimeOutList.add(""+chat.getId());
					}
				} else if (chat.getStatus() == 1) {// 发送成功
					holder.statusView.setVisibility(View.GONE);
					if (holder.checkStateView != null) {
						if (chat.getMsgMode() == 0) {
							holder.checkStateView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			// Burn-after-reading countdowns begin here for incoming messages other than voice and
			// video once shown, and for outgoing ones once sent. Incoming voice starts its
			// countdown when playback stops or ends.
			if (chat.getMsgMode() == 1) {
				if ((chat.getIsCome() == 0 && (chat.getType() != 1 && chat.getType() != 7))
						|| (chat.getIsCome() == 1 && chat.getStatus() == 1)){
					dealWithFlashMsg(chat);
				}
			}
		}
		// Showing a message marks it read, except voice (1) and video (7), whose read state is set
		// elsewhere. Messages without a msgId change only in memory. The rest are saved, and a
		// read receipt goes to the listener only when the DAO holds a MsgReadedReq for that msgId.
		if ((chat.getType() != 1 && chat.getType() != 7)&& chat.getIsRead() == 0) {
			String readTime = StringUtil.formatNow("yyyyMMddHHmmss");
			chat.setIsRead(1);
			chat.setReadTime(readTime);
			if (StringUtil.isNotBlank(chat.getMsgId())) {
				dao.updateChat(chat);
				MsgReadedReq req = dao.findReadReq(chat.getMsgId());
				if (req != null) {
					if (onMsgChatAdapterClickListener != null) {
						onMsgChatAdapterClickListener.onMsgRead(req,readTime);
					}
				}
			}
        }
		return convertView;
	}
	/**
	 * 处理阅后即焚消息
	 */
	public void dealWithFlashMsg(final Chat chat) {
		Map<String, Chat> isOpenTimerMap = app.getIsOpenTimerMap();
		if (isOpenTimerMap.get(chat.getMsgId()) == null) {
			isOpenTimerMap.put(chat.getMsgId(), chat);
			timer.schedule(new FlashMsgTask(chat), 30*1000);
		}
		
	}
	
	/**
	 * Only the group of fields that matches the layout inflated for a row is filled; the rest stay
	 * null.
	 */
	private final class ViewHolder {
		RoundedImageView avatarView;
		 TextView imgNameView;
		ImageView statusView;
		LinearLayout timeLayout;
		TextView timeView;
		CheckBox deleteCheck;
		TextView whoView;
		RoundProgressBar roundProgress;
		ImageView pictureView;
		SurfaceView videoSurface;
		ImageView newSoundImg;
		TextView voiceSecondView;
		ImageView videoPreviewView;
		ImageView videoPlayView;
		ImageView videoLoadFailView;
		TextView playTimeView;
		TextView floatGrayView;
		TextView contentView;
		ProgressBar progressBar;
		LinearLayout acceptOrCancelLayout;
		TextView acceptView;
		TextView cancelView;
		TextView fileStatusView;
		TextView fileNameView;
		TextView fileSizeView;
		ImageView fileTypeView;
		TextView uploadCancelView;
		LinearLayout continueLayout;
		TextView continueButton;
		TextView continueCancelView;
		TextView offlineDownView;
		RelativeLayout mainContentLayout;
		View horizontalLine;
		
		RelativeLayout contentLayout;// 除文件的内容部分
		RelativeLayout itemLayout;//除文件的item部分
		RelativeLayout systemLayout;//系统消息
        TextView tempGroupChangeInfoView;
		ImageView locationIcon;
		TextView locationView;
		TextView locationContentView;
		ImageView msgModeView;//即焚消息
		TextView checkStateView;//已读未读
		ImageView callIcon;
		View lineLeft;
		View lineRight;
		
	}
	public void setOnMsgChatAdapterClickListener(OnMsgChatAdapterClickListener onMsgChatAdapterClickListener) {
		this.onMsgChatAdapterClickListener = onMsgChatAdapterClickListener;
	}
	public boolean isDelete() {
		return isDelete;
	}
	/**
	 * Redraws every visible row so checkboxes and listeners follow the new mode.
	 */
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
		notifyDataSetChanged();
	}

	/**
	 * Reached through audioAnimationHandler when a send timeout fires.
	 */
	private void notifyData() {
		notifyDataSetChanged();
	}
	
	/**
	 * Runs when a queued photo download reports back. Result 1 marks the contact as levelLow so no
	 * more downloads are queued. The bitmap is decoded into AvatarCache and the list refreshed
	 * only if some message in the list belongs to that contact.
	 */
	class AvatarSyncCallback extends NetTask {
		
		@Override
		public void run() {
			if (getResult() == 1) {
				

				byte[] data = (byte[]) getData();
				long cid = (Long) getParam();
				syncMap.put(cid, DefaultResources.levelLow);
				for (int i = 0; i < list.size(); i++) {
					if(list.get(i).getCid() == cid){
						AvatarCache.getInstance().put(String.valueOf(cid),
						BitmapFactory.decodeByteArray(data, 0, data.length));
					notifyDataSetChanged();
					return ;
					}
				}
				
			}
		}
	}
	

	private void getPhoto(long cid) {
		manager.queuePhotoDownload(cid, callback);
	}
	/**
	 * Stores the position at bind time and reads the message at click time, so the listener
	 * receives whatever Chat is at that index then.
	 */
	class ChatItemClickListener implements OnClickListener{
		private int position;
		private Chat file;
		private ChatItemClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			file = list.get(position);
			if (onMsgChatAdapterClickListener != null) {
				onMsgChatAdapterClickListener.onChatClick(file);
			}
		}
	}
	/*附件发送状态*/
	private String getFileSendStatus(short status) {
		String text = "";
		switch (status) {
		case 0:
			text = "等待中";
			break;
		case 1:
			text = "正在传输";
			break;
		case 2:
			text = "传输失败";
			break;
		case 3:
			text = "传输完成";
			break;
		default:
			break;
		}
		return text;
	}
	/*附件下载状态*/
	private String getFileDownloadStatus(short status) {
		String text = "";
		switch (status) {
		case 0:
			text = "等待中";
			break;
		case 1:
			text = "正在接收";
			break;
		case 2:
			text = "接收失败";
			break;
		case 3:
			text = "接收完成";
			break;
		default:
			break;
		}
		return text;
	}
	
	// 按住相关
	private final class TouchPoint {
		float touchX;
		float touchY;
	}
	
	/**
	 * One instance per voice bubble, holding the clip path, text view, new-message dot and
	 * position of its message.
	 */
	private class AudioPlayClickListener implements OnClickListener{
		private String audioPath;
		private TextView contentView;
		private ImageView iconView;
		private int position;

		private AudioPlayClickListener(String audioPath,
				TextView contentView, ImageView iconView, int position) {
			this.audioPath = audioPath;
			this.contentView = contentView;
			this.iconView = iconView;
			this.position = position;
			
		}
		@Override
		public void onClick(View v) {
			((MsgChatActivity) context).stopVideoPlayback();
			// Any video is stopped and the saved audio mode restored first. The read state is
			// sampled before playSound marks the message read, so autoplay of the following unread
			// clips happens only when this clip was unread too.
			lastClickPosition = position;
			changePlayMode();
			Chat chat = list.get(position);
			// Taking the clicked message out of soundViewMap keeps playNext from picking it again.
			if (soundViewMap.size() > 0 && soundViewMap.containsKey(chat.getMsgId())) {
				soundViewMap.remove(chat.getMsgId());
			}
			ArrayList<Chat> soundList = getSoundList(position);
			isAutoplayNext = (chat.getIsRead() == 0) ;
			playSound(position, audioPath, iconView, contentView, soundList);
		}
		
	}
	
	/**
	 * Collects unread incoming voice messages after the given position, in list order. For
	 * example, clicking position 3 in a list of six with unread incoming clips at 4 and 5 gives
	 * [4, 5]; clicking the last row gives an empty list.
	 */
	private ArrayList<Chat> getSoundList(int position) {
		ArrayList<Chat> soundList = new ArrayList<Chat>();
		
		if (list.size() > position + 1) {
			
			for (int i = position + 1; i < list.size(); i++) {
				Chat message = list.get(i);
				if (message.getIsCome() == 0 && message.getType() == 1 && message.getIsRead() == 0) {
					soundList.add(message);
				}
			}
		}
		return soundList;
		
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class ChatMenuListener implements OnClickListener,OnLongClickListener{
		private int position;
		private ImageView iconView;
		private Chat chat;
		private ChatMenuListener(int position, ImageView iconView) {
			this.position = position;
			this.iconView = iconView;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Copies the content with emoji codes replaced through the old text ClipboardManager.
			case R.id.tv_copy:
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				
				String content = list.get(position).getContent();
				SpannableStringBuilder contentBuilder = new SpannableStringBuilder(content);
				clipboard.setText(EmojiLoader.replaceEmojis(context, contentBuilder, content));
				break;
			// Only shows a toast with the picture path.
			case R.id.tv_save:
				Toast.makeText(context, "图片已保存至"+chat.getContent(), Toast.LENGTH_SHORT).show();
				break;
			// Stops the voice player if this was the last clicked clip and stops any playing
			// video. When the last message is removed, the conversation summary is rebuilt from
			// the message before it, or set empty, and a list-update broadcast is sent. This
			// happens before list.remove, while position - 1 still points at that message.
			case R.id.tv_delete:
				if (lastClickPosition == position) {
					mMediaPlayer.stop();
					resumeSound(chat);
				}
				if (((MsgChatActivity) context).mediaPlayer != null && ((MsgChatActivity) context).mediaPlayer.isPlaying()) {
					((MsgChatActivity) context).stopVideoPlayback();
				}
				dao.deleteChat(chat);
				if (position == list.size() - 1) {
					if (position >= 1) {
						updateRecent(chat.getTbId(), list.get(position -1));
					}else {
						updateRecent(chat.getTbId(),null);
					}
					context.sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
				}
				list.remove(position);
				notifyDataSetChanged();
				break;
			// Switches between speaker (MODE_NORMAL) and earpiece. The earpiece uses
			// MODE_IN_COMMUNICATION on API 11 and up and MODE_IN_CALL below. The choice is saved
			// so changePlayMode can restore it later.
			case R.id.tv_play_mode:
				SharedPreferences.Editor editor = shared.edit();
				if (am.getMode() == AudioManager.MODE_IN_CALL || am.getMode()  == AudioManager.MODE_IN_COMMUNICATION) {
					am.setMode(AudioManager.MODE_NORMAL);
					lastPlayMode = AudioManager.MODE_NORMAL;
					Toast.makeText(context, "转换为扬声器播放模式", Toast.LENGTH_SHORT).show();
				} else if (am.getMode() == AudioManager.MODE_NORMAL) {
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						am.setMode(AudioManager.MODE_IN_COMMUNICATION);
						lastPlayMode = AudioManager.MODE_IN_COMMUNICATION;
					} else {
						am.setMode(AudioManager.MODE_IN_CALL);
						lastPlayMode = AudioManager.MODE_IN_CALL;
					}
					Toast.makeText(context, "转换为听筒播放模式", Toast.LENGTH_SHORT).show();
				}
				editor.putInt("msgSoundPlayMode", lastPlayMode);
				editor.commit();
				break;
				
			// Marks an unread voice message read in the same way as playback does. It then shows
			// the cached transcript, or starts recognition on the clip path from getAudioInfo.
			case R.id.tv_to_text:
				if (iconView != null && chat.getIsRead() == 0) {
					chat.setIsRead(1);
					iconView.setVisibility(View.GONE);
					String readTime = StringUtil.formatNow("yyyyMMddHHmmss");
					chat.setReadTime(readTime);
					if (StringUtil.isNotBlank(chat.getMsgId())) {
						dao.updateChat(chat);
						MsgReadedReq req = dao.findReadReq(chat.getMsgId());
						if (req != null) {
							if (onMsgChatAdapterClickListener != null) {
								onMsgChatAdapterClickListener.onMsgRead(req,readTime);
							}
						}
					}
                }
				if (soundToTextMap.containsKey(chat.getMsgId())) {
					showAudioToStringDialog(soundToTextMap.get(chat.getMsgId()));
				}else {
					soundToText(getAudioInfo(chat.getContent())[1], chat.getMsgId());
				}				
				break;		
				
			// Forwards through SystemShareActivity: image paths for types 2 and 12, text for type
			// 0, and the FileSendInfo for everything else.
			case R.id.tv_send://转发
				Intent intent = new Intent();
				intent.putExtra("isTranspond", true);
				
				intent.putExtra("sendType", chat.getType());
				if (chat.getType() == 2) {
					intent.putExtra("imgPath", chat.getContent());
				}else if (chat.getType() == 12) {
					intent.putExtra("imgPath", chat.getFile().filePath);
				} else if (chat.getType() == 0) {
					intent.putExtra("content", list.get(position).getContent());
				} else {
                    intent.putExtra("fileInfo", chat.getFile());
                }
				intent.setClass(context, SystemShareActivity.class);
				context.startActivity(intent);
				break;
			case R.id.tv_revocation:
				// Revocation is offered only within 120 s of the message date, parsed as
				// yyyyMMddHHmmss. A message 90 s old goes to onRevoke; one 150 s old gets the
				// "超过2分钟" toast.
				long time = System.currentTimeMillis() - StringUtil.parseTime(chat.getDate(), "yyyyMMddHHmmss");
				if (time > 120*1000) {
					Toast.makeText(context, "超过2分钟，不能撤回", Toast.LENGTH_SHORT).show();
				}else{
					
					if (onMsgChatAdapterClickListener != null) {
						onMsgChatAdapterClickListener.onRevoke(chat.getMsgId());
					}
				}
				
				break;
				
			case R.id.tv_checkbox:
				activity.showTextInput();
				break;
			default:
				break;
			}
			// Each menu choice, handled or not, closes the popup.
			copyPop.dismiss();
		}
		@Override
		public boolean onLongClick(View v) {
			chat = list.get(position);
			// Video and type 12 messages in mid-transfer get no menu; returning false leaves the
			// long press unconsumed.
			if ((chat.getType() == 7 || chat.getType() == 12) && (chat.getFile().downState == 1 || chat.getFile().uploadState == 1)) {
				return false;
			}
			vib.vibrate(30);
			
			View contentView = mInflater.inflate(
					R.layout.chatting_content_copybtn, null);
			TextView saveTV = (TextView) contentView.findViewById(R.id.tv_save);
			saveTV.setOnClickListener(this);
			TextView copyTV = (TextView) contentView.findViewById(R.id.tv_copy);
			copyTV.setOnClickListener(this);
			TextView playModeTV = (TextView) contentView.findViewById(R.id.tv_play_mode);
			playModeTV.setOnClickListener(this);
			TextView toTextTV = (TextView) contentView.findViewById(R.id.tv_to_text);
			toTextTV.setOnClickListener(this);
			TextView sendTV = (TextView) contentView.findViewById(R.id.tv_send);
			sendTV.setOnClickListener(this);
			TextView revocationTV = (TextView) contentView.findViewById(R.id.tv_revocation);
			revocationTV.setOnClickListener(this);
			TextView deleteTV = (TextView) contentView.findViewById(R.id.tv_delete);
			deleteTV.setOnClickListener(this);
			TextView checkBoxTextView = (TextView) contentView.findViewById(R.id.tv_checkbox);
			checkBoxTextView.setOnClickListener(this);

			// Each branch picks the visible entries and a height estimate in dp, used only to
			// place the popup. An incoming text gets 176 dp and an outgoing one 220 dp, the latter
			// with the revoke entry. The checkbox entry is never hidden.
			if (chat.getType() == 0) {
				copyTV.setVisibility(View.VISIBLE);
				sendTV.setVisibility(View.VISIBLE);
				deleteTV.setVisibility(View.VISIBLE);
				playModeTV.setVisibility(View.GONE);
				toTextTV.setVisibility(View.GONE);
				saveTV.setVisibility(View.GONE);
				if(chat.getIsCome() == 0){
					revocationTV.setVisibility(View.GONE);
					height = DensityUtil.dpToPx(context, 176);
				}else if(chat.getIsCome() == 1){
					revocationTV.setVisibility(View.VISIBLE);
					height = DensityUtil.dpToPx(context, 220);
				}
			} else if (chat.getType() == 1) {
				if(chat.getIsCome() == 0){
					revocationTV.setVisibility(View.GONE);
					height = DensityUtil.dpToPx(context, 176);
				}else if(chat.getIsCome() == 1){
					revocationTV.setVisibility(View.VISIBLE);
					height = DensityUtil.dpToPx(context, 220);
				}
				copyTV.setVisibility(View.GONE);
				sendTV.setVisibility(View.GONE);
				saveTV.setVisibility(View.GONE);
				deleteTV.setVisibility(View.VISIBLE);
				playModeTV.setVisibility(View.VISIBLE);
				toTextTV.setVisibility(View.VISIBLE);
				// The current audio mode is restored first, so the label names the mode the next
				// tap will switch to.
				changePlayMode();
				if (am.getMode() == AudioManager.MODE_IN_CALL || am.getMode()  == AudioManager.MODE_IN_COMMUNICATION) {
					playModeTV.setText("扬声器播放");
				} else if (am.getMode() == AudioManager.MODE_NORMAL) {
					playModeTV.setText("听筒播放");
				} 
			} else if (chat.getType() == 2) {
				copyTV.setVisibility(View.GONE);
				sendTV.setVisibility(View.VISIBLE);
				saveTV.setVisibility(View.VISIBLE);
				deleteTV.setVisibility(View.VISIBLE);
				playModeTV.setVisibility(View.GONE);
				toTextTV.setVisibility(View.GONE);
				if (chat.getIsCome() == 0) {
					revocationTV.setVisibility(View.GONE);
					height = DensityUtil.dpToPx(context, 176);
				} else if (chat.getIsCome() == 1) {
					revocationTV.setVisibility(View.VISIBLE);
					height = DensityUtil.dpToPx(context, 220);
				}
			}else if (chat.getType() == 12){
				copyTV.setVisibility(View.GONE);
				saveTV.setVisibility(View.VISIBLE);
				playModeTV.setVisibility(View.GONE);
				toTextTV.setVisibility(View.GONE);
				FileSendInfo file = chat.getFile();
				if (file.optType == 0) {
					deleteTV.setVisibility(View.VISIBLE);
					if (file.uploadState == 3) {
						//发送
						sendTV.setVisibility(View.VISIBLE);
						//撤回
						revocationTV.setVisibility(View.VISIBLE);
						height = DensityUtil.dpToPx(context, 176);
					}else {
						sendTV.setVisibility(View.GONE);
						revocationTV.setVisibility(View.GONE);
						height = DensityUtil.dpToPx(context, 88);
					}
				}else if (file.optType == 1) {
					//发送
					sendTV.setVisibility(View.VISIBLE);
					//删除
					deleteTV.setVisibility(View.VISIBLE);
					
					revocationTV.setVisibility(View.GONE);
					height = DensityUtil.dpToPx(context, 132);
				}
			} else {
				copyTV.setVisibility(View.GONE);
				playModeTV.setVisibility(View.GONE);
				toTextTV.setVisibility(View.GONE);
				saveTV.setVisibility(View.GONE);
				// File and video menus depend on transfer state. A download that is neither done
				// (3) nor 5 leaves height at 0, so no menu appears.
				if (chat.getType() == -1 || chat.getType() == 10 || chat.getType() == 7)
				{
					revocationTV.setVisibility(View.GONE);
					FileSendInfo file = chat.getFile();
					if (file.optType == 0) {//上传
						if (file.uploadState == 3||file.uploadState == 5 || file.uploadState == 4) {
							// 删除
							deleteTV.setVisibility(View.VISIBLE);
							// 转发
							sendTV.setVisibility(View.VISIBLE);
							if (file.uploadState == 3) {
								//撤回
								revocationTV.setVisibility(View.VISIBLE);
								height = DensityUtil.dpToPx(context, 176);
							}else {
								height = DensityUtil.dpToPx(context, 132);
							}
						}else {
							// 删除
							deleteTV.setVisibility(View.GONE);
							// 转发
							sendTV.setVisibility(View.VISIBLE);
							height = DensityUtil.dpToPx(context, 88);
						}
						
					}else if(file.optType == 1){
						if (file.downState == 3) {
							// 删除
							deleteTV.setVisibility(View.VISIBLE);
							// 转发
							sendTV.setVisibility(View.VISIBLE);
							revocationTV.setVisibility(View.GONE);
							height = DensityUtil.dpToPx(context, 132);
						}else if (file.downState == 5) {

							// 删除
							deleteTV.setVisibility(View.VISIBLE);
							// 转发
							sendTV.setVisibility(View.GONE);
							revocationTV.setVisibility(View.GONE);
							height = DensityUtil.dpToPx(context, 88);
						} else {
							// 删除
							deleteTV.setVisibility(View.GONE);
							// 转发
							sendTV.setVisibility(View.GONE);
							revocationTV.setVisibility(View.GONE);
							height = 0;
						}

					} else {
						// 删除
						deleteTV.setVisibility(View.VISIBLE);
						// 转发
						sendTV.setVisibility(View.GONE);
						revocationTV.setVisibility(View.GONE);
						height = DensityUtil.dpToPx(context, 88);
					}
					
				}
				else{
					deleteTV.setVisibility(View.VISIBLE);
					sendTV.setVisibility(View.GONE);

					if (chat.getType() == 3 && chat.getIsCome() == 1) {
						revocationTV.setVisibility(View.VISIBLE);
						height = DensityUtil.dpToPx(context, 132);
					} else {
						revocationTV.setVisibility(View.GONE);
						height = DensityUtil.dpToPx(context, 88);
					}
				}
				
			}
			// The row's top on screen decides placement. If there is room above (y > height +
			// status bar), yoff = -(viewHeight - touchY + height) puts the popup's bottom at the
			// finger. For example, viewHeight 200, touchY 50 and height 528 give -678. Otherwise
			// the popup's top sits at the finger.
			final TouchPoint point = (TouchPoint) v.getTag(R.id.hos_tag);
			int[] location = new int[2];
			int viewHeight = v.getHeight();
			int viewWidth = v.getWidth();
			int y;
			v.getLocationOnScreen(location);
			y = location[1];
			// A menu still showing from an earlier long press is closed before a new one is built.
			if (copyPop != null && copyPop.isShowing()) {
				copyPop.dismiss();
				copyPop = null;
			}
			if(height != 0){
				copyPop = new PopupWindow(context);
				copyPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				copyPop.setWidth(DensityUtil.dpToPx(context, 101));
				copyPop.setBackgroundDrawable(new BitmapDrawable());
				copyPop.setContentView(contentView);
				copyPop.setFocusable(true);
				copyPop.setOutsideTouchable(true);
				if (y > height + noticeHeight) {//露出标题栏部分
					copyPop.showAsDropDown(v, viewWidth / 2 - width, -(viewHeight - (int) point.touchY + height));
				} else {//完全遮挡住标题
					copyPop.showAsDropDown(v, (int) point.touchX - width, -(viewHeight - (int) point.touchY));
				}
			}else{
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * onPreExecute shows a loading dialog. The background step posts the clip as base64 AMR at
	 * 8000 Hz mono, with device id and stored access token, to the recognition URL in resources.
	 * onPostExecute caches and shows the text when err_no is 0, otherwise shows an error toast.
	 */
	private void soundToText(String path, final String msgId) {
		new AsyncTask<Void, Void, Void>() {
			String resultText;
			boolean success;
			LoadingDialog loadingDialog;
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String token = shared.getString("access_token", "");
					File file = new File(path);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("format", "amr");
					jsonObject.put("rate", 8000);
					jsonObject.put("channel", 1);
					jsonObject.put("cuid", AppHelper.getDeviceId(context));
					jsonObject.put("token", token);

					// If base64 encoding fails the request is still sent, without a speech field.
					try {
						jsonObject.put("speech", FileTypeUtil.encodeFileBase64(file));
					} catch (IOException e1) {
					}
					jsonObject.put("len", file.length());
					String result = HttpUtil.post(context.getString(R.string.speech_recognition_url), jsonObject.toString());
					JSONObject object = JSONObject.parseObject(result);
					int errno = object.getIntValue("err_no");
					
					if (errno == 0) {
						resultText = object.getString("result");
						success = true;
					} else {
						success = false;
					}
				} catch (Throwable e) {
					CrashHandler.getInstance().saveCrashLog(e);
				}
				return null;
				
			}
			
			@Override
			protected void onPostExecute(Void result) {
				loadingDialog.dismiss();
				if (success) {
					// Cuts two characters from the front and three from the end of the returned
					// result. For a 10-character result that keeps indexes 2 to 6; the result must
					// hold at least five characters.
					String textString = resultText.substring(2,resultText.length()-3);
					soundToTextMap.put(msgId,textString );
					showAudioToStringDialog(textString);
				} else {
					Toast.makeText(context, "转换错误", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			protected void onPreExecute() {
				loadingDialog = new LoadingDialog(context, "正在转换...", false);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.show();
			}
		}.execute();
	}

	/**
	 * The dismiss listener clears the field, so it holds a dialog only while one is showing.
	 */
	private void showAudioToStringDialog(String text) {
		mAudioToStringDialog = new AudioToTextDialog(context,text);
		mAudioToStringDialog.show();
		mAudioToStringDialog.setDismissListener(new AudioToTextDialog.AudioToTextDismissListener() {
			@Override
			public void onDismiss() {
				mAudioToStringDialog.dismiss();
				mAudioToStringDialog = null;
			}
		});
	}

	/**
	 * Returns true when the same key was accepted less than 1000 ms ago. Rejected clicks do not
	 * move the timestamp. Clicks at 0, 600 and 1100 ms are accepted, rejected and accepted, since
	 * 1100 - 0 is not under 1000.
	 */
	private boolean isFastClick(String clickKey) {
		boolean isFast = false;
		long currentTimeMillis = System.currentTimeMillis();
		if (clickMap.containsKey(clickKey)) {
			long lastClickTime = clickMap.get(clickKey);
			long elapsed = currentTimeMillis - lastClickTime;
			if (elapsed < 1000) {
				isFast = true;
			} else {
				clickMap.put(clickKey, currentTimeMillis);
			}
		} else {
			clickMap.put(clickKey, currentTimeMillis);
		}
		return isFast;
	}

	public void stopMusic() {
		mMediaPlayer.pause();			
		mMediaPlayer.stop();
	}
	/**
	 * Incoming files in a refused or cancelled state do nothing, and incoming files must be fully
	 * received (downState 3). The name needs a dot for the MIME lookup. The stored path comes from
	 * FileTransferDao by sourceId and is opened with ACTION_VIEW; a blank path does nothing.
	 */
	private class FileOpenListener implements OnClickListener {
		private FileSendInfo fileInfo;
		private Chat chat;

		private FileOpenListener(Chat chat) {
			this.chat = chat;
			this.fileInfo = chat.getFile();
		}

		@Override
		public void onClick(View v) {
			if (chat.getIsCome() == 0
					&& (fileInfo.optType ==2||fileInfo.optType ==3||fileInfo.optType ==4)) {
				return;
			}
			if (chat.getIsCome() == 0 && fileInfo.downState != 3) {
				Toast.makeText(context, "下载完成后才能打开", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (!fileInfo.fileName.contains(".")) {
				Toast.makeText(context, "无法打开此文件", Toast.LENGTH_SHORT).show();
				return;
			}
			String filePath = fileSendInfoDao.findFilePath(fileInfo.sourceId);

			if (StringUtil.isNotBlank(filePath)) {
				File targetFile = new File(filePath);
				if (!targetFile.exists()) {
					Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// 调用系统应用打开文件
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// FLAG_ACTIVITY_NEW_TASK is added to the view intent before it is started from
					// the adapter's context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(targetFile),
							FileTypeUtil.getMimeType(fileInfo.fileName));
					context.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(context, "无法打开此文件", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

	}

	/**
	 * Sends only the row position in a broadcast; whatever receives "action_resend_msg" is
	 * responsible for resending.
	 */
	private class ResendClickListener implements OnClickListener{
		private int position;

		private ResendClickListener(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction("com.melbevex.ipioffice.action_resend_msg");
			intent.putExtra("position", position);
			context.sendBroadcast(intent);
		}
	}
	private class LocationClickListener implements OnClickListener {
		Location location;
		
		private LocationClickListener(Location location) {
			this.location = location;
		}

		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(context, MapActivity.class);
			intent.putExtra("location", location);
	        context.startActivity(intent);
		}
	}

	/**
	 * Opens PhoneDetailActivity for the contact, passing its id, department, account status and
	 * src_type 2.
	 */
	private void showDetail(long rawContactId, long dpartId, int openAccount) {
		Intent intent = new Intent();
		intent.putExtra("raw_contact_id", rawContactId);
		intent.putExtra("dept_id", dpartId);
		intent.putExtra("account_status", openAccount);
		intent.putExtra("src_type", 2);
		intent.setClass(context, PhoneDetailActivity.class);

		context.startActivity(intent);
	}

	
	/**
	 * Does nothing when the current mode already matches the saved one. Otherwise it applies the
	 * saved mode, and MODE_IN_COMMUNICATION falls back to MODE_IN_CALL below API 11. Elsewhere the
	 * checks for lastPlayMode 2 and 3 match MODE_IN_CALL and MODE_IN_COMMUNICATION.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void changePlayMode() {
		// 恢复上次保存的播放模式
		if (am.getMode() == lastPlayMode) {
			return;
		}
		switch (lastPlayMode) {
		case AudioManager.MODE_NORMAL:
			am.setMode(AudioManager.MODE_NORMAL);// 扬声器播放
			break;
		case AudioManager.MODE_IN_CALL:
			am.setMode(AudioManager.MODE_IN_CALL);// 听筒模式播放
			break;
		case AudioManager.MODE_IN_COMMUNICATION:
			if (Build.VERSION.SDK_INT >= 11) {
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				am.setMode(AudioManager.MODE_IN_CALL);// 听筒模式播放
			}
			
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Builds the conversation summary. The sender name and a colon come first unless it is the app
	 * user's name, then a bracketed tag by type, with burn-after-reading checked first, else the
	 * text itself. For example, a type 2 picture from another user gives the sender name followed
	 * by ":[图片]"; a null chat gives "".
	 */
	public void updateRecent(int id, Chat chat) {
		String lastChildContact = "";
		if (chat != null) {
			if (!chat.getName().equals(app.getUserName())) {
				lastChildContact = chat.getName() + ":";
			}
			if (chat.getMsgMode() == 1) {
				lastChildContact += "[悄悄话]";
			}
			else if (chat.getType() == 1) {
				lastChildContact += "[语音]";
			}
			else if (chat.getType() == 2 || chat.getType() == 12) {
				lastChildContact += "[图片]";
			} else if (chat.getType() == 3) {
				lastChildContact += "[位置]";
			} else if (chat.getType() == -1) {
				lastChildContact += "[文件]";
			}else if (chat.getType() == 7) {
				lastChildContact += "[视频]";
			}else if (chat.getType() == 9) {
				lastChildContact += "[视频聊天]";
			} else if (chat.getType() == 8) {
				lastChildContact += "[语音聊天]";
			}
			else {
				lastChildContact += chat.getContent();
			}
		}
		dao.updateLastContent(id, lastChildContact);
		LogUtil.info("msgChatAdapter", "修改最近会话,uid="+id+",content = "+lastChildContact);
	}
	/**
	 * Runs on the shared timer 60 s after scheduling and acts only if the message is still sending
	 * (status 0). It marks the message failed and saves it, posts the timeout message so the list
	 * redraws on the handler's thread, and drops it from MessageCache and checkTimeOutList.
	 */
	private class SendTimeoutTask extends TimerTask {
		private Chat chat;
		
		private SendTimeoutTask(Chat task) {
			this.chat = task;
		}

		@Override
		public void run() {
			if (chat.getStatus() == 0) {
				chat.setStatus(-1);
				dao.updateChat(chat);
				android.os.Message msg = new android.os.Message();
				Bundle data = new Bundle();
				data.putString("isTmieOut", "isTmieOut");
				msg.setData(data);
				audioAnimationHandler.sendMessage(msg);
				MessageCache.getInstance().remove(chat.getSeq());
				checkTimeOutList.remove(""+chat.getId());
			}
		}
	}
	
	/**
     * 播放语音
     * @param position
     * @param audioPath
     * @param iconView
     * @param contentView
     */
    private void playSound(int position,String audioPath, ImageView iconView, TextView contentView,ArrayList<Chat> soundList){
		
		// Marking the clip read here also hides its new-message dot and sends a read receipt when
		// the DAO has a request for it.
		final Chat chat = list.get(position);
		final int isCome = chat.getIsCome();
		if (iconView != null && chat.getIsRead() == 0) {
			chat.setIsRead(1);
			iconView.setVisibility(View.GONE);
			String readTime = StringUtil.formatNow("yyyyMMddHHmmss");
			chat.setReadTime(readTime);
			if (StringUtil.isNotBlank(chat.getMsgId())) {
				dao.updateChat(chat);
				MsgReadedReq req = dao.findReadReq(chat.getMsgId());
				if (req != null) {
					if (onMsgChatAdapterClickListener != null) {
						onMsgChatAdapterClickListener.onMsgRead(req,readTime);
					}
				}
				
			}
        }
		
		//文件存在才播放
		File file = new File(audioPath);
		if (file.exists()) {
			try {
				// Player busy: the current clip is stopped, and an incoming burn-after-reading
				// clip starts its deletion countdown. Clicking a different clip resets the old
				// icon, which also cancels the old animation timer, then starts the new one.
				// Clicking the same clip acts as stop: its icon goes back to rest and nothing new
				// starts.
				if (mMediaPlayer.isPlaying()) {
					Chat lastMessage = list.get(playingPosition);
					mMediaPlayer.stop();			
					if (lastMessage.getIsCome() == 0 && lastMessage.getMsgMode() == 1) {
						dealWithFlashMsg(lastMessage);
					}
					if (playingPosition != position) {
						resumeSound(lastMessage);
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(audioPath);
						mMediaPlayer.prepare();
						index = 2;
						isPlaying = true;
						// Animation runs only for rows in the activity's visible range. It ticks
						// every 500 ms through frames 0, 1, 2, and once isPlaying is false the
						// next tick resets the icon.
						if (position <= MsgChatActivity.lastVisiblePosition && position >= MsgChatActivity.activeChatCount) {
							mTimer = new Timer();
							mTimerTask = new TimerTask() {
								
								public void run() {
									index = (index + 1) % 3;
									android.os.Message msg = new android.os.Message();
									Bundle data = new Bundle();
									data.putString("msgId", chat.getMsgId());
									msg.setData(data);
									msg.what = index;
									msg.arg1 = isCome;
									msg.obj = contentView;
									audioAnimationHandler.sendMessage(msg);
									if (isPlaying == false) {
										resumeSound(chat);
									}
								}
							};
							mTimer.schedule(mTimerTask, 0, 500);
						}
						// On completion an incoming burn-after-reading clip starts its countdown
						// and an incoming row gets its resting icon back. If autoplay is on and
						// clips remain, the next one plays; otherwise an earpiece mode (2 or 3) is
						// switched back to the speaker.
						mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
							
							public void onCompletion(MediaPlayer mp) {
								isPlaying = false;
								if (chat.getIsCome() == 0 && chat.getMsgMode() == 1) {
									dealWithFlashMsg(chat);
								}
								if (isCome == 0) {
									if (position <= MsgChatActivity.lastVisiblePosition && position >= MsgChatActivity.activeChatCount) {
										Drawable drawable = context.getResources().getDrawable(R.drawable.chat_talk_frame_left3);
										drawable.setBounds(0, 0, iconWidth, iconHeight);
										TextView tv = (TextView) ((MsgChatActivity)context).findMessageView(list.get(playingPosition).getMsgId()).findViewById(R.id.chat_content);
										tv.setCompoundDrawables(drawable, null, null,
												null);
									}
									if (soundList.size() > 0 && isAutoplayNext) {
										//自动开始播放下一条声音
										playNext(soundList);
									}else{
										isAutoplayNext = false;
										//下一条音频若不存在,则自动变回扬声器播放
										if (lastPlayMode == 2 || lastPlayMode == 3) {
											am.setMode(AudioManager.MODE_NORMAL);
										}
									}
								}
							}
						});
						mMediaPlayer.start();
						if (lastPlayMode == 2 || lastPlayMode == 3) {
							Toast.makeText(context, "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
						}
					} else {
						isPlaying = false;
						isAutoplayNext = false;
						android.os.Message msg = new android.os.Message();
						Bundle data = new Bundle();
						data.putString("msgId", chat.getMsgId());
						msg.setData(data);
						msg.what = 2;
						msg.arg1 = isCome;
						msg.obj = contentView;
						audioAnimationHandler.sendMessage(msg);
						stopTimer();
					}
				} else {
					// Player idle: any leftover animation timer is cancelled before a new one is
					// created, so frames from two timers never mix.
					stopTimer();
					index = 2;
					isPlaying = true;
					if (position <= MsgChatActivity.lastVisiblePosition && position >= MsgChatActivity.activeChatCount) {
						mTimer = new Timer();
						mTimerTask = new TimerTask() {
							
							public void run() {
								index = (index + 1) % 3;
								android.os.Message msg = new android.os.Message();
								Bundle data = new Bundle();
								data.putString("msgId", chat.getMsgId());
								msg.setData(data);
								msg.what = index;
								msg.arg1 = isCome;
								msg.obj = contentView;
								audioAnimationHandler.sendMessage(msg);
								if(isPlaying == false){
									android.os.Message animMsg = new android.os.Message();
									Bundle animData = new Bundle();
									animData.putString("msgId", chat.getMsgId());
									animMsg.setData(animData);
									animMsg.what = 2;
									animMsg.arg1 = isCome;
									animMsg.obj = contentView;
									audioAnimationHandler.sendMessage(animMsg);
									stopTimer();
								}
							}
						};
						mTimer.schedule(mTimerTask, 0, 500);
					}
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(audioPath);
					mMediaPlayer.prepare();
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						
						public void onCompletion(MediaPlayer mp) {
							isPlaying = false;
							if (chat.getIsCome() == 0 && chat.getMsgMode() == 1) {
								dealWithFlashMsg(chat);
							}
							if (isCome == 0) {
								if (position <= MsgChatActivity.lastVisiblePosition && position >= MsgChatActivity.activeChatCount) {
									Drawable drawable = context.getResources().getDrawable(R.drawable.chat_talk_frame_left3);
									drawable.setBounds(0, 0, iconWidth, iconHeight);
									TextView tv = (TextView) ((MsgChatActivity)context).findMessageView(list.get(playingPosition).getMsgId()).findViewById(R.id.chat_content);
									tv.setCompoundDrawables(drawable, null, null,
											null);
								}
								if (soundList.size() > 0 && isAutoplayNext) {
									//自动开始播放下一条声音
									playNext(soundList);
								}else{
									isAutoplayNext = false;
									//下一条音频若不存在,则自动变回扬声器播放
									if (lastPlayMode == 2 || lastPlayMode == 3) {
										am.setMode(AudioManager.MODE_NORMAL);
									}
								}
							}
						}
					});
					mMediaPlayer.start();
					if (lastPlayMode == 2 || lastPlayMode == 3) {
						Toast.makeText(context, "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
					}
				}
				
				// Recorded only after playback starts without an exception, so resumeSound and the
				// next click act on the last clip that really started.
				lastSoundTv = contentView;
				lastIsCome =  chat.getIsCome();
				playingPosition = position;
			} catch (Exception exception) {
				isPlaying = false;
				isAutoplayNext = false;
				stopTimer();
				android.os.Message msg = new android.os.Message();
				Bundle data = new Bundle();
				data.putString("msgId", chat.getMsgId());
				msg.setData(data);
				msg.what = 2;
				msg.arg1 = isCome;
				msg.obj = contentView;
				audioAnimationHandler.sendMessage(msg);
				Toast.makeText(context, "语音播放失败", Toast.LENGTH_SHORT).show();
				
			}
		}else{
			Toast.makeText(context, R.string.chat_file_delete_tip, Toast.LENGTH_SHORT).show();
		}
    }
    /**
     * Cancels and clears the animation timer and task; calling it when none is running does
     * nothing.
     */
    private void stopTimer() {
    	if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
    }
    /**
	 * 播放下一条音频
	 */
	private void playNext(ArrayList<Chat> soundList){
		String[] audioInfo = null;
		Chat next = soundList.remove(0);
		int position = getChatPosition(next);
		if (soundViewMap.size() > 0 && soundViewMap.containsKey(next.getMsgId())) {
			View convertView = soundViewMap.get(next.getMsgId());
			ImageView iconView = (ImageView) convertView.findViewById(R.id.new_sound_msg_img);
			TextView contentView = (TextView) convertView.findViewById(R.id.chat_content);
			audioInfo = getAudioInfo(next.getContent());
			String audioPath = audioInfo[1];
			soundViewMap.remove(next.getMsgId());
			playSound(position, audioPath, iconView, contentView, soundList);
		}
		
	}
	
	/**
	 * 将上一条语音的播放动画恢复为静止状态
	 */
	public void resumeSound(Chat lastMessage) {
		if (lastSoundTv != null) {
			android.os.Message animMsg = new android.os.Message();
			Bundle animData = new Bundle();
			animData.putString("msgId", lastMessage.getMsgId());
			animMsg.setData(animData);
			animMsg.what = 2;
			animMsg.arg1 = lastIsCome;
			animMsg.obj = lastSoundTv;
			audioAnimationHandler.sendMessage(animMsg);
			stopTimer();
		}
	}
	
	/**
	 * Searches only after lastClickPosition and keeps the last match; returns 0 when the msgId is
	 * not found.
	 */
	private int getChatPosition(Chat chat) {
		int position = 0;
		for (int i = lastClickPosition + 1; i < list.size(); i++) {
			Chat message = list.get(i);
			if (chat.getMsgId().equals(message.getMsgId())) {
				position = i;
			}
		}
		return position;
	}
	
	/**
	 * 获取语音消息的信息
	 * 
	 * @param content
	 * @return 返回String数组，第一个参数为录音长度，第二个参数为文件路径
	 */
	private String[] getAudioInfo(String content) {
		String[] info = new String[2];
		info[0] = content.substring(0, content.indexOf("/"));
		info[1] = content.substring(content.indexOf("/"));
		return info;
	}
	
	/**
	 * Actions the hosting screen handles. The view argument is the row view captured when the
	 * listener was bound.
	 */
	public interface OnMsgChatAdapterClickListener {
		void onAcceptFile(Chat chat, View convertView);
		void onOfflineDownload(Chat chat, View convertView);
		void onCancelFile(Chat chat, View convertView);
		void onUploadCancel(Chat chat, View convertView);
		void onVideoPlay(Chat chat, View convertView, int position);
		void onFileStateChange(String realFileName, short videoDuration);
		void onRevoke(String msgId);
		void onImageClick(String path, int mode);
		void onReloadFile(Chat chat, View convertView);
		void onContinueTransfer(Chat chat, View convertView, int type);
		void onChatClick(Chat chat);
		void onMsgRead(MsgReadedReq req, String readTime);
		void onAvatarLongClick(String name);
	}
	
	/**
	 * Runs on the shared timer 30 s after dealWithFlashMsg. Any voice playback is stopped,
	 * whatever clip it is. The message is deleted and a remove broadcast sent with its msgId. The
	 * conversation summary is rebuilt from the DAO's latest message, and the guard entry is
	 * cleared so the id could be scheduled again.
	 */
	class FlashMsgTask extends TimerTask {
		private Chat chat;
		
		private FlashMsgTask(Chat task) {
			this.chat = task;
		}
		
		@Override
		public void run() {
			if (isPlaying) {
				stopMusic();
				stopTimer();
			}
			dao.deleteChat(chat);
			Intent removeIntent = new Intent();
			removeIntent.setAction("com.melbevex.ipioffice.action_remove_msg");
			removeIntent.putExtra("msgId", chat.getMsgId());
			context.sendBroadcast(removeIntent);
			Chat lastMsg = dao.getLastMsg(chat.getTbId());
			updateRecent(chat.getTbId(), lastMsg);
			context.sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
			app.getIsOpenTimerMap().remove(chat.getMsgId());
		}
	}
	/**
	 * One space per second widens the voice bubble with the clip's length: 5 gives five spaces,
	 * and 0 or less gives an empty string.
	 */
	private String transformSecondToLength(int second) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < second; i++) {
			stringBuffer.append(" ");
		}
		return stringBuffer.toString();
	}
}

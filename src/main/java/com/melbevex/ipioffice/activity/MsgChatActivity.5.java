package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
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
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.MyEditText;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoReq;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsg;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.im.ClientSendReqMediaImReq;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transfer task maps are static and keyed by sourceId, so running transfers outlive a single
 * instance of this screen.
 */
public class MsgChatActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
                                                             AdapterView.OnItemClickListener,
                                                             MsgChatAdapter.OnMsgChatAdapterClickListener,
                                                             ChatPicturePagerView.OnArtworkCheckListener,
                                                             AudioPopup.PlayListener, MediaPickerPopup.DismissListener,
                                                             ChatNetClient.ConnectionListener, ResponseListener
{
    
    /** 运行状态标识 */
    public static int isRunning;

    /** 消息处理器 */
    private static Handler mHandler;

    /** 日志标识 */
    private static final String TAG = MsgChatActivity.class.getName();

    /*---------------- 文件传输任务 ---------------- */
    /** 下载task map */
    @SuppressLint("UseSparseArrays")
    private static Map<Long, FileReceiveTask> downloadTaskMap = new HashMap<Long, FileReceiveTask>();
    /** 上传task map */
    @SuppressLint("UseSparseArrays")
    public static Map<Long, FileUploadThread> uploadTaskMap = new HashMap<Long, FileUploadThread>();
    /** 下载service map */
    @SuppressLint("UseSparseArrays")
    public static Map<Long, FileStreamTask> downloadService = new HashMap<Long, FileStreamTask>();
    /** 定时任务 */
    @SuppressLint("UseSparseArrays")
    public static Map<Long, AcceptTimeoutTask> timeoutTaskQueue = new HashMap<Long, AcceptTimeoutTask>();
    /** 续传状态标识 */
    @SuppressLint("UseSparseArrays")
    private static Map<Long, Boolean> continueFlags = new HashMap<Long, Boolean>();

    /* ---------------- 语音相关 ---------------- */
    /** 录音文件路径 */
    private String mRecordFilePath;
    /** 当前文件路径 */
    private String mCurrentFilePath;
    /** 上一次的发送类型 */
    private int mLastPosition;
    /** 语音时长 */
    private short mAudioCodec;
    /** 是否倒计时提前结束 */
    private boolean isCountDownFinishedBeforeTime;

    /* ---------------- 编辑框相关 ---------------- */
    /** 编辑框 */
    private MyEditText mInputEdt;

    /* ---------------- 消息列表 ---------------- */
    /** 消息列表 */
    private ListView mMsgLv;
    /** 消息列表适配器 */
    private MsgChatAdapter mChatAdapter;
    /** 消息列表 */
    private List<Chat> mChatList;

    /** 管理员id */
    private long managerId;
    /** 群ID */
    private long mGroupId;
    /** 通道 */
    private int channel;
    /** 发送方id */
    private long sId;

    /** 文件传输dao */
    private FileTransferDao mFileTransferDao;
    /** 找到的消息项位置 */
    private int playingIndex;
    /** app对象 */
    private MainApplication mApp4;
    /** 会话id */
    private String conversationId;
    /** 接收方id列表 */
    private String[] recipientIds;
    /** 文本内容 */
    private String content;
    /** WebSocket */
    private WebSocketManager client;

    /* ---------------- 消息发送、接收 ---------------- */
    /** 单聊消息请求 */
    private ClientSendReqMediaImReq mClientSendReqMediaImReq;
    /** 群组消息请求 */
    private GroupReqChatMsgReq mGroupReqChatMsgReq;
    /** 再次获取消息标识 */
    private boolean chatEmpty;
    /** 表情id列表 */
    private ArrayList<String> emotionNameList;

    /*---------------- 文件发送 ---------------- */
    /** 是否只发送单个内容 */
    private boolean isPhotoPicked;
    /** 单个内容的类型 */
    private int count;
    /** 图片路径 */
    private String imgPath;
    /** 语音识别得到的文本 */
    private String descText;
    /** 文件发送对象 */
    private FileSendInfo mFileSendInfo;

    /** 语音转文字编辑框 */
    private EditText audioNoteEdit;
    /** 语音识别对象 */
    private EventManager asr;
    /** 识别模型 */
    private int model;
    /** 通知上方显示layout */
    private RelativeLayout mNewMessageLayout;

    /** 照相的图片的地址 */
    private Uri photoUri;
    /** 选择后的地址集合 */
    private ArrayList<Uri> returnList;
    /** 是否单选 */
    private boolean isSwitch;

    private String text;

    /** 表情按钮 */
    private ImageView emojiIcon;

    /** 上下文 */
    private Context mContext3 = this;

    /** 当前需要下载的item */
    private int currentDownloadIndex = -1;

    /** 一页的数量 */
    private int pageSize = 20;

    /** 发送后是否更新消息列表 */
    private boolean canUpdate;

    private String atKeys;

    /** 语音识别监听 */
    EventListener asrListener;

    /** 语音输入 */
    View.OnTouchListener audioTouch;

    /**
     * 录音时限时器
     */
    private class CountDownTimerTask extends TimerTask {

        @Override
        public void run() {
            // Whole seconds since recording began, rounded down. 24 s to 29 s is the warning
            // window: 26 s sends what=2 with arg1 = 30 - 26 = 4 seconds left. At exactly 30 s,
            // what=1 ends the recording and marks it as cut off by the limit.
            long time = (System.currentTimeMillis() - mStartTime) / 1000;
            // 24S-30S时间文字提示

            if (time >= 24 && time < 30) {
                if (!isCanShowCountDown) {
                    isCanShowCountDown = true;
                }
                if (!isShowCountDown) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = (int) (30 - time);
                    mHandler.sendMessage(msg);
                }
                // 30S提前结束语音

            } else if (time == 30) {
                mHandler.sendEmptyMessage(1);
                isCountDownFinishedBeforeTime = true;
                isShowCountDown = false;

            }
        }

    }

    /**
     * 计算页数
     */
    private int pageCount(int max) {
        // Ceiling division by pageSize (20). For example, 40 gives 2, 45 gives 3 and 0 gives 0.
        int tempP = 0;
        if (max % pageSize == 0) {
            tempP = max / pageSize;
        } else {
            tempP = (max / pageSize) + 1;
        }
        return tempP;
    }

    /**
     * Marks a transfer as handled elsewhere with optType 4, in memory and in the database. If its
     * row is on screen, every action control is hidden. Otherwise the adapter refresh redraws it.
     */
    private void markOperated(long sourceId) {
        FileSendInfo fileinfo = findFileSendInfo(sourceId);
        if (fileinfo != null) {
            fileinfo.optType = 4;
            mFileTransferDao.updateOptType((short) 4, sourceId);

            View itemView = findChatItemView(sourceId);
            if (itemView != null) {
                itemView.findViewById(R.id.layout_accept_or_cancel).setVisibility(View.GONE);
                itemView.findViewById(R.id.layout_continue).setVisibility(View.GONE);
                itemView.findViewById(R.id.tv_upload_cancel).setVisibility(View.GONE);
                itemView.findViewById(R.id.progressbar).setVisibility(View.GONE);
                itemView.findViewById(R.id.id_horizontal_line).setVisibility(View.GONE);
                ((TextView) itemView.findViewById(R.id.tv_file_status)).setText("已被操作");
            }
            mChatAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * State 2 is written to the database first, then mirrored in the in-memory record the adapter
     * draws from.
     */
    private void pauseUpload(FileSendInfo fileSendInfo)
    {
        mFileTransferDao.updateUploadState((short) 2, fileSendInfo.sourceId);
        fileSendInfo.uploadState = 2;
    }
    
    private View findChatItemView(long sourceId)
    {
        boolean isFindView = false;
        int index = 0;
        
        // The loop does not break, so if several chats share a sourceId the last one wins. Every
        // entry's getFile() is dereferenced, so each chat in the list needs a file here.
        for (int i = 0, size = mChatList.size(); i < size; i++)
        {
            Chat chat = mChatList.get(i);
            if (chat.getFile().sourceId == sourceId)
            {
                isFindView = true;
                index = i;
            }
        }
        
        View itemView = null;
        if (isFindView)
        {
            // playingIndex is updated as a side effect whenever a match is found, even if its row
            // is off screen.
            playingIndex = index;
            
            // ListView children cover only the visible rows, so the adapter index is shifted by
            // the first visible position. With index 12 and first visible 9, child 3 is used. A
            // row outside the window yields no view, and callers then rely on
            // notifyDataSetChanged.
            int itemIndex = index;
            itemIndex -= mMsgLv.getFirstVisiblePosition();
            
            itemView = mMsgLv.getChildAt(itemIndex);
        }
        
        return itemView;
    }
    
    private void onSendTypeSelected(int type)
    {
        // The type is recorded before the network check, so it survives a send refused for lack of
        // network.
        mLastPosition = type;

        if(checkNetworkAvailable(true) == false)
        {
            return;
        }

        if(!canUpdate){
            canUpdate = true;
        }
        chatEmpty = false;
        // While a download index is set within range, a send becomes a resend of that item instead
        // of a new message.
        if(currentDownloadIndex >= 0 && currentDownloadIndex <= mChatList.size()){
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
        mFileTransferDao.updateDownState((short) 2, fileSendInfo.sourceId);
        fileSendInfo.downState = 2;
    }
    
    /**
     * 发送聊天信息
     * 
     * @param type
     */
    private void sendChatMessage(int type)
    {
        // Channel 0 sends a one-to-one request. Any other channel sends a group request.
        if (channel == 0)
        {
            int seq = SeqGenerator.getInstance().next();
            mClientSendReqMediaImReq.setToken(0);
            mClientSendReqMediaImReq.setSeq(seq);
            
            mClientSendReqMediaImReq.setType((byte) type);
            
            mClientSendReqMediaImReq.setManagerId((int)managerId);
            mClientSendReqMediaImReq.setRecipientIds(recipientIds);
            if (type == 1)
            {
                mClientSendReqMediaImReq.setContent(CacheDirUtil.getInstance().readBytes(mRecordFilePath));
                mClientSendReqMediaImReq.setSecond(mAudioCodec);
            }
            else if (type == 3 || type == 8 || type == 9)
            {
                try
                {
                    // Text content goes out GBK-encoded for types 3, 8 and 9. The group branch
                    // encodes only type 3.
                    mClientSendReqMediaImReq.setContent(content.getBytes("GBK"));
                    
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
            else if (type == 2)
            {
                int degree = AvatarUtil.readRotation(mCurrentFilePath);
                // Images are decoded bounded to 480x800, turned upright from their rotation tag
                // and re-encoded as JPEG at quality 70. If decoding fails, the method returns
                // before anything is listed or sent.
                Bitmap bitmap = AvatarUtil.decodeFile(mCurrentFilePath, 480, 800);
                if (bitmap == null)
                {
                    return;
                }
                bitmap = AvatarUtil.rotate(degree, bitmap);
                byte[] content = AvatarUtil.toJpegBytes(bitmap, 70);
                mClientSendReqMediaImReq.setContent(content);
                mClientSendReqMediaImReq.setImgType("jpg");
            }
            
            mClientSendReqMediaImReq.setModel(model);
            // The message id is the sender id, sequence and send time in milliseconds. For
            // example, sender 1001 with seq 57 gives "1001_57_" followed by the millis.
            String msgId = sId + "_" + seq + "_" + System.currentTimeMillis();
            mClientSendReqMediaImReq.setMsgId(msgId);
            
            TranObject tranObj = buildTranObject(type, msgId, seq);
            
            // The message is added to the local list before it goes to the socket, so it shows at
            // once, and the list then scrolls to the newest row.
            this.onMessageSent(mClientSendReqMediaImReq.getSeq(), tranObj, null);
            mChatAdapter.notifyDataSetChanged();
            mMsgLv.setSelection(mChatAdapter.getCount() - 1);
            client.sendText(mClientSendReqMediaImReq.writeBody());
        }
        else
        {
            // 群组
            mGroupReqChatMsgReq.setToken(0);
            mGroupReqChatMsgReq.setGroupId(mGroupId);
            mGroupReqChatMsgReq.setGroupId(mGroupId);
            int seq = SeqGenerator.getInstance().next();
            ArrayList<GroupReqChatMsg> imlist = new ArrayList<GroupReqChatMsg>();
            GroupReqChatMsg imMsg = new GroupReqChatMsg();
            imMsg.setSeq(seq);
            imMsg.setType((byte) type);
            imMsg.setSenderId((int) sId);
            imMsg.setSendTime(StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));
            if (type == 1)
            {
                imMsg.setContent(CacheDirUtil.getInstance().readBytes(mRecordFilePath));
                imMsg.setSecond(mAudioCodec);
            }
            else if (type == 2)
            {
                int degree = AvatarUtil.readRotation(mCurrentFilePath);
                Bitmap bitmap = AvatarUtil.decodeFile(mCurrentFilePath, 480, 800);
                if (bitmap == null)
                {
                    return;
                }
                bitmap = AvatarUtil.rotate(degree, bitmap);
                byte[] content = AvatarUtil.toJpegBytes(bitmap, 70);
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
            
            String msgId = sId + "_" + seq + "_" + System.currentTimeMillis();
            imMsg.setModel(model);
            imMsg.setMsgId(msgId);
            imlist.add(imMsg);
            mGroupReqChatMsgReq.setImList(imlist);
            TranObject tranObj = buildTranObject(type, msgId, seq);
            this.onMessageSent(seq, tranObj, null);
            mChatAdapter.notifyDataSetChanged();
            mMsgLv.setSelection(mChatAdapter.getCount() - 1);
            client.sendText(mGroupReqChatMsgReq.writeBody());
        }
    }
    
    /**
     * Only for resumed transfers. fileinfo must be found, and continueFlags must hold an entry for
     * sourceId by the time the 10 s timer fires, because the Boolean is unboxed.
     */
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
                        // The Timer runs on its own thread, so the toast is posted to the UI
                        // thread.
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
        // The 30 s accept timeout is registered under the sourceId before connecting. That lets
        // the failure path below find and cancel it.
        final FileSendInfo fileSendInfo = chat.getFile();
        AcceptTimeoutTask timeoutTask = new AcceptTimeoutTask(fileSendInfo.sourceId);
        timeoutTaskQueue.put(fileSendInfo.sourceId, timeoutTask);
        mHandler.postDelayed(timeoutTask, 30 * 1000);
        startFileTransfer(fileSendInfo.sourceId, mApp4.getFileServerIp(), mApp4.getFileServerPort(), new ChatNetClient.ConnectionCallback()
        {
            
            @Override
            public void onConnected(ChatNetClient netClient) 
            {
                // Types 7 and 12 use handshake mode 2, and all other types use mode 1. The same
                // split decides which widgets the failure path updates.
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
                // The callback is not assumed to run on the UI thread, so view changes and the
                // toast are posted to it.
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
                // A failed connection is stored with down state 2, the same value pauseDownload
                // writes.
                mHandler.removeCallbacks(timeoutTaskQueue.remove(fileSendInfo.sourceId));
                fileSendInfo.downState = 2;
                mFileTransferDao.updateDownState((short) 2, fileSendInfo.sourceId);
            }
        });
    }
    
    /**
     * A chat not in the loaded list, for example on a page not yet fetched, is looked up in the
     * database instead.
     */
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
            fileInfo = mFileTransferDao.getFileSendInfo(sourceId);
        }
        return fileInfo;
    }

    private void setDisplayText(String msg) 
    {
        // Emoji spans are built only when the text contains emoji tags. Plain text is set as is.
        int count = EmojiLoader.countEmojiTags(msg);
        if (count == 0) 
        {
            audioNoteEdit.setText(msg);
        } 
        else 
        {
            // 这里得到SpannableStringBuilder包含所有的字符串解析出的表现
            SpannableStringBuilder builder = new SpannableStringBuilder(msg);
            SpannableStringBuilder finalBuilder = EmojiLoader.buildEmojiText(context, builder, msg);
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

        // atKeys holds a leading separator, dropped by substring(1), then comma-separated mentions
        // that each end in a space. Only the last mention is checked. With atKeys ",@Ann ,@Bob "
        // and the text before the cursor "hi @Bob", the last 4 characters "@Bob" plus a space
        // equal "@Bob ", giving true.
        if (StringUtil.isNotEmpty(atKeys)) 
        {
            String sub = atKeys.substring(1);
            String[] subs = sub.split(",");
            String input = mInputEdt.getText().toString().substring(0, index);
            String delete = subs[subs.length - 1];

            // The input must be at least as long as the mention minus its trailing space, or the
            // substring start would be negative.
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
           // Only error 0 is read, and only the first recognition candidate is kept. Bad JSON or a
           // missing results array returns "".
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
        // Created once, so the listener is never registered twice on the same recognizer.
        if (asr == null)
        {
            asr = EventManagerFactory.create(this, "asr");
            asr.registerListener(asrListener);
        }

    }

    private void sendVoiceText()
    {
        // Empty recognized text sends nothing. Otherwise it replaces the pending text and is sent
        // as type 0.
        if (StringUtil.isNotEmpty(descText))
        {
            content = descText;
            onSendTypeSelected(0);
        }
    }

    /**
     * The path must contain '/'. The second part keeps the slash, so "abc/def/g" gives "abc" and
     * "/def/g".
     */
    private String[] splitPath(String path )
    {
        int index = path.indexOf("/");

        String[] spb = new String[2];
        spb[0] = path.substring(0, index);
        spb[1] = path.substring(path.indexOf("/"));
        return spb;
    }
    /**
     * Returns without sending when nothing is pending: no photo, no selection list, no image path,
     * no file info and no text.
     */
    private void sendPendingMedia()
    {
        if(photoUri == null && returnList == null && StringUtil.isEmpty(imgPath)
                && mFileSendInfo == null && StringUtil.isEmpty(content))
        {
            return;
        }

        if (isPhotoPicked)
        {
            // A single picked item is dispatched by its type. 2 and 12 go as an image, 0 as text,
            // 7 as a small video, and anything else as a plain file that must still exist.
            if (count == 2 || count == 12)
            {
                mCurrentFilePath = imgPath;
                sendChatMessage(2);
                return;
            }
            else if(count==0)//文本
            {
                onSendTypeSelected(0);
                return;
            }
            else if(count==7)//视频
            {
                int seq = SeqGenerator.getInstance().next();
                String msgId = sId + "_" + seq + "_" + System.currentTimeMillis();
                // The video request is sent first, then a local entry with sourceId 0 is listed.
                // The preview name swaps the extension, so "clip.mp4" gets "preview_clip.png".
                SmallVideoReq mSmallVideoReq = new SmallVideoReq(293, seq, 0);

                client.sendText(new Gson().toJson(mSmallVideoReq));
                TranObject tranObj  = buildTranObject(7, msgId, seq);
                FileSendInfo uploadFileInfo = new FileSendInfo();
                uploadFileInfo.senderId = sId;
                uploadFileInfo.fileLength = mFileSendInfo.fileLength;
                uploadFileInfo.fileName = mFileSendInfo.fileName;

                uploadFileInfo.realFileName = uploadFileInfo.fileName;
                String s = StringUtil.getNameWithoutExtension(uploadFileInfo.fileName);
                String ss = "preview_" + s + ".png";
                uploadFileInfo.previewName = ss;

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
                mChatAdapter.notifyDataSetChanged();
                mMsgLv.setSelection(mChatAdapter.getCount() - 1);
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
                    fileInfo.fileLogo = getResources().getDrawable(FileTypeUtil.getIconResId(fileSend.getName()));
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

        if (isSwitch && photoUri != null)
        {
            String url = photoUri.toString();
            if (url.startsWith("content://"))
            {
                photoUri = getFilePathFromUri(photoUri);
            }

            int type = FileTypeUtil.getFileType(photoUri.toString());
            // Type 9 is recompressed into a timestamped JPEG in the conversation's picture cache
            // and then sent as an image (type 2).
            if(type == 9)
            {
                Bitmap bitmap = AvatarUtil.decodeFile(photoUri.getPath(), 480, 800);
                if (bitmap != null)
                {
                    int degree = AvatarUtil.readRotation(photoUri.getPath());

                    bitmap = AvatarUtil.rotate(degree, bitmap);
                    int count1 = 70;
                    byte[] content = AvatarUtil.toJpegBytes(bitmap, count1);

                    mCurrentFilePath = CacheDirUtil.getInstance().getCacheDir(mContext3, conversationId, "picture") + "/" + System.currentTimeMillis() + ".jpg";
                    CacheDirUtil.getInstance().saveBytes(content, mCurrentFilePath);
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
                    fileInfo.fileLogo = getResources().getDrawable(FileTypeUtil.getIconResId(fileSend.getName()));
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
            // This branch needs returnList set. Entries with empty paths or missing files are
            // skipped, so sendFiles may get an empty list.
            List<FileInfoForSend> list = new ArrayList<>();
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
                        fileInfo.fileLogo = getResources().getDrawable(FileTypeUtil.getIconResId(fileSend.getName()));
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
     * is re-pointed at the current static mHandler so its progress messages reach the handler
     * created last.
     */
    private void cancelAllFileTasks() 
    {
        if (!downloadService.isEmpty())
        {
            for (FileStreamTask serv : downloadService.values())
            {
                serv.setHandler(mHandler);
            }

        }
        if (!uploadTaskMap.isEmpty())
        {
            for (FileUploadThread task : uploadTaskMap.values())
            {
                task.setHandler(mHandler);
            }
        }
        if (!downloadTaskMap.isEmpty())
        {
            for (FileReceiveTask task : downloadTaskMap.values())
            {
                task.setHandler(mHandler);
            }
        }

    }

    /**
     * 消息处理
     */
    private void createHandler() 
    {

        // The handler is static and is replaced by each new instance, which then takes all later
        // task messages.
        mHandler = new ActivityHandler(MsgChatActivity.this);
    }

    /**
     * Keys are ordered by the integer found from index 7 up to the first '@', so 12 sorts after 9
     * rather than before it as text would. Every key must have digits in that position.
     */
    private void initEmojiList(){
        emotionNameList = new ArrayList<String>();

        Set<String> ss = MainApplication.emojiList.keySet();
        Iterator<String> it = ss.iterator();
        while(it.hasNext()){
            emotionNameList.add(it.next());
        }
        Collections.sort(emotionNameList, new Comparator(){
            @Override
            public int compare(Object lhs, Object rhs) {
                int index1 = Integer.parseInt(((String)lhs).substring(7, ((String)lhs).indexOf("@")));
                int index2 = Integer.parseInt(((String)rhs).substring(7, ((String)rhs).indexOf("@")));
                return index1 - index2;
            }
        });
    }
}

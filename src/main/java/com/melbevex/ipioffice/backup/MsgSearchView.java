/*
 * Builds a search overlay over recent conversations. The constructor turns each Recent into a
 * MsgSearch with its names and pinyin forms, and createView inflates the screen, adds it to the
 * container and sends text changes to the adapter's contact search. Picking a result either calls
 * OnSearchItemClickListener or opens MsgChatActivity, then removes the overlay and calls release.
 * While the overlay is open, a broadcast receiver drops deleted net groups from both result lists.
 * Voice input plays a tone, shows a popup with a five-second countdown driven by a Timer and a
 * Handler, and appends the recognized text to the search box.
 */
package com.melbevex.ipioffice.backup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.adapter.MsgSearchAdapter;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.MsgSearch;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息搜索控件
 */
public class MsgSearchView implements AdapterView.OnItemClickListener {

    /**
     * Must be an Activity, since hideKeyboard casts it. It is also used to register and unregister
     * the group receiver.
     */
    private Context context;

    /**
     * 根view
     */
    private View rootView;

    /**
     * 父容器
     */
    private ViewGroup parentView;

    /**
     * 搜索结果列表
     */
    private ListView searchList;

    /**
     * 搜索输入框
     */
    private EditText searchEdit;

    /**
     * 搜索没有结果显示的view
     */
    private TextView emptyView;

    private MainApplication app;
    private MsgDao conversationDao;

    /**
     * 用户列表
     */
    private List<Recent> recents;

    /**
     * 搜索出来的用户列表
     */
    private List<MsgSearch> searchResults;
    /**
     * Built over searchResults in initAdapter. onItemClick reads the clicked entry from
     * searchResults by position.
     */
    private MsgSearchAdapter adapter;

    /**
     * 广播接收器——刷新搜索列表，移除指定群
     */
    private GroupDeletedReceiver groupReceiver;

    /**
     * 搜索结果的所有用户列表
     */
    private List<MsgSearch> recentSearches;

    /**
     * Loading, the adapter, the receiver and the recognizer are all set up here, before
     * createView, so release must still be called once even if createView never runs.
     */
    public MsgSearchView(Context context, List<Recent> recents) {

        this.context = context;
        this.recents = recents;

        app = (MainApplication) context.getApplicationContext();
        conversationDao = new MsgDao(context);

        // Must follow the DAO assignment above, since loadRecents queries conversationDao for
        // every recent.
        this.loadRecents();
        this.initAdapter();
        this.registerGroupReceiver(context);

        initSpeech();
    }

    private OnSearchItemClickListener listener;

    private EventManager eventManager;

    private MediaPlayer player;

    private void registerGroupReceiver(Context context) {
        groupReceiver = new GroupDeletedReceiver();
        IntentFilter filter = new IntentFilter();
        // Other code sends this action with a long "groupId" extra to remove a net group.
        filter.addAction("com.melbevex.ipioffice.action_flush_search_list");
        context.registerReceiver(groupReceiver, filter);
    }

    /**
     * 加载搜索结果的所有用户列表
     */
    private void loadRecents() {

        recentSearches = new ArrayList<MsgSearch>();

        for (int i = 0; i < recents.size(); i++) {

            Recent recent = recents.get(i);

            // Recents with a negative uid get no entry.
            if (recent.getUid() >= 0) {

                //根据uid得到conversationId和is_netGroup
                TranObject tranObject = conversationDao.getTranObject(recent
                        .getUid());

                MsgSearch search = new MsgSearch();

                search.content = recent.getContent();
                search.name = recent.getName();
                search.idList = recent.getIdList();
                search.conversationId = tranObject.getConversationId();
                search.isStick = recent.isStick();
                search.isDisturbing = recent.isDisturbing();
                search.uid = recent.getUid();
                search.read = recent.getRead();

                // members is split on commas, and the returned string is split on colons. Parts 0,
                // 1 and 2 are read below as allName, allNamePy and allNameFullPy.
                String memberInfos = conversationDao.getMemberNames(recent.getMembers().split(","));

                //单聊
                if (tranObject.getConversationId().contains("_")) {
                    search.isSignle = true;
                    search.allName = recent.getName();
                    search.allNamePy = StringUtil.toPinyinInitials(recent.getName());
                    search.allNameFullPy = memberInfos.split(":")[2];

                    // Single chats go to the front and groups to the end. For example, recents A
                    // (single), G (group), B (single) give the order B, A, G.
                    recentSearches.add(0, search);
                } else {
                    search.isSignle = false;

                    //如果是网络群
                    if (tranObject.getIsNetGroup() == 1) {

                        // Net groups take their pinyin forms from the conversation name. Other
                        // groups take all three name forms from the member string.
                        search.isNetGroup = true;

                        search.allName = memberInfos.split(":")[0];
                        search.allNameFullPy = StringUtil.toFullPinyin(recent.getName());
                        search.allNamePy = StringUtil.toPinyinInitials(recent.getName());
                    } else {
                        search.isNetGroup = false;

                        search.allName = memberInfos.split(":")[0];
                        search.allNamePy = memberInfos.split(":")[1];
                        search.allNameFullPy = memberInfos.split(":")[2];
                    }
                    recentSearches.add(search);
                }
            }
        }
    }

    private void initAdapter() {
        searchResults = new ArrayList<MsgSearch>();
        // Called before createView, so the list can be attached as soon as the view is built.
        adapter = new MsgSearchAdapter(context, searchResults);
    }

    private void initSpeech() {
        if (eventManager == null) {
            // Creates the recognizer only once; later calls keep the existing one until release
            // clears it.
            eventManager = EventManagerFactory.create(context, "asr");
            eventManager.registerListener(this.recognizerListener);
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // peekDecorView returns null before the window has a decor view, and in that case nothing
        // is hidden.
        View view = ((Activity) context).getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 显示键盘
     */
    private void showSoftInput(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which hideKeyboard
        // does on list touch and on close.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public View createView(final ViewGroup parent) {
        parentView = parent;
        rootView = LayoutInflater.from(context).inflate(R.layout.view_msg_search, parent, false);
        searchList = ((ListView) rootView.findViewById(R.id.lv_msg_search_list));
        searchList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still scroll and handle item clicks after the
                // keyboard is hidden.
                hideKeyboard();
                return false;
            }
        });

        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(this);
        searchEdit = (EditText) rootView.findViewById(R.id.et_msg_search_content);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, before afterTextChanged, so the results are current when
                // the visibility is chosen below.
                filterSearch(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For empty text neither view is toggled, so both keep the visibility they had
                // before.
                if (StringUtil.isNotEmpty(s.toString())) {
                    if (searchResults.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        searchList.setVisibility(View.VISIBLE);
                    } else {
                        searchList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        // The keyboard is requested 500 ms later, from a Timer thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                showSoftInput(context, searchEdit);
            }
        }, 500);
        // Both the cancel text and the back area close the overlay in the same way.
        rootView.findViewById(R.id.tv_search_cancel).setOnClickListener(new SearchCloseListener(parent, rootView));
        rootView.findViewById(R.id.rl_msg_search_back).setOnClickListener(new SearchCloseListener(parent, rootView));
        emptyView = (TextView) rootView.findViewById(R.id.tv_not_find);
        voiceButton = (ImageView) rootView.findViewById(R.id.img_voice);
        voiceButton.setOnClickListener(this.voiceClickListener);

        View talkPopupView = LayoutInflater.from(context).inflate(R.layout.speech_serch_popup, null);

        volumeView = (ImageView) talkPopupView.findViewById(R.id.iv_volume);
        // The popup is 155 dp square, converted to pixels for this screen.
        talkPopup = new PopupWindow(talkPopupView, DensityUtil.dpToPx(context, 155), DensityUtil.dpToPx(context, 155));
        talkTipView = (TextView) talkPopupView.findViewById(R.id.tv_talk_tip);
        // Added last, after emptyView and the voice views exist, since the text watcher and the
        // voice listener use them.
        parent.addView(rootView);

        return rootView;
    }

    /**
     * 过滤搜索结果
     */
    private void filterSearch(CharSequence s) {
        // Empty text clears the adapter's search strings and its list, then redraws.
        if (StringUtil.isEmpty(s.toString())) {
            adapter.str = null;
            adapter.oldSearchStr = null;
            adapter.list.clear();
            adapter.notifyDataSetChanged();
        } else {
            // No search runs while the application's group-user data for search is empty, so typed
            // text leaves earlier results in place.
            if (!app.getGrpUserForSearch().isEmpty()) {
                this.adapter.searchContact(recentSearches, s.toString());
            }
        }
    }

    /**
     * Must run only once per instance, because unregisterReceiver throws IllegalArgumentException
     * for a receiver that is no longer registered. Both close paths call it after removing the
     * view.
     */
    public void release() {
        if (eventManager != null) {
            eventManager.unregisterListener(recognizerListener);
            eventManager = null;
        }
        context.unregisterReceiver(this.groupReceiver);
    }

    /**
     * 设置搜索列表点击消息
     */
    public void setOnSearchItemClickListener(OnSearchItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A set listener replaces the default, which opens the chat screen with the conversation's
        // uid, read, stick and disturbing values.
        MsgSearch search = searchResults.get(position);
        if (this.listener != null) {
            this.listener.onSearchItemClick(search);
        } else {
            Intent intent = new Intent(context, MsgChatActivity.class);
            intent.putExtra("uid", search.uid);
            intent.putExtra("read", search.read);
            intent.putExtra("isStick", search.isStick);
            intent.putExtra("isDisturbing", search.isDisturbing);
            context.startActivity(intent);
        }
        // In every case the overlay is removed and its receiver and recognizer are released.
        parentView.removeView(this.rootView);
        release();
    }

    public interface OnSearchItemClickListener {
        void onSearchItemClick(MsgSearch search);
    }

    /**
     * 从搜索结果中移除指定网络群的接收器
     */
    class GroupDeletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0.
            long groupId = intent.getLongExtra("groupId", 0);
            for (int i = 0; i < searchResults.size(); i++) {
                MsgSearch msg = searchResults.get(i);
                // A net group's conversationId must parse as a long, or Long.parseLong throws.
                if (msg.isNetGroup) {
                    long uid = Long.parseLong(msg.conversationId);
                    if (groupId == uid) {
                        searchResults.remove(i);
                    }
                }
            }
            // Walking backward keeps the indexes valid as entries are removed, so later searches
            // no longer return the group.
            for (int i = recentSearches.size() - 1; i >= 0; i--) {
                MsgSearch recent = recentSearches.get(i);
                if (recent.isNetGroup && Long.parseLong(recent.conversationId) == groupId) {
                    recentSearches.remove(i);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Holds the container and the view to remove; a click hides the keyboard, closes the overlay
     * and releases resources.
     */
    class SearchCloseListener implements View.OnClickListener {
        private ViewGroup container;
        private View contentView;

        public SearchCloseListener(ViewGroup container, View contentView) {
            this.container = container;
            this.contentView = contentView;
        }

        @Override
        public void onClick(View v) {
            hideKeyboard();
            container.removeView(contentView);
            release();
        }
    }

    ///////////////////语音输入////////////////////

    /**
     * 语音输入打开按钮
     */
    private ImageView voiceButton;

    /**
     * Shown centered over the parent while recording. It is dismissed on a successful finish or
     * when the countdown reaches zero.
     */
    private PopupWindow talkPopup;

    //语音对话框
    private ImageView volumeView;
    private TextView talkTipView;

    /**
     * Created anew in each startVoiceInput and cancelled on a successful finish or at the end of
     * the countdown.
     */
    private Timer countdownTimer;

    /**
     * 语音按钮点击处理
     */
    View.OnClickListener voiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //开启语音输入时清空搜索内容
            searchEdit.setFocusable(true);
            searchEdit.requestFocus();
            // Setting null text fires the watcher with empty text, which clears the results.
            searchEdit.setText(null);
            // Both buffers start empty, so a new recognition does not carry over earlier words.
            partialResult = "";
            finalResult = "";
            startVoiceInput();
        }
    };

    private long startTime;
    /**
     * partialResult holds the latest partial hypothesis and is replaced on each asr.partial.
     * finalResult builds up across successful finishes until the next voice tap.
     */
    private String partialResult = "";
    private String finalResult = "";

    EventListener recognizerListener = new EventListener() {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            try {
                if (name.equals("asr.ready")) {
                }
                if (name.equals("asr.finish")) {

                    JSONObject json = new JSONObject(params);
                    // Whatever the error value, asr.cancel is sent after this block. On a non-zero
                    // error the popup stays open until the countdown reaches zero.
                    int error = json.optInt("error");

                    if (error == 0) {
                        // The last partial result becomes the recognized text. For example,
                        // partial "hello" with an empty final gives "hello", which is filtered and
                        // appended to the box, and that triggers a search.
                        finalResult = finalResult + partialResult;
                        if (talkPopup.isShowing()) {
                            talkPopup.dismiss();
                        }
                        voiceButton.setEnabled(true);
                        countdownTimer.cancel();
                        searchEdit.append(StringUtil.filterSpeechText(finalResult));
                    }
                    //回收语音识别资源
                    eventManager.send("asr.cancel", "{}" , null, 0 , 0);
                }
                // Partial events overwrite rather than append, so only the newest hypothesis
                // reaches finalResult.
                if (name.equals("asr.partial")) {
                    partialResult = parseResult(params);
                }
            } catch (JSONException e) {
            }
        }
    };

    /**
     * 解析识别结果
     */
    private String parseResult(String resultJson) {
        // Returns "" unless error is 0 and results_recognition is present; otherwise the first
        // candidate is returned.
        String result = "";
        try {
            JSONObject json_res = new JSONObject(resultJson);

            int error = json_res.optInt("error");
            int subError = json_res.optInt("sub_error");
            String desc = json_res.optString("desc");
            String resultType = json_res.optString("result_type");

            if (error == 0) {//正常返回
                // getString throws if origin_result is missing. The exception is caught below and
                // leaves result as "".
                String origin_result = json_res.getString("origin_result");
                JSONArray temp = json_res.optJSONArray("results_recognition");
                if (temp != null) {
                    String[] word_n = new String[temp.length()];
                    for (int i = 0; i < word_n.length; i++)
                        word_n[i] = temp.getString(i);

                    result = word_n[0];
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 开始发送语音
     */
    private void startVoiceInput() {

        // Tone 0 is the start tone; tone 1 is never played in this class.
        playTone(0);

        talkPopup.showAtLocation(parentView, Gravity.CENTER_HORIZONTAL, 0, 0);
        talkTipView.setText("开始说话");

        // Recognition starts 500 ms after the tone and the popup, on the thread that created this
        // Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //传递参数，开始语音识别
                Map<String, Object> params = new HashMap<String, Object>();
                // An empty map serializes to "{}", so asr.start carries no parameters.
                String json = new com.alibaba.fastjson.JSONObject(params).toString();
                eventManager.send("asr.start", json, null, 0, 0);

                startTime = System.currentTimeMillis();
                voiceButton.setEnabled(false);
                countdownTimer = new Timer();
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        long time = (System.currentTimeMillis() - startTime) / 1000;
                        Message msg = new Message();
                        // Seconds left out of five: 5 − 0 = 5 right after start, 5 − 3 = 2 after 3
                        // s, and 0 at 5 s, which closes the popup.
                        msg.what = (int) (5 - time);
                        // The timer runs on its own thread, so the count goes through
                        // countdownHandler to update the views on the handler's thread.
                        countdownHandler.sendMessage(msg);
                    }
                };
                // First tick at once, then one every second.
                countdownTimer.schedule(task, 0, 1000);
            }
        }, 500);
    }

    /**
     * Bound to the looper of the thread that builds this object, which must have a looper.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Positive counts update the tip. Zero or below ends the popup and the timer, but
            // sends nothing to the recognizer.
            if (msg.what > 0) {
                talkTipView.setText("还可以说"+msg.what+ "秒");
            } else {
                if (talkPopup.isShowing()) {
                    talkPopup.dismiss();
                }
                voiceButton.setEnabled(true);
                countdownTimer.cancel();
            }
        }
    };

    private void playTone(int id) {
        // Any previous player is stopped and released before a new one is made.
        if (player != null) {
            player.stop();
            player.release();
        }
        switch (id) {
            case 0:
                player = MediaPlayer.create(context, R.raw.tone_start);
                break;
            case 1:
                player = MediaPlayer.create(context, R.raw.tone_stop);
                break;
        }
        // MediaPlayer.create returns null if the resource cannot be prepared, so start runs only
        // on a real player.
        if (player != null) {
            player.start();
        }
    }
}

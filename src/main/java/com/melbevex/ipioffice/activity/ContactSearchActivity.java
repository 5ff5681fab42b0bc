/*
 * Searches a cached contact list as the user types or speaks, and lets the user call, text,
 * message or open details for a tapped row. Each text change goes to filterContacts, which passes
 * the query and the app's search list for the "type" extra (1 or 2) to the adapter. Tapping a row
 * checks view permission, expands the row, starts a background request for extended info when
 * online, and binds the row's four action buttons. For voice input, the mic button clears the
 * field, shows a popup and starts recognition 500 ms later. A Timer posts the remaining seconds of
 * a 5-second window to a main-thread Handler, and the final result is appended to the field, which
 * runs the filter again. The speech manager is created in onResume and dropped in onPause, so
 * recognition is only wired while the activity is resumed.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.sync.ContactExtLoader;
import com.melbevex.ipioffice.sync.InnerTimeoutHandler;
import statusbar.StatusBarUtil;
import com.melbevex.ipioffice.adapter.GrpContactAdapter;
import com.melbevex.ipioffice.adapter.NewCreatePersonListAdapter;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.receiver.PhoneCallReceiver;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SmsThreadUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录搜索
 */
public class ContactSearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Holds the activity itself as the Context used for the adapters, toasts, dialogs and intents
     * below.
     */
    private Context context = this;

    private MainApplication app;
    private EditText searchEdit;
    private ListView listView;

    /**
     * Overwritten on every item click with the tapped row's contact id.
     */
    private long selectedContactId;
    /**
     * Copied from MainApplication.contactId in initData; the message button compares it with the
     * tapped row's id to refuse messaging oneself.
     */
    private long myContactId;
    /**
     * Given to the adapter's constructor; onItemClick reads the clicked row's open level, open
     * account and id from it by position.
     */
    private List<GrpContact> contacts;
    private GrpContactAdapter adapter;
    private NewCreatePersonListAdapter personAdapter;
    /**
     * Read from the "type" intent extra with default 0; with 0 no hint is set, no search runs and
     * the type-specific branches below are skipped.
     */
    private int type;// 1：企业通讯录 2：企联通讯录

    private EventManager speechManager;// 语音识别管理器
    private MediaPlayer player;// 播放器
    // 语音输入按钮
    private ImageView micButton;
    // 语音识别界面
    private PopupWindow popup;
    // 音量图标
    private ImageView volumeView;
    private TextView tipView;// 提示文字

    /**
     * A new Timer is made for each voice session and cancelled when recognition finishes or the
     * countdown reaches zero.
     */
    private Timer countdownTimer;// 定时器
    private long startTime;// 开始识别的时间戳
    /**
     * Replaced, not extended, by every asr.partial event, so it only holds the latest hypothesis.
     */
    private String partialResult = "";// 语音识别的当前临时结果
    /**
     * Receives partialResult when recognition finishes; clearListener resets both strings before
     * each new session.
     */
    private String recognizedText = "";

    /**
     * ActivityStack gets this activity as its current context, and a fresh speech manager is
     * built, because onPause discards the previous one.
     */
    @Override
    public void onResume() {
        super.onResume();

        ActivityStack.getInstance().setCurrentContext(this);
        initSpeech();
    }

    /**
     * 初始化语音识别类的回调方法
     */
    EventListener speechListener = new EventListener() {

        // Dispatches on the event name. On asr.partial the latest hypothesis is stored. On
        // asr.finish with error 0, the UI is restored and the text is appended to the search
        // field. Any finish is followed by asr.cancel. If the finish params fail to parse, the
        // JSONException is swallowed and the cancel is not sent.
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            try {
                if (name.equals("asr.ready")) {
                    // 引擎就绪，可以说话，一般在收到此事件后通过UI通知用户可以说话了
                }

                if (name.equals("asr.finish")) {
                    // 识别结束，结束录音
                    JSONObject jsonObject = new JSONObject(params);
                    // optInt yields 0 when "error" is absent, so a finish event without that key
                    // is treated as a success.
                    int errorCode = jsonObject.optInt("error");
                    if (errorCode == 0) {
                        // Because partialResult holds only the latest hypothesis, the text kept is
                        // the last partial of the session; for partials "今天" then "今天天气",
                        // recognizedText becomes "今天天气".
                        recognizedText += partialResult;

                        // With a non-zero error this cleanup is skipped, and the popup stays until
                        // the countdown handler closes it.
                        if (popup.isShowing())
                            popup.dismiss();
                        micButton.setEnabled(true);
                        countdownTimer.cancel();

                        // Appending fires the TextWatcher, so filterContacts runs with the
                        // recognized text; the field was emptied by clearListener, so it ends up
                        // holding only this text.
                        searchEdit.append(StringUtil.filterSpeechText(recognizedText));
                    }
                    // 取消本次识别
                    speechManager.send("asr.cancel", "{}", null, 0, 0);
                }

                if (name.equals("asr.partial")) {
                    // Each partial result replaces the previous one.
                    partialResult = parseResult(params);
                }

            } catch (JSONException e) {
            }
        }
    };

    /**
     * Built on the thread that constructs the activity, so it lets the Timer thread update views
     * safely. msg.what carries the seconds left. A positive value updates the tip. Zero or below
     * closes the popup, re-enables the mic and stops the timer, but it does not send any stop or
     * cancel to the speech engine.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // For example, 2.3 s after start the task sends 5 - 2 = 3, shown as "还可以说3秒"; from 5.0
            // s on it sends 0 or less.
            if (msg.what > 0) {
                tipView.setText("还可以说" + msg.what + "秒");
            } else {
                if (popup.isShowing())
                    popup.dismiss();
                micButton.setEnabled(true);
                countdownTimer.cancel();
            }
        }
    };

    /**
     * 解析语音识别的结果
     * 
     * @param json 识别回调的参数
     * @return 第一条识别结果，没有时为空字符串
     */
    private String parseResult(String json) {
        // Returns "" unless error is 0, the "origin_result" key is present and
        // "results_recognition" is an array; a parse failure is caught and also gives "".
        JSONObject jsonObject;
        String ret = "";
        try {
            jsonObject = new JSONObject(json);

            // A missing "error" key reads as 0 and is accepted.
            int err = jsonObject.optInt("error");
            if (err == 0) {
                int subErr = jsonObject.optInt("sub_error");
                String desc = jsonObject.optString("desc");
                String resultType = jsonObject.optString("result_type");

                // getString throws JSONException when "origin_result" is missing, so the method
                // then returns "" even if recognition results are present.
                String origin_result = jsonObject.getString("origin_result");

                // 解析语音识别结果
                JSONArray array = jsonObject.optJSONArray("results_recognition");
                if (array != null) {
                    String strs[] = new String[array.length()];
                    for (int i = 0; i < strs.length; i++) {
                        String result = array.getString(i);

                        strs[i] = result;
                    }
                    // Only the first entry of the array is returned.
                    ret = strs[0];
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 初始化语音识别管理器
     */
    private void initSpeech() {
        // The null check keeps one manager and one listener registration per resume; onPause sets
        // the field back to null.
        if (speechManager == null) {
            speechManager = EventManagerFactory.create(this, "asr");
            speechManager.registerListener(speechListener);
        }
    }

    /**
     * 播放提示音
     */
    private void playTone(int type) {
        // Any earlier player is stopped and released first, so at most one MediaPlayer is held.
        // Type 0 plays the start tone and 1 the stop tone. Any other value leaves player null and
        // plays nothing.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        switch (type) {
            case 0: {
                player = MediaPlayer.create(this, R.raw.tone_start);
                break;
            }
            case 1: {
                player = MediaPlayer.create(this, R.raw.tone_stop);
                break;
            }
        }

        // MediaPlayer.create returns null when it cannot create the player, so start is guarded.
        if (player != null)
            player.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initViews, because initViews attaches the adapter and chooses
        // the hint from the type that initData sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);

        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The tone player is released here; playTone also releases it whenever a new tone is
        // played.
        if (player != null) {
            player.release();
            player = null;
        }
        ActivityStack.getInstance().removeActivity(this);
    }

    private void initData() {
        app = (MainApplication) getApplication();
        myContactId = MainApplication.contactId;

        // Decides the search list, hint, detail flag and the entType set before calls.
        type = getIntent().getIntExtra("type", 0);

        contacts = new ArrayList<GrpContact>();
        // 视图可见性等级
        adapter = new GrpContactAdapter(context, contacts, app.getViewLev());
    }

    private void initViews() {
        listView = (ListView) this.findViewById(R.id.lv_msg_search_list);
        // Touching the list hides the soft keyboard. Returning false lets the list still scroll
        // and deliver item clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = ContactSearchActivity.this.getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        searchEdit = (EditText) this.findViewById(R.id.et_msg_search_content);
        if (type == 1) {
            searchEdit.setHint("搜索企业用户");
        } else if (type == 2) {
            searchEdit.setHint("搜索" + getString(R.string.ent_phone_book) + "联系人");
        }

        // Every text change, whether typed, cleared or appended by speech, re-runs the filter
        // through onTextChanged.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                filterContacts(charSequence);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Both back views share this activity's onClick, which only finishes the screen.
        this.findViewById(R.id.img_msg_search_back).setOnClickListener(this);
        this.findViewById(R.id.rl_msg_search_back).setOnClickListener(this);

        micButton = (ImageView) findViewById(R.id.img_ton);
        // The mic button does not toggle; clearListener always clears the field and starts a new
        // voice session.
        micButton.setOnClickListener(clearListener);

        View headerView = getLayoutInflater().inflate(R.layout.speech_serch_popup, null);
        volumeView = (ImageView) headerView.findViewById(R.id.iv_volume);

        // The popup content is inflated with no parent and sized to a fixed 155 dp square; tipView
        // inside it shows the countdown.
        popup = new PopupWindow(headerView, DensityUtil.dpToPx(context, 155.0F), DensityUtil.dpToPx(context, 155.0F));
        tipView = (TextView) headerView.findViewById(R.id.tv_talk_tip);
    }

    /**
     * 关闭界面
     */
    @Override
    public void onClick(View v) {
        // Only the two back views register this listener, so any click here closes the screen.
        finish();
    }

    // 打开联系人详情(企业通讯录或企联通讯录)
    private void openDetailWithPartnerFlag(long rawContactId, long deptId, int accountStatus) {
        // Used when the tapped row has a group record; src_type 2 plus dept id identify it, and
        // is_partner_contact is false for type 1 and true for type 2 (not set for type 0).
        Intent intent = new Intent();
        intent.putExtra("raw_contact_id", rawContactId);
        intent.putExtra("dept_id", deptId);
        intent.putExtra("account_status", accountStatus);
        intent.putExtra("src_type", 2);
        if (type == 1) // 企业用户
            intent.putExtra("is_partner_contact", false);
        else if (type == 2)
            intent.putExtra("is_partner_contact", true);
        intent.setClass(context, PhoneDetailActivity.class);
        startActivity(intent);
    }

    // 打开联系人详情
    private void openDetailForContact(long rawContactId, long contactId, int accountStatus) {
        // Used when no group record exists for the row; src_type 1 with the contact id, and
        // isNexus is always false here.
        Intent intent = new Intent();
        intent.putExtra("contact_id", contactId);
        intent.putExtra("raw_contact_id", rawContactId);
        intent.putExtra("account_status", accountStatus);
        intent.putExtra("src_type", 1);
        intent.setClass(context, PhoneDetailActivity.class);
        intent.putExtra("isNexus", false);
        startActivity(intent);
    }

    /**
     * 过滤联系人
     * 
     * @param query 搜索内容
     */
    private void filterContacts(CharSequence query) {
        // An empty query clears the adapter's search strings and rows, so the list shows nothing
        // rather than every contact.
        if (StringUtil.isEmpty(query.toString())) {
            adapter.str = null;
            adapter.oldSearchStr = null;
            adapter.list.clear();
            adapter.notifyDataSetChanged();;
            return;
        }

        // This guard checks the enterprise search list for both types, and when it is empty no
        // search runs and the list keeps its previous rows.
        if (!app.getGrpUserForSearch().isEmpty()) {
            // 企业通讯录
            if (type == 1) {
                adapter.searchContact(app.getGrpUserForSearch(), query.toString());
            }
            // 企联通讯录
            else if (type == 2) {
                adapter.searchContact(app.getGrpCollaborateForSearch(), query.toString());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Other people's rows need the viewer's level to be at least the row's open level; with
        // viewer level 2 and row level 3 the tap is refused. The user's own row is never refused.
        final int viewLevel = contacts.get(position).getOpenLev();
        final int openAccount = contacts.get(position).getOpenAccount();
        if (MainApplication.contactId != contacts.get(position).get_id()) {// 不是点击自己的信息
            if (app.getViewLev() < viewLevel) {
                Toast.makeText(context, "您无权限操作", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Distance from the tapped row to the last visible row. If it is under 2 and the row is
        // collapsed, the list scrolls so the expanded part fits. For example, first visible 10,
        // last visible 15 and tap 14 give 1, so setSelection(11) shifts the list one row.
        int nearByLastItem = listView.getLastVisiblePosition() - position;
        if ((nearByLastItem < 2) && (view.findViewById(R.id.item_expand_layout).getVisibility() == View.GONE)) {
            listView.setSelection(2 - nearByLastItem + listView.getFirstVisiblePosition());
        }

        // The adapter toggles the row's expanded panel; the last argument is true only for type 2.
        if (type == 1) {
            adapter.changeVisibitily(view, position, false);
        } else if (type == 2) {
            adapter.changeVisibitily(view, position, true);
        }

        TextView contactIdtv = (TextView) view.findViewById(R.id.contact_id);
        TextView deptIdtv = (TextView) view.findViewById(R.id.dept_id);

        final String phoneNumber = ((TextView) view.findViewById(R.id.personCallNum)).getText().toString();
        final String personName = ((TextView) view.findViewById(R.id.personPhoneName)).getText().toString();

        // The ids come from hidden TextViews in the row; Long.parseLong throws
        // NumberFormatException if that text is not a number.
        final long rowContactId = Long.parseLong(contactIdtv.getText().toString());
        selectedContactId = rowContactId;
        final long deptId = Long.parseLong(deptIdtv.getText().toString());

        // A null result means the row has no group record; every button below then falls back to
        // the personal phone list and personal detail screen.
        final GrpContact grpContact = app.getGrpContactDao().getContact(selectedContactId, deptId);
        // 根据网络状态发送请求
        if (NetworkUtil.getNetworkType(context) != -1 && grpContact != null) {
            // Records whose sync status equals DefaultResources.kindFirst are not requested again.
            if (grpContact.getSync_status() != DefaultResources.kindFirst) {
                // The request runs off the main thread. If it is sent, InnerTimeoutHandler is set
                // up with a task that only logs when the error code is 100; ExtInfoTask handles
                // the reply.
                new Thread(new Runnable() { // 获取扩展信息
                    @Override
                    public void run() {
                        ExtInfoRequest request = new ExtInfoRequest(app, new ExtInfoTask(rowContactId, deptId));
                        boolean sent = request.request(null);
                        if (sent) {
                            InnerTimeoutHandler.init(app, new NetTask() {
                            // 连接服务器超时定时器
                                @Override
                                public void run() {
                                    if (getErrorCode() == 100)
                                        Log.i("FINISHED", "连接服务器超时，扩展信息获取失败");
                                }
                            });
                        }
                    }
                }).start();
            }
        }

        // 获取联系人所有电话
        final GrpContact contact = (GrpContact) parent.getAdapter().getItem(position);
        // Personal phone numbers for the adapter's item at this position; they are used only when
        // grpContact is null.
        final List personPhones = app.getPerDao().getPhones(contact.get_id());

        // 拨打电话
        view.findViewById(R.id.item_btn_call).setOnClickListener(new View.OnClickListener() {
            // Without a group record, zero personal numbers give a toast, one is dialled directly,
            // and more open the chooser in mode 1. With a group record, "无权限" blocks the call.
            // entType is set from type. The group DAO's phone list then chooses: null falls back
            // to the record's own phone, one number is dialled, and any other size opens the group
            // chooser.
            @Override
            public void onClick(View v) {
                if (grpContact == null) {
                    if (personPhones == null || personPhones.size() == 0) {
                        Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (personPhones.size() == 1) {
                        CallUtil.call(context, (String) personPhones.get(0));
                    } else {
                        personAdapter = new NewCreatePersonListAdapter(context, personPhones);
                        DialogUtil.showPhoneChooser(context, null, personPhones,
                            1, personAdapter);
                    }
                } else {
                    // A phone field of "无权限" marks a number hidden from this viewer; the
                    // comparison ignores case.
                    if ("无权限".equalsIgnoreCase(grpContact.getPhone())) {
                        Toast.makeText(context, R.string.no_permission_oper, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (type == 1) {
                        app.setEntType(1);
                    } else if (type == 2) {
                        app.setEntType(2);
                    }
                    List<String> phones = app.getGrpContactDao().getPhones(
                        rowContactId, deptId);
                    if (phones == null) {
                        if (StringUtil.isEmpty(grpContact.getPhone())) {
                            Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // 拨打电话
                            PhoneCallReceiver.pendingContactId = grpContact.get_id();
                            PhoneCallReceiver.pendingDeptId = grpContact.getDept_id();
                            CallUtil.call(context, grpContact.getPhone());
                        }
                    } else if (phones.size() == 1) {
                        PhoneCallReceiver.pendingContactId = grpContact.get_id();
                        PhoneCallReceiver.pendingDeptId = grpContact.getDept_id();
                        CallUtil.call(context, phones.get(0));
                    } else {
                        personAdapter = new NewCreatePersonListAdapter(context,
                            phones);
                        DialogUtil.showGroupPhoneChooser(context, phones,
                            1, grpContact, personAdapter);
                    }
                }
            }
        });
        // 发送短信
        view.findViewById(R.id.item_btn_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (grpContact == null) {
                    if (personPhones == null || personPhones.size() == 0) {
                        Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (personPhones.size() == 1) {
                        // With one personal number, the address and name come from the row's
                        // displayed text captured at tap time, not from personPhones. An
                        // IllegalArgumentException from looking up the thread id is reported as a
                        // toast asking for SMS permission.
                        try {
                            Intent smsIntent = new Intent(context, SmsActivity.class);
                            smsIntent.putExtra("thread_id", SmsThreadUtil.getThreadId(context,
                                phoneNumber));
                            smsIntent.putExtra("address", phoneNumber);
                            smsIntent.putExtra("person", personName);
                            startActivity(smsIntent);
                        } catch (IllegalArgumentException e) {
                            Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        personAdapter = new NewCreatePersonListAdapter(context,
                            personPhones);
                        // Mode 2 puts the chooser in SMS mode, against mode 1 for calls above.
                        DialogUtil.showPhoneChooser(context, personName, personPhones,
                            2, personAdapter);
                    }
                } else {
                    if ("无权限".equalsIgnoreCase(grpContact.getPhone())) {
                        Toast.makeText(context, R.string.no_permission_oper, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The extended-info phone list decides between one number and a chooser. With
                    // exactly one extended number, the message goes to that number.
                    if ((grpContact.getContactExt() != null)
                        && (grpContact.getContactExt().getPhones().size() != 0)) {
                        List<String> phones = grpContact.getContactExt().getPhones();
                        if (phones.size() == 1) {
                            try {
                                Intent smsIntent = new Intent(
                                    ContactSearchActivity.this, SmsActivity.class);
                                smsIntent.putExtra("thread_id", SmsThreadUtil.getThreadId(context,
                                    phones.get(0)));
                                smsIntent.putExtra("address", phones.get(0));
                                smsIntent.putExtra("person", grpContact.getName());
                                startActivity(smsIntent);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
                            }
                        } else if (phones.size() > 1) {
                            personAdapter = new NewCreatePersonListAdapter(context,
                                phones);
                            DialogUtil.showPhoneChooser(context, grpContact.getName(), phones,
                                2, personAdapter);
                        }
                    } else {
                        // Without extended phones, the record's own phone is used, and an empty
                        // one gives the no-number toast.
                        if (StringUtil.isEmpty(grpContact.getPhone())) {
                            Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            try {
                                Intent smsIntent = new Intent(ContactSearchActivity.this,
                                    SmsActivity.class);
                                smsIntent.putExtra("thread_id", SmsThreadUtil.getThreadId(context,
                                    grpContact.getPhone()));
                                smsIntent.putExtra("address", grpContact.getPhone());
                                smsIntent.putExtra("person", grpContact.getName());
                                startActivity(smsIntent);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
        // 发送应用内消息
        view.findViewById(R.id.item_btn_commit).setOnClickListener(new View.OnClickListener() {
            // Rows with open account 3 are blocked first. With safetyEnabled, NexusActivity
            // receives the row id and no self check is made here. Otherwise, messaging one's own
            // id is refused, and a one-element SelectedContact list opens MsgChatActivity.
            @Override
            public void onClick(View v) {

                if (openAccount == 3) {// 未开户
                    Toast.makeText(context, "不能给未开户的联系人发消息", Toast.LENGTH_SHORT).show();
                    return;
                }
                // With safetyEnabled on, NexusActivity is opened with request code 110, and opens
                // the chat once the gesture passes.
                if (AppConfig.safetyEnabled) {
                    Intent intent = new Intent(ContactSearchActivity.this,NexusActivity.class);
                    intent.putExtra("safety_sign", 110);
                    intent.putExtra("contact_id", rowContactId);
                    startActivityForResult(intent, 110);
                } else {
                    if (rowContactId == myContactId){// 给自己发消息
                        Toast.makeText(context, "暂不支持向自己发送消息", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<SelectedContact> workGroupUserList = new ArrayList<SelectedContact>();
                    SelectedContact selectedContact = new SelectedContact();
                    selectedContact.selected_contact_id = rowContactId;
                    workGroupUserList.add(selectedContact);

                    Intent intent = new Intent(context, MsgChatActivity.class);
                    // The list was built as an ArrayList, so the cast holds; the key
                    // DefaultResources.SELECTED_CONTACTS must match what MsgChatActivity reads.
                    intent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, (ArrayList<? extends android.os.Parcelable>) workGroupUserList);
                    startActivity(intent);
                }
            }
        });
        // 详情
        view.findViewById(R.id.item_btn_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a group record, the adapter item's raw id, id and open account go to the
                // personal detail screen; otherwise the row's parsed ids and dept are used.
                if (grpContact == null) {
                    final GrpContact contact = (GrpContact) parent.getAdapter().getItem(position);
                    openDetailForContact(contact.getRawContactId(), contact.get_id(), contact.getOpenAccount());
                } else {
                    openDetailWithPartnerFlag(rowContactId, deptId, openAccount);
                }
            }
        });
    }

    /**
     * 清空搜索内容并开始语音输入
     */
    View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

            // Clearing the field fires filterContacts with an empty query, which empties the
            // result list before speech starts.
            searchEdit.setFocusable(true);
            searchEdit.requestFocus();
            searchEdit.setText(null);

            partialResult = "";
            recognizedText = "";
            startVoiceSearch();
        }
    };

    /**
     * 开始语音搜索
     */
    private void startVoiceSearch() {
        // Plays the start tone and shows the popup centred over ll_layout. After 500 ms on the
        // main thread, recognition starts with empty parameters, startTime is set, the mic is
        // disabled, and the countdown begins.
        playTone(0);
        popup.showAtLocation((View) findViewById(R.id.ll_layout), Gravity.CENTER_HORIZONTAL, 0, 0);

        tipView.setText("开始说话");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // An empty map serialises to "{}", so the engine starts with its default settings.
                String jsonParams = new com.alibaba.fastjson.JSONObject(params).toString();

                speechManager.send("asr.start", jsonParams, null, 0, 0);

                startTime = System.currentTimeMillis();
                micButton.setEnabled(false);

                countdownTimer = new Timer();
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        long curTime = System.currentTimeMillis();
                        long diff = (curTime - startTime) / 1000;// 以秒为单位

                        Message msg = new Message();
                        // Seconds are cut by integer division: 0–999 ms sends 5, 1000–1999 ms
                        // sends 4, and from 5000 ms the value is 0 or less, which ends the session
                        // in the handler.
                        msg.what = (int) (5 - diff);
                        countdownHandler.sendMessage(msg);
                    }
                };
                // Runs at once and then every second on the Timer's own thread, which is why views
                // are only touched through countdownHandler.
                countdownTimer.schedule(task, 0, 1000);
            }
        }, 500);
    }
    @Override
    protected void onPause() {
        super.onPause();

        // The listener is removed and the manager dropped, so no recognition events reach this
        // activity while paused; onResume builds a new one.
        if (speechManager != null) {
            speechManager.unregisterListener(speechListener);
            speechManager = null;
        }
    }
    /**
     * Reply task given to ExtInfoRequest; it keeps the contact and dept ids so that, when the
     * result is 1, ContactExtLoader loads that contact's extended info.
     */
    private class ExtInfoTask extends NetTask {
        private long contactId;
        private long deptId;

        public ExtInfoTask(long contactId, long deptId) {
            this.contactId = contactId;
            this.deptId = deptId;
        }

        @Override
        public void run() {
            if (getResult() == 1) {
                ContactExtLoader loader = new ContactExtLoader(app,
                        new NoopCallback());
                loader.load(contactId, deptId);
            }
        }
    }

    private class NoopCallback extends NetTask {
        @Override
        public void run() {
            if(isSuccess()){
                if(getResult() == 1){
                }
            } 
        }
    }
}

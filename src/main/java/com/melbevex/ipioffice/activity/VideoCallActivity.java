/*
 * Runs one call screen, for either the caller or the callee, exchanging cmd 301 signals with the
 * other party over the shared WebSocket connection. The caller sends "start" on creation and waits
 * up to CALL_TIMEOUT seconds for "accept"; the callee shows an accept button and sends "accept"
 * itself. A one-second tick counts seconds: it shows elapsed time once connected, or ends an
 * outgoing call nobody answered. Hang-up, busy and accept arrive as broadcasts handled by
 * SignalReceiver. Every ending path goes through endCall, which stops the tick, sets result 200
 * with the call record and finishes; onDestroy then clears isInCall.
 */
package com.melbevex.ipioffice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 语音、视频通话。
 * 呼叫信令是真实的：经消息服务器互发 301（content 为 JSON，type 为 start/accept/bye/busy），
 * 收到的 301 由 NotifyService 转成广播 action_video_{hang_up,busy,call_msg,busy_resp}，其余信令放进 pendingSignals。
 * 媒体引擎（摄像头、麦克风、音视频连接）是设备部分，这里是简单的替身：接通后只计时，不收发音视频。
 * 主叫（MsgChatActivity 请求 104 语音、105 视频）结束时返回 200，"content" 为通话记录
 * {"resultType":0 取消/1 接通/2 无人接听,"time":..,"hangUpId":挂断方}。
 */
public class VideoCallActivity extends BaseActivity implements View.OnClickListener {

    /** 正在通话（或呼叫中）：此时再来的呼叫回忙线 */
    public static boolean isInCall;
    /** NotifyService 收到、尚未处理的信令 */
    public static ConcurrentLinkedQueue<JSONObject> pendingSignals = new ConcurrentLinkedQueue<JSONObject>();

    /** 呼叫无人接听的超时（秒） */
    private static final int CALL_TIMEOUT = 60;

    /**
     * The other party's contact id, or 0 when the extra is missing.
     */
    private int receivedId;
    private boolean isCallOut;
    private boolean isVideo;
    /**
     * Set only by onConnected; it chooses between resultType 1 and 0 and decides what the tick
     * does.
     */
    private boolean connected;
    /**
     * Counts waiting seconds before the call connects, and is reset at connection so that it then
     * measures talk time.
     */
    private int seconds;
    private TextView stateView;
    private TextView acceptView;
    private final Handler handler = new Handler();
    private BroadcastReceiver signalReceiver;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // For an unanswered outgoing call, the 60th tick reaches CALL_TIMEOUT, sends "bye",
            // ends with resultType 2 and returns without reposting, so ticking stops.
            seconds++;
            if (connected) {
                stateView.setText(StringUtil.formatDuration(seconds));
            } else if (isCallOut && seconds >= CALL_TIMEOUT) {
                sendSignal(receivedId, "bye");
                endCall(2, MainApplication.contactId);
                return;
            }
            // The runnable reposts itself, so the loop ends only through removeCallbacks or the
            // timeout return above.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen show over the lock screen and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_video_call);
        // Set before anything else and cleared in onDestroy, so the whole life of this screen
        // counts as in a call.
        isInCall = true;
        // Drops signals left over from an earlier call.
        pendingSignals.clear();
        Intent intent = getIntent();
        receivedId = intent.getIntExtra("receivedId", 0);
        isCallOut = intent.getBooleanExtra("isCallOut", false);
        isVideo = intent.getBooleanExtra("isVideo", false);

        String name = app.getGrpContactDao().getName(receivedId);
        ((TextView) findViewById(R.id.tv_call_name)).setText(StringUtil.isEmpty(name) ? String.valueOf(receivedId) : name);
        stateView = (TextView) findViewById(R.id.tv_call_state);
        acceptView = (TextView) findViewById(R.id.tv_call_accept);
        acceptView.setOnClickListener(this);
        findViewById(R.id.tv_call_hangup).setOnClickListener(this);

        signalReceiver = new SignalReceiver();
        IntentFilter filter = new IntentFilter("com.melbevex.ipioffice.action_video_hang_up");
        filter.addAction("com.melbevex.ipioffice.action_video_busy");
        filter.addAction("com.melbevex.ipioffice.action_video_call_msg");
        filter.addAction("com.melbevex.ipioffice.action_video_busy_resp");
        registerReceiver(signalReceiver, filter);

        if (isCallOut) {
            stateView.setText(isVideo ? "正在等待对方接受视频通话..." : "正在等待对方接听...");
            JSONObject start = new JSONObject();
            try {
                start.put("type", "start");
                start.put("isVideo", isVideo ? "YES" : "NO");
            } catch (JSONException e) {
            }
            // When "start" cannot be sent, the screen closes without a result, and the return
            // skips posting the tick.
            if (!sendSignal(receivedId, start)) {
                Toast.makeText(context, "连不上服务器,请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            stateView.setText(isVideo ? "邀请你视频通话" : "邀请你语音通话");
            acceptView.setVisibility(View.VISIBLE);
        }
        // Both roles start the tick; for the callee, waiting never times out because the timeout
        // checks isCallOut.
        handler.postDelayed(tick, 1000);
    }

    private boolean sendSignal(int toId, String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
        } catch (JSONException e) {
        }
        return sendSignal(toId, content);
    }

    /** 301：发给 toId 的信令 */
    private boolean sendSignal(int toId, JSONObject content) {
        WebSocketManager manager = WebSocketManager.getInstance();
        // Returns false without sending when no connection can be made; callers use this to report
        // failure.
        if (!manager.ensureConnected()) {
            return false;
        }
        JSONObject req = new JSONObject();
        try {
            req.put("cmd", 301);
            req.put("seq", SeqGenerator.getInstance().nextSeq());
            req.put("senderId", MainApplication.contactId);
            req.put("receiverId", toId);
            // The content is nested as a JSON string, not an object, so the receiver parses it a
            // second time.
            req.put("content", content.toString());
        } catch (JSONException e) {
        }
        // true only means the connection was up and sendText was called; delivery is not confirmed
        // here.
        manager.sendText(req.toString());
        return true;
    }

    private void onConnected() {
        connected = true;
        // Resetting seconds makes both the shown duration and the record start at the moment of
        // connection.
        seconds = 0;
        acceptView.setVisibility(View.GONE);
        stateView.setText(StringUtil.formatDuration(0));
    }

    /** 结束通话，主叫把通话记录交回聊天页 */
    private void endCall(int resultType, long hangUpId) {
        handler.removeCallbacks(tick);
        JSONObject record = new JSONObject();
        try {
            record.put("resultType", resultType);
            // A connected call of 75 seconds records "通话时长 " plus formatDuration(75); results 0
            // and 2 record an empty time.
            record.put("time", resultType == 1 ? "通话时长 " + StringUtil.formatDuration(seconds) : "");
            record.put("hangUpId", hangUpId);
        } catch (JSONException e) {
        }
        Intent data = new Intent();
        data.putExtra("content", record.toString());
        setResult(200, data);
        finish();
    }

    private void hangUp() {
        sendSignal(receivedId, "bye");
        // Hanging up before connection counts as a cancel (0), after it as connected (1); this
        // side's own id is the hang-up party.
        endCall(connected ? 1 : 0, MainApplication.contactId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_call_accept:
            if (sendSignal(receivedId, "accept")) {
                // The callee counts as connected as soon as "accept" is sent, without waiting for
                // any reply.
                onConnected();
            } else {
                Toast.makeText(context, "连不上服务器,请稍后再试", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.tv_call_hangup:
            hangUp();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back hangs up instead of leaving the call running behind other screens.
        hangUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also stops the tick when the screen closes by a path that bypasses endCall, such as a
        // failed "start".
        handler.removeCallbacks(tick);
        unregisterReceiver(signalReceiver);
        isInCall = false;
    }

    private class SignalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melbevex.ipioffice.action_video_busy_resp".equals(action)) {
                // 通话中又有人呼叫：回忙线
                sendSignal(intent.getIntExtra("senderId", 0), "busy");
            } else if ("com.melbevex.ipioffice.action_video_hang_up".equals(action)) {
                // Hang-ups from anyone other than the current peer are ignored; the peer's id is
                // recorded as the hang-up party.
                if (intent.getIntExtra("senderId", 0) == receivedId) {
                    endCall(connected ? 1 : 0, receivedId);
                }
            } else if ("com.melbevex.ipioffice.action_video_busy".equals(action)) {
                Toast.makeText(VideoCallActivity.this, "对方正忙，请稍后再拨", Toast.LENGTH_SHORT).show();
                // A busy reply ends the call as a cancel (0).
                endCall(0, receivedId);
            } else {
                JSONObject signal;
                // Drains every queued signal; only an "accept" during an unconnected outgoing call
                // has an effect, and all others are discarded.
                while ((signal = pendingSignals.poll()) != null) {
                    if (isCallOut && !connected && "accept".equals(signal.optString("type"))) {
                        onConnected();
                    }
                }
            }
        }
    }
}

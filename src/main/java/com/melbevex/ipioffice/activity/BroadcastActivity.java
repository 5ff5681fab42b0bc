/*
 * Lets the user type a broadcast message and send it over the shared WebSocket connection to the
 * recipient ids passed in the "ids" extra. onCreate builds the views, then initData registers this
 * activity as a response listener on the WebSocketManager singleton, and onDestroy removes it
 * again. Pressing send asks for confirmation, sendBroadcastRequest shows a loading dialog and
 * sends a SendBroadReq as JSON, and onResponse closes the dialog and either finishes with result
 * 200 or keeps the text for another try. Leaving with unsent text also goes through a confirmation
 * dialog.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.im.Response;
import com.melbevex.txl.protocol.message.im.SendBroadReq;

import statusbar.StatusBarUtil;

/*
 * 发送广播Activity
 */

public class BroadcastActivity extends Activity implements View.OnClickListener, ResponseListener {

    /**
     * Always this activity; it is the context used for dialogs and toasts and the one handed to
     * ActivityStack in onResume.
     */
    private Context context = BroadcastActivity.this;
    private WebSocketManager client;
    private MainApplication application;
    /**
     * Non-null only while a send is pending; showLoading and hideLoading both use null to mean
     * that no dialog is on screen.
     */
    private LoadingDialog loadingDialog;

    // 接收者id
    private String[] recipientIds;

    // 广播内容
    private EditText contentEdit;

    //初始化界面
    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.tv_activity_title);
        titleView.setText("发送广播");
        RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
        leftLayout.setOnClickListener(this);
        ImageView leftImage = (ImageView) findViewById(R.id.img_activity_left);
        leftImage.setImageResource(R.drawable.back_selector);
        leftImage.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.et_broadcast);

        TextView textView = (TextView) findViewById(R.id.tv_sure);
        textView.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_broadcast);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        ActivityStack.getInstance().addActivity(BroadcastActivity.this);

        //初始化界面
        initViews();

        //初始化数据
        initData();
    }

    private void initData() {

        application = (MainApplication) getApplication();
        client = WebSocketManager.getInstance();
        // Registered here and removed in onDestroy, so the singleton client stops calling back
        // into this activity once it is destroyed.
        client.addListener(this);

        recipientIds = getIntent().getStringArrayExtra("ids");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        client.removeListener(this);
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is routed through handleBack so that unsent text gets the same exit
            // confirmation as the title-bar back button.
            handleBack();
        }
        return false;
    }

    // 显示确认对话框
    private void showConfirm(String message, final int type) {
        // type selects the confirm action: 1 finishes the activity, 2 sends the broadcast, and any
        // other value only closes the dialog.
        final ConfirmDialog dialog = new ConfirmDialog(this.context, message, "确定", "取消");
        dialog.setCanceledOnTouchOutside(true);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (type == 1) {
                    BroadcastActivity.this.finish();
                } else if (type == 2) {
                    sendBroadcastRequest();
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 发送广播请求报文
    private void sendBroadcastRequest() {
        showLoading();
        // Remembers which dialog this send opened, so the timeout below can tell whether it is
        // still the current one.
        final LoadingDialog shownDialog = loadingDialog;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the reply already arrived, hideLoading has set the field to null, or a later
                // send has made a new dialog, so the 60 * 1000 ms timer leaves that state alone
                // and only closes a dialog that has waited the full minute.
                if (loadingDialog == shownDialog) {
                    hideLoading();
                }
            }
        }, 60 * 1000);

        SendBroadReq sendBroadReq = new SendBroadReq();
        sendBroadReq.setCmd(263);
        sendBroadReq.setSeq(SeqGenerator.getInstance().nextSeq());
        // The text is trimmed as in the empty check in onClick, which is the only path to this
        // method, so a whitespace-only message never gets here.
        sendBroadReq.setContent(contentEdit.getText().toString().trim());
        sendBroadReq.setRecipientIds(recipientIds);
        sendBroadReq.setSenderId(MainApplication.contactId);
        sendBroadReq.setToken(application.getMsgSessionId());
        sendBroadReq.setType(1);

        // The request goes out as JSON text; the reply is not returned here but arrives later
        // through onResponse.
        client.sendText(new Gson().toJson(sendBroadReq));
    }

    // 隐藏软键盘
    private void hideKeyboard() {
        View view = this.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // 显示对话框
    private void showLoading() {
        // A second call while a dialog is showing does nothing, so dialogs never stack; the dialog
        // is not cancelable by the user.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context, "发送中...", false);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    // 关闭对话框
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Clearing the field lets the next showLoading create a fresh dialog and tells the
            // pending timeout that its dialog is gone.
            loadingDialog = null;
        }
    }

    private void handleBack() {
        hideKeyboard();
        // Only non-blank text asks before leaving; an empty or whitespace-only field closes the
        // screen at once.
        if (StringUtil.isNotEmpty(contentEdit.getText().toString().trim())) {
            showConfirm("确定要退出吗？", 1);
        } else {
            this.finish();
        }
    }

    @Override
    public void onResponse(int cmd, Object object) {
        switch (cmd) {
            // Only this command code is handled; every other cmd from the shared client falls to
            // default and is ignored.
            case 33031: { // 发送广播应答
                Response response = (Response) object;
                hideLoading();
                if (response.getResult() == 1) {
                    Toast.makeText(context, "广播发送成功", Toast.LENGTH_SHORT).show();
                    // Result code 200 tells the starting activity that the broadcast went out.
                    setResult(200);
                    this.finish();
                } else {
                    // On failure the activity stays open with its text, so the user can press send
                    // again.
                    Toast.makeText(context, "广播发送失败", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
            case R.id.img_activity_left:
                // 返回
                handleBack();
                break;
            case R.id.tv_sure:
                // 确定
                if (StringUtil.isEmpty(contentEdit.getText().toString().trim())) {
                    Toast.makeText(context, "广播内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    showConfirm("确定发送广播？", 2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this activity as the current context in ActivityStack each time it returns to the
        // foreground.
        ActivityStack.getInstance().setCurrentContext(context);
    }

}

/*
 * Runs a password reset screen: the user asks for an SMS verification code for a mobile number,
 * types it in, and submits a new password as an upper-case MD5 hash. When opened from login, the
 * flow has two steps. The first step looks up the enterprises tied to the number and code, then
 * swaps the mobile/code section for the password section. One matching enterprise is taken
 * directly; otherwise SelectEntActivity picks one. Network replies come back through NetTask
 * callbacks that set the static requestDone flag, and a polling DialogWatcherThread reads that
 * flag to close the progress dialog. Incoming codes are written into the code field both by a
 * broadcast receiver and by an observer on the SMS provider.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.sync.EntListHandler;
import com.melbevex.ipioffice.sync.PasswordModifyRequest;
import com.melbevex.ipioffice.sync.VcodeRequest;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CryptoUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.tool.EntInfo;
import statusbar.StatusBarUtil;

import java.util.List;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

    private MainApplication app;
    private SharedPreferences prefs;

    /**
     * Both SMS listeners are created during onCreate and unregistered in onDestroy.
     */
    private SmsReceiver smsReceiver;
    private SmsObserver smsObserver;

    private CheckBox showPwdCheckBox;
    private TextView finishButton;
    private TextView getCodeButton;
    private EditText mobileEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private RelativeLayout mobileLayout;
    private RelativeLayout pwdLayout;
    private LoadingDialog loadingDialog;

    /**
     * mobile holds the decrypted number from preferences; entId starts from the launching intent
     * and is replaced after the enterprise lookup or selection.
     */
    private String mobile;
    /**
     * Chooses the two-step login flow over the single-step reset.
     */
    private boolean fromLogin;
    private long entId;

    private VcodeRequest sendCodeRequest = null;
    private PasswordModifyRequest resetRequest = null;
    private SendCodeCallback sendCodeCallback = null;
    private ResetPasswordCallback resetCallback = null;
    /**
     * Static, so shared by every instance of the activity. Callbacks set it true,
     * DialogWatcherThread sets it back to false after dismissing, onCreate clears it, and
     * onDestroy sets it.
     */
    private static boolean requestDone;
    /**
     * These ids must match the cases in onCreateDialog and the literal 1 and 2 that
     * DialogWatcherThread passes to dismissDialog.
     */
    private final int verifyDialogId = 1;
    private final int processDialogId = 2;
    private LoadingDialog verifyDialog;
    private LoadingDialog processDialog;

    /**
     * Built on the main thread, so messages run there. The countdown thread sends the remaining
     * seconds as msg.what: 57 shows "57秒", and 0 restores the label and makes the button clickable
     * again. SmsObserver and the loading-dialog timeout also post through this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what > 0) {
                String state = msg.what + "秒";
                getCodeButton.setText(state);
            } else {
                getCodeButton.setText(R.string.get_dynamic_state_pwd);
                getCodeButton.setClickable(true);
            }
        }
    };

    /**
     * Must run after prefs and fromLogin are set in onCreate, because it reads the stored number
     * and picks the starting layout.
     */
    private void initViews() {
        showPwdCheckBox = (CheckBox)findViewById(R.id.cb_show);
        showPwdCheckBox.setChecked(false);
        findViewById(R.id.rl_show).setOnClickListener(this);

        finishButton = (TextView)findViewById(R.id.tv_finish);
        finishButton.setOnClickListener(this);

        mobileEdit = (EditText)findViewById(R.id.et_mobile);
        mobile = prefs.getString("mobile", "");
        // The stored value is decrypted with the key literal before being shown; a missing entry
        // falls back to an empty string, which is still passed to decrypt.
        mobile = StringUtil.decrypt("ipii314", mobile);
        mobileEdit.setText(mobile);
        // Places the cursor after the prefilled number.
        mobileEdit.setSelection(mobileEdit.getText().length());
        codeEdit = (EditText)findViewById(R.id.et_code);
        pwdEdit = (EditText)findViewById(R.id.et_pwd);

        getCodeButton = (TextView)findViewById(R.id.tv_get_code);
        getCodeButton.setOnClickListener(this);

        ImageView leftButton = (ImageView)findViewById(R.id.img_activity_left);
        leftButton.setImageResource(R.drawable.back_selector);
        leftButton.setOnClickListener(this);
        RelativeLayout rl_left = (RelativeLayout) findViewById(R.id.rl_left);
        rl_left.setOnClickListener(this);

        TextView title = (TextView)findViewById(R.id.tv_activity_title);
        title.setText(getString(R.string.reset_password));

        mobileLayout = (RelativeLayout)findViewById(R.id.rl_mobile_and_code);
        pwdLayout = (RelativeLayout)findViewById(R.id.rl_pwd);

        // In the login flow only the mobile/code section shows at first, and the finish button's
        // text doubles as the step marker that onClick checks.
        if (fromLogin) {
            mobileLayout.setVisibility(View.VISIBLE);
            pwdLayout.setVisibility(View.GONE);
            finishButton.setText("下一步");
        }
    }

    /**
     * A priority of 10000 asks to be among the first receivers of the broadcast.
     */
    private void registerSmsReceiver() {
        smsReceiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(10000);
        registerReceiver(smsReceiver, filter);
    }

    /**
     * Returns true only when the request was handed off; an empty number or no network shows a
     * toast and returns false.
     */
    private boolean sendVerifyCode() {
        boolean flag = false;

        String mobile = mobileEdit.getText().toString();
        if (StringUtil.isEmpty(mobile.trim())) {
            DialogUtil.showToast(this, "请输入手机号码");
            mobileEdit.requestFocus();
        } else if (-1 == NetworkUtil.getNetworkType(this)) {
            DialogUtil.showToast(this, "没有网络，请检查您的网络");
        } else {
            sendCodeCallback = new SendCodeCallback();
            sendCodeRequest = new VcodeRequest(app, sendCodeCallback);
            // The boolean only says whether the request was sent; the server's answer arrives
            // later in SendCodeCallback.run.
            boolean successFlag = sendCodeRequest.requestVcode(mobile);
            if (!successFlag) {
                DialogUtil.showToast(this, "请求发送失败");
            } else {
                // showDialog goes through onCreateDialog with verifyDialogId; the watcher thread
                // then polls requestDone to close it.
                showDialog(verifyDialogId);
                new DialogWatcherThread().start();
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Sends the upper-case MD5 of the new password together with the code, the mobile number and
     * the current entId; the answer arrives in ResetPasswordCallback.
     */
    private void resetPassword() {
        if (-1 == NetworkUtil.getNetworkType(this)) {
            DialogUtil.showToast(this, "没有网络，请检查您的网络");
        } else {
            resetCallback = new ResetPasswordCallback();
            resetRequest = new PasswordModifyRequest(app, resetCallback);
            if (!resetRequest.modifyPassword(StringUtil.md5(pwdEdit.getText().toString()).toUpperCase(),
                    codeEdit.getText().toString(), mobileEdit.getText().toString(), entId)) {
                DialogUtil.showToast(this, "请求发送失败");
            } else {
                showDialog(processDialogId);
                new DialogWatcherThread().start();
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, focusing that field. Because the rule
     * check comes before the length check, a password failing both reports only the rule.
     */
    private boolean checkInput() {
        boolean flag = false;

        if (StringUtil.isEmpty(mobileEdit.getText().toString())) {
            DialogUtil.showToast(this, getString(R.string.mobileHint));
            mobileEdit.requestFocus();
        } else if (StringUtil.isEmpty(codeEdit.getText().toString())) {
            DialogUtil.showToast(this, "验证码不能为空");
            codeEdit.requestFocus();
        } else if (!StringUtil.checkPasswordRule(pwdEdit.getText().toString())) {
            DialogUtil.showToast(this, "密码不符合规则，须由数字+大小写字母+特殊符号组成");
            pwdEdit.requestFocus();
        } else if (pwdEdit.getText().toString().length() < 6) {
            DialogUtil.showToast(this, "请输入最少六位数的密码");
            pwdEdit.requestFocus();
        } else {
            flag = true;
        }

        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the SelectEntActivity launch in EntQueryCallback. Result code 200
        // carries the chosen entId and moves to the password step, as the single-match path does;
        // any other result leaves the mobile step showing.
        if (requestCode == 1) {
            if (resultCode == 200) {
                entId = data.getLongExtra("entId", 0L);
                finishButton.setText("完成");
                mobileLayout.setVisibility(View.GONE);
                pwdLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.img_activity_left:
        case R.id.rl_left:
            finish();
            break;
        case R.id.tv_get_code:

            // Hides the keyboard before the request starts.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mobileEdit.getWindowToken(), 0);

            sendVerifyCode();
            break;
        case R.id.rl_show:
            // The surrounding row toggles the checkbox itself. Switching between plain text and
            // the password variation shows or masks the text, and the selection reset keeps the
            // cursor at the end.
            showPwdCheckBox.setChecked(!showPwdCheckBox.isChecked());
            if (showPwdCheckBox.isChecked()) {
                pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            pwdEdit.setSelection(pwdEdit.getText().length());

            break;
        case R.id.tv_finish:

            // In the login flow the button label shows the step. While it still reads as set in
            // initViews, a press verifies the number and code through the enterprise lookup; after
            // EntQueryCallback or onActivityResult changes it, a press resets the password.
            if (fromLogin) {
                if (finishButton.getText().toString().equals("下一步")) {
                    if (StringUtil.isEmpty(mobileEdit.getText().toString())) {
                        DialogUtil.showToast(this, getString(R.string.mobileHint));
                        mobileEdit.requestFocus();
                    } else if (StringUtil.isEmpty(codeEdit.getText().toString())) {
                        DialogUtil.showToast(this, "验证码不能为空");
                        codeEdit.requestFocus();
                    } else {
                        // The loading dialog cannot be cancelled by the user while the enterprise
                        // list loads.
                        loadingDialog = new LoadingDialog(this, "请稍候...", false);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        // The timeout runs after 1000 * 60 = 60000 ms and closes the dialog only
                        // if this same one is still current and showing, so an older timeout never
                        // closes a newer dialog.
                        final LoadingDialog shownDialog = loadingDialog;
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (loadingDialog != null && loadingDialog == shownDialog && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                            }
                        }, 1000 * 60);

                        EntListHandler entListHandler =
                                new EntListHandler(app, new EntQueryCallback(),
                                        mobileEdit.getText().toString());
                        // The typed code is lower-cased, MD5-hashed and upper-cased before it is
                        // sent.
                        entListHandler.requestEntList(mobileEdit.getText().toString(),
                                StringUtil.md5(codeEdit.getText().toString().toLowerCase()).toUpperCase(),
                                String.valueOf(1));
                    }
                } else {
                    // Second step of the login flow, with the same validation and reset as the
                    // non-login path.
                    if (checkInput()) {
                        resetPassword();
                    }
                }
            } else {
                if (checkInput()) {
                    resetPassword();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActivityStack.getInstance().addActivity(this);
        // requestWindowFeature has to come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modify_password);

        // 沉浸式状态栏
        StatusBarUtil.setColor(ModifyPasswordActivity.this, ContextCompat.getColor(this, R.color.all_top_bg));

        app = (MainApplication)getApplication();

        prefs = super.getSharedPreferences("config", Context.MODE_PRIVATE);

        // The extras are read before initViews, which depends on fromLogin.
        Intent intent = this.getIntent();
        fromLogin = intent.getBooleanExtra("isFromLogin", false);
        entId = intent.getLongExtra("entId", 0);

        smsObserver = new SmsObserver(handler);
        Uri smsUri = Uri.parse("content://sms");
        getContentResolver().registerContentObserver(smsUri, true, smsObserver);

        initViews();
        registerSmsReceiver();
        // Clears the static flag, which a destroyed earlier instance may have left set to true.
        requestDone = false;
    }

    /**
     * Each dialog is shown here and kept in a field so DialogWatcherThread can check isShowing; an
     * unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case verifyDialogId:
            verifyDialog = new LoadingDialog(this, "正在验证手机号码，请稍候...", false);
            verifyDialog.show();
            dialog = verifyDialog;
            break;
        case processDialogId:
            processDialog = new LoadingDialog(this, "正在处理，请稍候...", false);
            processDialog.show();
            dialog = processDialog;
            break;
        default:
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Lets a DialogWatcherThread that is still polling leave its loop.
        requestDone = true;
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        ActivityStack.getInstance().removeActivity(this);
        getContentResolver().unregisterContentObserver(smsObserver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Registers this screen as the current context each time it comes to the front.
        ActivityStack.getInstance().setCurrentContext(this);
        super.onResume();
    }

    /**
     * For each message in the broadcast, the code field is filled only if the body is non-empty,
     * the sender equals the literal address, and the lower-cased body starts with the fixed
     * prefix.
     */
    class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")) {

                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    // Each PDU is decoded into its own SmsMessage, and each one is checked
                    // separately below.
                    Object[] pdus = (Object[])bundle.get("pdus");
                    SmsMessage[] messages = new SmsMessage[pdus.length];

                    for (int i = 0; i < pdus.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

                    }

                    for (SmsMessage message : messages) {
                        String smsContent = message.getMessageBody();
                        String mobile = message.getOriginatingAddress();

                        if (StringUtil.isNotEmpty(smsContent) &&
                                "10690000".equalsIgnoreCase(mobile) &&
                                smsContent.toLowerCase()
                                        .startsWith(
                                                "集团通讯录验证码")) {
                            // Takes what follows the prefix from the body in its original case;
                            // for example, the prefix followed by 123456 gives 123456.
                            String code =
                                    smsContent.substring("集团通讯录验证码"
                                            .length());
                            codeEdit.setText(code);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles error codes 0, 185, 186 and 55; any other code only lets the progress dialog close.
     */
    class ResetPasswordCallback extends NetTask {

        @Override
        public void run() {
            // Set first, so the watcher closes the progress dialog whatever the code is.
            requestDone = true;
            switch (getErrorCode()) {
            case 0:
                DialogUtil.showToast(ModifyPasswordActivity.this, "密码修改成功");
                // On success the new password is saved as the encrypted upper-case MD5, replacing
                // the stored password; commit writes it synchronously.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("password",
                        CryptoUtil.encrypt("ipii314", StringUtil.md5(pwdEdit.getText().toString()).toUpperCase()));
                editor.commit();
                // A token of -1 is treated as not logged in, so the login screen opens before this
                // one finishes.
                if (app.getToken() == -1L) {
                    startActivity(new Intent(ModifyPasswordActivity.this, LoginActivity.class));
                }

                finish();
                break;
            case 185:
                DialogUtil.showToast(ModifyPasswordActivity.this, "验证码错误");
                codeEdit.setText("");
                codeEdit.requestFocus();
                requestDone = true;
                break;
            case 186:
                DialogUtil.showToast(ModifyPasswordActivity.this, "验证码已过期");
                // For 186 both the password and the code fields are cleared.
                pwdEdit.setText("");
                codeEdit.setText("");
                break;
            case 55:
                DialogUtil.showToast(ModifyPasswordActivity.this, "密码修改失败，请重试");
                break;
            default:
                break;
            }
        }

    }

    /**
     * Every branch sets requestDone so the verify dialog can be closed.
     */
    class SendCodeCallback extends NetTask {

        @Override
        public void run() {

            switch (getErrorCode()) {
            case 0:
                DialogUtil.showToast(ModifyPasswordActivity.this, "请求发送成功，验证码将以短信方式发送，请注意接收");
                requestDone = true;
                // The button stays unclickable until the countdown delivers 0 to the handler.
                getCodeButton.setClickable(false);

                // Counts down the resend button once per second
                new Thread() {

                    // Sends 120, 119 and so on down to 0, one per second, so the countdown lasts
                    // about two minutes.
                    int i = 120;

                    @Override
                    public void run() {

                        while (i > -1) {
                            handler.sendEmptyMessage(i--);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }.start();

                break;
            case 55:
                DialogUtil.showToast(ModifyPasswordActivity.this, "短信验证码获取失败");
                requestDone = true;
                break;
            case 180:
                DialogUtil.showToast(ModifyPasswordActivity.this, "没有找到该号码的注册信息，请确认");
                requestDone = true;
                break;
                default:
                    DialogUtil.showToast(ModifyPasswordActivity.this, "短信验证码获取失败");
                    requestDone = true;
					break;
            }

        }

    }

    /**
     * Acts only when getProgress() is 100. It closes the loading dialog and nulls the field, so
     * the 60-second timeout no longer matches its dialog and does nothing.
     */
    class EntQueryCallback extends NetTask {

        @Override
        public void run() {

            if (getProgress() == 100) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // A result of 1 means getData() holds an EntInfo list. Exactly one entry is used
                // directly. Any other size stores the list through setTempEntInfo and opens
                // SelectEntActivity, whose choice comes back in onActivityResult.
                if (getResult() == 1) {
                    @SuppressWarnings("unchecked")
					List<EntInfo> entInfoList = (List<EntInfo>)getData();
                    if (entInfoList.size() == 1) {
                        entId = entInfoList.get(0).getEntId();
                        finishButton.setText("完成");
                        mobileLayout.setVisibility(View.GONE);
                        pwdLayout.setVisibility(View.VISIBLE);
                    } else {
                        app.setTempEntInfo(entInfoList);
                        Intent intent = new Intent();
                        intent.putExtra("isFromPwd", true);
                        intent.setClass(ModifyPasswordActivity.this, SelectEntActivity.class);
                        startActivityForResult(intent, 1);
                    }
                } else {
                    Toast toast = Toast.makeText(ModifyPasswordActivity.this, "验证失败，请重试", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        }

    }

    // Fills the code field from the newest inbox message
    class SmsObserver extends ContentObserver {

        /**
         * Held in a field across onChange calls; the query is made through the activity-managed
         * managedQuery.
         */
        private Cursor cursor;

        public SmsObserver(Handler handler) {
            super(handler);
        }

        /**
         * Reads the newest inbox row (_id desc) and posts the update to the main thread.
         * StringUtil.extractAuthCode pulls the code out of the body. Exceptions are only logged.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            try {
                cursor =
                        managedQuery(Uri.parse("content://sms/inbox"),
                                new String[] {
                                        "_id", "address", "read", "body"
                                }, null,
                                null,
                                "_id desc");

                if (cursor != null && cursor.getCount() > 0) {
                    // Moving from the starting position -1 lands on row 0, which is the newest
                    // message.
                    cursor.moveToNext();
                    int body_index = cursor.getColumnIndex("body");
                    final String code = cursor.getString(body_index);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            codeEdit.setText(StringUtil.extractAuthCode(code));
                            codeEdit.setSelection(codeEdit.getText()
                                    .length());
                        }
                    });

                }
            } catch (Exception e) {
                LogUtil.e("", "Exception:" + e.getMessage());
            }
            // Closes the cursor here only below API level 14.
            if (Build.VERSION.SDK_INT < 14) {
                cursor.close();
            }

        }
    }

    // Waits for the request to finish, then dismisses the open progress dialog
    class DialogWatcherThread extends Thread {

        /**
         * Polls every 2 s. Once requestDone is true, it dismisses whichever dialog is showing,
         * checking the verify dialog first, then clears the flag for the next request and exits.
         */
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(2000);
                    if (requestDone) {
                        if (verifyDialog != null && verifyDialog.isShowing()) {
                            dismissDialog(1);
                        } else if (processDialog != null && processDialog.isShowing()) {
                            dismissDialog(2);
                        }
                        requestDone = false;
                        break;
                    }
                } catch (InterruptedException e) {
                }

            }
        }

    }
}

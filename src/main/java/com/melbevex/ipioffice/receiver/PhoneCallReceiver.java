/*
 * Shows a floating caller-information window over other apps during phone calls and ends incoming
 * calls from numbers that BlacklistChecker flags. onReceive sends each broadcast down one of two
 * paths. The outgoing path takes NEW_OUTGOING_CALL or a first PHONE_STATE that is already OFFHOOK;
 * the incoming path is driven by the TelephonyManager call state. Both paths fill the window
 * through fillCallScreen, which resolves the number to an enterprise or personal contact, and add
 * it with showCallScreen. Outgoing calls swap to a second dialing window after five seconds, while
 * incoming calls run a one-second timer whose ticks reach the views through the handler. Windows,
 * views, the scheduler, the call flags and the broadcast counter are static so they carry from one
 * broadcast to the next, while the context and DAOs are instance fields assigned at the start of
 * each onReceive.
 */
package com.melbevex.ipioffice.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.aspire.strangecallssdk.bean.MarkNumber;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.AvoidDisturbActivity;
import com.melbevex.ipioffice.activity.ChooseContactActivity;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.GroupContactDao;
import com.melbevex.ipioffice.dao.InterceptRecordDao;
import com.melbevex.ipioffice.dao.PerContactDao;
import com.melbevex.ipioffice.model.CallsLog;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.InterceptedPhone;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.BlacklistChecker;
import com.melbevex.ipioffice.util.MarkNumberUtils;
import com.melbevex.ipioffice.util.StringUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Inflated once by createCallScreen and reused for every later call; fillCallScreen overwrites
     * its contents each time.
     */
    private static View callScreenView;
    /**
     * Drives the incoming-call timer; each incoming fill shuts the old one down and creates a
     * fresh one, and going off-hook or hiding the caller window shuts it down.
     */
    public static ScheduledExecutorService scheduler;
    /**
     * Re-inflated on every outgoing fill and shown in place of the caller window five seconds
     * after the call starts.
     */
    private static View dialingView;
    /**
     * When both pending ids are non-zero, fillCallScreen looks the contact up by them before
     * trying the number; both are zeroed after each fill and at the end of every onReceive that
     * does not return early.
     */
    public static long pendingContactId;
    public static long pendingDeptId;

    /**
     * Obtained the first time a window is needed and reused afterwards.
     */
    private static WindowManager windowManager;
    private static TextView timeView;
    /**
     * Replaced with a new instance on every onReceive and filled in by showCallScreen just before
     * addView.
     */
    public static WindowManager.LayoutParams layoutParams;
    /**
     * One flag covers both windows: showCallScreen adds nothing while it is set, and either hide
     * method clears it.
     */
    private static boolean callScreenShown = false;
    /**
     * Chooses between the timer and the dialing window in fillCallScreen; RINGING clears it, and
     * so does an IDLE that is not pending.
     */
    private static boolean outgoingCall;
    /**
     * True from the start of an outgoing call until OFFHOOK arrives, unless the call starts
     * already OFFHOOK. While it is set, an IDLE
     * broadcast leaves the windows up.
     */
    private static boolean outgoingPending = false;
    /**
     * Broadcasts seen since the last IDLE; a value of 1 marks the first broadcast of a call.
     */
    private static int callCount = 0;
    private static TextView statusView;
    /**
     * Reassigned on every onReceive; createDialingView reads this context, so it only works after
     * onReceive has set it.
     */
    private Context context;
    private DeptDao deptDao;
    /**
     * Read from the application only when an outgoing call to an enterprise contact is recorded.
     */
    private int entType;
    private MainApplication app;
    private InterceptRecordDao interceptDao;
    private SharedPreferences preferences;
    private GroupContactDao grpContactDao;
    /**
     * Holds the latest fillCallScreen result: a GrpContact with id -1 for an empty number, a
     * name-only GrpContact for a personal contact, the enterprise contact, or null when nothing
     * matched.
     */
    private GrpContact grpContact;

    /**
     * Runs on the thread it was created on: what 0 advances the call timer by one second, and what
     * 1 swaps the caller window for the dialing window if the caller window is still visible.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (timeView != null) {
                        elapsedSeconds++;
                        // elapsedSeconds counts ticks since the timer started, so 75 ticks are
                        // passed to formatDuration as 75000 ms.
                        timeView.setText(formatDuration((long) (elapsedSeconds * 1000)));
                    }
                    break;
                case 1:
                    if (callScreenView != null && callScreenView.isShown()) {
                        // hideCallScreen clears callScreenShown, which is what lets the following
                        // showCallScreen add the dialing window.
                        hideCallScreen(callScreenView);
                        showCallScreen(dialingView);
                    }
                    break;
            }
        }

    };

    /**
     * hideCallScreen sets this back to 0 so the next incoming call counts from zero.
     */
    private int elapsedSeconds = 0;

    /**
     * Runs on the scheduler thread, so it only posts message 0 and leaves the view update to the
     * handler.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Scales to a square one quarter of the display width, computed with integer division first; a
     * 1080-pixel display gives 270, so a 540x400 bitmap is scaled by 0.5 and 0.675 to 270x270.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        float screenWidth = windowManager.getDefaultDisplay().getWidth() / 4 * 1.0f;
        float scale = screenWidth;
        matrix.postScale(scale / bitmap.getWidth(), scale / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Keeps only the text before the third '.' of the given string
    private CharSequence formatDeptName(String source) {
        CharSequence result = source;
        if (source == null) {
            result = "";
        } else {
            // Each '.' is replaced by '-' of the same length, so the third dot keeps its index in
            // the original: "a.b.c.d" becomes "a-b-c.d", the index is 5, and the result is
            // "a.b.c"; a source with fewer than three dots is returned whole, and null becomes "".
            int index = source.replaceFirst("\\.", "-").replaceFirst("\\.", "-").indexOf(".");
            if (index != -1) {
                result = source.subSequence(0, index);
            }
        }
        return result;
    }

    /**
     * The millisecond count becomes a Date formatted with the pattern mm:ss, so only that Date's
     * minute and second fields appear.
     */
    private String formatDuration(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        Date date = new Date(time);
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        return sdf.format(date);
    }

    /**
     * IDLE clears the status text, OFFHOOK shows the in-call text, RINGING shows the incoming
     * text; IDLE and OFFHOOK also stop the timer, but all of it only once a caller window has set
     * statusView.
     */
    private void updateCallStatus(int callStatus) {
        if (callStatus == TelephonyManager.CALL_STATE_IDLE) {
            if (statusView != null) {
                statusView.setText(null);
                if (scheduler != null && !scheduler.isShutdown()) {
                    scheduler.shutdownNow();
                }
            }
        } else if (callStatus == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (statusView != null) {
                if (scheduler != null && !scheduler.isShutdown()) {
                    scheduler.shutdownNow();
                }
                statusView.setText("正在通话...");
                // Once the call is off-hook the timer label is hidden and reset to 00:00.
                timeView.setVisibility(View.GONE);
                timeView.setText("00:00");
            }
        } else if (callStatus == TelephonyManager.CALL_STATE_RINGING) {
            if (statusView != null) {
                statusView.setText("正在来电...");
            }
        }
    }

    /**
     * Touching the caller window anywhere or pressing its close icon hides both windows; the
     * add-call icon also opens ChooseContactActivity with the extras that activity reads.
     */
    private void createCallScreen(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        callScreenView = inflater.inflate(R.layout.callscreen, null);
        callScreenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideCallScreen(callScreenView);
                hideDialingView(dialingView);
                // Returning false leaves the touch unconsumed; the windows are removed on the
                // first touch event of any kind.
                return false;
            }
        });
        ImageView close = (ImageView) callScreenView.findViewById(R.id.call_screen_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCallScreen(callScreenView);
                hideDialingView(dialingView);
            }
        });

        ImageView addCall = (ImageView) callScreenView.findViewById(R.id.img_add_call);
        addCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCallScreen(callScreenView);
                hideDialingView(dialingView);
                Intent intent = new Intent(context, ChooseContactActivity.class);
                intent.putExtra("choose_type", 3);
                intent.putExtra("msg_type", 5);
                intent.putExtra(DefaultResources.SHARE_SMS_KEY, true);
                // NEW_TASK is required because the activity is started from the broadcast's
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Uses the fixed notification id 1, so a newer interception replaces the previous notice;
     * FLAG_CANCEL_CURRENT rebuilds the PendingIntent each time, and DEFAULT_ALL adds the default
     * sound, vibration and lights.
     */
    private void showInterceptNotification(Context context, String interceptPhoneNum) {
        Intent intent = new Intent(context, AvoidDisturbActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from_which_notification", "from_phone_notification");
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(app.getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.logo);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentTitle("拦截到来电,点击查看");
        mBuilder.setContentText("拦截到来自" + interceptPhoneNum + "的电话");

        mBuilder.setContentIntent(pending);
        Notification notification = mBuilder.getNotification();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }

    /**
     * Writes the display name, department, position, mark info, last-call time and photo into the
     * caller window, and for outgoing calls into the dialing window as well.
     */
    private void fillCallScreen(String inCallPhoneNum, View callScreenView) {
        grpContact = null;
        // Read from the static caller window rather than the parameter; every call in this class
        // passes that same view.
        timeView = (TextView) PhoneCallReceiver.callScreenView.findViewById(R.id.time);
        timeView.setVisibility(View.GONE);
        timeView.setText("00:00");
        ContactDao phoneContactDao = new ContactDao(context);
        PerContactDao perPhoneContactDao = new PerContactDao(context);
        MarkNumber markNumberData = MarkNumberUtils.getMarkNumber(inCallPhoneNum);
        TextView mark_content = (TextView) callScreenView.findViewById(R.id.mark_content);
        if (markNumberData != null) {
            mark_content.setVisibility(View.VISIBLE);
            // A positive markTotal is put in front of the mark text; otherwise the mark text alone
            // is shown.
            if (markNumberData.markTotal > 0) {
                mark_content.setText(markNumberData.markTotal + "人标记为" + markNumberData.markContent);
            } else {
                mark_content.setText(markNumberData.markContent);
            }
        } else {
            mark_content.setVisibility(View.GONE);
        }
        // Lookup order: an empty number gives an id -1 placeholder; otherwise the pending ids come
        // first, then the enterprise contact for the number, then a personal contact whose name is
        // wrapped in a new GrpContact.
        if (StringUtil.isEmpty(inCallPhoneNum)) {
            grpContact = new GrpContact();
            grpContact.set_id(-1);
        } else {
            if (pendingContactId != 0 && pendingDeptId != 0) {
                grpContact = phoneContactDao.getContact(pendingContactId, pendingDeptId);
            }
            // Cleared right after use so the ids apply to this one call only.
            pendingContactId = 0;
            pendingDeptId = 0;
            if (grpContact == null) {
                grpContact = phoneContactDao.findContactByNumber(inCallPhoneNum);
            }
            // 不是企业联系人时取个人通讯录中的姓名（grpContact 标记为非企业联系人）
            PerContact perContact = grpContact == null ? perPhoneContactDao.getPerContactByNumber(inCallPhoneNum) : null;
            if (perContact != null) {
                grpContact = new GrpContact();
                grpContact.setName(perContact.getContact_name());
            }
        }

        String name = "";
        Bitmap photo = null;
        if (grpContact != null) {
            // Id -1 is the empty-number placeholder; personal contacts supply their name here, and
            // enterprise contacts get theirs later straight from grpContact.
            if (grpContact.get_id() == -1) {
                name = "未知号码";
            } else {
                if (!grpContact.isGrpContact()) {
                    name = grpContact.getName();
                }
            }
            photo = grpContact.getPhoteBitmap();
        }
        TextView positionView = (TextView) callScreenView.findViewById(R.id.position);
        TextView tv_name = (TextView) callScreenView.findViewById(R.id.name);
        TextView phone_number = (TextView) callScreenView.findViewById(R.id.number);
        TextView dept_name = (TextView) callScreenView.findViewById(R.id.dept);

        ImageView img_photo = (ImageView) callScreenView.findViewById(R.id.iv_call_photo);
        String type = null;
        // Enterprise numbers show the enterprise name from StringUtil instead of the digits.
        if (StringUtil.isEntNumber(inCallPhoneNum)) {
            String entName = StringUtil.getEntName(inCallPhoneNum);
            phone_number.setText(entName);
        } else {
            phone_number.setText(inCallPhoneNum);
        }

        type = StringUtil.getNumberType(inCallPhoneNum);
        statusView = (TextView) callScreenView.findViewById(R.id.call_status_txt);

        LinearLayout lastTimeLatout = (LinearLayout) callScreenView.findViewById(R.id.lastTimeLatout);
        TextView lastPhoneText = (TextView) callScreenView.findViewById(R.id.lastPhoneTime);
        // Shows the time of the first call-log entry for this number; an empty number leaves this
        // row's visibility as it was.
        if (!StringUtil.isEmpty(inCallPhoneNum)) {
            List<CallsLog> lastCallLog = perPhoneContactDao.getCallLogs(inCallPhoneNum);
            if (lastCallLog != null && lastCallLog.size() != 0) {
                String datetime = StringUtil.formatTime(lastCallLog.get(0).date, "yyyy.MM.dd HH:mm:ss");
                lastTimeLatout.setVisibility(View.VISIBLE);
                lastPhoneText.setText(datetime);
            } else {
                lastTimeLatout.setVisibility(View.GONE);
            }
        }

        TextView dPosition = null;
        TextView dName = null;
        TextView dDeptView = null;
        // Incoming calls show and start the timer; outgoing calls hide it, set the dialing status
        // and build the dialing window.
        if (!outgoingCall) {
            timeView.setVisibility(View.VISIBLE);
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdownNow();
            }
            // A new executor is created because a shut-down executor cannot be restarted; the
            // first tick comes after 1 s, then one every second.
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(timerTask, 1, 1, TimeUnit.SECONDS);
        } else {
            timeView.setVisibility(View.GONE);
            statusView.setText("正在拨号..");
            // The dialing window's labels are captured so the branches below mirror every field
            // onto it; for incoming calls they stay null and are skipped.
            createDialingView();
            dPosition = (TextView) dialingView.findViewById(R.id.position);
            dName = (TextView) dialingView.findViewById(R.id.name);
            dDeptView = (TextView) dialingView.findViewById(R.id.dept);
        }

        // An empty number type replaces any name with the unknown-number label, which only the
        // non-enterprise and no-contact branches display.
        if (StringUtil.isEmpty(type)) {
            name = "未知号码";
        } else {
            if (type.length() > 3) {
                String pre = type.substring(0, 3);
            } else if (type.length() == 11) {
            }
        }
        if (grpContact != null) {
            if (grpContact.isGrpContact()) {
                // Department id -1 shows the unknown-department text; otherwise the DeptDao name
                // is shortened by formatDeptName on both windows.
                if (grpContact.getDept_id() == -1) {
                    dept_name.setText("部门未知");
                    if (dDeptView != null) {
                        dDeptView.setText("部门未知");
                    }
                } else {
                    String deptName = deptDao.getDeptName(grpContact.getDept_id());
                    dept_name.setVisibility(View.VISIBLE);
                    dept_name.setText(formatDeptName(deptName));
                    if (dDeptView != null) {
                        dDeptView.setVisibility(View.VISIBLE);
                        dDeptView.setText(formatDeptName(deptName));
                    }
                }
                tv_name.setText(grpContact.getName());
                if (dName != null) {
                    dName.setText(grpContact.getName());
                }
                if (StringUtil.isEmpty(grpContact.getPosition())) {
                    positionView.setVisibility(View.GONE);
                    positionView.setText("");
                    if (dPosition != null) {
                        dPosition.setVisibility(View.GONE);
                        dPosition.setText("");
                    }
                } else {
                    positionView.setVisibility(View.VISIBLE);
                    positionView.setText(grpContact.getPosition());
                    if (dPosition != null) {
                        dPosition.setVisibility(View.VISIBLE);
                        dPosition.setText(grpContact.getPosition());
                    }
                }
                // Without a stored photo, an enterprise contact's bitmap comes from the
                // application's memory cache, keyed by contact id.
                if (photo == null) {
                    if (grpContact.isGrpContact()) {
                        photo = ((MainApplication) context.getApplicationContext()).getBitmapFromMemCache(grpContact.get_id());
                    } else {
                        photo = AvatarUtil.drawableToBitmap(
                                context.getResources().getDrawable(AvatarUtil.getDefaultAvatar(type)));
                    }
                }
            } else {
                positionView.setVisibility(View.GONE);
                positionView.setText("");
                dept_name.setVisibility(View.GONE);
                dept_name.setText("");
                if (photo == null) {
                    photo = AvatarUtil.drawableToBitmap(
                            context.getResources().getDrawable(AvatarUtil.getDefaultAvatar(type)));
                }
                tv_name.setText(name);
                if (dPosition != null) {
                    dPosition.setVisibility(View.GONE);
                    dPosition.setText("");
                }
                if (dDeptView != null) {
                    dDeptView.setVisibility(View.GONE);
                    dDeptView.setText("");
                }
                if (dName != null) {
                    dName.setText(name);
                }
            }
        } else {
            positionView.setVisibility(View.GONE);
            positionView.setText("");
            dept_name.setVisibility(View.GONE);
            dept_name.setText("");
            tv_name.setText(name);
            if (dPosition != null) {
                dPosition.setVisibility(View.GONE);
                dPosition.setText("");
            }
            if (dDeptView != null) {
                dDeptView.setVisibility(View.GONE);
                dDeptView.setText("");
            }
            if (dName != null) {
                dName.setText(name);
            }
        }
        // With no contact and no name, the dialing window falls back to showing the raw number.
        if (grpContact == null && TextUtils.isEmpty(name)) {
            if (dName != null) {
                dName.setText(inCallPhoneNum);
            }
        }

        // Any photo, including the call_photo fallback, is scaled by scaleBitmap before display.
        if (photo != null) {
            img_photo.setImageBitmap(scaleBitmap(photo));
        } else {
            photo = AvatarUtil.drawableToBitmap(context.getResources().getDrawable(R.drawable.call_photo));
            img_photo.setImageBitmap(scaleBitmap(photo));
        }

        // Outgoing calls to enterprise contacts are recorded in GroupContactDao under type 2,
        // updating an existing row or inserting one with the enterprise type.
        if (grpContact != null) {
            if (outgoingCall && grpContact.isGrpContact()) {
                entType = app.getEntType();
                if (grpContactDao.containsContact(grpContact.get_id(), 2)) {
                    grpContactDao.updateContact(grpContact.get_id(), 2);
                } else {
                    grpContactDao.insertContact(grpContact.get_id(), 2, entType);
                }
            }
        }
    }

    /**
     * Touching the container or pressing the close icon hides only the dialing window; add-call
     * also opens ChooseContactActivity with the same extras as the caller window.
     */
    private void createDialingView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        dialingView = inflater.inflate(R.layout.phone_dialing_layout, null);
        RelativeLayout callingContainer = (RelativeLayout) dialingView.findViewById(R.id.calling_container);
        callingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideDialingView(dialingView);
                return false;
            }
        });

        ImageView close = (ImageView) dialingView.findViewById(R.id.call_screen_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialingView(dialingView);
            }
        });

        ImageView addCall = (ImageView) dialingView.findViewById(R.id.img_add_call);
        addCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialingView(dialingView);
                Intent intent = new Intent(PhoneCallReceiver.this.context, ChooseContactActivity.class);
                intent.putExtra("choose_type", 3);
                intent.putExtra("msg_type", 5);
                intent.putExtra(DefaultResources.SHARE_SMS_KEY, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PhoneCallReceiver.this.context.startActivity(intent);
            }
        });
    }


    /**
     * Added at the top of the screen, full width and two fifths of the screen height, e.g. 768
     * pixels on a 1920-pixel display.
     */
    public void showCallScreen(View callScreenView) {
        if (!callScreenShown) {
            callScreenShown = true;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, so
            // the phone app stays usable.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = metrics.heightPixels * 2 / 5;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.gravity = Gravity.TOP;
            windowManager.addView(callScreenView, layoutParams);
        }
    }

    /**
     * Only a view that is currently shown is removed; hiding also resets the elapsed seconds and
     * stops the timer.
     */
    public void hideCallScreen(View callScreenView) {
        if (callScreenView != null && callScreenView.isShown()) {
            windowManager.removeView(callScreenView);
            callScreenShown = false;
            elapsedSeconds = 0;
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdownNow();
            }
        }
    }

    /**
     * Unlike hideCallScreen, this leaves the scheduler and elapsedSeconds untouched.
     */
    public void hideDialingView(View view) {
        if (view != null && view.isShown()) {
            callScreenShown = false;
            windowManager.removeView(view);
        }
    }

    /**
     * Every broadcast rebuilds the instance state and layoutParams, then routes to the outgoing
     * branch or to the call-state switch.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        app = (MainApplication) context.getApplicationContext();
        deptDao = new DeptDao(context);
        grpContactDao = new GroupContactDao(context);
        interceptDao = new InterceptRecordDao(context);
        preferences = context.getSharedPreferences("avoidDisturb", Context.MODE_PRIVATE);

        layoutParams = new WindowManager.LayoutParams();
        // A typical outgoing call goes NEW_OUTGOING_CALL at count 1 (outgoing branch), then
        // OFFHOOK at count 2 (switch), then IDLE, which resets the count to 0.
        callCount++;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        // A PHONE_STATE broadcast that is the call's first and is already OFFHOOK is treated as
        // outgoing, so the outgoing branch runs even without NEW_OUTGOING_CALL.
        if ("android.intent.action.PHONE_STATE".equals(intent.getAction()) && callCount == 1
                && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            outgoingCall = true;
        }
        // Later broadcasts of an outgoing call, with callCount above 1, fall through to the
        // switch, where OFFHOOK and IDLE are handled.
        if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction()) || (outgoingCall && callCount == 1)) {
            outgoingCall = true;
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            String outgoingNumber = intent.getStringExtra(
                    Intent.EXTRA_PHONE_NUMBER);

            // PHONE_STATE broadcasts carry the number in EXTRA_INCOMING_NUMBER, which is used when
            // EXTRA_PHONE_NUMBER is absent.
            if (StringUtil.isEmpty(outgoingNumber)) {
                outgoingNumber = intent.getStringExtra(
                        TelephonyManager.EXTRA_INCOMING_NUMBER);
            }
            if (callScreenView == null) {
                createCallScreen(context);
            }
            fillCallScreen(StringUtil.normalizePhoneNumber(outgoingNumber), callScreenView);
            // Unless the call is already OFFHOOK, IDLE broadcasts leave the windows in place until
            // OFFHOOK clears this.
            outgoingPending = callState != TelephonyManager.CALL_STATE_OFFHOOK;
            // The window appears 500 ms later, and message 1 at 5000 ms swaps it for the dialing
            // window.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCallScreen(callScreenView);
                }
            }, 500);
            handler.sendEmptyMessageDelayed(1, 5000);
        } else {
            String incomingNumber = intent.getStringExtra(
                    TelephonyManager.EXTRA_INCOMING_NUMBER);
            switch (callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // A ringing call is always incoming, which clears any earlier outgoing flag.
                    outgoingCall = false;
                    if (incomingNumber != null) {
                        BlacklistChecker blacklistChecker = new BlacklistChecker(context);
                        boolean isIntercept = blacklistChecker.shouldIntercept(incomingNumber);
                        if (isIntercept) {
                            // When the call is ended, no window is shown and the return skips the
                            // pending-id reset at the end; any exception falls through to the
                            // normal incoming display.
                            try {
                                // Hang up through the hidden ITelephony service
                                Class<?> c = Class.forName("android.os.ServiceManager");
                                Method m = c.getMethod("getService", String.class);
                                IBinder binder = (IBinder) m.invoke(null, "phone");
                                ITelephony telephonyService = ITelephony.Stub.asInterface(binder);
                                // endCall found at run time: frameworks whose ITelephony has none
                                // then throw an exception, not an Error
                                m = telephonyService.getClass().getMethod("endCall");
                                m.setAccessible(true);
                                m.invoke(telephonyService);
                                // Notification is on when the avoidDisturb preferences have no
                                // intercept_notify entry.
                                boolean notify = preferences.getBoolean("intercept_notify", true);
                                if (notify) {
                                    showInterceptNotification(context, incomingNumber);
                                }
                                InterceptedPhone interceptedPhone = new InterceptedPhone(incomingNumber, null);
                                interceptDao.insertPhone(interceptedPhone);
                                return;
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (windowManager == null) {
                        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    }
                    if (callScreenView == null) {
                        createCallScreen(context);
                    }
                    fillCallScreen(incomingNumber, callScreenView);
                    updateCallStatus(TelephonyManager.CALL_STATE_RINGING);
                    showCallScreen(callScreenView);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Windows stay up while an outgoing call is still pending; callCount is reset
                    // either way, so the next broadcast counts as a call's first.
                    if (!outgoingPending) {
                        outgoingCall = false;
                        hideCallScreen(callScreenView);
                        hideDialingView(dialingView);
                    }
                    callCount = 0;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Going off-hook ends the pending period; only incoming calls switch to the
                    // in-call status, while outgoing ones keep their dialing display.
                    outgoingPending = false;
                    if (!outgoingCall) {
                        updateCallStatus(TelephonyManager.CALL_STATE_OFFHOOK);
                    }
            }
        }
        // Cleared after every broadcast that reaches here, so the pending ids never outlive one
        // call.
        pendingContactId = 0;
        pendingDeptId = 0;
    }

}

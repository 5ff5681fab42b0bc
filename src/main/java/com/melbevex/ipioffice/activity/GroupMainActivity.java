/*
 * Shows the contacts home screen: the enterprise name, entry rows for the enterprise directory, my
 * groups, frequent contacts and search, a list of the child departments of department 1, a
 * top-right popup menu and a floating phone icon. onCreate must run initData before initViews,
 * because the list adapter and the name label are built from the list and name that initData
 * loads. A broadcast receiver registered in onCreate and released in onDestroy reloads that same
 * depts list and rereads the name from the "config" preferences. The two float icons share
 * touchDownX and floatDragged, and a drag on the visible one swaps it for the other.
 */
package com.melbevex.ipioffice.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.GroupDeptAdapter;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录主页面
 */
public class GroupMainActivity extends Activity implements View.OnClickListener {

    private Context context = this;
    private TextView entNameView;

    private String entName;
    /**
     * Starts as an empty list but is replaced in initData. After that, the receiver only clears
     * and refills it, so the field keeps pointing at the list passed to the adapter.
     */
    private List<Department> depts = new ArrayList<Department>();

    private GroupDeptAdapter deptAdapter;
    private ListView deptListView;

    private View addButton;
    private PopupWindow popupWindow;
    private View popupContentView;

    // 用于广播
    private UserDeptUpdateReceiver userDeptReceiver;
    /**
     * Opened in initData and read again by the receiver whenever a department update arrives.
     */
    private SharedPreferences prefs;

    // 浮动电话窗口
    private int floatWidth; // 浮动图标宽度

    private ImageView floatShowView; // 浮动图标
    private ImageView floatHideView; // 隐藏浮动图标
    /**
     * Raw screen x of the last ACTION_DOWN on either float icon. It is shared because only one of
     * the two icons is visible at a time.
     */
    private int touchDownX; // 触摸点坐标
    /**
     * Set by a move past the drag threshold. It decides whether ACTION_UP swaps the icons, and is
     * cleared once the swap is done.
     */
    private boolean floatDragged = false;

    /**
     * Created on the main thread, so the delayed icon swap runs there too.
     */
    private Handler handler = new Handler();

    private DeptDao deptDao;

    /**
     * 通讯录列表栏项点击响应事件
     */
    private AdapterView.OnItemClickListener deptItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
            // The click position indexes depts directly, so the list must stay in the same order
            // as the rows the adapter shows. Only the department id is passed on, as "deptId".
            Department department = depts.get(index);
            Intent intent = new Intent();
            intent.putExtra("deptId", department.get_id());
            intent.setClass(context, DeptOrContactActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 初始化浮动电话按钮
     */
    private void initFloatButtons() {
        // 40 dp in pixels. It is the distance the show icon slides right when hidden and slides
        // back when shown again.
        floatWidth = DensityUtil.dpToPx(context, 40);
        floatShowView = (ImageView) findViewById(R.id.iv_float_show);
        floatShowView.setOnClickListener(this);
        floatShowView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDownX = (int) event.getRawX();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // 若移动距离大于5则认为其为拖动
                    if (event.getRawX() - touchDownX > 5) {
                        // Only rightward motion counts as a drag here. For example, down at x 300
                        // and a move to 306 sets the flag, while a move to 295 does not.
                        floatDragged = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // 拖动的话则隐藏图标到右侧
                    if (floatDragged) {
                        // Slides the icon from its place to floatWidth to the right over 100 ms.
                        ObjectAnimator.ofFloat(floatShowView, "translationX", 0, floatWidth).setDuration(100).start();
                        // 动画结束后再切换图标
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Runs after 100 ms to match the animation length, so the icon is
                                // hidden only once it has slid out. The flag stays true until this
                                // point.
                                floatShowView.setVisibility(View.GONE);
                                floatHideView.setVisibility(View.VISIBLE);
                                floatDragged = false;
                            }
                        }, 100);
                        // Consuming the UP stops the view's own click handling, so a drag does not
                        // also open PhoneActivity through onClick.
                        return true;
                    }
                    break;
                }
                }
                // Returning false lets the view's normal touch handling run, so a plain tap still
                // reaches onClick.
                return false;
            }
        });

        floatHideView = (ImageView) findViewById(R.id.iv_float_hide);
        floatHideView.setOnClickListener(this);
        floatHideView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDownX = (int) event.getRawX();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The hide icon needs a leftward move of more than 10 px. For example, down at
                    // 700 and a move to 689 counts as a drag.
                    if (event.getRawX() - touchDownX < -10) {
                        floatDragged = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (floatDragged) {
                        // The swap is immediate here: the show icon is made visible and slides
                        // back from floatWidth to 0. With no break after this branch, a non-drag
                        // UP ends the switch and returns false, so the tap reaches onClick.
                        floatDragged = false;
                        floatHideView.setVisibility(View.GONE);
                        floatShowView.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(floatShowView, "translationX", floatWidth, 0).setDuration(100).start();
                        return true;
                    }
                }
                }
                return false;
            }
        });
    }

    /**
     * 初始化相关数据
     */
    private void initData() {
        // The DAO is created first because the department query below and later onClick and the
        // receiver all use it.
        deptDao = new DeptDao(context);
        prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        // 获取企业名称
        entName = prefs.getString("shortEntName", "");
        // Falls back to the full name only when the short name is empty. The receiver repeats this
        // same rule on updates.
        if (StringUtil.isEmpty(entName)) {
            entName = prefs.getString("entName", "");
        }
        // Replaces the initial empty list with the children of department 1 before initViews hands
        // it to the adapter.
        depts = deptDao.getChildDepts(1);
    }

    private void initViews() {
        // 标题
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("通讯录");
        // 添加按钮
        addButton = (ImageView) findViewById(R.id.img_add);
        addButton.setOnClickListener(this);
        // 设置企业名称
        entNameView = (TextView) findViewById(R.id.tv_entName);
        entNameView.setText(entName);
        // 设置通讯录入口点击事件
        findViewById(R.id.rl_addr_book).setOnClickListener(this);
        findViewById(R.id.rl_my_group).setOnClickListener(this);
        findViewById(R.id.rl_frequently_contact).setOnClickListener(this);
        // 通讯录栏目列表
        deptAdapter = new GroupDeptAdapter(context, depts, 2);
        deptListView = (ListView) findViewById(R.id.group_dept_list);
        deptListView.setOnItemClickListener(deptItemClickListener);
        deptListView.setAdapter(deptAdapter);
        // 搜索
        findViewById(R.id.rl_search).setOnClickListener(this);

        // The popup content is inflated once, and its two rows get listeners now. showPopupMenu
        // only wraps this view in a window later.
        popupContentView = LayoutInflater.from(context).inflate(R.layout.popup_group_main, null);
        popupContentView.findViewById(R.id.rl_qrcode).setOnClickListener(this);
        popupContentView.findViewById(R.id.rl_batch_save).setOnClickListener(this);
    }

    /**
     * 注册广播接收通讯信息更新
     */
    private void registerUserDeptReceiver() {
        userDeptReceiver = new UserDeptUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevex.ipioffice.action_update_user_dept");
        registerReceiver(userDeptReceiver, filter);
    }

    /**
     * 显示右上角的弹出菜单
     */
    private void showPopupMenu() {
        // The window is created on first use and reused for every later tap.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(context);
            // A background, outside touch and focus are set together so that a touch outside the
            // popup, or the back key, dismisses it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(popupContentView);
        }
        // Placed at the top-right of the screen, 10 px from the right edge. Its y offset is 48 dp
        // plus the status bar height minus 5 px, which sets it just below the title bar.
        popupWindow.showAtLocation(addButton, Gravity.RIGHT | Gravity.TOP, 10, DensityUtil.dpToPx(context, 48) + AppHelper.getStatusBarHeight(context) - 5);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.img_add:
            // 添加
            showPopupMenu();
            break;
        case R.id.rl_addr_book:
            // 企业通讯录
            Department department = deptDao.getDeptById(10000L);
            if (department == null) {
                department = new Department();
                department.set_id(10000L);
                department.setDeptName(getString(R.string.ent_phone_book));
            }
            Intent deptIntent = new Intent();
            deptIntent.putExtra("dept", department);
            deptIntent.putExtra("type", 2);
            deptIntent.setClass(context, NewGroupContactActivity.class);
            startActivity(deptIntent);
            break;
        case R.id.rl_my_group:
            Intent intent = new Intent();
            intent.putExtra("type", 1);
            intent.setClass(context, GroupAndContactActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_qrcode:
            popupWindow.dismiss();
            // 扫一扫
            // 首先判断网络是否可用
            if (NetworkUtil.getNetworkType(context) == -1) {
                Toast.makeText(context, "无法连接服务器，请检查您的网络", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent_scan = new Intent();// 二维码
            intent_scan.setClass(context, MipcaCaptureActivity.class);
            startActivity(intent_scan);
            break;
        case R.id.rl_batch_save:
            popupWindow.dismiss();
            // 批量保存
            Intent intent_save = new Intent(GroupMainActivity.this, ChooseContactActivity.class);
            intent_save.putExtra("choose_type", 2);
            intent_save.putExtra(DefaultResources.CHOOSE_EXTRA_KEY, false);
            intent_save.putExtra("isSave", true);
            startActivity(intent_save);
            popupWindow.dismiss();
            break;
        case R.id.rl_frequently_contact:
            Intent intent_frequent = new Intent();
            intent_frequent.putExtra("type", 2);
            intent_frequent.setClass(context, GroupAndContactActivity.class);
            startActivity(intent_frequent);
            break;
        case R.id.rl_search:
            Intent intent_search = new Intent();
            intent_search.putExtra("type", 1);
            // 通讯录的搜索页面
            intent_search.setClass(context, ContactSearchActivity.class);
            startActivity(intent_search);
            break;
        case R.id.iv_float_show:
            // 点击浮窗，打开PhoneActivity
            Intent intentMain = new Intent();
            intentMain.setClass(context, PhoneActivity.class);
            startActivity(intentMain);
            break;
        case R.id.iv_float_hide:
            // 显示浮窗Show图标，隐藏Hide图标
            floatHideView.setVisibility(View.GONE);
            floatShowView.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(floatShowView, "translationX", floatWidth, 0).setDuration(100).start();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_group_main);
        ActivityStack.getInstance().addActivity(this);
        initData();
        initViews();
        // 注册广播接收器
        registerUserDeptReceiver();
        // 初始化浮动电话按钮
        initFloatButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver stops touching views after the
        // activity is gone.
        unregisterReceiver(userDeptReceiver);
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so the base Activity handling is
        // skipped for all keys, the back key included.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this activity as the stack's current context each time it comes to the front.
        ActivityStack.getInstance().setCurrentContext(this);
    }

    /**
     * 监听通讯录更新的广播
     */
    class UserDeptUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is registered, but the check keeps any other intent from triggering
            // a reload.
            if (intent.getAction().equals("com.melbevex.ipioffice.action_update_user_dept")) {
                List<Department> tmpDepts;
                // 重新获取数据
                tmpDepts = deptDao.getChildDepts(1);
                // 重新设置列表
                depts.clear();
                // The list is refilled in place rather than reassigned, so the depts field still
                // refers to the list given to the adapter and onItemClick keeps indexing the shown
                // rows.
                depts.addAll(tmpDepts);
                deptAdapter.notifyDataSetChanged();
                // 重新设置企业名称
                entName = prefs.getString("shortEntName", "");
                if (StringUtil.isEmpty(entName)) {
                    entName = prefs.getString("entName", "");
                }
                entNameView.setText(entName);
            }
        }
    }
}

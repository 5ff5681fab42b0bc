/*
 * Shows one level of the group directory at a time: the department's child departments when it has
 * any, or else its contacts, with a breadcrumb bar above. deptPath works as a stack with the group
 * root at the bottom and currentDept always equal to its top entry. Tapping a department pushes
 * onto the stack, while the back key and breadcrumb taps pop it, and each change runs refreshDepts
 * and refreshTopBar. Tapping a contact checks the viewing level and wires the row's call, SMS,
 * chat and detail buttons. Two broadcasts refresh whichever list is showing.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.GroupDeptAdapter;
import com.melbevex.ipioffice.adapter.GrpContactAdapter;
import com.melbevex.ipioffice.adapter.NewCreatePersonListAdapter;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.receiver.PhoneCallReceiver;
import com.melbevex.ipioffice.sync.ContactExtLoader;
import com.melbevex.ipioffice.sync.InnerTimeoutHandler;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SmsThreadUtil;
import com.melbevex.ipioffice.util.StringUtil;
import statusbar.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 集团通讯录的内容显示界面。
 * 可以点击部门进入子部门界面，也可以点击部门下的联系人，查看联系人的具体信息，
 * 还可以进入搜索界面。
 */
public class DeptOrContactActivity extends Activity implements View.OnClickListener {
    /**
     * Built in initData; looks up the starting department by id and lists child departments for
     * every refresh.
     */
    private DeptDao deptRepository;
    /**
     * Bound to deptList in initViews. The list is cleared and refilled in place, so replacing the
     * deptList object would disconnect the adapter.
     */
    private GroupDeptAdapter deptAdapter;
    /**
     * Bound to contactList, which is refilled in place the same way. Its viewing level is updated
     * from showContactList.
     */
    private GrpContactAdapter contactAdapter;
    private MainApplication app;
    private Context context = this;
    private ListView deptListView;
    private ListView contactListView;
    private TextView deptName1View;
    private TextView deptName2View;
    private TextView deptName3View;
    /**
     * Department id from the launching intent's "deptId" extra. It defaults to 0 when the extra is
     * absent.
     */
    private long deptId;
    /**
     * Recreated each time a phone chooser dialog is opened for a call or SMS.
     */
    private NewCreatePersonListAdapter personListAdapter;
    private LinearLayout topDeptLayout;
    /**
     * Registered in onCreate and unregistered in onDestroy, so those two must stay paired.
     */
    private UpdateReceiver contactReceiver;
    private List<Department> deptList = new ArrayList<Department>();
    private List<GrpContact> contactList = new ArrayList<GrpContact>();
    private Department currentDept;//当前部门的信息
    /**
     * Invariant: index 0 is a synthetic group root with id -2, index 1 is the department passed in
     * by the caller when it is found, and each department tapped in this screen is appended after those. The back
     * key, the breadcrumb taps and refreshTopBar all rely on this layout.
     */
    public List<Department> deptPath;//从集团开始到当前部门的所有部门的路径
    /**
     * Copied from MainApplication.contactId in initData. The chat button uses it to block sending
     * a message to oneself.
     */
    private long myContactId;//当前登录用户的联系人id
    /**
     * Read in initData and re-read in showContactList. Contacts whose open level is above it can't
     * be expanded unless they are the user's own entry.
     */
    private int viewLevel;//用户的通讯录查看权限级别
    /**
     * Drills into a department: pushes it onto deptPath, makes it current, then redraws the
     * breadcrumb and the list. deptPath is updated before refreshTopBar because the bar reads the
     * path's size.
     */
    private AdapterView.OnItemClickListener deptItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Department dept = deptList.get(position);
            deptPath.add(dept);//将新部门放入路径中，方便返回上一级
            currentDept = dept;//点击的部门成为当前部门
            refreshTopBar();//刷新顶部导航
            refreshDepts();
        }
    };

    /**
     * Handles a contact row tap: checks permission, scrolls the row into view, resolves the
     * contact, starts a background fetch of extended info, and then sets the four action buttons.
     */
    private AdapterView.OnItemClickListener contactItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

            // Compared against viewLevel below. A larger value needs a higher viewing level.
            final int openLev = contactList.get(position).getOpenLev();//被点击联系人的公开级别
            // An account value of 3 makes the chat button refuse with a toast; other values pass
            // that check.
            final int openAccount = contactList.get(position).getOpenAccount();
            // 判断查看权限级别
            if (!(MainApplication.contactId == contactList.get(position).get_id()) && viewLevel < openLev) {
                Toast.makeText(context, "您无权限操作", Toast.LENGTH_SHORT).show();
            } else {
                // 展开项靠近列表底部时，滚动列表使其完整显示
                int nearByLastItem = contactListView.getLastVisiblePosition() - position;
                // Only scrolls when the row's expand area is still hidden. For example, last
                // visible 10 and position 9 give 1, so the list selects first visible + 1 and
                // moves down one row; position 10 gives first visible + 2.
                if (nearByLastItem < 2 && view.findViewById(R.id.item_expand_layout).getVisibility() == View.GONE) {
                    contactListView.setSelection((2 - nearByLastItem) + contactListView.getFirstVisiblePosition());
                }
                // The check above reads the expand area before this call, so it sees the row's
                // state from before the adapter handles the tap.
                contactAdapter.changeVisibitily(view, position, false);
                TextView contact_id = ((TextView) view.findViewById(R.id.contact_id));
                TextView dept_id = ((TextView) view.findViewById(R.id.dept_id));
                final String personCallNum = ((TextView) view.findViewById(R.id.personCallNum))
                        .getText().toString();
                final String personName = ((TextView) view.findViewById(R.id.personPhoneName))
                        .getText().toString();
                // Both ids are parsed from hidden TextViews in the row. Long.parseLong throws
                // NumberFormatException if they hold anything but a number.
                final long contactId = Long.parseLong(contact_id.getText().toString());
                final long deptId = Long.parseLong(dept_id.getText().toString());
                // May be null. A null result sends every button below into the branch that uses
                // personPhones instead of group data.
                final GrpContact contact = app.getGrpContactDao().getContact(contactId, deptId);
                // 有网络且联系人的同步状态不是 kindFirst 时才加载扩展信息
                if (-1 != NetworkUtil.getNetworkType(context) && null != contact &&
                        contact.getSync_status() != DefaultResources.kindFirst) {
                    // The network request runs on a new thread so the tap handler returns at once.
                    // The timeout handler is set up only when request reports that it was sent,
                    // and error code 100 is logged as a server timeout.
                    new Thread(new Runnable() {// 请求扩展信息
                        @Override
                        public void run() {
                            // When a result of 1 comes back, this task loads extended contact info
                            // for the same contact and department.
                            ContactDetailTask task = new ContactDetailTask(contactId, deptId);
                            ExtInfoRequest syncRequest = new ExtInfoRequest(app, task);
                            boolean sent = syncRequest.request(null);
                            if (sent) {
                                InnerTimeoutHandler.init(app, new NetTask() {

                                    @Override
                                    public void run() {
                                        if (getErrorCode() == 100) {
                                            LogUtil.e("FINISHED", "连接服务器超时，扩展信息获取失败");
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
                // Taken from the adapter at the tapped position. Its phone list is read up front
                // and used only when contact is null.
                final GrpContact item = (GrpContact) parent.getAdapter()
                        .getItem(position);
                final List<String> personPhones = app.getPerDao().getPhones(
                        item.get_id());
                // 拨打电话
                view.findViewById(R.id.item_btn_call).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (contact == null) {
                            //判断手机号是否存在
                            if (null != personPhones && personPhones.size() != 0) {
                                // A single number is dialed directly. Two or more open a chooser
                                // in mode 1, which the call path uses, while SMS passes 2.
                                if (personPhones.size() == 1) {
                                    CallUtil.call(context, personPhones.get(0));//只有一个号码时直接拨打
                                } else {
                                    personListAdapter = new NewCreatePersonListAdapter(context, personPhones);
                                    DialogUtil.showPhoneChooser(context,
                                            null, personPhones,
                                            1,
                                            personListAdapter);
                                }
                            } else {
                                Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // 电话拨打权限
                            if ("无权限".equalsIgnoreCase(contact.getPhone())) {
                                Toast.makeText(context, R.string.no_permission_oper, Toast.LENGTH_SHORT).show();
                            } else {
                                // The entry type is set to 1 before any of the group call paths
                                // below run.
                                app.setEntType(1);
                                List<String> phones = app.getGrpContactDao()
                                        .getPhones(contactId, deptId);
                                //当该联系人没有扩展号码，直接拨打集团号码
                                if (null == phones) {
                                    //没有号码时提示
                                    if (StringUtil.isEmpty(contact.getPhone())) {
                                        Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
                                    } else {//有号码直接拨打
                                        // Stores the contact and department in PhoneCallReceiver's
                                        // static fields just before dialing. Both direct-dial
                                        // paths do this, while the chooser receives the contact
                                        // object instead.
                                        PhoneCallReceiver.pendingContactId = contact.get_id();
                                        PhoneCallReceiver.pendingDeptId = contact.getDept_id();
                                        CallUtil.call(context, contact.getPhone());
                                    }
                                    //只有一个号码时直接拨打
                                } else if (phones.size() == 1) {
                                    PhoneCallReceiver.pendingContactId = contact.get_id();
                                    PhoneCallReceiver.pendingDeptId = contact.getDept_id();
                                    CallUtil.call(context, phones.get(0));
                                } else {
                                    personListAdapter = new NewCreatePersonListAdapter(
                                            context, phones);
                                    DialogUtil.showGroupPhoneChooser(context, phones, 1,
                                            contact, personListAdapter);
                                }
                            }
                        }
                    }
                });
                // 短信
                view.findViewById(R.id.item_btn_sms).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (contact == null) {
                            if (null != personPhones && personPhones.size() != 0) {
                                if (personPhones.size() == 1) {
                                    // For a single number, the row's displayed number
                                    // personCallNum is used rather than personPhones.get(0). If
                                    // getThreadId throws IllegalArgumentException, a toast asks
                                    // about SMS permission.
                                    try {
                                        Intent intent = new Intent(context, SmsActivity.class);
                                        intent.putExtra("thread_id", SmsThreadUtil.getThreadId(context, personCallNum));
                                        intent.putExtra("address", personCallNum);
                                        intent.putExtra("person", personName);
                                        startActivity(intent);
                                    } catch (IllegalArgumentException e) {
                                        Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    personListAdapter = new NewCreatePersonListAdapter(context, personPhones);
                                    DialogUtil.showPhoneChooser(
                                            context, personName,
                                            personPhones,
                                            2,
                                            personListAdapter);
                                }
                            } else {
                                Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // 操作权限
                            if ("无权限".equalsIgnoreCase(contact.getPhone())) {
                                Toast.makeText(context, R.string.no_permission_oper, Toast.LENGTH_SHORT).show();
                            } else if (contact.getContactExt() == null || contact.getContactExt().getPhones().size() == 0) {
                                if (StringUtil.isEmpty(contact.getPhone())) {
                                    Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        Intent intent = new Intent(DeptOrContactActivity.this, SmsActivity.class);
                                        intent.putExtra("thread_id", SmsThreadUtil.getThreadId(context, contact.getPhone()));
                                        intent.putExtra("address", contact.getPhone());
                                        intent.putExtra("person", contact.getName());
                                        startActivity(intent);
                                    } catch (IllegalArgumentException e) {
                                        Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                List<String> phones = contact.getContactExt().getPhones();
                                // With exactly one ext phone, the thread and address use
                                // phones.get(0).
                                if (phones.size() == 1) {
                                    try {
                                        Intent intent = new Intent(
                                                DeptOrContactActivity.this,
                                                SmsActivity.class);
                                        intent.putExtra(
                                                "thread_id",
                                                SmsThreadUtil.getThreadId(context,
                                                        phones.get(0)));
                                        intent.putExtra("address",
                                                phones.get(0));
                                        intent.putExtra("person",
                                                contact.getName());
                                        DeptOrContactActivity.this
                                                .startActivity(intent);
                                    } catch (IllegalArgumentException e) {
                                        Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    personListAdapter = new NewCreatePersonListAdapter(
                                            context, phones);
                                    DialogUtil.showPhoneChooser(
                                            context, contact.getName(),
                                            phones,
                                            2,
                                            personListAdapter);
                                }
                            }
                        }
                    }
                });
                // 会话
                view.findViewById(R.id.item_btn_commit).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The checks run in this order: an unopened account is refused first; when
                        // safety mode is on, NexusActivity opens with request code 110 even for
                        // the user's own id; only then is self-messaging blocked.
                        if (openAccount == 3) {
                            Toast.makeText(context, "不能给未开户的联系人发消息", Toast.LENGTH_SHORT).show();
                        } else if (AppConfig.safetyEnabled) {
                            Intent intent = new Intent(DeptOrContactActivity.this, NexusActivity.class);
                            intent.putExtra("safety_sign", 110);
                            intent.putExtra("contact_id", contactId);
                            DeptOrContactActivity.this.startActivityForResult(intent, 110);
                        } else if (contactId == myContactId) {
                            Toast.makeText(context, "暂不支持向自己发送消息", Toast.LENGTH_SHORT).show();
                        } else {
                            List<SelectedContact> contacts = new ArrayList<SelectedContact>();
                            SelectedContact selectedContact = new SelectedContact();
                            selectedContact.selected_contact_id = contactId;
                            contacts.add(selectedContact);
                            Intent intent = new Intent(context,
                                    MsgChatActivity.class);
                            // The cast holds because contacts was created as an ArrayList. Exactly
                            // one SelectedContact is passed.
                            intent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, (ArrayList<SelectedContact>) contacts);
                            startActivity(intent);
                        }
                    }
                });
                // 详情
                view.findViewById(R.id.item_btn_detail).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 跳转到详情页面
                        if (contact == null) {
                            GrpContact item = (GrpContact) parent.getAdapter().getItem(position);
                            openContactDetail(item.getRawContactId(), item.get_id(), item.getOpenAccount());
                        } else {
                            openPhoneDetail(contactId, deptId, openAccount);
                        }
                    }
                });
            }
        }
    };

    /**
     * Must run before initViews, because viewLevel is passed to the contact adapter, and before
     * loadDepts, which needs currentDept. It seeds deptPath with the root and, if found, the
     * starting department.
     */
    private void initData() {
        deptId = getIntent().getLongExtra("deptId", 0L);//上一页面传入的部门id
        app = (MainApplication) getApplication();
        deptRepository = new DeptDao(context);
        myContactId = MainApplication.contactId;
        //初始化部门路径
        deptPath = new ArrayList<Department>();
        // Null when no department has this id. The path then holds only the root, the lists stay
        // empty and refreshTopBar hides the bar.
        currentDept = deptRepository.getDeptById(deptId);//通过部门id获取部门信息
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        String entName = sp.getString("shortEntName", "");//集团简称
        // Falls back from the short name to the full name in the "config" preferences. If both are
        // missing, the root shows an empty label.
        if (StringUtil.isEmpty(entName)) {
            entName = sp.getString("entName", "");//没有简称时使用集团全称
        }
        Department rootDept = new Department();
        rootDept.setDeptName(entName);
        // The root is never made current: every pop reads index 1 or above, and taps on the root
        // label finish the screen. So -2 is never queried for children or contacts.
        rootDept.set_id(-2L);// 集团根节点的id设为-2
        deptPath.add(rootDept);//加入第一个集团信息节点
        if (null != currentDept) {
            deptPath.add(currentDept);//加入第二个部门信息节点
        }
        viewLevel = app.getViewLev();//从MainApplication中获得用户的通讯录查看权限级别
    }

    // 联系人的详细信息界面
    private void openPhoneDetail(long contactId, long deptId, int openAccount) {
        Intent intent = new Intent();
        intent.putExtra("raw_contact_id",
                contactId);
        intent.putExtra("dept_id", deptId);
        intent.putExtra("account_status", openAccount);
        intent.putExtra("src_type", 2);//集团通讯录的type是2
        intent.putExtra("is_partner_contact", false);
        intent.setClass(context, PhoneDetailActivity.class);
        startActivity(intent);
    }

    /**
     * deptName3View gets no click listener because it always shows the current department. The
     * first two breadcrumb labels route to onClick.
     */
    private void initViews() {
        ImageView backView = (ImageView) findViewById(R.id.img_activity_left);//返回按钮
        backView.setImageResource(R.drawable.back_selector);
        backView.setOnClickListener(this);
        RelativeLayout left_layout = (RelativeLayout) findViewById(R.id.rl_left);
        left_layout.setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_activity_title);
        tv_title.setText("通讯录");
        RelativeLayout search_layout = (RelativeLayout) findViewById(R.id.rl_search);
        search_layout.setOnClickListener(this);

        // 部门列表
        deptAdapter = new GroupDeptAdapter(context, deptList, 2);
        deptListView = (ListView) findViewById(R.id.group_dept_list);
        deptListView.setOnItemClickListener(deptItemClickListener);
        deptListView.setAdapter(deptAdapter);
        // 联系人列表
        contactAdapter = new GrpContactAdapter(context, contactList, viewLevel);
        contactListView = (ListView) findViewById(R.id.group_contact_list);
        contactListView.setAdapter(contactAdapter);
        contactListView.setOnItemClickListener(contactItemClickListener);
        // 顶部部门导航
        topDeptLayout = (LinearLayout) findViewById(R.id.ll_top_dept_name);
        deptName1View = (TextView) findViewById(R.id.tv_dept_name1);
        deptName1View.setOnClickListener(this);
        deptName2View = (TextView) findViewById(R.id.tv_dept_name2);
        deptName2View.setOnClickListener(this);
        deptName3View = (TextView) findViewById(R.id.tv_dept_name3);
    }

    // 联系人详情
    private void openContactDetail(long rawContactId, long contactId, int openAccount) {
        Intent intent = new Intent();
        intent.putExtra("contact_id", contactId);
        intent.putExtra("raw_contact_id", rawContactId);
        intent.putExtra("account_status", openAccount);
        intent.putExtra("src_type", 1);
        intent.setClass(context, PhoneDetailActivity.class);
        intent.putExtra("isNexus", false);
        startActivity(intent);
    }

    // 注册广播
    private void registerUpdateReceiver() {
        contactReceiver = new UpdateReceiver();
        IntentFilter inFilter = new IntentFilter();
        inFilter.addAction("com.melbevex.ipioffice.action_update_all_contact");
        inFilter.addAction("com.melbevex.ipioffice.action_update_all_dept");
        registerReceiver(contactReceiver, inFilter);
    }

    // 加载部门列表，首次进入界面时使用
    private void loadDepts() {
        // 避免空指针
        if (null != currentDept) {
            List<Department> childDepts = deptRepository
                    .getChildDepts(currentDept.get_id());//查询该部门下的子部门
            deptList.clear();
            deptList.addAll(childDepts);
            if (deptList != null && !deptList.isEmpty()) {
                showDeptList();//展示部门列表
            } else {
                showContactList();//展示联系人列表
            }
        }
    }

    // 切换部门后刷新页面
    private void refreshDepts() {
        // 避免空指针
        if (null != currentDept) {
            List<Department> childDepts = deptRepository
                    .getChildDepts(currentDept.get_id());
            deptList.clear();
            deptList.addAll(childDepts);
            if (deptList != null && !deptList.isEmpty()) {
                showDeptList();
            } else {
                showContactList();
            }
        }
    }

    /**
     * 显示部门布局
     */
    private void showDeptList() {
        contactListView.setVisibility(View.GONE);//隐藏联系人列表
        deptListView.setVisibility(View.VISIBLE);//显示部门列表
        deptAdapter.notifyDataSetChanged();
    }

    /**
     * 显示联系人列表页面
     */
    private void showContactList() {
        // Contacts come from the application's map keyed by department id; a missing key leaves
        // the list empty. The viewing level is re-read each time, and lastPosition is reset to -1
        // before redrawing.
        if (null != currentDept) {
            deptListView.setVisibility(View.GONE);
            contactListView.setVisibility(View.VISIBLE);
            contactList.clear();
            List<GrpContact> contacts = app.getDeptContactMap().get(currentDept.get_id());
            if (null != contacts) {
                contactList.addAll(contacts);
            }
            viewLevel = app.getViewLev();
            contactAdapter.notifyViewLev(app.getViewLev());
            contactAdapter.lastPosition = -1;
            contactAdapter.notifyDataSetChanged();
        }
    }

    // 刷新顶部导航
    private void refreshTopBar() {
        int size = deptPath.size();
        if (size <= 1) {
            topDeptLayout.setVisibility(View.GONE);//路径不足两级时隐藏顶部导航
        } else if (size == 2) {//只显示集团和当前部门
            topDeptLayout.setVisibility(View.VISIBLE);
            deptName3View.setVisibility(View.INVISIBLE);
            deptName1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.arrow_r, 0);
            deptName1View.setText(deptPath.get(0).getDeptName());
            deptName1View.setTextColor(getResources().getColor(R.color.all_top_bg));
            deptName2View.setText(deptPath.get(1).getDeptName());
            deptName2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            deptName2View.setTextColor(getResources()
                    .getColor(R.color.black));
            // setClickable(false) after setOnClickListener stops taps on the current department.
            // The three-or-more branch turns clicking back on.
            deptName2View.setClickable(false);
        } else if (size >= 3) {
            topDeptLayout.setVisibility(View.VISIBLE);
            deptName3View.setVisibility(View.VISIBLE);
            deptName1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.arrow_r, 0);
            deptName1View.setText(deptPath.get(size - 3).getDeptName());
            deptName1View.setTextColor(getResources().getColor(R.color.all_top_bg));
            deptName2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.arrow_r, 0);
            deptName2View.setText(deptPath.get(size - 2).getDeptName());
            deptName2View.setTextColor(getResources().getColor(R.color.all_top_bg));
            deptName2View.setClickable(true);
            deptName3View.setText(deptPath.get(size - 1).getDeptName());
        }
    }

    /**
     * Handles the title bar back button, the search entry and the two tappable breadcrumb labels.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_activity_left:
            case R.id.rl_left:
                //销毁这个Activity
                finish();
                break;
            case R.id.rl_search:
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                intent.setClass(context, ContactSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_dept_name1:
                // With size 2 or 3 the first label shows the root, so tapping it leaves the
                // screen. With [root, A, B, C] it shows A: currentDept becomes A, and C and B are
                // removed, leaving [root, A].
                if (deptPath.size() == 2 || deptPath.size() == 3) {//第一项是集团，点击返回上一个界面
                    finish();
                } else if (deptPath.size() > 3) {
                    currentDept = deptPath.get(deptPath.size() - 3);//回到倒数第三级部门
                    // 去除后两级
                    deptPath.remove(deptPath.size() - 1);
                    deptPath.remove(deptPath.size() - 1);
                    refreshDepts();//刷新部门列表
                    refreshTopBar();//刷新顶部导航栏
                }
                break;
            case R.id.tv_dept_name2:
                // Pops one level: [root, A, B] becomes [root, A] with A current. With size 2
                // nothing is removed, but both refreshes still run.
                if (deptPath.size() >= 3) {
                    currentDept = deptPath.get(deptPath.size() - 2);
                    deptPath.remove(deptPath.size() - 1);
                }
                refreshDepts();
                refreshTopBar();
                break;
        }
    }

    /**
     * Order matters: initData fills the fields that initViews and loadDepts read, and
     * refreshTopBar needs both deptPath and the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dept_or_contact);
        ActivityStack.getInstance().addActivity(this);// 加入到活动管理栈里
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        initData();
        initViews();
        registerUpdateReceiver();
        loadDepts();
        refreshTopBar();
    }

    /**
     * Unregisters the receiver registered in onCreate and removes this screen from the activity
     * stack.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(contactReceiver);
        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * The back key pops one level while the path holds more than root and start: [root, A, B]
     * becomes [root, A]. With two or fewer entries it finishes. It always returns true, consuming
     * the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // 回退到上一级路径
        if (deptPath.size() > 2) {
            currentDept = deptPath.get(deptPath.size() - 2);
            deptPath.remove(deptPath.size() - 1);
            refreshDepts();
            refreshTopBar();
        } else {
            finish();
        }
        return true;
    }

    /**
     * Marks this activity as the current context in ActivityStack each time it comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityStack.getInstance().setCurrentContext(this);
    }

    // 通讯录更新广播接收者
    class UpdateReceiver extends BroadcastReceiver {

        /**
         * Each action refreshes only its own list, and only while that list is visible.
         * Departments are reloaded from the DAO, and contacts are re-read from the application's
         * map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "com.melbevex.ipioffice.action_update_all_dept")) {
                if (deptListView.getVisibility() == View.VISIBLE) {
                    refreshDepts();//只刷新部门的显示
                }
            } else if (intent.getAction().equals(
                    "com.melbevex.ipioffice.action_update_all_contact")) {//只刷新联系人的显示
                if (contactListView.getVisibility() == View.VISIBLE) {
                    showContactList();
                }
            }
        }
    }

    class ContactTask extends NetTask {
        @Override
        public void run() {
            if (isSuccess()) {
                if (getResult() == 1) {
                }
            }
        }
    }

    /**
     * Holds the contact and department ids for the extended info request. ExtInfoRequest invokes
     * it, and a result of 1 starts ContactExtLoader with a ContactTask callback.
     */
    class ContactDetailTask extends NetTask {
        private long contactId;
        private long deptId;

        public ContactDetailTask(long contactId, long deptId) {
            super();
            this.contactId = contactId;
            this.deptId = deptId;
        }

        @Override
        public void run() {
            if (getResult() == 1) {
                ContactExtLoader loader = new ContactExtLoader(app, new ContactTask());
                loader.load(contactId, deptId);
            }
        }

    }
}

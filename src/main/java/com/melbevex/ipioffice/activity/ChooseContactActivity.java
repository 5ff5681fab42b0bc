/*
 * Lets the user pick message recipients from personal contacts, a department tree (company-wide
 * under id 1, partner units under id 10000) or frequent contacts, then hands the choice on
 * according to the "msg_type" extra. Check state is kept in the static maps on GlobalState:
 * departments are keyed by department id in selectedContacts, department members by contact id in
 * selectedMembers, and personal contacts by contact id in selectedGroups. The adapters and the
 * broadcast receiver read and write these maps, and onDestroy clears them. onCreate must call
 * initViews before initIntent, because initIntent changes the visibility of the views that
 * initViews looks up. confirmSelection gathers the checked entries and then either returns them
 * through setResult, starts a chat or SMS screen, or opens the share dialog. The "save locally"
 * path instead copies the selected people into the personal address book on a background thread.
 */
package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.AvatarBinder;
import com.melbevex.ipioffice.adapter.ChooseGrpContactAdapter;
import com.melbevex.ipioffice.adapter.ChooseGrpDeptAdapter;
import com.melbevex.ipioffice.adapter.ChoosePerContactAdapter;
import com.melbevex.ipioffice.adapter.SelectedPerContactAdapter;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.GroupContactDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.model.Company;
import com.melbevex.ipioffice.model.Contact;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.Email;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.model.Phone;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.RecipientUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.NineGridImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import statusbar.StatusBarUtil;

/**
 *自定义 多选联系人
 */

public class ChooseContactActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Created by showShareDialog and read when the dialog's confirm button is tapped; a non-empty
	 * text is added to resultIntent as "leaveMsg".
	 */
	private EditText leaveMsgEdit;/*留言板*/
	/**
	 * Built in confirmSelection; for msg_type 2 it is kept until the share dialog is confirmed,
	 * and only then started.
	 */
	private Intent resultIntent;/*保存结果的意图*/
	/**
	 * Filled only when forwarding with sendType 2; otherwise fileInfo carries the payload.
	 */
	private String imgPath;//发送的图片
	
	/**
	 * 所有联系人
	 */
	private List<PerContact> allPerContacts;
	/**
	 * 个人联系人
	 */
	private List<PerContact> perContacts = new ArrayList<PerContact>();
	

	/**
	 * 群组联系人
	 */
	private List<GrpContact>     grpContacts     = new ArrayList<GrpContact>();

	/**
	 * 个人联系人
	 */
	private ListView                            contactList;

	/**
	 * 个人适配器
	 */
	private ChoosePerContactAdapter personAdapter;
	/**
	 * 群组联系人列表
	 */
	private ListView                   grpContactList;
	/**
	 * 群组联系人适配器
	 */
	private ChooseGrpContactAdapter    grpContactAdapter;
	/**
	 * 常用联系人列表
	 */
	private ListView                   contactsList;
	/**
	 * 常联系人适配器
	 */
	private ChooseGrpContactAdapter    frequentAdapter;
	/**
	 * 部门列表
	 */
	private ListView                   deptList;
	/**
	 * 被选中列表
	 */
	private ListView                   selectedListView;
	/**
	 * 已选联系人适配器
	 */
	private SelectedPerContactAdapter  selectedAdapter;

	/**
	 * 当前被选中的部门的id
	 */
	private long                       currentDeptId;
	/**
	 * 部门数据服务类
	 */
	private DeptDao                    deptService;
	/**
	 * 当前部门
	 */
	private String                     currentDeptName;
	/**
	 * 部门列表
	 */
	private List<Department>           deptPath        = new ArrayList<Department>();

	/**
	 * 群组联系人加载器
	 */
	private GroupContactDao            grpContactLoader;

	/**
	 * 选择联系人布局
	 */
	private LinearLayout               chooseLayout;
	/**
	 * Constructed in initIntent over deptItems; switchTab(2) and the department clicks reuse this
	 * single instance and swap its list with setList.
	 */
	private ChooseGrpDeptAdapter deptAdapter;
	/**
	 * 选择type
	 */
	private int tabType;
	/**
	 * 空间名称
	 */
	private TextView                   entNameText;
	/**
	 * 空间名称布局
	 */
	private LinearLayout               entNameLayout;
	/**
	 * 常用联系人
	 */
	private LinearLayout               frequentLayout;
	/**
	 * 布局搜索
	 */
	private LinearLayout               searchLayout;
	/**
	 * 返回键
	 */
	private ImageView                  backBtn;
	/**
	 * 群组选择
	 */
	private RelativeLayout                groupTab;
	/**
	 * 个人选择
	 */
	private RelativeLayout                personTab;
	/**
	 * 个人群组切换布局
	 */
	private RelativeLayout                personGroupTab;
	/**
	 * 标题
	 */
	private TextView                   titleText;
	/**
	 * 完成按钮
	 */
	private TextView                   rightBtn;
	/**
	 * 已选中按钮
	 */
	private TextView                   selectedBtn;
	/**
	 * 保存到本地
	 */
	private TextView                   saveLocallyBtn;
	/**
	 * 查询输入
	 */
	private EditText                   searchEdit;
	/**
	 * 查询搜索的内容
	 */
	private EditText                   selectedSearchEdit;
	/**
	 * 查询的结果
	 */
	private List<SelectedContact>      selectedResult;
	/**
	 * 布局list列表
	 */
	private RelativeLayout listViewLayout;
	/**
	 * 当有查询状态变化时用它来处理状态
	 */
	private int                        searchMode;
	/**
	 * Shown only when chooseType is 3, to mark whichever of the person or department tabs is
	 * active.
	 */
	private ImageView personTabIcon;
	private ImageView groupTabIcon;
	/**  
	 * 全员
	 */
	private List<Department>           sharedDepts     = new ArrayList<Department>();
	/**
	 * 合作单位
	 */
	private List<Department>           partnerDepts    = new ArrayList<Department>();
	/**
	 * 当前部门的子部门
	 */
	private List<Department>           searchDepts     = null;

	/**
	 * 当前已选的联系人
	 */
	private ArrayList<SelectedContact> selectedContacts = new ArrayList<SelectedContact>();

	/**
	 * 群内人数
	 */
	private int                        groupCount;

	/**
	 * 消息类型
	 */
	private int msgType;
	/**
	 * 采用分享时会用到以下数据和下面的数据
	 */
	private boolean isOneFile;/*是否是一个文件*/
	/**
	 * Holds the single shared item when isOneFile is true; shareUris holds the list otherwise.
	 */
	private Uri shareUri;/*分享路径*/
	private ArrayList<Uri> shareUris;/*分享路径*/
	/**
	 * Static, so every instance shares it, and the static toContact can use it as the company
	 * title; initViews sets it from the "config" preferences.
	 */
	private static String entName;
	private String msgContent;
	/**
	 * 分享确认Dialog
	 */
	private Dialog shareDialog;
	/**
	 * The three breadcrumb labels are filled by updateDeptTitleBar from the tail of deptPath.
	 */
	private TextView entNameTab;
	private TextView deptNameTab1;
	private TextView deptNameTab2;
	private TextView deptNameTab3;
	private LinearLayout topDeptLayout;
	/**
	 * 标题下面的一条线
	 */
	private View viewLine;
	/**
	 * Set while the frequent-contacts list is open, so that goBack returns to the chooser instead
	 * of finishing the activity.
	 */
	private boolean inFrequentMode;
	/**
	 * The "config" preferences; initViews reads the company name from them, so this must be
	 * assigned before initViews runs.
	 */
	private SharedPreferences prefs;
	/**
	 * These three flags record which views were visible when a search began; resetSearch uses them
	 * to restore the layout once the search text is cleared.
	 */
	private boolean wasContactListShown = false;
	private boolean wasDeptListShown = false;
	private boolean wasChooseLayoutShown = false;
	/**
	 * 选中联系人的统计
	 */
	private int selectedCount;
	/**
	 * Contact ids, as strings, that cannot be checked; read from the "idList" extra only when
	 * msg_type is 6 or 7, and null otherwise.
	 */
	private List<String> excludeIds;
	/**
	 * Binds a contact id to one cell of the avatar grid in the share dialog.
	 */
	private AvatarBinder<Long>      gridFiller;
	private View dividerLine;
	private LinearLayout partnerLayout;
	/**
	 * Chat name built by msgDao from the expanded recipient ids; shown in the share dialog.
	 */
	private String shareTitle;
	/**
	 * 当前讨论组的成员数量
	 */
	private int tempMemberNumber=0;
	/**
	 * 批量转存模式
	 */
	private boolean isSaveMode;
	/**
	 * 经过处理后的list列表
	 */
	private ArrayList<SelectedContact> resultContacts;
	private LoadingDialog progressDialog;
	/**
	 * When true, the frequent-contacts list is limited to entries whose entType is 1.
	 */
	private boolean isMsgChoose;
	private List<GrpContact> frequentContacts;
	private MsgDao msgDao;
	/**
	 * Read only when forwarding; a value of 2 means an image path is forwarded, and any other
	 * value means fileInfo is forwarded.
	 */
	private int sendType;//发送方式
	/**
	 * 1 shows only personal contacts, 2 loads the company root departments, 3 shows personal
	 * contacts plus the company and partner roots; any other value keeps the default chooser.
	 */
	private int chooseType;
	private FileSendInfo fileInfo;
	private boolean isTranspond;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_contact);
		StatusBarUtil.setColor(ChooseContactActivity.this, ContextCompat.getColor(this, R.color.all_top_bg));/*状态栏颜色*/
		deptService = new DeptDao(context);
		grpContactLoader = new GroupContactDao(context);
		allPerContacts = new ArrayList<PerContact>();
		// Must be set before initViews, which reads "shortEntName"/"entName" from these
		// preferences.
		prefs = this.getSharedPreferences("config", Context.MODE_PRIVATE);

		// Registered on the shared stack so that the share confirmation can finish every stacked
		// activity with finishAll.
		ActivityStack.getInstance().addActivity(ChooseContactActivity.this);/* 向堆栈中添加Activity */
		frequentContacts = new ArrayList<GrpContact>();
		
		// The receiver updates selectedBtn, so it must be unregistered in onDestroy to match this
		// call.
		registerCountReceiver();
		
		//初始化视图
		initViews();
		
		// Runs after initViews because each chooseType branch toggles views that initViews
		// assigns.
		initIntent();
	}
	
	/**
	 * 解析意图数据
	 */
	private void initIntent(){
		// Needed before any confirmation, since buildContactIds and confirmSelection expand ids
		// through msgDao.
		msgDao = new MsgDao(context);
		//获取信息
		Intent chooseIntent = getIntent();
		//解析数据
		isSaveMode = chooseIntent.getBooleanExtra("isSave", false);
		groupCount = chooseIntent.getIntExtra("groupCount", 0);
		//消息类型
		msgType = chooseIntent.getIntExtra("msg_type", 0);
		// Exclusions apply only to adding group members (7) or adding temporary-group members (6);
		// in every other mode excludeIds stays null and every contact can be checked.
		if (msgType==6 || msgType==7) {
			excludeIds = chooseIntent.getStringArrayListExtra("idList");
		}
		/*消息内容*/
		msgContent = chooseIntent.getStringExtra("msg_content");
		/*是否是消息选择*/
		isMsgChoose = chooseIntent.getBooleanExtra("isMsgChoose", false);
		/*是否是转发*/
		isTranspond = chooseIntent.getBooleanExtra("isTranspond", false);
		// Forwarding and sharing use separate extras; confirmSelection copies back the same set of
		// fields that is read here.
		if(isTranspond){
			sendType = chooseIntent.getIntExtra("sendType", 0);
			if(sendType==2){
				imgPath = chooseIntent.getStringExtra("imgPath");
			}else{
				fileInfo = (FileSendInfo) chooseIntent.getSerializableExtra("fileInfo");
			}
		}else{
			//如果是分享的
			isOneFile = chooseIntent.getBooleanExtra("isOneFile", true);//默认是一个
			// With no "isOneFile" extra the default is true, so a missing extra is treated as a
			// single shareUri.
			if(isOneFile){
				shareUri = (Uri) chooseIntent.getParcelableExtra("shareUri");
			}else{
				shareUris = chooseIntent.getParcelableArrayListExtra("shareUris");
			}
		}
		//临时讨论组人数
		tempMemberNumber = chooseIntent.getIntExtra("temp_member_number", 0);
		//选择联系人
		chooseType = chooseIntent.getIntExtra("choose_type", 0);
		// Person-only mode: searchMode 3 routes typed searches to the personal list, and the
		// person/group tab bar is hidden.
		if(chooseType==1){
			searchMode=3;
			chooseLayout.setVisibility(View.GONE);
			topDeptLayout.setVisibility(View.GONE);
			listViewLayout.setVisibility(View.VISIBLE);
			selectedBtn.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);
			tabType = 1;
			personGroupTab.setVisibility(View.GONE);
			loadPerContacts();
		}else if(chooseType==2){
			//一次只显示一个部门列表(全员)
			searchMode = 1;
			//选择部门
			tabType = 2;
			personGroupTab.setVisibility(View.GONE);
			loadSharedDepts();
		}
		else if(chooseType==3){
			//显示全员和合作单位
			searchMode = 3;
			//个人
			tabType = 1;
			//布局
			chooseLayout.setVisibility(View.GONE);
			topDeptLayout.setVisibility(View.GONE);
			listViewLayout.setVisibility(View.VISIBLE);
			selectedBtn.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);
			partnerLayout.setVisibility(View.VISIBLE);
			dividerLine.setVisibility(View.VISIBLE);
			//加载所有联系人
			loadAllPerContacts();
		}
		
		//初始化数据
		deptAdapter = new ChooseGrpDeptAdapter(context, deptItems,app);
		
		// Batch-save mode opens the company root (id 1) directly, as a tap on the company row
		// would, and turns the right button into a cancel that simply finishes. Adding the root to
		// deptPath lets goBack return to the chooser from here.
		if(isSaveMode){
			//如果是批量转存联系人
			rightBtn.setText(getString(R.string.cancel));
			saveLocallyBtn.setVisibility(View.VISIBLE);
			backBtn.setVisibility(View.GONE);
			searchMode = 1;
			switchTab(2);
			deptPath.add(new Department(1, entName));
			chooseLayout.setVisibility(View.GONE);
			listViewLayout.setVisibility(View.VISIBLE);
			selectedBtn.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);
			titleText.setText(entName);
			currentDeptId = 1;
		}
		
	}
	
	/**
	 * 加载部门信息
	 * @param parentDeptId
	 */
	private void loadDepts(long parentDeptId) {
		// Replaces the department list with the children of parentDeptId; when there are none, it
		// returns and leaves the current list on screen.
		depts = deptService.getChildDepts(parentDeptId);
		if (depts == null || depts.isEmpty()) {
			return;
		} else {
			grpContactList.setVisibility(View.GONE);
			deptList.setVisibility(View.VISIBLE);
			deptAdapter.setList(depts);
			for(int i = 0;i < depts.size();i++){
				// Each child's id must already have an entry in GlobalState.selectedContacts,
				// because the entry is dereferenced without a containsKey test; loadGroupDepts
				// adds those entries when a department is opened.
				boolean isChecked = GlobalState.selectedContacts.get(depts.get(i).get_id()).isCheck();
				deptAdapter.mChecked.set(i, isChecked);
			}
			deptList.setAdapter(deptAdapter);
		}
	}
	/**
	 * Children loaded by loadDepts; shared with the dept list adapter while it is shown.
	 */
	List<Department> depts = null;

	/**
	 * 将部门及以下的成员（包含成员）展开
	 */
	private void expandSelected(ArrayList<SelectedContact> selected) {
		// Rewrites the passed list in place so that it holds only people. Person entries are kept
		// as they are. A department entry is replaced by its members from the app's department
		// cache, or, when the department is not cached, by the members of every department id that
		// collectDeptIds gathers.
		ArrayList<SelectedContact> result = new ArrayList<SelectedContact>();

		for (int i = 0, size = selected.size(); i < size; i++) {
			SelectedContact selectedContact = selected.get(i);

			// A person id is tested first, so an entry with both ids set counts as a person.
			if (selectedContact.selected_contact_id != 0) {
				// 个人
				SelectedContact sc = new SelectedContact();
				sc.openLev = selectedContact.openLev;
				sc.openAccount = selectedContact.openAccount;
				result.add(selectedContact);

			} else if (selectedContact.selected_dept_id != 0) {
				// 部门
				List<GrpContact> grpUsers = app.getDeptContactMap().get(selectedContact.selected_dept_id);
				// A cached list is used as is; no descendant departments are visited in this case.
				if (grpUsers != null) {
					// 部门成员已缓存
					for (int j = 0; j < grpUsers.size(); j++) {
						GrpContact grpContact = grpUsers.get(j);
						SelectedContact sc = new SelectedContact();
						sc.selected_contact_id = grpContact.get_id();
						sc.selected_contact_name = grpContact.getName();
						sc.selected_position = grpContact.getPosition();
						sc.openLev = grpContact.getOpenLev();
						sc.openAccount = grpContact.getOpenAccount();
						result.add(sc);
					}
				} else {
					// 收集下级部门的成员
					List<Long> deptIds = new ArrayList<Long>();
					ArrayList<Long> grpIds = new ArrayList<Long>();
					List<GrpContact> grpContacts = new ArrayList<GrpContact>();
					// Fills deptIds with the ids gathered for this department; grpIds is filled
					// too but not read here.
					deptService.collectDeptIds(selectedContact.selected_dept_id, deptIds, grpIds);
					for (int j = 0; j < deptIds.size(); j++) {
						List<GrpContact> deptUsers = app.getDeptContactMap().get(deptIds.get(j));
						if (deptUsers != null) {
							grpContacts.addAll(deptUsers);
						}
					}
					for (int j = 0; j < grpContacts.size(); j++) {
						GrpContact grpContact = grpContacts.get(j);
						SelectedContact sc = new SelectedContact();
						sc.selected_contact_id = grpContact.get_id();
						sc.selected_contact_name = grpContact.getName();
						sc.selected_position = grpContact.getPosition();
						sc.openLev = grpContact.getOpenLev();
						sc.openAccount = grpContact.getOpenAccount();
						result.add(sc);
					}
				}

			}
		}
		// The caller's list object is cleared and refilled, so callers that hold it see the
		// expanded result. People are kept only if the viewer level is at least their openLev and
		// openAccount is not 3 (e.g. view level 2 drops someone with openLev 3). Duplicates are
		// not removed.
		selected.clear();
		for (int i = 0; i < result.size(); i++) {
			if(app.getViewLev()>=result.get(i).openLev && result.get(i).openAccount!=3){
				selected.add(result.get(i));
			}
		}
		result.clear();
	}


	/**
	 * 同步群组联系人的选中状态
	 */
	private void updateCheckState(List<GrpContact> contacts) {
		// Builds a fresh SelectedContact for each member and stores it in selectedMembers, keeping
		// the earlier check state. A member counts as checked if its department is checked;
		// otherwise it keeps its own previous member entry.
		if (!contacts.isEmpty()) {
			for (int i = 0; i < contacts.size(); i++) {
				SelectedContact selectedContact = new SelectedContact();
				selectedContact.selected_contact_id = contacts.get(i).get_id();
				if(contacts.get(i).getPhotoFlag()!=0){
					selectedContact.selected_head = app.getBitmapFromMemCache(contacts.get(i).get_id());
				}
				selectedContact.setSelected_contact_name(contacts.get(i).getName());
				selectedContact.selected_phone = contacts.get(i).getPhone();
				selectedContact.selected_position = contacts.get(i).getPosition();
				selectedContact.dept_id  = contacts.get(i).getDept_id();
				if(StringUtil.isNotEmpty(contacts.get(i).getDeptName()))
					selectedContact.setSelected_dept_name(contacts.get(i).getDeptName());
				boolean check = false;
				if (GlobalState.selectedContacts.containsKey(contacts.get(i).getDept_id())) {
					check = GlobalState.selectedContacts.get(contacts.get(i).getDept_id()).isCheck();
				}
				if (!check) {
					if (GlobalState.selectedMembers.containsKey(contacts.get(i).get_id())) {
						check = GlobalState.selectedMembers.get(contacts.get(i).get_id()).isCheck();
					}
				}
				selectedContact.setCheck(check);
				// Index i is written into the adapter's mChecked, so contacts must be the same
				// list, in the same order, that grpContactAdapter shows.
				grpContactAdapter.mChecked.set(i, check);
				// put replaces any earlier entry for this contact; its check flag was read above,
				// so the state carries over.
				GlobalState.selectedMembers.put(contacts.get(i).get_id(), selectedContact);
			}
		}
	}
	
	/** 
	 * 转存联系人
	 */
	private static Contact toContact(GrpContact grpContact) {
		// Converts a department member into a personal-address-book Contact; a null input yields
		// null.
		Contact per = new Contact();
		if (grpContact == null) {
			per = null;
		} else {
			// 设置头像
			per.setPhoto(grpContact.getPhoto());

			per.setDisplayName(grpContact.getName());
			// 设置电话
			List<Phone> phones = new ArrayList<Phone>();
			Phone phone = new Phone();
			// The main phone is stored as mobile; short, office and home numbers are added only
			// when non-empty, tagged with the Android contact data types.
			phone.setType(CommonDataKinds.Phone.TYPE_MOBILE);
			phone.setNumber(grpContact.getPhone());
			phones.add(phone);
			String shortNumber = grpContact.getContactExt().getShortNum();
			if (StringUtil.isNotEmpty(shortNumber)) {
				Phone shortEntry = new Phone();
				shortEntry.setType(CommonDataKinds.Phone.TYPE_OTHER);
				shortEntry.setNumber(shortNumber);
				phones.add(shortEntry);
			}
			String officePhone = grpContact.getContactExt().getOfficePhone();
			if (StringUtil.isNotEmpty(officePhone)) {
				Phone officeEntry = new Phone();
				officeEntry.setType(CommonDataKinds.Phone.TYPE_WORK);
				officeEntry.setNumber(officePhone);
				phones.add(officeEntry);
			}
			String homePhone = grpContact.getContactExt().getHomePhone();
			if (StringUtil.isNotEmpty(homePhone)) {
				Phone homeEntry = new Phone();
				homeEntry.setType(CommonDataKinds.Phone.TYPE_HOME);
				homeEntry.setNumber(homePhone);
				phones.add(homeEntry);
			}
			per.setPhones(phones);

			// 设置公司信息
			String position = "";

			// Position text combines every membership of this contact: each one becomes
			// "department—position", or just the department name when the position is empty,
			// joined by a full-width comma. For example, two memberships give "DeptA—Lead，DeptB，",
			// and the trailing comma is cut off.
			List<GrpContact> grpContacts = MainApplication.instance.getGrpContactDao().findByContactId(grpContact.get_id());
			if (grpContacts == null || grpContacts.size() == 0) {
				position = "";
			} else {
				StringBuilder positionBuilder = new StringBuilder();
				DeptDao deptService = new DeptDao(MainApplication.instance);
				for (GrpContact contact : grpContacts) {
					String deptName = deptService.getDeptName(contact.getDept_id());
					if (StringUtil.isEmpty(contact.getPosition())) {
						positionBuilder.append(deptName).append("，");
					} else {
						positionBuilder.append(deptName).append("—").append(contact.getPosition()).append("，");
					}
				}
				if (positionBuilder.length() > 0) {
					position = positionBuilder.substring(0, positionBuilder.length() - 1);
				}
			}
			Company comp = new Company();
			// The company entry uses the static entName as its title, so the company name must be
			// loaded before this runs.
			comp.setType(DefaultResources.levelHigh);
			comp.setTitle(entName);
			comp.setPossion(position);
			ArrayList<Company> comps = new ArrayList<Company>();
			comps.add(comp);
			per.setCompanies(comps);
			// 设置邮箱
			List<Email> emails = new ArrayList<Email>();
			Email email = new Email();
			// A missing e-mail is stored as an empty address, so one Email entry is always added.
			email.setAddres(StringUtil.isEmpty(grpContact.getEmail()) ? "" : grpContact.getEmail());
			emails.add(email);
			per.setEmails(emails);
		}
		return per;
	}
	
	/**
	 * 注册广播
	 */
	private void registerCountReceiver(){
		// Listens for the count broadcast on this custom action at priority 10000; onDestroy
		// unregisters it.
		countReceiver = new CountSelectedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melbevex.ipioffice.action_count_selected");
		filter.setPriority(10000);
		registerReceiver(countReceiver, filter);
	}

	/**
	 * 切换选择联系人
	 */
	@SuppressWarnings("deprecation")
	private void switchTab(int tab) {
		// Tab 1 shows the personal list; tab 2 shows the department list and fills it with the
		// company or partner roots, depending on searchMode.
		switch (tab) {
		case 1:
			titleText.setText("选择联系人");
			if(chooseType==3){
				personTabIcon.setVisibility(View.VISIBLE);
				groupTabIcon.setVisibility(View.GONE);
			}
			deptList.setVisibility(View.GONE);
			contactList.setVisibility(View.VISIBLE);
			grpContactList.setVisibility(View.GONE);
			contactsList.setVisibility(View.GONE);
			contactList.setAdapter(personAdapter);
			break;
		case 2:
			// deptAdapter was built over deptItems. The list given to it here depends on
			// searchMode: 1 means company roots, 2 means partner roots, and any other mode keeps
			// its current list.
			deptItems.clear();
			if(searchMode==1){
				deptAdapter.setList(sharedDepts);
			}else if(searchMode==2){
				deptAdapter.setList(partnerDepts);
			}
			if(chooseType==3){
				personTabIcon.setVisibility(View.GONE);
				groupTabIcon.setVisibility(View.VISIBLE);
			}
			deptList.setVisibility(View.VISIBLE);
			contactList.setVisibility(View.GONE);
			contactsList.setVisibility(View.GONE);
			grpContactList.setVisibility(View.GONE);
			contactsList.setVisibility(View.GONE);
			deptList.setAdapter(deptAdapter);
			// Seeds unchecked map entries for unseen departments and copies existing check state
			// into the adapter.
			syncDeptCheck();
			break;
		default:
			break;
		}

	}
	
	/**
	 * 创建联系人id
	 */
	private String[] buildContactIds(List<SelectedContact> contacts) {
		// Encodes each entry as "3_<contact id>" for a person visible at the viewer's level, or as
		// "1_<dept id>" for a department; if both ids are set, the department form wins. Contact
		// 42 becomes "3_42", and department 7 becomes "1_7". msgDao then expands the array for the
		// current user.
		String[] ids = new String[contacts.size()];
		for (int i = 0; i < contacts.size(); i++) {
			SelectedContact contact = contacts.get(i);
			if (contact.selected_contact_id != 0) {// 个人
				if(app.getViewLev()>=contact.openLev){
					ids[i] = "3_" + contact.selected_contact_id;
				}
			}
			if (contact.selected_dept_id != 0) {// 部门
				ids[i] = "1_" + contact.selected_dept_id;
			}
		}
		return msgDao.expandRecipientIds(ids, MainApplication.contactId);
	}
	
	/**
	 * 初始化视图
	 */
	private void initViews() {
		listViewLayout = (RelativeLayout) findViewById(R.id.rl_list_view_layout);//联系人的列表
		topDeptLayout = (LinearLayout) findViewById(R.id.ll_top_dept_name);
		deptNameTab1 = (TextView) findViewById(R.id.tv_dept_name1);
		deptNameTab1.setOnClickListener(this);
		deptNameTab2 = (TextView) findViewById(R.id.tv_dept_name2);
		deptNameTab2.setOnClickListener(this);
		deptNameTab3 = (TextView) findViewById(R.id.tv_dept_name3);
		chooseLayout = (LinearLayout) findViewById(R.id.ll_choose_contact_layout);
		entNameText = (TextView) findViewById(R.id.tv_ent_name);
		// The short company name is preferred; the full name from "entName" is used only when the
		// short one is empty.
		entName = prefs.getString("shortEntName", "");
		if (StringUtil.isEmpty(entName)) {
			entName = prefs.getString("entName", "");
		}
		entNameText.setText(entName);
		entNameLayout = (LinearLayout) findViewById(R.id.ll_ent_name_layout);
		entNameLayout.setOnClickListener(this);
		frequentLayout = (LinearLayout) findViewById(R.id.ll_frequently_contact_layout);
		frequentLayout.setOnClickListener(this);
		partnerLayout = (LinearLayout) findViewById(R.id.ll_partner_layout);
		partnerLayout.setOnClickListener(this);
		dividerLine = findViewById(R.id.line);
		backBtn = (ImageView) findViewById(R.id.img_activity_left);
		backBtn.setImageResource(R.drawable.back_selector);
		backBtn.setOnClickListener(this);
		RelativeLayout rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		rl_left.setOnClickListener(this);
		// 个人群组imageview
		personGroupTab = (RelativeLayout) findViewById(R.id.person_group_choose);
		personTabIcon = (ImageView) findViewById(R.id.table_person);
		groupTabIcon = (ImageView) findViewById(R.id.table_group);
		// 个人群组image布局
		personTab = (RelativeLayout) findViewById(R.id.ry_tab_person_two);
		groupTab = (RelativeLayout) findViewById(R.id.ry_tab_group_two);
		personTab.setOnClickListener(this);
		groupTab.setOnClickListener(this);
		// 个人联系人
		contactList = (ListView) findViewById(R.id.contact_list);//个人联系人列表
		selectedListView = (ListView) findViewById(R.id.seleted_list);//已经被选中的联系人列表
		// 部门列表
		deptList = (ListView) findViewById(R.id.dept_list);//部门列表
		// 群组联系人
		grpContactList = (ListView) findViewById(R.id.grp_contact_list);//群组联系人列表
		contactsList = (ListView) findViewById(R.id.contacts_list);//常用常联系人列表
		contactsList.setOnItemClickListener(this);
		grpContactList.setOnItemClickListener(this);
		deptList.setOnItemClickListener(this);
		contactList.setOnItemClickListener(this);
		selectedListView.setOnItemClickListener(this);
		// The adapter shares perContacts, so loadPerContacts refills that list rather than
		// replacing it.
		personAdapter = new ChoosePerContactAdapter(perContacts,context);
		
		// excludeIds is still null here because initIntent runs later; loadGroupDepts creates a
		// new adapter with the parsed list.
		grpContactAdapter = new ChooseGrpContactAdapter(context, grpContacts, app.getViewLev(),excludeIds);
		
		grpContactList.setAdapter(grpContactAdapter);
		
		
		rightBtn = (TextView) findViewById(R.id.tv_activity_right);
		rightBtn.setText(getString(R.string.ok));
		rightBtn.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.tv_activity_title);
		titleText.setText(getString(R.string.chooseContact));
		searchEdit = (EditText) findViewById(R.id.choose_contact_search);//初始搜索框
		//对输入进行监听
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The layout is captured only while the box is still empty, meaning at the first
				// keystroke of a search; resetSearch restores this layout once the text is
				// cleared.
				if (StringUtil.isEmpty(s.toString())) {
					if (chooseLayout.isShown()) {
						wasChooseLayoutShown = true;
					} else if (!chooseLayout.isShown()) {
						wasChooseLayoutShown = false;
					}
					if (grpContactList.isShown()) {
						wasContactListShown = true;
					} else if (!grpContactList.isShown()) {
						wasContactListShown = false;
					}
					if (deptList.isShown()) {
						wasDeptListShown = true;
					} else if (!deptList.isShown()) {
						wasDeptListShown = false;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// searchMode chooses the data source: 3 is personal contacts, 1 is the company
				// directory, 2 is partner units and 4 is all contacts; the department list is
				// hidden so results show in the member list.
				if (s.length() > 0) {
					grpContactAdapter.isSearch = true;
					listViewLayout.setVisibility(View.VISIBLE);//show
					chooseLayout.setVisibility(View.GONE);
					if(searchMode==3){/*个人联系人*/
						personAdapter.searchContact(allPerContacts, s.toString());//查找联系人
						personAdapter.checkView();
					}
					else if (searchMode == 1) {
						// 全员通讯录
						deptList.setVisibility(View.GONE);
						grpContactList.setVisibility(View.VISIBLE);
						grpContactAdapter.searchContact(app.getGrpUserForSearch(), s.toString());
						grpContactAdapter.checkView();
					} else if (searchMode == 2) {/*合作单位*/
						// 合作单位
						deptList.setVisibility(View.GONE);
						grpContactList.setVisibility(View.VISIBLE);
						grpContactAdapter.searchContact(app.getGrpCollaborateForSearch(), s.toString());
						grpContactAdapter.checkView();
					} else if (searchMode == 4) {
						// 全部联系人
						deptList.setVisibility(View.GONE);
						grpContactList.setVisibility(View.VISIBLE);
						grpContactAdapter.searchContact(app.getAllContactForSearch(), s.toString());
						grpContactAdapter.checkView();
					}
				} else {//恢复初始化
					resetSearch();
				}
			}
		});
		selectedSearchEdit = (EditText) findViewById(R.id.selected_contact_search);
		selectedSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// 实现对已选择内容查询
				if (s.length() > 0) {
					// selectedResult is set by showSelectedList, which must run before this box is
					// used.
					if (!selectedResult.isEmpty()) {
						List<SelectedContact> logoutResults = new ArrayList<SelectedContact>();
						// The search gets a copy, so selectedResult keeps the full selection and
						// clearing the text can rebuild from it.
						logoutResults.addAll(selectedResult);
						selectedAdapter.searchContact(logoutResults, s.toString());
					}
				} else {
					// An empty query rebuilds the selected list from the global maps.
					showSelectedList();
				}
			}
		});
		selectedBtn = (TextView) findViewById(R.id.btn_selected);
		viewLine = findViewById(R.id.view_line);
		// The selected-count button and its divider stay hidden until a list view is opened.
		selectedBtn.setVisibility(View.GONE);
		viewLine.setVisibility(View.GONE);
		searchLayout = (LinearLayout) findViewById(R.id.choose_contact_search_layout);
		saveLocallyBtn = (TextView) findViewById(R.id.tv_save_locally);
		saveLocallyBtn.setOnClickListener(this);
	}

	/**
	 * 当没有搜索内容，则重置搜索结果
	 */
	private void resetSearch() {
		// Clears the member adapter's search state before the layout is restored.
		grpContactAdapter.str = null;
		grpContactAdapter.oldSearchStr = null;
		grpContactAdapter.isSearch = false;
		// On the person tab the personal list is reloaded, which drops the filtered results.
		if (tabType == 1) {
			loadPerContacts();
			personAdapter.checkView();

		} else {
			// The snapshot flags are applied in order, so if more than one is set, the later
			// blocks override the visibility set by earlier ones.
			if (wasChooseLayoutShown) {
				listViewLayout.setVisibility(View.GONE);
				chooseLayout.setVisibility(View.VISIBLE);
			}
			if (wasContactListShown) {
				chooseLayout.setVisibility(View.GONE);
				listViewLayout.setVisibility(View.VISIBLE);
				grpContactList.setVisibility(View.VISIBLE);
				deptList.setVisibility(View.GONE);
				// The member list is refilled from the department cache for currentDeptId, so it
				// shows that department's members again.
				grpContacts.clear();
				List<GrpContact> dept_contact = app.getDeptContactMap().get(currentDeptId);
				if (dept_contact != null && dept_contact.size() > 0) {
					grpContacts.addAll(dept_contact);
				}
				grpContactAdapter.setList(grpContacts);
				grpContactAdapter.notifyDataSetChanged();
				grpContactAdapter.checkView();
			}
			if (wasDeptListShown) {
				chooseLayout.setVisibility(View.GONE);
				listViewLayout.setVisibility(View.VISIBLE);
				deptList.setVisibility(View.VISIBLE);
				grpContactList.setVisibility(View.GONE);
				deptAdapter.notifyDataSetChanged();
				deptAdapter.checkView();
			}
		}
	}

	/**
	 * 初始化
	 */
	private void showSelectedList() {
		// 新建集合
		selectedResult = new ArrayList<SelectedContact>();
		// Rebuilt from the global maps on every call, so check changes since the last call are
		// included.
		selectedResult.addAll(collectSelected());
		// 添加适配器
		selectedAdapter = new SelectedPerContactAdapter(selectedResult,context);
		// 填充到listview
		selectedListView.setAdapter(selectedAdapter);
		// 查询改变
		searchEdit.setVisibility(View.GONE);
		selectedSearchEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * 统计选择的部门/个人
	 */
	@SuppressLint("UseSparseArrays")
	private ArrayList<SelectedContact> collectSelected() {
		// 部门或者群如果被选中，就不收集个人信息了
		selectedContacts = new ArrayList<SelectedContact>();
		// Checked personal contacts (and other entries kept in selectedGroups) are added first.
		for (long groupId : GlobalState.selectedGroups.keySet()) {
			if (GlobalState.selectedGroups.get(groupId).isCheck()) {
				selectedContacts.add(GlobalState.selectedGroups.get(groupId));
			}
		}
		// A member is added only when its department is not checked; a checked department already
		// stands for all of its members.
		for (long c_d : GlobalState.selectedMembers.keySet()) {
			long deptId = GlobalState.selectedMembers.get(c_d).dept_id;
			if (GlobalState.selectedContacts.containsKey(deptId)) {
				if (!GlobalState.selectedContacts.get(deptId).isCheck()) {
					if (GlobalState.selectedMembers.get(c_d).isCheck()) {
						selectedContacts.add(GlobalState.selectedMembers.get(c_d));
					}
				}
			} else {
				if (GlobalState.selectedMembers.get(c_d).isCheck()) {
					selectedContacts.add(GlobalState.selectedMembers.get(c_d));
				}
			}
		}

		// Checked departments are gathered into a map so that nested selections can be pruned.
		final Map<Long, SelectedContact> checkedContacts = new HashMap<Long, SelectedContact>();
		Iterator<Long> it = GlobalState.selectedContacts.keySet().iterator();
		while (it.hasNext()) {
			long id = it.next();
			if (GlobalState.selectedContacts.get(id).isCheck()) {
				checkedContacts.put(id, GlobalState.selectedContacts.get(id));
			}
		}
		// A checked department whose direct parent is also checked is dropped, so only the topmost
		// checked department of a chain remains. For example, with department 5 (parent 1) and
		// department 9 (parent 5) both checked, 9 is removed. Removals are collected first, so the
		// map is not changed while it is being iterated.
		List<Long> needRemoves = new ArrayList<Long>();
		Iterator<Long> childIt = checkedContacts.keySet().iterator();
		while (childIt.hasNext()) {
			long childId = childIt.next();
			Iterator<Long> parentIt = checkedContacts.keySet().iterator();
			while (parentIt.hasNext()) {
				long parentId = parentIt.next();
				if (checkedContacts.get(childId).parentId == parentId) {
					needRemoves.add(checkedContacts.get(childId).selected_dept_id);
				}
			}
		}

		for (int index = 0; index < needRemoves.size(); index++) {
			checkedContacts.remove(needRemoves.get(index));
		}
		Iterator<Long> keyIt = checkedContacts.keySet().iterator();
		while (keyIt.hasNext()) {
			long key = keyIt.next();
			selectedContacts.add(checkedContacts.get(key));
		}

		// Returns the field itself, so expandSelected on the result also changes selectedContacts.
		return selectedContacts;
	}
	
	// 个人列表数据
	/**
	 * 加载个人联系人数据
	 */
	private void loadPerContacts() {
		// perContacts is refilled in place because personAdapter holds it; allPerContacts keeps an
		// unfiltered copy for search.
		perContacts.clear();
		List<PerContact> allContacts = app.getPerDao().getAll();
		if (allContacts != null && allContacts.size() > 0) {
			perContacts.addAll(allContacts);
		}
		allPerContacts.clear();
		allPerContacts.addAll(perContacts);
		
		personAdapter.setList(perContacts);
		for (PerContact perContactItem : perContacts) {
			// An unchecked entry is added only when the contact has none, so earlier checks
			// survive a reload.
			SelectedContact sc = GlobalState.selectedGroups.get(perContactItem.getContact_id());
			if (sc == null) {
				sc = new SelectedContact();
				sc.selected_per_id = perContactItem.getContact_id();
				sc.photo_contact_id = perContactItem.getPhoto_contact_id();
				sc.setSelected_contact_name(perContactItem.getContact_name());
				sc.selected_phone = perContactItem.getContact_phone();
				sc.setCheck(false);
				GlobalState.selectedGroups.put(sc.selected_per_id, sc);
			}
		}
		switchTab(1);
	}
	
	/**
	 * Only the company root's children (id 1) are loaded; they are shown by a later switchTab(2)
	 * with searchMode 1.
	 */
	private void loadSharedDepts(){
		sharedDepts = deptService.getChildDepts(1);
	}
	
	// 所有个人列表数据
	/**
	 * 加载所有个人列表
	 **/
	private void loadAllPerContacts() {
		// Unlike loadPerContacts, this puts a new unchecked entry for every contact, resetting
		// their check state.
		perContacts.clear();
		List<PerContact> allContacts = app.getPerDao().getAll();
		perContacts.addAll(allContacts);
		allPerContacts.clear();
		allPerContacts.addAll(perContacts);
		personAdapter.setList(perContacts);
		for (PerContact perContactItem : perContacts) {
			SelectedContact sc = new SelectedContact();
			sc.selected_per_id = perContactItem.getContact_id();
			sc.photo_contact_id = perContactItem.getPhoto_contact_id();
			sc.setSelected_contact_name(perContactItem.getContact_name());
			sc.selected_phone = perContactItem.getContact_phone();
			sc.setCheck(false);
			GlobalState.selectedGroups.put(sc.selected_per_id, sc);
		}
		// Both roots are loaded up front: the company under id 1 and the partner units under id
		// 10000.
		sharedDepts = deptService.getChildDepts(1);
		partnerDepts = deptService.getChildDepts(10000);
		switchTab(1);
	}

	/**
	 * 完成选择后，会记录下选中的联系人信息，以便下次选择/查看时使用 需要在适当的时机清除
	 */
	private void clearCheckCache() {
		// Empties all three static selection maps and resets selectedCount.
		GlobalState.selectedContacts.clear();
		GlobalState.selectedGroups.clear();
		GlobalState.selectedMembers.clear();
		GlobalState.selectedCount = 0;
	}
	
	/**
	 *部门列表
	 */
	private List<Department> deptItems = new ArrayList<Department>();
	
	/**
	 * Adds an unchecked entry for each unseen department in deptItems; for a known one, copies its
	 * state into the adapter at the same index.
	 */
	private void syncDeptCheck() {
		for (int i = 0; i < deptItems.size(); i++) {
			if (!GlobalState.selectedContacts.containsKey(deptItems.get(i).get_id())) {
				SelectedContact selectedContact = new SelectedContact();
				selectedContact.selected_dept_id = deptItems.get(i).get_id();
				selectedContact.parentId = deptItems.get(i).getParentId();
				selectedContact.selected_size = deptItems.get(i).getSize();
				selectedContact.setSelected_dept_name(deptItems.get(i).getDeptName());
				selectedContact.setCheck(false);
				GlobalState.selectedContacts.put(selectedContact.selected_dept_id, selectedContact);
			} else {
				deptAdapter.mChecked.set(i, GlobalState.selectedContacts.get(deptItems.get(i).get_id()).isCheck());
			}
		}
	}
	
	/**
	 * 加载群组联系人  
	 */
	private void loadGroupDepts() {
		// Opening a department shows its sub-departments when it has any, and its members
		// otherwise.
		searchDepts = deptService.getChildDepts(currentDeptId);
		if (searchDepts != null && !searchDepts.isEmpty()) {
			listViewLayout.setVisibility(View.VISIBLE);
			grpContactList.setVisibility(View.GONE);
			deptList.setVisibility(View.VISIBLE);
			deptAdapter.setList(searchDepts);
			boolean check = false;
			for (int i = 0; i < searchDepts.size(); i++) {
				SelectedContact selectedContact = new SelectedContact();
				selectedContact.selected_dept_id = searchDepts.get(i).get_id();
				selectedContact.parentId = searchDepts.get(i).getParentId();
				selectedContact.selected_size = searchDepts.get(i).getSize();
				selectedContact.setSelected_dept_name(searchDepts.get(i).getDeptName());
				// Every sub-department entry gets the group icon decoded from resources.
				selectedContact.selected_head = BitmapFactory.decodeResource(getResources(), R.drawable.group_manager_groups);
				// If the opened department is checked, each sub-department is shown and stored as
				// checked, so the check spreads one level down. Otherwise a sub-department takes
				// its stored state.
				if ((GlobalState.selectedContacts.get(currentDeptId) != null) && GlobalState.selectedContacts.get(currentDeptId).isCheck()) {
					check = true;
				} else {
					if (GlobalState.selectedContacts.containsKey(searchDepts.get(i).get_id())) {
						check = GlobalState.selectedContacts.get(searchDepts.get(i).get_id()).isCheck();
					}
				}
				selectedContact.setCheck(check);
				GlobalState.selectedContacts.put(selectedContact.selected_dept_id, selectedContact);
				deptAdapter.mChecked.set(i, check);
			}
			deptList.setAdapter(deptAdapter);
		} else {
			grpContacts.clear();
			List<GrpContact> deptContacts = app.getDeptContactMap().get(currentDeptId);
			if (deptContacts != null && deptContacts.size() > 0) {
				grpContacts.addAll(deptContacts);
			}
			listViewLayout.setVisibility(View.VISIBLE);
			deptList.setVisibility(View.GONE);
			grpContactList.setVisibility(View.VISIBLE);
			// A new adapter is made for each department opened with no sub-departments; it must
			// exist before updateCheckState writes into its mChecked.
			grpContactAdapter = new ChooseGrpContactAdapter(context, grpContacts, app.getViewLev(),excludeIds);
			updateCheckState(grpContacts);
			grpContactList.setAdapter(grpContactAdapter);
		}
	}
	
	/**
	 * 保存所选联系人到本地
	 */
	private void saveContactsLocally() {
		// The dialog cannot be cancelled, so the user waits until every contact is saved.
		progressDialog = new LoadingDialog(context, "处理中...",false);
		progressDialog.show();
		progressDialog.setCancelable(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// resultContacts must already be expanded to people, as the save-locally click
				// does; entries are looked up by contact id only.
				for (int i = 0; i < resultContacts.size(); i++) {
					SelectedContact sc = resultContacts.get(i);
					GrpContact grpContact = app.getGrpContactDao().getContactById(sc.selected_contact_id);
					if (grpContact != null) {
						Contact per = toContact(grpContact);
						int perId = app.getPerDao().findIdByNamePhone(grpContact.getName(), grpContact.getPhone());
						// A negative id from the name-and-phone lookup means no match, so the
						// contact is inserted; otherwise the existing record is updated under that
						// id.
						if (perId < 0) {//没有此联系人就添加
							app.getPerDao().save(per, false);
						} else {//有此联系人就更新
							per.set_id(perId);
							app.getPerDao().save(per, true);
						}
					}
				}
				// The dialog, toast and finish must run on the UI thread, so they are posted back
				// from the worker.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
						progressDialog = null;
						Toast.makeText(context, "批量转存完毕", Toast.LENGTH_SHORT).show();
						ChooseContactActivity.this.finish();
					}
				});
			}
		}).start();

	}
	
	/**
	 * 返回
	 */
	private void goBack(){
		// 返回部门
		if (searchEdit.getText().toString().length() > 0 && grpContactAdapter.isSearch) {
			// Back first clears an active search. Then, in order: it steps up one department; from
			// the root it returns to the chooser; it leaves frequent mode; and only after that
			// does it finish.
			searchEdit.setText("");
			resetSearch();
		} else if (deptPath.size() > 1) {
			selectedBtn.setTextColor(getResources().getColor(R.color.all_top_bg));
			selectedListView.setVisibility(View.GONE);
			// For deptPath [root, A, B], the title becomes A, B is popped, and the children of A
			// are loaded.
			titleText.setText(deptPath.get(deptPath.size() - 2).getDeptName());
			deptPath.remove(deptPath.size() - 1);
			currentDeptId = deptPath.get(deptPath.size() - 1).get_id();
			deptAdapter.notifyDataSetChanged();
			deptAdapter.checkView();
			loadDepts(currentDeptId);
			//更新标题
			updateDeptTitleBar();
		} else if (deptPath.size() == 1) {
			chooseLayout.setVisibility(View.VISIBLE);
			listViewLayout.setVisibility(View.GONE);
			selectedBtn.setVisibility(View.GONE);
			viewLine.setVisibility(View.GONE);
			deptPath.remove(0);
			titleText.setText(getString(R.string.chooseContact));
		} else if (inFrequentMode) {/*常用*/
			inFrequentMode = false;
			chooseLayout.setVisibility(View.VISIBLE);
			listViewLayout.setVisibility(View.GONE);
			contactsList.setVisibility(View.GONE);
			selectedBtn.setVisibility(View.GONE);
			viewLine.setVisibility(View.GONE);
			titleText.setText(getString(R.string.chooseContact));
			searchLayout.setVisibility(View.VISIBLE);
		} else {
			this.finish();
		}
	}
	
	/**
	 * 根据情况设置
	 */
	private void updateDeptTitleBar(){
		// The breadcrumb shows at most the last three path entries; it is hidden at the root.
		int size = deptPath.size();
		if(size<=1){
			topDeptLayout.setVisibility(View.GONE);
		}else if(size==2){
			topDeptLayout.setVisibility(View.VISIBLE);
			deptNameTab3.setVisibility(View.GONE);
			// With two entries, the first label shows the root with an arrow and the second shows
			// the current department, which is not clickable.
			deptNameTab1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_r, 0);
			deptNameTab1.setText(deptPath.get(0).getDeptName());
			deptNameTab1.setTextColor(getResources().getColor(R.color.all_top_bg));
			deptNameTab2.setText(deptPath.get(1).getDeptName());
			deptNameTab2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			deptNameTab2.setTextColor(getResources().getColor(R.color.black));
			deptNameTab2.setClickable(false);
		}else if(size>=3){
			topDeptLayout.setVisibility(View.VISIBLE);
			deptNameTab3.setVisibility(View.VISIBLE);
			deptNameTab1.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_r, 0);
			// With three or more entries, the labels show the last three; for a path of five,
			// entries 2, 3 and 4 appear and the first two labels are clickable.
			deptNameTab1.setText(deptPath.get(size-3).getDeptName());
			deptNameTab1.setTextColor(getResources().getColor(R.color.all_top_bg));
			deptNameTab2.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_r, 0);
			deptNameTab2.setText(deptPath.get(size-2).getDeptName());
			deptNameTab2.setTextColor(getResources().getColor(R.color.all_top_bg));
			deptNameTab2.setClickable(true);
			deptNameTab3.setText(deptPath.get(size-1).getDeptName());
		}
	}
	
	/**
	 * 常用联系人
	 */
	private void showFrequentContacts() {
		// 列表切换
		contactList.setVisibility(View.GONE);
		// The other lists are hidden so that only the frequent-contacts list is visible.
		selectedListView.setVisibility(View.GONE);
		deptList.setVisibility(View.GONE);
		grpContactList.setVisibility(View.GONE);
		contactsList.setVisibility(View.VISIBLE);
		// 加载数据
		List<GrpContact> contactsItem = grpContactLoader.getAll();
		frequentContacts.clear();
		// In message-choice mode, only contacts whose entType is 1 are offered.
		if(isMsgChoose){
			for(int i=0;i<contactsItem.size();i++){
				if(contactsItem.get(i).getEntType()==1){
					frequentContacts.add(contactsItem.get(i));
				}
			}
		}else{
			frequentContacts.addAll(contactsItem);
		}
		// A new adapter is built on each visit; onItemClick uses frequentAdapter for taps on this
		// list.
		frequentAdapter = new ChooseGrpContactAdapter(ChooseContactActivity.this, frequentContacts,app.getViewLev(),excludeIds);
		contactsList.setAdapter(frequentAdapter);
	}
	
	/**
	 * 点击完成
	 */
	private void confirmSelection(){
		// buildIdArray expands the selection into recipient ids; the number of ids, not the number
		// of entries, is checked against the limits.
		resultContacts = collectSelected();
		
		int resultNum;
		if(StringUtil.buildIdArray(resultContacts,msgDao, MainApplication.contactId)==null){
			resultNum = 0;
		}else{
			resultNum = StringUtil.buildIdArray(resultContacts,msgDao, MainApplication.contactId).length;
		}
		if(resultNum==0){
			DialogUtil.showMessageDialog(context, "请选择联系人");
		}else{
			// Limits by msg_type: 1 and 3 allow at most 50, 4 allows 50, and 7 allows 100 both on
			// its own and together with groupCount.
			if ((msgType == 1 || msgType == 3) && resultNum > 50) {
				DialogUtil.showMessageDialog(context, "短信接受者超过50人,请重新选择！");
				return;
			} else if (msgType == 4) {
				if (resultNum > 50) {
					DialogUtil.showMessageDialog(context, "一次不能超过50人,请重新选择！");
					return;
				}
			} else if (msgType == 7) {
				if (resultNum > 100) {
					DialogUtil.showMessageDialog(context, "群成员不能超过100人,请重新选择！");
					return;
				}
				if(groupCount+resultNum > 100){
					DialogUtil.showMessageDialog(context, "群成员不能超过100人,请重新选择！");
					return;
				}
			}

			// Temporary groups cap at 100; when inviting (6), the existing tempMemberNumber counts
			// as well, so with 95 members, choosing 6 gives 101 and is refused.
			if (msgType == 0) {//创建临时组
				if (resultNum > 100) {
					DialogUtil.showMessageDialog(context, "临时组成员数不能超过100人,请重新选择！");
					return;
				}
			} else if (msgType == 6) {//邀请临时组成员
				if (resultNum+tempMemberNumber > 100) {
					DialogUtil.showMessageDialog(context, "临时组成员数不能超过100人,请重新选择！");
					return;
				}
			}
			resultIntent = new Intent();
			// Types 4, 6 and 7 return the unexpanded list with result code 200 to the caller. Type
			// 0 opens the chat screen, type 2 goes through the share dialog, and every other type
			// opens the SMS screen.
			if (msgType == 0) {//创建临时组
				resultIntent.setClass(ChooseContactActivity.this, MsgChatActivity.class);
			}else if(msgType == 4){
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, resultContacts);
				setResult(200, intent);
				ChooseContactActivity.this.finish();
				return;
			}else if(msgType == 7){//添加群成员
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, resultContacts);
				setResult(200, intent);
				ChooseContactActivity.this.finish();
				return;
			}else if(msgType == 6){//临时组添加成员
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, resultContacts);
				setResult(200, intent);
				ChooseContactActivity.this.finish();
				return;
			}
			else if (msgType == 2) {
				resultIntent.setClass(ChooseContactActivity.this, MsgChatActivity.class);
				if(isTranspond){
					resultIntent.putExtra("isTranspond", true);
					resultIntent.putExtra("sendType", sendType);
					if (sendType == 2) {
						resultIntent.putExtra("imgPath", imgPath);
					} else {
						resultIntent.putExtra("fileInfo", fileInfo);
					}
				}else{
					//分享
					resultIntent.putExtra("isOneFile", isOneFile);
					if(isOneFile){
						resultIntent.putExtra("shareUri", shareUri);
					}else{
						resultIntent.putParcelableArrayListExtra("shareUris", shareUris);
					}
				}
				//联系人数据
				resultIntent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, resultContacts);//具体信息
				resultIntent.putExtra("msg_type", msgType);//消息类型
				// The count sent comes from GlobalState.selectedCount, not from resultNum.
				resultIntent.putExtra("count_contact", GlobalState.selectedCount);//联系人个数
				// The share dialog expands resultContacts in place; the intent is started only
				// when the dialog is confirmed.
				showShareDialog();
				return;
			} else {
				resultIntent.setClass(ChooseContactActivity.this, SmsActivity.class);
			}
			//联系人数据
			resultIntent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, resultContacts);//具体信息
			resultIntent.putExtra("msg_type", msgType);//消息类型
			resultIntent.putExtra("count_contact", GlobalState.selectedCount);//联系人个数
			if (StringUtil.isNotEmpty(msgContent)) {
				resultIntent.putExtra("msg_content", msgContent);
			}
			startActivity(resultIntent);
			ChooseContactActivity.this.finish();
		}
	}
	
	/**
	 * 分享Dialog
	 */
	private void showShareDialog() {
		// Confirm and cancel share this activity's onClick, through the tv_sure and tv_cancel ids.
		shareDialog = new Dialog(context,R.style.DelDialog);
		shareDialog.setContentView(R.layout.dialog_share);
		leaveMsgEdit = (EditText) shareDialog.findViewById(R.id.et_send_leave_msg);
		TextView sureBtn = (TextView) shareDialog.findViewById(R.id.tv_sure);
		sureBtn.setOnClickListener(this);
		TextView cancelBtn = (TextView) shareDialog.findViewById(R.id.tv_cancel);
		cancelBtn.setOnClickListener(this);
		NineGridImageView nineImage = (NineGridImageView) shareDialog.findViewById(R.id.img_nine);
		TextView nameText = (TextView) shareDialog.findViewById(R.id.tv_name);
		List<Long> picIds = new ArrayList<Long>();
		gridFiller = new AvatarBinder<Long>() {

			@Override
			public void bindView(Context context, View view, Long item, int position) {
				// 在此处加载内容，填充子控件
				TextView contentView = (TextView) view;
				// 得到头像
				Bitmap photo = app.getBitmapFromMemCache(item);
				// A cached bitmap is drawn as a round avatar. Otherwise the contact's short name
				// is drawn on a background chosen from its phone, with extra top padding for the
				// first five cells. An unknown id gets a blank cell.
				if (photo == null) {
					GrpContact grpContact =     app.getGrpContactDao().getContactById(item);
					if (grpContact == null) {
						contentView.setText("");
						return;
					}
					String phone = grpContact.getPhone();
					contentView.setText(StringUtil.getShortName(grpContact.getName()));
					contentView.setGravity(Gravity.CENTER);
					if (position <= 4) {
						contentView.setPadding(0, DensityUtil.dpToPx(context, 4.0F), 0, 0);
					}
					contentView.setTextColor(context.getResources().getColor(R.color.white));
					contentView.setBackgroundResource(AvatarUtil.getAvatarBackground(phone));
					contentView.setTextSize(9);
				} else {
					contentView.setBackgroundDrawable(new BitmapDrawable(AvatarUtil.toRoundBitmap(photo)));
					contentView.setText("");
				}

			}
		};
		// resultContacts and selectedContacts are the same list object (collectSelected returns
		// its field), so after this expansion buildContactIds reads the expanded people.
		expandSelected(resultContacts);
		String[] ids = RecipientUtil.normalizeIds(buildContactIds(selectedContacts));
		for (int i = 0; i < ids.length; i++) {
			// The part after "_" is parsed as the id that the avatar grid binds.
			if (ids[i].contains("_")) {
				String[] strs = ids[i].split("_");
				picIds.add(Long.parseLong(strs[1]));
			}
		}
		boolean hasDeptId = false;
		// hasDeptId is set only from the id count being exactly two; the contents of the ids are
		// not checked.
		if(ids.length==2){
			hasDeptId=true;
		}
		shareTitle = msgDao.buildChatName(ids, hasDeptId, MainApplication.contactId);
		nameText.setText(shareTitle);
		nineImage.setVisibility(View.VISIBLE);
		nineImage.setAdapter(gridFiller);
		nineImage.setImagesData(picIds);
		shareDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left://返回
		case R.id.rl_left:
			goBack();
			break;
		// Switches to the personal list only when another tab is active.
		case R.id.ry_tab_person_two:
			topDeptLayout.setVisibility(View.GONE);
			if (tabType != 1) {
				tabType = 1;
				searchMode = 3;
				switchTab(tabType);
				chooseLayout.setVisibility(View.GONE);
				listViewLayout.setVisibility(View.VISIBLE);
				selectedBtn.setVisibility(View.VISIBLE);
				viewLine.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.ry_tab_group_two:
			// tabType is set to 3, not 2, so resetSearch takes its department branch and this
			// guard still passes on later taps.
			if (tabType != 2) {
				deptPath.clear();
				searchMode = 4;
				tabType = 3;
				switchTab(2);
				chooseLayout.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.VISIBLE);
				// 切换列表可视化状态
				listViewLayout.setVisibility(View.GONE);
				selectedBtn.setVisibility(View.GONE);
				viewLine.setVisibility(View.GONE);
			}
			break;

		// Breadcrumb jump: with two entries the path is cut back to the root; with three or more
		// the last two are removed. For [root, A, B] it becomes [root], and for [root, A, B, C] it
		// becomes [root, A]; the list is then reloaded for the new tail.
		case R.id.tv_dept_name1:
			// /部门名1标记
			if (deptPath.size() == 2) {
				//一级部门只有1个元素，被点击后删第二个
				deptPath.remove(1);
				titleText.setText(deptNameTab1.getText().toString());
			} else if (deptPath.size() >= 3) {
				//删除最后两个元素
				if(deptPath.size()==3){
					titleText.setText(deptNameTab1.getText().toString());
				}else{
					titleText.setText(deptNameTab1.getText().toString()+"▲");
				}
				deptPath.remove(deptPath.size() - 1);
				deptPath.remove(deptPath.size() - 1);
			} 
			currentDeptId = deptPath.get(deptPath.size()-1).get_id();
			updateDeptTitleBar();
			loadDepts(currentDeptId);
			break;
		// Removes only the last entry, so the department shown in the middle label becomes
		// current.
		case R.id.tv_dept_name2:
			if(deptPath.size() >= 3){
				deptPath.remove(deptPath.size() - 1);
				titleText.setText(deptNameTab2.getText().toString()+"▲");
			}
			currentDeptId = deptPath.get(deptPath.size()-1).get_id();
			updateDeptTitleBar();
			loadDepts(currentDeptId);
			break;
		// 企业联系人（全员通讯录）
		case R.id.ll_ent_name_layout:
			// Opens the company directory: searchMode 1 selects the company roots and the root
			// entry (id 1) starts the path.
			searchMode = 1;
			switchTab(2);
			deptPath.add(new Department(1, entName));
			chooseLayout.setVisibility(View.GONE);
			listViewLayout.setVisibility(View.VISIBLE);
			selectedBtn.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);
			titleText.setText(entName);
			currentDeptId = 1;
			break;
		case R.id.ll_frequently_contact_layout:
			chooseLayout.setVisibility(View.GONE);
			topDeptLayout.setVisibility(View.GONE);
			listViewLayout.setVisibility(View.VISIBLE);
			selectedBtn.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);
			deptPath.clear();
			inFrequentMode = true;
			titleText.setText("常用联系人");
			searchLayout.setVisibility(View.GONE);
			showFrequentContacts();
			break;
		case R.id.ll_partner_layout:/*合作单位*/
			//一次只显示一个部门列表
			searchMode = 2;
			switchTab(2);
			String partnerUnitName = getString(R.string.ent_phone_book);
			deptPath.add(new Department(10000, partnerUnitName));
			chooseLayout.setVisibility(View.GONE);
			listViewLayout.setVisibility(View.VISIBLE);
			selectedBtn.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);
			titleText.setText(partnerUnitName);
			currentDeptId = 10000;
			break;
		// 完成
		case R.id.tv_activity_right:
			// In batch-save mode this button reads as cancel and only finishes.
			if(isSaveMode){
				//结束
				finish();
			}else{
				confirmSelection();
			}
			break;
		case R.id.tv_sure:
			// Every stacked activity is finished before the chat screen starts, so back from the
			// chat does not return here.
			ActivityStack.getInstance().finishAll();
			if (StringUtil.isNotEmpty(leaveMsgEdit.getText().toString())) {
				resultIntent.putExtra("leaveMsg", leaveMsgEdit.getText().toString());
			}
			startActivity(resultIntent);
			shareDialog.dismiss();
			setResult(200);
			finish();
			break;
		case R.id.tv_cancel:
			if (shareDialog != null && shareDialog.isShowing()) {
				shareDialog.dismiss();
				shareDialog = null;
			}
			break;
		case R.id.tv_save_locally:
			// Expanding before counting makes the confirmation text show the number of people, not
			// departments.
			resultContacts = collectSelected();
			expandSelected(resultContacts);
			if (resultContacts.size() == 0) {
				Toast.makeText(context, "请选择联系人", Toast.LENGTH_SHORT).show();
				return;
			} else {
				String tip = "将保存" + resultContacts.size() + "个联系人到通讯录";
				final ConfirmDialog dialog = new ConfirmDialog(context, tip, "确定", "取消");
				dialog.show();
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

					@Override
					public void onConfirm() {
						dialog.dismiss();
						saveContactsLocally();
					}

					@Override
					public void onCancel() {
						dialog.dismiss();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Nulling the lists and clearing the static maps makes the next chooser start with nothing
		// selected.
		deptItems = null;
		allPerContacts = null;
		perContacts = null;
		selectedContacts = null;
		deptPath = null;
		grpContacts = null;
		// Clears the static selection maps and selectedCount, so the next chooser starts with nothing
		// selected.
		clearCheckCache();
		selectedResult = null;
		unregisterReceiver(countReceiver);
		ActivityStack.getInstance().removeActivity(ChooseContactActivity.this);// 向堆栈中除去Activity
		super.onDestroy();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GrpContact grpcontact;
		switch (parent.getId()) {
		// 联系人
		case R.id.contact_list:
			// Checking is delegated to the adapter by contact id and row position.
			PerContact perContact = (PerContact) personAdapter.getItem(position);
			personAdapter.doCheck(perContact.getContact_id(),position);
			personAdapter.notifyDataSetChanged();
			break;
		// 群组联系人
		case R.id.grp_contact_list:
			grpcontact = (GrpContact) grpContactAdapter.getItem(position);
			
			boolean canCheck = true;
			// excludeIds holds strings, so each is parsed to a long before comparing; a tap on an
			// excluded contact is ignored.
			if (excludeIds != null) {
				for(int i=0; i<excludeIds.size(); i++){
					if(Long.parseLong(excludeIds.get(i))==grpcontact.get_id()){
						canCheck = false;
						break;
					}
				}
			}
			if (canCheck) {
				grpContactAdapter.doCheck(grpcontact,position);
				grpContactAdapter.notifyDataSetChanged();
			}
			break;
		// 部门列表
		case R.id.dept_list:
			Department department = (Department) deptAdapter.getItem(position);
			// currentDeptId must be set before loadGroupDepts, which opens that id; the department
			// is pushed onto deptPath afterwards so the breadcrumb includes it.
			currentDeptId = department.get_id();
			loadGroupDepts();
			currentDeptName = department.getDeptName();
			titleText.setText(currentDeptName);
			deptPath.add(new Department(currentDeptId, currentDeptName));
			updateDeptTitleBar();
			break;
		// 常用
		case R.id.contacts_list:
			GrpContact frequentContact = (GrpContact) frequentAdapter.getItem(position);
			frequentAdapter.doCheck(frequentContact,position);
			frequentAdapter.notifyDataSetChanged();
			break;
		// 已选
		case R.id.seleted_list:
			// Tapping a selected entry toggles it through the adapter.
			SelectedContact sc = (SelectedContact) selectedAdapter.getItem(position);
			selectedAdapter.doCheck(sc, position);
			selectedAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back uses the same step-wise navigation as the title-bar back button.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this activity as the stack's current context while it is in front.
		ActivityStack.getInstance().setCurrentContext(ChooseContactActivity.this);
	}
	
	// 接收receiver发送的选中广播
	private CountSelectedReceiver countReceiver;

	/**
	 * 选中个数的广播接收器
	 */
	public class CountSelectedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The label shows the "count" extra, which defaults to 0 when absent.
			if (intent.getAction().equals("com.melbevex.ipioffice.action_count_selected")) {
				selectedCount = intent.getIntExtra("count", 0);
				selectedBtn.setText("已选(" + selectedCount + ")人");
			}
		}
	}
}

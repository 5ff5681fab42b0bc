/*
 * Lets the user create a person contact or edit an existing one, then stores it through the
 * application's person DAO. onCreate loads the parallel type-name and type-value resource arrays,
 * builds a map from each type label to its value and category, loads the group list, wires the
 * views, and then fills the form from Intent extras. The user can add extra phone, email, company,
 * address, IM, birthday and remark rows, pick a row's type, choose a group and set an avatar by
 * camera or gallery followed by a crop step. On save, buildContactFromForm turns each row's label
 * back into a type value through typeValueMap, and saveContact validates the result, persists it,
 * broadcasts a refresh and updates group membership.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.NewCreatePersonListAdapter;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dialog.ListPickDialog;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dialog.PhotoPickDialog;
import com.melbevex.ipioffice.model.Address;
import com.melbevex.ipioffice.model.Company;
import com.melbevex.ipioffice.model.Contact;
import com.melbevex.ipioffice.model.Email;
import com.melbevex.ipioffice.model.Group;
import com.melbevex.ipioffice.model.IM;
import com.melbevex.ipioffice.model.Phone;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;
import statusbar.StatusBarUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CreatePersonContactActivity extends Activity implements View.OnClickListener {

    /**
     * Request code for the camera capture; onActivityResult answers it by cropping the file
     * written to tmpPhotoFile.
     */
    private static final int REQ_CAPTURE = 1;

    /**
     * Request code for the gallery pick; onActivityResult answers it by cropping the returned Uri.
     */
    private static final int REQ_GALERY = 2;

    /**
     * Request code for the crop step, whose result carries the final avatar bitmap.
     */
    private static final int REQ_CROP = 3;

    private String[] emailTypeNames;
    private String[] addressTypeNames;
    /**
     * Names and values for the type picker of whichever row was tapped last; addInfoItem refills
     * both per tap and clears the names after a pick.
     */
    private String[] currentTypeNames;

    private int[] companyTypeValues;

    private String[] imsTypeNames;

    /** 对应类型名称数组 **/
    private String[] phoneTypeNames;

    private String[] companyTypeNames;
    private int[] imTypeValues;

    private int[] phoneTypeValues;
    private int[] emailTypeValues;
    private int[] addressTypeValues;
    private int[] currentTypeValues;


    private TextView titleView;
    private RoundedImageView photoView;
    private TextView photoNameView;
    private EditText nameEdit;
    private EditText phoneEdit;
    private TextView phoneTypeView;
    private TextView emailTypeView;
    private EditText emailEdit;
    private TextView groupView;			// 选择组视图
    /**
     * Contact loaded in edit mode; saveContact reads its id, so it stays null when adding a new
     * contact.
     */
    private Contact contact;

    private LayoutInflater inflater;
    private ViewGroup phoneContainer;
    private ViewGroup emailContainer;
    private ViewGroup otherContainer;
    private ListPickDialog listDialog;
    private ListPickDialog typeDialog;
    private PhotoPickDialog photoPickDialog;
    private NewCreatePersonListAdapter listAdapter;
    private NewCreatePersonListAdapter typeAdapter;
    private LoadingDialog loadingDialog;
    /**
     * True when the launching Intent sets the "edit" extra; this selects load-and-update over
     * insert.
     */
    private boolean editMode = false;
    /**
     * When true, buildContactFromForm copies the avatar from photoView into the saved contact; it
     * is set by a crop result or by loading an existing photo.
     */
    private boolean photoChanged = false;
    /**
     * Target file for the camera; its Uri is passed to the capture Intent and later to the crop
     * Intent.
     */
    private File tmpPhotoFile;
    private MainApplication app;
    private List<Group> groups;

    private String[] moreInfoItems;
    private List<String> moreInfoList = new ArrayList<String>();
    private List<String> currentTypeList = new ArrayList<String>();
    /**
     * Maps each type label to {type value, category constant}; rows store only labels, so saving
     * depends on every label being a key here.
     */
    private Map<String, Integer[]> typeValueMap;
    /**
     * groupIds and groupNameArray are parallel and in the order returned by getAll, so a picker
     * position indexes both.
     */
    private int[] groupIds;
    private String[] groupNameArray;
    private List<String> groupNames;
    /**
     * True while a birthday row holds stored text; it decides whether a new birthday row shows its
     * text or opens the date picker at once.
     */
    private boolean hasBirthday;
    /**
     * Position picked in the group dialog; saveContact treats 0 as no group change, so nothing is
     * done while it stays at its default.
     */
    private int selectedGroupIndex;

    /**
     * Width and height in pixels requested from the crop step.
     */
    private int	photoSize = 80;

    /**
     * Group the contact was opened from, taken from the "group_id" extra in edit mode; -1
     * otherwise, and it is sent in the refresh broadcast.
     */
    private int groupId = -1;
    /**
     * Phone number passed in as "phoneNum"; in add mode it fills the main phone field, in edit
     * mode it is appended as an extra phone.
     */
    private String initialPhone = "";

    /** 从全局资源文件定义的typeNames中使用type获取到typeName **/
    private String typeNameOf(String[] typeNames, int[] typeIds, int type) {
        // typeNames and typeIds are parallel arrays, so the index of the matching value gives the
        // label.
        for (int i = 0; i < typeIds.length; i++) {
            if (typeIds[i] == type) {
                return typeNames[i];
            }
        }
        // Unknown type values fall back to the first label; for example, if the values are {1,2,3}
        // and type is 9, typeNames[0] is returned.
        return typeNames[0];
    }

    /**
     * Reads all label and value arrays from resources and sets app, which loadGroups and the
     * tmp-file path need, so it must run first in onCreate.
     */
    private void loadResources() {
        app = (MainApplication) getApplication();
        moreInfoItems = getResources().getStringArray(R.array.moreinfo);
        moreInfoList = new ArrayList<String>();
        int len = moreInfoItems.length;
        for (int i = 0; i < len; i++) {
            moreInfoList.add(moreInfoItems[i]);
        }

        // 存放对应类型的string值
        phoneTypeNames = getResources().getStringArray(R.array.contact_info_type_phones);
        companyTypeNames = getResources().getStringArray(R.array.contact_info_type_companies);
        imsTypeNames = getResources().getStringArray(R.array.contact_info_type_ims);
        emailTypeNames = getResources().getStringArray(R.array.contact_info_type_emails);
        addressTypeNames = getResources().getStringArray(R.array.contact_info_type_addresses);

        // 存放对应类型的int值
        phoneTypeValues = getResources().getIntArray(R.array.contact_info_type_phones_value);
        emailTypeValues = getResources().getIntArray(R.array.contact_info_type_emails_values);
        companyTypeValues = getResources().getIntArray(R.array.contact_info_type_companies_value);
        addressTypeValues = getResources().getIntArray(R.array.contact_info_type_addresses_value);
        imTypeValues = getResources().getIntArray(R.array.contact_info_type_ims_value);
        // The timestamp suffix gives each instance of the screen its own temporary avatar file in
        // the application's tmp directory.
        tmpPhotoFile = new File(app.getTmpDir(), "tmp_head_pic_"
                + SystemClock.currentThreadTimeMillis() + ".jpg");
    }

    /** 使用返回的照片设置到头像上 **/
    @SuppressWarnings("deprecation")
    private void setPhotoFromIntent(Intent picData) {
        // The crop Intent was started with return-data, so the cropped bitmap arrives as the
        // "data" extra rather than as a file.
        Bundle extras = picData.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            if (photo == null) {
                photoView.setImageResource(R.drawable.def_photo);
            } else {
                photoView.setImageBitmap(photo);
            }
            // Set even when the default drawable was shown, so the next save writes whatever
            // photoView then holds.
            photoChanged = true;
        }
    }

    /** 裁剪图片 **/
    private void cropImage(Uri uri) {
        // Crops the picked or captured image to a square of photoSize pixels; the result comes
        // back to onActivityResult under REQ_CROP.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", photoSize);
        intent.putExtra("outputY", photoSize);
        // Asks for the bitmap inside the result extras, which setPhotoFromIntent reads.
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQ_CROP);
    }

    /**
     * Adds one editable row to a container: a label that doubles as the type key, a type-picker
     * icon, a value field and a delete icon. The type code matches the more-info menu position: 0
     * to 2 phone, 3 email, 4 company, 5 address, 6 birthday, 7 IM, 8 remark. Saving later reads
     * only the row's label and value, never the hidden id text.
     */
    private void addInfoItem(final ViewGroup container, final int type, String typeName,
                             String message) {
        final View itemView = inflater.inflate(R.layout.contact_edit_item_layout, null);
        final TextView idView = (TextView) itemView.findViewById(R.id.tv_item_id);
        // Placeholder id text; it is overwritten with the type value once a type is picked, but
        // buildContactFromForm never reads it.
        idView.setText(String.valueOf(1));
        final TextView nameView = (TextView) itemView.findViewById(R.id.tv_item_name);
        nameView.setText(typeName);

        // 这里添加事件
        ImageView selectView = (ImageView) itemView.findViewById(R.id.iv_item_select);
        // Rows with either of these two fixed labels have no type to pick, so their picker icon is
        // hidden.
        if("生日".equals(typeName) || "备注".equals(typeName)){
            selectView.setVisibility(View.GONE);
        }

        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the label and value arrays that match this row's type code; codes 6 and 8
                // have no case, since their icon is hidden above.
                switch (type) {
                    case 0:// 手机
                    case 1:
                    case 2:
                        currentTypeNames = getResources().getStringArray(R.array.contact_info_type_phones);
                        currentTypeValues = getResources().getIntArray(R.array.contact_info_type_phones_value);
                        break;
                    case 3:// 邮箱
                        currentTypeNames = getResources().getStringArray(R.array.contact_info_type_emails);
                        currentTypeValues = getResources().getIntArray(R.array.contact_info_type_emails_values);
                        break;
                    case 4:// 公司
                        currentTypeNames = getResources().getStringArray(R.array.contact_info_type_companies);
                        currentTypeValues = getResources().getIntArray(R.array.contact_info_type_companies_value);
                        break;
                    case 5:// 地址
                        currentTypeNames = getResources().getStringArray(R.array.contact_info_type_addresses);
                        currentTypeValues = getResources().getIntArray(R.array.contact_info_type_addresses_value);
                        break;
                    case 7:// IM
                        currentTypeNames = getResources().getStringArray(R.array.contact_info_type_ims);
                        currentTypeValues = getResources().getIntArray(R.array.contact_info_type_ims_value);
                        break;
                }
                // The list is rebuilt on every tap because the shared currentTypeList may hold
                // another row's type labels.
                currentTypeList.clear();
                for (int i = 0; i < currentTypeNames.length; i++) {
                    currentTypeList.add(currentTypeNames[i]);
                }
                typeAdapter = new NewCreatePersonListAdapter(CreatePersonContactActivity.this, currentTypeList);
                typeDialog = new ListPickDialog(CreatePersonContactActivity.this, currentTypeList, typeAdapter);
                typeDialog.show();
                ListView listView = (ListView) typeDialog.findViewById(R.id.listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        typeDialog.dismiss();
                        // Only the label matters on save: typeValueMap turns it back into the
                        // value, so picking "X" stores the value paired with "X" in resources.
                        idView.setText(String.valueOf(currentTypeValues[position]));
                        nameView.setText(currentTypeNames[position]);
                        // Cleared after each pick; the next tap reloads the arrays in the switch
                        // above.
                        currentTypeNames = null;
                    }
                });
            }
        });

        EditText messageEdit = (EditText) itemView.findViewById(R.id.et_item_message);
        // Birthday rows cannot be typed in; their text comes only from the date picker or from the
        // stored value.
        if (type == 6) {
            messageEdit.setFocusableInTouchMode(false);
            messageEdit.clearFocus();
            // An existing birthday is shown as stored; a newly added birthday row opens the picker
            // straight away.
            if (hasBirthday) {
                messageEdit.setText(message);
            } else {
                showDatePicker(messageEdit);
            }
            messageEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker((EditText) v);
                }
            });
        } else {
            messageEdit.setFocusableInTouchMode(true);
            // Moves the focus to the new row so the user can type into it at once.
            messageEdit.requestFocus();
            messageEdit.setText(message);
        }
        ImageView delView = (ImageView) itemView.findViewById(R.id.iv_item_del);
        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the birthday row lets the next added birthday row open the date picker
                // again.
                if (type == 6) {
                    hasBirthday = false;
                }
                container.removeView(itemView);
            }
        });
        container.addView(itemView);
    }

    /** 弹出时间选择对话框 **/
    @SuppressWarnings("deprecation")
    private void showDatePicker(final EditText editText) {
        // The picker starts at today's date; the chosen date is written into the same calendar
        // before formatting.
        Calendar c = Calendar.getInstance(Locale.CHINA);
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Uses the default-locale date format, and that text is stored as the birthday
                // string without further parsing.
                java.text.DateFormat format = DateFormat.getDateInstance();
                editText.setText(format.format(c.getTime()));
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /** 判断联系人是否为空 **/
    private boolean isContactEmpty(Contact contact) {
        // Counts as empty only when the name is empty and every list is empty; a contact with just
        // a remark is not empty.
        if ((!StringUtil.isNotEmpty(contact.getDisplayName())) && contact.getPhones().size() <= 0
                && contact.getAddresses().size() <= 0 && contact.getBirthday().size() <= 0
                && contact.getCompanies().size() <= 0 && contact.getEmails().size() <= 0 && contact.getIms().size() <= 0
                && contact.getRemarks().size() <= 0) {
            return true;
        }
        return false;
    }

    /** 构建名称对应类型int值对应类型种类的数据 **/
    private void buildTypeMap() {
        // <类型string, int[](类型值, 种类)>
        typeValueMap = new HashMap<String, Integer[]>();
        // 把对应名称的值放到hashMap里面去，kv对应
        for (int i = 0; i < phoneTypeNames.length; i++) {
            // Keys are display labels, so a label repeated across two arrays keeps only the entry
            // from the loop that runs later.
            typeValueMap.put(phoneTypeNames[i], new Integer[]{phoneTypeValues[i], DefaultResources.roleMember});
        }
        for (int i = 0; i < companyTypeNames.length; i++) {
            typeValueMap.put(companyTypeNames[i], new Integer[]{companyTypeValues[i], DefaultResources.levelHigh});
        }
        for (int i = 0; i < imsTypeNames.length; i++) {
            typeValueMap.put(imsTypeNames[i], new Integer[]{imTypeValues[i], DefaultResources.levelLow});
        }
        for (int i = 0; i < emailTypeNames.length; i++) {
            typeValueMap.put(emailTypeNames[i], new Integer[]{emailTypeValues[i], DefaultResources.roleAdmin});
        }
        for (int i = 0; i < addressTypeNames.length; i++) {
            typeValueMap.put(addressTypeNames[i], new Integer[]{addressTypeValues[i], DefaultResources.roleOwner});
        }
    }

    /** 加载所有组 **/
    private void loadGroups() {
        // Copies the group ids and names into parallel arrays and a list for the picker dialog; it
        // needs app set by loadResources.
        List<Group> groups = app.getGroupDao().getAll();
        groupIds = new int[groups.size()];
        groupNameArray = new String[groups.size()];
        Group group = null;
        for (int i = 0, len = groups.size(); i < len; i++) {
            group = groups.get(i);
            groupIds[i] = group.getId();
            groupNameArray[i] = group.getName();
        }
        /* 已经存在的组 */
        groupNames = new ArrayList<String>();
        for (int i = 0; i < groupNameArray.length; i++) {
            groupNames.add(groupNameArray[i]);
        }
    }

    /**
     * Finds and wires the header, avatar, name, first phone, first email, group label and row
     * containers; readIntentExtras relies on these fields.
     */
    private void initViews() {
        // 设置返回键
        ImageView backImageView = (ImageView) findViewById(R.id.img_activity_left);
        backImageView.setImageResource(R.drawable.back_selector);
        backImageView.setOnClickListener(this);

        RelativeLayout backRelativeLayout = (RelativeLayout) findViewById(R.id.rl_left);
        backRelativeLayout.setOnClickListener(this);

        this.titleView = (TextView) findViewById(R.id.tv_activity_title);
        titleView.setText(getString(R.string.createPersonTitle));

        TextView saveButton = (TextView) findViewById(R.id.tv_activity_right);
        saveButton.setText(getString(R.string.createPersonSave));
        saveButton.setOnClickListener(this);

        // 头像设置
        this.photoView = (RoundedImageView) findViewById(R.id.add_new_contact_imageview);
        photoView.setImageResource(AvatarUtil.getDefaultAvatar(null));
        photoView.setOnClickListener(this);

        // 人物头像的首字母
        this.photoNameView = (TextView) findViewById(R.id.tv_img_name);
        // 联系人名称
        this.nameEdit = (EditText) findViewById(R.id.add_new_contact_edittext);
        // 电话类型框
        this.phoneTypeView = (TextView) findViewById(R.id.add_new_contact_phone_down);
        // 联系人电话框
        this.phoneEdit = (EditText) findViewById(R.id.add_new_contact_phone_edittext);
        // 邮箱类型框
        this.emailTypeView = (TextView) findViewById(R.id.add_new_contact_work_email);
        // 邮箱框
        this.emailEdit = (EditText) findViewById(R.id.add_new_contact_email_edittext);
        // 默认联系人分组
        this.groupView = (TextView) findViewById(R.id.tv_item_other);
        groupView.setText("未分组");
        groupView.setOnClickListener(this);

        this.inflater = LayoutInflater.from(this);
        this.phoneContainer = (ViewGroup) findViewById(R.id.vg_add_phone);
        this.emailContainer = (ViewGroup) findViewById(R.id.vg_add_mail);
        this.otherContainer = (ViewGroup) findViewById(R.id.vg_add_rest);

        Button moreInfoButton = (Button) findViewById(R.id.btn_add_more_info);
        moreInfoButton.setOnClickListener(this);
    }

    /**
     * Must run after initViews, since it writes into the views; edit mode replaces the form with
     * the stored contact, and add mode prefills only non-empty extras.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        this.editMode = intent.getBooleanExtra("edit", false);
        initialPhone = intent.getStringExtra("phoneNum");
        String name = intent.getStringExtra("name");
        String company = intent.getStringExtra("company");
        String email = intent.getStringExtra("email");

        if (editMode) {
            titleView.setText(R.string.editContact);
            fillEditData();
        } else {// 添加联系人
            if (StringUtil.isNotEmpty(initialPhone)) {
                this.phoneEdit.setText(initialPhone);
            }
            if (StringUtil.isNotEmpty(name)) {
                nameEdit.setText(name);
            }
            if (StringUtil.isNotEmpty(email)) {
                this.emailEdit.setText(email);
            }
            if (StringUtil.isNotEmpty(company)) {
                // A passed company becomes a type-4 row labelled with the fifth more-info item; it
                // is saved only if that label is a key in typeValueMap.
                addInfoItem(otherContainer, 4, moreInfoItems[4], company);
            }
        }
    }

    /** 设置编辑模式数据 **/
    private void fillEditData() {
        // Loads the contact by its raw id and spreads its data over the fixed fields and extra
        // rows.
        Intent intent = getIntent();
        groupId = intent.getIntExtra("group_id", -1);
        long contactId = intent.getLongExtra("contact_id", 0);
        long rawContactId = intent.getLongExtra("raw_contact_id", 0);

        this.contact = app.getPerDao().getContactByRawId(rawContactId);

        // A number passed with the edit request is added as one more phone, so it shows as an
        // extra row after the stored ones.
        if (!"".equals(initialPhone)) {
            Phone phone = new Phone();
            phone.setNumber(initialPhone);
            contact.getPhones().add(phone);
        }

        nameEdit.setText(contact.getDisplayName());
        nameEdit.requestFocus();
        // Marking a loaded photo as changed keeps it on save, because the saved Contact is rebuilt
        // from scratch and gets a photo only through photoChanged.
        if (contact.getPhoto() != null) {
            photoChanged = true;
            photoView.setImageBitmap(AvatarUtil.toBitmap(contact.getPhoto()));
            photoNameView.setVisibility(View.GONE);
        } else {
            // Without a photo, initials are shown on a background derived from the first phone
            // number, so this branch expects at least one phone.
            photoNameView.setBackgroundResource(AvatarUtil.getAvatarBackground(contact.getPhones().get(0).getNumber()));
            photoNameView.setText(StringUtil.getShortName(contact.getDisplayName()));
            photoNameView.setVisibility(View.VISIBLE);
        }

        // The group label shows the group whose id matches the "group_id" extra; if none of the
        // contact's groups matches, the default label stays.
        groups = app.getGroupDao().getGroupsOf(contactId);
        // 如果有组
        if (groups.size() > 0) {
            for (Group group : groups) {
                if (group.getId() == groupId) {
                    groupView.setText(group.getName());
                    break;
                }
            }
        } else {
            groupView.setText("未分组");
        }

        // 显示号码
        Phone phone = null;
        for (int i = 0; i < contact.getPhones().size(); i++) {
            phone = contact.getPhones().get(i);
            if (!StringUtil.isEmpty(phone.getNumber())) {
                // The entry at index 0 fills the fixed phone field and later ones become rows; an
                // empty number at index 0 is skipped, so the fixed field then stays blank.
                if (i == 0) {
                    phoneTypeView.setText(typeNameOf(phoneTypeNames, phoneTypeValues, phone.getType()));
                    phoneEdit.setText(phone.getNumber());
                } else {
                    addInfoItem(phoneContainer, 0, typeNameOf(phoneTypeNames, phoneTypeValues, phone.getType()),
                            phone.getNumber());
                }
            }
        }
        Email email = null;
        for (int i = 0; i < contact.getEmails().size(); i++) {
            email = contact.getEmails().get(i);
            if (!StringUtil.isEmpty(email.getAddres())) {
                if (i == 0) {
                    emailTypeView.setText(typeNameOf(emailTypeNames, emailTypeValues, email.getType()));
                    emailEdit.setText(email.getAddres());
                } else {
                    addInfoItem(emailContainer, 3, typeNameOf(emailTypeNames, emailTypeValues, email.getType()),
                            email.getAddres());
                }
            }
        }

        for (String birthdayStr : contact.getBirthday()) {
            if (!StringUtil.isEmpty(birthdayStr)) {
                // Set before addInfoItem so the row shows the stored date instead of opening the
                // date picker.
                hasBirthday = true;
                addInfoItem(otherContainer, 6, getString(R.string.birthday), birthdayStr);
            }
        }

        for (IM im : contact.getIms()) {
            if (!StringUtil.isEmpty(im.getName())) {
                addInfoItem(otherContainer, 7, typeNameOf(imsTypeNames, imTypeValues, im.getType()), im.getName());
            }
        }

        for (Company com : contact.getCompanies()) {
            if (!StringUtil.isEmpty(com.getTitle())) {
                addInfoItem(otherContainer, 4, typeNameOf(companyTypeNames, companyTypeValues, com.getType()),
                        com.getTitle());
            }
        }

        for (Address address : contact.getAddresses()) {
            if (!StringUtil.isEmpty(address.getAddress())) {
                addInfoItem(otherContainer, 5, typeNameOf(addressTypeNames, addressTypeValues, address.getType()),
                        address.getAddress());
            }
        }

        for (String remarkStr : contact.getRemarks()) {
            if (!StringUtil.isEmpty(remarkStr)) {
                addInfoItem(otherContainer, 8, getString(R.string.remark), remarkStr);
            }
        }
    }

    /** 从表单中构造出联系人记录 **/
    private Contact buildContactFromForm() {
        // Builds a fresh Contact from the form; the stored contact is read only for its id, so
        // fields missing from the form are not carried over.
        Contact contact = new Contact();
        long phoneType, emailType;
        if (editMode) {
            // Keeping the stored id lets save update the existing record rather than insert a new
            // one.
            contact.set_id(this.contact.get_id());
        }

        /** 设置联系人姓名 */
        contact.setDisplayName(nameEdit.getText().toString());
        /** 头像 */
        if (photoChanged) {
            // Re-encodes whatever drawable photoView holds, whether it came from a crop or from
            // the stored photo.
            contact.setPhoto(AvatarUtil.compressBitmap(AvatarUtil.drawableToBitmap(photoView.getDrawable()), 100));
        }

        // 电话
        List<Phone> phones = new ArrayList<Phone>();
        Phone phone = new Phone();
        String phoneTypeStr = phoneTypeView.getText().toString();
        String phoneValue = phoneEdit.getText().toString();
        if (StringUtil.isNotEmpty(phoneValue)) {
            // The type label must be a key in typeValueMap; the first array slot is the type
            // value.
            phoneType = typeValueMap.get(phoneTypeStr)[0];
            phone.setType((int) phoneType);
            phone.setNumber(phoneValue);
            phones.add(phone);
        }

        // 增加号码
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            // Each phone row's label is its type key and its value field holds the number; rows
            // with empty values are skipped.
            Phone newPhone = new Phone();
            View view = phoneContainer.getChildAt(i);
            // Despite its name, idStr holds the row's label, not the hidden id text.
            String idStr = ((TextView) view.findViewById(R.id.tv_item_name)).getText().toString();
            String messageStr = ((TextView) view.findViewById(R.id.et_item_message)).getText().toString();
            if (StringUtil.isNotEmpty(messageStr)) {
                phoneType = typeValueMap.get(idStr)[0];
                newPhone.setType((int) phoneType);
                newPhone.setNumber(messageStr);
                phones.add(newPhone);
            }
        }

        // 邮件
        List<Email> emails = new ArrayList<Email>();
        Email email = new Email();
        String emailTypeStr = emailTypeView.getText().toString();
        String emailValue = emailEdit.getText().toString();
        if (StringUtil.isNotEmpty(emailValue)) {
            emailType = typeValueMap.get(emailTypeStr)[0];
            email.setType((int) emailType);
            email.setAddres(emailValue);
            emails.add(email);
        }

        for (int i = 0; i < emailContainer.getChildCount(); i++) {
            Email newEmail = new Email();
            View view = emailContainer.getChildAt(i);
            String idStr = ((TextView) view.findViewById(R.id.tv_item_name)).getText().toString();
            String messageStr = ((EditText) view.findViewById(R.id.et_item_message)).getText().toString();
            if (StringUtil.isNotEmpty(messageStr)) {
                emailType = typeValueMap.get(idStr)[0];
                newEmail.setType((int) emailType);
                newEmail.setAddres(messageStr);
                emails.add(newEmail);
            }
        }

        // 地址、公司、IM
        List<Address> addresses = new ArrayList<Address>();
        List<Company> companies = new ArrayList<Company>();
        List<IM> ims = new ArrayList<IM>();
        List<String> birthdays = new ArrayList<String>();
        List<String> remarkStrings = new ArrayList<String>();
        // 找到vg_add_rest的容器，遍历所有
        for (int i = 0, len = otherContainer.getChildCount(); i < len; i++) {
            // Each row is classified by its label: a label found in typeValueMap goes by the
            // category in slot 1; other labels are compared with the birthday and remark strings.
            View view = otherContainer.getChildAt(i);
            String typeStr = ((TextView) view.findViewById(R.id.tv_item_name)).getText().toString();
            String messageStr = ((TextView) view.findViewById(R.id.et_item_message)).getText().toString();
            if (StringUtil.isNotEmpty(messageStr)) {
                // For example, a label stored as {v, roleOwner} becomes an Address of type v,
                // while {v, levelHigh} becomes a Company.
                if (typeValueMap.get(typeStr) != null) {
                    int value = typeValueMap.get(typeStr)[0];
                    int role = typeValueMap.get(typeStr)[1];
                    // A type value of -1 drops the row from the saved contact.
                    if (value == -1) {
                        continue;
                    }
                    // Labels whose category is none of the three checked here are not added to any
                    // list.
                    if (role == DefaultResources.roleOwner) {
                        Address address = new Address();
                        address.setType(value);
                        address.setAddress(messageStr);
                        addresses.add(address);
                    }
                    if (role == DefaultResources.levelLow) {
                        IM im = new IM();
                        im.setType(value);
                        im.setName(messageStr);
                        ims.add(im);
                    }
                    if (role == DefaultResources.levelHigh) {
                        Company com = new Company();
                        com.setType(value);
                        com.setTitle(messageStr);
                        companies.add(com);
                    }
                } else {
                    // Birthday and remark rows have no entry in the map, so they are matched by
                    // their label text, ignoring case.
                    if (getString(R.string.birthday).equalsIgnoreCase(typeStr)) {
                        birthdays.add(messageStr);
                    }
                    if (getString(R.string.remark).equalsIgnoreCase(typeStr)) {
                        remarkStrings.add(messageStr);
                    }
                }
            }

        }

        // Every list is set even when empty, which isContactEmpty relies on when it reads their
        // sizes.
        contact.setPhones(phones);
        contact.setEmails(emails);
        contact.setAddresses(addresses);
        contact.setCompanies(companies);
        contact.setIms(ims);
        contact.setBirthday(birthdays);
        contact.setRemarks(remarkStrings);
        return contact;
    }

    /** 保存联系人数据，成功后返回新的联系人的id，失败时返回-1 **/
    private long saveContact() {
        // Stays -1 unless the contact is saved, which onClick reads as failure and so keeps the
        // screen open.
        long newId = -1;
        Contact contact = buildContactFromForm();
        // Checks run in order: all empty, then no phone, then no name; each failure shows a
        // message and returns -1.
        if (isContactEmpty(contact)) {
            DialogUtil.showToast(this, R.string.contact_empty_tips);
        } else if (contact.getPhones().isEmpty()) {
            Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
        } else if (StringUtil.isNotEmpty(contact.getDisplayName())) {
            loadingDialog = new LoadingDialog(this, "处理中...", false);
            // The boolean tells the DAO whether to update or insert; its return value is used as
            // the new id.
            newId = app.getPerDao().save(contact, editMode);

            contact.set_id(newId);

            // 刷新组
            Intent intent = new Intent("com.melbevex.ipioffice.action_action_flush_personcontact");
            // Sends the refresh broadcast with the group the screen was opened from, or -1 when
            // adding.
            intent.putExtra("group_id", groupId);
            sendBroadcast(intent);

            loadingDialog.dismiss();

            if (editMode) {
                // In edit mode the stored id replaces the returned one, so the group move below
                // uses the existing contact id.
                contact.set_id(this.contact.get_id());
                // Example: opened from group 3, and the user picked position 2 with groupIds[2] =
                // 7, so the contact is moved from 3 to 7.
                if (selectedGroupIndex != 0) {
                    app.getGroupDao().moveContact(groupId, groupIds[selectedGroupIndex], (int) contact.get_id());
                }
            } else {
                if (selectedGroupIndex != 0) {
                    app.getGroupDao().addContactToGroup(groupIds[selectedGroupIndex], newId);
                }
            }

        } else {
            DialogUtil.showToast(this, R.string.name_empty_tips);
        }
        return newId;
    }

    /** 处理返回数据 **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CAPTURE:
                // Crops only when the camera reports success, since the capture writes into
                // tmpPhotoFile rather than returning data.
                if (resultCode == RESULT_OK) {
                    cropImage(Uri.fromFile(tmpPhotoFile));
                }
                break;
            case REQ_GALERY:
                // A gallery result is cropped whenever data is present; the result code is not
                // checked.
                if (data != null) {
                    Uri uri = data.getData();
                    cropImage(uri);
                }
                break;
            case REQ_CROP:
                if (data != null) {
                    setPhotoFromIntent(data);
                }
                break;
        }
        // Passes every result on to the base class after handling it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
            case R.id.img_activity_left:
                finish();
                break;
            case R.id.tv_activity_right:// 添加联系人
                // Closes the screen only when saveContact returned an id; on failure its message
                // is shown and the form stays open.
                long newId = saveContact();
                if (newId > -1) {// 把刚刚添加的这个add返回回去
                    Intent intent = new Intent();
                    intent.putExtra("position", getIntent().getIntExtra("position", 0));
                    intent.putExtra("contactName", nameEdit.getText().toString().trim());
                    intent.putExtra("RawContactId", newId);
                    // Result code 100 carries the caller's "position" extra back, together with
                    // the trimmed name and the saved id.
                    setResult(100, intent);
                    Toast.makeText(CreatePersonContactActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case R.id.tv_item_other:	// 点击未分组
                listAdapter = new NewCreatePersonListAdapter(CreatePersonContactActivity.this, groupNames);
                listDialog = new ListPickDialog(CreatePersonContactActivity.this, groupNames, listAdapter);
                listDialog.show();
                ListView listView = (ListView) listDialog.findViewById(R.id.listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                        listDialog.dismiss();
                        groupView.setText(groupNames.get(pos));
                        // Stored as an index into groupIds, which saveContact reads; index 0 means
                        // no change.
                        selectedGroupIndex = pos;
                    }
                });
                break;
            case R.id.add_new_contact_imageview:
                // 编辑联系人照片
                photoPickDialog = new PhotoPickDialog(this, "编辑头像", "相机", "相册");
                photoPickDialog.show();
                photoPickDialog.setPhotoPickListener(new PhotoPickDialog.PhotoPickListener() {
                    @Override
                    public void onCameraClick() {
                        photoPickDialog.dismiss();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes to tmpPhotoFile, which REQ_CAPTURE then passes to the
                        // crop step.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhotoFile));
                        startActivityForResult(intent, REQ_CAPTURE);
                    }

                    @Override
                    public void onAlbumClick() {
                        photoPickDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, REQ_GALERY);
                    }
                });
                break;
            case R.id.btn_add_more_info:
                listAdapter = new NewCreatePersonListAdapter(CreatePersonContactActivity.this, moreInfoList);
                listDialog = new ListPickDialog(CreatePersonContactActivity.this, moreInfoList, listAdapter);
                listDialog.show();
                ListView moreInfoListView = (ListView) listDialog.findViewById(R.id.listview);
                moreInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        listDialog.dismiss();
                        // The menu position is passed on as the row's type code, so each entry
                        // must stay at the index addInfoItem's type switch expects.
                        switch (position) {
                            case 0:
                            case 1:
                                addInfoItem(phoneContainer, position, moreInfoItems[position], "");
                                break;
                            case 2:
                                // The third entry adds a phone row labelled with the fourth phone
                                // type label instead of the menu text.
                                addInfoItem(phoneContainer, position, phoneTypeNames[3], "");
                                break;
                            case 3:
                                addInfoItem(emailContainer, position, moreInfoItems[position], "");
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // Positions 4 to 8 all go to the shared container, where
                                // buildContactFromForm sorts them by label.
                                addInfoItem(otherContainer, position, moreInfoItems[position], "");
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters: resources before the type map and groups, and views before the
        // Intent extras fill them.
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.person_create_contact);
        StatusBarUtil.setColor(CreatePersonContactActivity.this, ContextCompat.getColor(this, R.color.all_top_bg));
        loadResources();
        buildTypeMap();
        loadGroups();
        initViews();
        readIntentExtras();

    }

    @Override
    protected void onDestroy() {
        // Removes this instance from the shared activity stack it joined in onCreate.
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the stack's current context each time it returns to the foreground.
        ActivityStack.getInstance().setCurrentContext(this);
    }
}

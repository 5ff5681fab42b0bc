/*
 * Shows one contact's details and offers call, SMS, chat, copy-number, full-screen avatar, forward
 * and save-to-local actions. The contact comes either from the group directory (src_type 2) or
 * from the personal contacts. onCreate copies the intent extras into fields before initViews looks
 * the contact up. initViews fills the views and the shared phone, displayName and photo fields
 * that later actions read. The share menu and full-screen photo are overlays added to the
 * layContain container; closing one removes it and nulls its field, so the next showing inflates a
 * fresh view.
 */
package com.melbevex.ipioffice.activity;

import statusbar.StatusBarUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.model.Company;
import com.melbevex.ipioffice.model.Contact;
import com.melbevex.ipioffice.model.Email;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.Phone;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.receiver.PhoneCallReceiver;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.SmsThreadUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 电话详情页
 */
public class PhoneDetailActivity extends BaseActivity implements View.OnClickListener {

    private Context context = this;
    private MainApplication app;

    private ViewGroup container;
    private View fullScreenView;
    private RoundedImageView photoView;
    private TextView avatarNameView;
    private TextView emailView;
    private View shareView;
    private TextView positionView;
    private TextView deptView;
    /**
     * Null when the contact has no avatar; onClick then shows a toast for iv_photo instead of
     * opening the full-screen view.
     */
    private Bitmap photo;

    private LoadingDialog progressDialog;

    /**
     * Filled only for personal contacts, in display order, so a mobile number found by initViews
     * comes first.
     */
    private String[] phoneNumbers;

    /**
     * initViews fills at most one of contact and grpContact, chosen by srcType; both stay null if
     * the lookup finds nothing.
     */
    private Contact contact;
    private GrpContact grpContact;

    private long rawContactId;
    private long deptId;
    /**
     * Value 2 selects the group directory; any other value, including the default 0, selects the
     * personal contacts.
     */
    private int srcType;
    /**
     * Compared with 3 in onClick to block chat.
     */
    private int accountStatus;
    private boolean partnerContact;
    /**
     * Number shown, copied, called, texted and shared; set in initViews from the first personal
     * phone or the group contact's phone.
     */
    private String phone;
    private String displayName;
    private DeptDao deptNameResolver;

    private boolean nexus;

    // <editor-fold defaultstate="collapsed" desc="onCreate">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 页面加载
        setContentView(R.layout.phone_detail);
        // Registered here and removed in onDestroy, so the stack holds this activity only while it
        // exists.
        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        // Must run before initViews, which reads app, deptNameResolver, srcType and rawContactId
        // set here.
        loadIntentData();
        initViews();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="loadIntentData">
    private void loadIntentData() {
        app = (MainApplication) getApplication();
        deptNameResolver = new DeptDao(context);
        Intent intent = getIntent();
        // A missing raw_contact_id gives 0, which the DAO lookups in initViews receive unchanged.
        rawContactId = intent.getLongExtra("raw_contact_id", 0);
        deptId = intent.getLongExtra("dept_id", 0);
        // A missing account_status defaults to 3, the value onClick treats as blocking chat.
        accountStatus = intent.getIntExtra("account_status", 3);
        partnerContact = intent.getBooleanExtra("is_partner_contact", false);
        srcType = intent.getIntExtra("src_type", 0);
        this.nexus = intent.getBooleanExtra("isNexus", true);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initViews">
    private void initViews() {
        container = (ViewGroup) findViewById(R.id.layContain);

        // 右边按钮
        RelativeLayout rl_right = (RelativeLayout) findViewById(R.id.rl_right);
        // 右边按钮监听器
        rl_right.setOnClickListener(this);
        // 右边按钮图片
        ImageView img_activity_right = (ImageView) findViewById(R.id.img_activity_right);
        img_activity_right.setImageResource(R.drawable.share_or_sava_selector);
        img_activity_right.setOnClickListener(this);
        // 左边按钮图片
        ImageView img_activity_left = (ImageView) findViewById(R.id.img_activity_left);
        img_activity_left.setImageResource(R.drawable.back_selector);
        img_activity_left.setOnClickListener(this);
        // 左边按钮
        RelativeLayout rl_left = (RelativeLayout) findViewById(R.id.rl_left);
        // 左边按钮监听器
        rl_left.setOnClickListener(this);
        // 页面标题
        TextView tv_activity_title = (TextView) findViewById(R.id.tv_activity_title);
        tv_activity_title.setText(getString(R.string.detail));

        RelativeLayout layout_msg = (RelativeLayout) findViewById(R.id.layout_msg);
        layout_msg.setOnClickListener(this);
        RelativeLayout layout_phone = (RelativeLayout) findViewById(R.id.layout_phone);
        layout_phone.setOnClickListener(this);
        RelativeLayout layout_sms = (RelativeLayout) findViewById(R.id.layout_sms);
        layout_sms.setOnClickListener(this);
        photoView = (RoundedImageView) findViewById(R.id.iv_photo);
        photoView.setOnClickListener(this);

        // 头像名称
        avatarNameView = (TextView) findViewById(R.id.tv_img_name);
        TextView nameView = (TextView) findViewById(R.id.tv_name);
        deptView = (TextView) findViewById(R.id.tv_dept);
        positionView = (TextView) findViewById(R.id.tv_position);
        TextView phoneView = (TextView) findViewById(R.id.tv_phone);
        emailView = (TextView) findViewById(R.id.tv_email);

        // Each branch also sets phone and displayName, which buildShareText, buildContact and the
        // call and SMS handlers depend on.
        if (srcType == 2) {
            // 如果来源是集团通讯录
            grpContact = app.getGrpContactDao().getContactById(rawContactId);
            if (grpContact != null) {
                // A null department name is stored as an empty string, so formatDeptName and the
                // dept view never see null.
                String deptName = deptNameResolver.getDeptName(grpContact.getDept_id());
                grpContact.setDeptName(deptName == null ? "" : deptName);
                phone = grpContact.getPhone();
                displayName = grpContact.getName();
                nameView.setText(displayName);
                // Avatar comes from the application's memory cache keyed by the contact id; on a
                // miss, initials from the name are shown on a background chosen from the phone
                // number.
                photo = app.getBitmapFromMemCache(grpContact.get_id());
                if (photo == null) {
                    avatarNameView.setBackgroundResource(AvatarUtil.getAvatarBackground(phone));
                    avatarNameView.setText(StringUtil.getShortName(displayName));
                    avatarNameView.setVisibility(View.VISIBLE);
                } else {
                    avatarNameView.setVisibility(View.GONE);
                    photoView.setImageBitmap(photo);
                }
                deptView.setText(formatDeptName(grpContact.getDeptName()));
                positionView.setText(grpContact.getPosition());
                phoneView.setText(phone);
                emailView.setText(grpContact.getEmail());
            }
        } else {
            // 如果来源是个人通讯录
            contact = app.getPerDao().getContactByRawId(rawContactId);

            if (contact != null) {
                displayName = contact.getDisplayName();
                List<Phone> phones = contact.getPhones();
                int phoneCount = phones.size();
                // 优先将手机号放到第一个位置显示
                for (int i = 0; i < phoneCount; i++) {
                    // Moves the first phone whose type name is "手机号码" to the front, e.g. [work,
                    // mobile, home] becomes [mobile, work, home]; breaking right after the move
                    // keeps the loop from walking the shifted list.
                    if ("手机号码".equals(phones.get(i).getTypeName())) {
                        Phone tempPhone = phones.get(i);
                        phones.remove(tempPhone);
                        phones.add(0, tempPhone);
                        break;
                    }
                }
                // Reads index 0 after the reordering, so a mobile number, if any, becomes the
                // shown phone.
                phone = phones.get(0).getNumber();
                nameView.setText(displayName);
                if (contact.getPhoto() != null) {
                    photo = AvatarUtil.toBitmap(contact.getPhoto());
                    photoView.setImageBitmap(photo);
                    avatarNameView.setVisibility(View.GONE);
                } else {
                    avatarNameView.setBackgroundResource(AvatarUtil.getAvatarBackground(phone));
                    avatarNameView.setText(StringUtil.getShortName(displayName));
                    avatarNameView.setVisibility(View.VISIBLE);
                }

                deptView.setText("");
                positionView.setText("");
                phoneView.setText(phone);
                // With no emails the view keeps its layout text; buildContact and buildShareText
                // later read that text.
                if (contact.getEmails().size() > 0) {
                    emailView.setText(contact.getEmails().get(0).getAddres());
                }
                // Copied after the reordering above, so the array follows the same order as the
                // displayed list.
                phoneNumbers = new String[contact.getPhones().size()];
                for (int i = 0; i < contact.getPhones().size(); i++) {
                    phoneNumbers[i] = contact.getPhones().get(i).getNumber();
                }
            }
        }

        // Long-pressing the number copies the phone field to the clipboard and confirms with a
        // toast.
        phoneView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(phone);
                Toast.makeText(PhoneDetailActivity.this, "内容已复制", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long-click event unconsumed.
                return false;
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="buildContact">
    private Contact buildContact() {
        // Assembles a Contact from the shown data for saving to the personal contacts. Phone rows
        // are added only for group contacts that have extension data; a personal contact yields an
        // empty phone list.
        Contact result = new Contact();
        // The photo is copied only when the avatar view holds a drawable, taken from whichever of
        // grpContact or contact is set.
        if (photoView.getDrawable() != null) {
            result.setPhoto(grpContact == null ? contact.getPhoto() : grpContact.getPhoto());
        }

        result.setDisplayName(displayName);

        List<Phone> phones = new ArrayList<Phone>();
        // Each non-empty number becomes one row, in the order mobile, short, office, home, with
        // the matching Android phone type.
        if (grpContact != null && grpContact.getContactExt() != null) {
            if (StringUtil.isNotEmpty(phone)) {
                Phone mobile = new Phone();
                mobile.setType(CommonDataKinds.Phone.TYPE_MOBILE);
                mobile.setNumber(phone);
                phones.add(mobile);
            }
            String shortPhone = grpContact.getContactExt().getShortNum();
            if (StringUtil.isNotEmpty(shortPhone)) {
                Phone shortNumber = new Phone();
                shortNumber.setType(CommonDataKinds.Phone.TYPE_OTHER);
                shortNumber.setNumber(shortPhone);
                phones.add(shortNumber);
            }
            String officePhone = grpContact.getContactExt().getOfficePhone();
            if (StringUtil.isNotEmpty(officePhone)) {
                Phone office = new Phone();
                office.setType(CommonDataKinds.Phone.TYPE_WORK);
                office.setNumber(officePhone);
                phones.add(office);
            }
            String homePhone = grpContact.getContactExt().getHomePhone();
            if (StringUtil.isNotEmpty(homePhone)) {
                Phone home = new Phone();
                home.setType(CommonDataKinds.Phone.TYPE_HOME);
                home.setNumber(homePhone);
                phones.add(home);
            }
        }
        result.setPhones(phones);

        Company company = new Company();
        company.setType(DefaultResources.levelHigh);
        // The company title is the trimmed department name for group contacts and empty for
        // personal ones.
        company.setTitle(grpContact == null ? "" : formatDeptName(grpContact.getDeptName()).toString());
        ArrayList<Company> companies = new ArrayList<Company>();
        companies.add(company);
        result.setCompanies(companies);
        List<Email> emails = new ArrayList<Email>();
        Email email = new Email();
        // Exactly one Email is always added, holding the email view's text even when that text is
        // empty.
        email.setAddres(emailView.getText().toString());
        emails.add(email);
        result.setEmails(emails);

        return result;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="formatDeptName">
    private CharSequence formatDeptName(String deptName) {
        // Keeps the department path up to its third dot. For "A.B.C.D" the temp string is
        // "A-B-C.D", the dot is at 5, and the result is "A.B.C". Names with fewer than three dots
        // return whole; null or empty returns "".
        CharSequence result = deptName;
        if (StringUtil.isEmpty(deptName)) {
            result = "";
        } else {
            // Replacing a dot by a dash keeps the length, so an index found in the temp string is
            // valid on the original name.
            String tempDeptName = deptName.replaceFirst("\\.", "-").replaceFirst("\\.", "-");
            int index = tempDeptName.indexOf(".");
            if (index != -1) {
                result = deptName.subSequence(0, index);
            }
        }
        return result;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="showFullScreenPhoto">
    private void showFullScreenPhoto() {
        // The view is built only when none exists. Each close path nulls fullScreenView, so every
        // opening inflates and sizes it again.
        if (fullScreenView == null) {
            int screenWidth = DensityUtil.getScreenWidth(context);
            int screenHeight = DensityUtil.getScreenHeight(context);
            fullScreenView = LayoutInflater.from(context).inflate(R.layout.img_full_screen, null);
            ImageView fullScreen = (ImageView) fullScreenView.findViewById(R.id.iv_full_screen);
            RelativeLayout layout = (RelativeLayout) fullScreenView.findViewById(R.id.rl_layout);
            // The outer layout is forced to the full screen size, so a tap anywhere outside the
            // image reaches rl_layout.
            RelativeLayout.LayoutParams layoutPara = new RelativeLayout.LayoutParams(screenWidth, screenHeight);

            // Only a real bitmap gets aspect-fit sizing; without one the image view keeps the
            // layout's own params.
            if (photo != null) {
                int width = photo.getWidth();
                int height = photo.getHeight();
                RelativeLayout.LayoutParams parames;
                // Example: on a 1080x1920 screen, a 540x540 photo gives 1080*540 <= 1920*540, so
                // the width fills, and the height is 1080*540/540 = 1080. Comparing the products
                // avoids the rounding of integer division.
                if ((long) screenWidth * height <= (long) screenHeight * width) {
                    parames = new RelativeLayout.LayoutParams(screenWidth, screenWidth * height / width);
                } else {
                    parames = new RelativeLayout.LayoutParams(screenHeight * width / height, screenHeight);
                }
                parames.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                fullScreen.setLayoutParams(parames);
            }
            fullScreen.setImageBitmap(photo);
            fullScreen.setOnClickListener(this);
            layout.setLayoutParams(layoutPara);
            layout.setOnClickListener(this);
        }
        // The overlay is added on top of the page content; onClick or the back key removes it.
        container.addView(fullScreenView);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="showShareMenu">
    private void showShareMenu() {
        // Inflates the menu with forward (tv_top), save-to-contacts (tv_center) and cancel
        // entries, each handled by onClick.
        if (shareView == null) {
            shareView = LayoutInflater.from(context).inflate(R.layout.view_share_or_save, null);
            TextView cancelButton = (TextView) shareView.findViewById(R.id.tv_cancel);
            cancelButton.setOnClickListener(this);
            TextView transpond = (TextView) shareView.findViewById(R.id.tv_top);
            transpond.setText(getResources().getString(R.string.transpond));
            transpond.setOnClickListener(this);
            TextView saveToTxl = (TextView) shareView.findViewById(R.id.tv_center);
            saveToTxl.setText(getResources().getString(R.string.save_to_txl));
            saveToTxl.setOnClickListener(this);
            // A tap on the gray backdrop closes the menu like cancel does.
            shareView.findViewById(R.id.view_gray).setOnClickListener(this);
        }
        container.addView(shareView);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="buildShareText">
    private String buildShareText() {
        // Builds the forwarded card as "label：value" lines. For name Li, no company, phone 100 and
        // no email it yields "姓名：Li\n手机号码：100\n".
        StringBuffer result = new StringBuffer();
        result.append("姓名：").append(displayName).append("\n");
        // The company line comes from the "entName" entry of the private "config" preferences and
        // is left out when empty.
        String entName = getSharedPreferences("config", MODE_PRIVATE).getString("entName", "");
        if (StringUtil.isNotEmpty(entName)) {
            result.append("公司：").append(entName).append("\n");
        }

        // Department and position come from the views, which initViews leaves empty for personal
        // contacts, so only group contacts can add them.
        if (srcType == 2) {
            if (StringUtil.isNotEmpty(deptView.getText().toString())) {
                result.append("部门：").append(deptView.getText().toString()).append("\n");
            }
            if (StringUtil.isNotEmpty(positionView.getText().toString())) {
                result.append("职位：").append(positionView.getText().toString()).append("\n");
            }
        }

        result.append("手机号码：").append(phone).append("\n");
        if (StringUtil.isNotEmpty(emailView.getText().toString())) {
            result.append("邮箱：").append(emailView.getText().toString()).append("\n");
        }
        return result.toString();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onActivityResult">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 104 is started from the tv_top case when AppConfig.safetyEnabled is set; only
        // result 105 continues to the forward screen.
        if (requestCode == 104 && resultCode == 105) {
            Intent shareIntent = new Intent(this, ChooseContactActivity.class);
            shareIntent.putExtra("choose_type", 3);
            shareIntent.putExtra("msg_type", 1);
            shareIntent.putExtra(DefaultResources.SHARE_SMS_KEY, true);
            // This path sends "name phone" as the content, not the multi-line text from
            // buildShareText.
            shareIntent.putExtra("msg_content", displayName + " " + phone);
            startActivity(shareIntent);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onClick">
    @Override
    public void onClick(View v) {
        // One listener serves the header buttons, the action rows, the avatar and the views inside
        // both overlays.
        switch (v.getId()) {
            case R.id.rl_left:
            case R.id.img_activity_left:
                // 返回
                finish();
                break;
            case R.id.img_activity_right:
            case R.id.rl_right:
                showShareMenu();
                break;
            case R.id.view_gray:
            case R.id.tv_cancel:
                // Nulling the field makes the next showShareMenu inflate a fresh menu.
                container.removeView(shareView);
                shareView = null;
                break;
            case R.id.iv_full_screen:
            case R.id.rl_layout:
                container.removeView(fullScreenView);
                fullScreenView = null;
                break;
            case R.id.iv_photo:
                if (photo == null) {
                    Toast.makeText(context, "暂无头像", Toast.LENGTH_SHORT).show();
                } else {
                    showFullScreenPhoto();
                }
                break;
            case R.id.tv_center:
                //保存为手机联系人
                Contact temp = buildContact();
                // A group contact whose phone is "无权限" is refused; the break skips the removeView
                // below, so the menu stays open.
                if (grpContact != null && "无权限".equals(grpContact.getPhone())) {
                    Toast.makeText(context, "无权限，不能存到本地！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Nothing is saved without a display name, yet the menu is still closed
                // afterwards.
                if (StringUtil.isNotEmpty(temp.getDisplayName())) {
                    progressDialog = new LoadingDialog(context, "处理中...", false);
                    progressDialog.show();
                    // The save runs on the UI thread; the loading dialog is shown and dismissed
                    // around it, and an id above 0 counts as success.
                    long insertedId = app.getPerDao().save(temp, false);
                    if (insertedId > 0) {
                        DialogUtil.showToast(context, "保存联系人到本地成功！");
                        temp.set_id(insertedId);
                        // Broadcasts a refresh action after a successful insert.
                        sendBroadcast(new Intent("com.melbevex.ipioffice.action_action_flush_personcontact"));
                        progressDialog.dismiss();
                    } else {
                        DialogUtil.showToast(context, "保存联系人到本地失败！");
                        progressDialog.dismiss();
                    }
                }
                container.removeView(shareView);
                shareView = null;
                break;
            case R.id.tv_top:
                // Group contacts are checked by their phone field, personal ones by the first
                // phone after reordering; either way a refusal leaves the menu open.
                if (srcType == 2) {
                    if ("无权限".equals(grpContact.getPhone())) {
                        Toast.makeText(context, "无权限，不能转发名片！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    if ("无权限".equals(contact.getPhones().get(0).getNumber())) {
                        Toast.makeText(context, "无权限，不能转发名片！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // With the safety option on, forwarding first goes through NexusActivity and
                // resumes in onActivityResult; otherwise the contact chooser opens directly with
                // the full card text.
                if (AppConfig.safetyEnabled) {
                    Intent gestureIntent = new Intent(this, NexusActivity.class);
                    gestureIntent.putExtra("safety_sign", 104);
                    startActivityForResult(gestureIntent, 104);
                } else {
                    Intent shareIntent = new Intent(this, ChooseContactActivity.class);
                    shareIntent.putExtra("choose_type", 3);
                    shareIntent.putExtra("msg_type", 1);
                    shareIntent.putExtra(DefaultResources.SHARE_SMS_KEY, true);
                    shareIntent.putExtra("msg_content", buildShareText());
                    startActivity(shareIntent);
                }
                container.removeView(shareView);
                shareView = null;
                break;
            case R.id.layout_msg:
                // Each refusal returns early, so the chat screen opens only after all three checks
                // pass.
                if (partnerContact) {
                    Toast.makeText(context, "关联企业联系人不能发送消息", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Compares the shown id with the application's static contactId to block a chat
                // with oneself.
                if (rawContactId == MainApplication.contactId) {
                    Toast.makeText(context, "暂不支持向自己发送消息", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 未开户的联系人，禁止发起会话
                if (accountStatus == 3) {
                    // Because 3 is also the default in loadIntentData, a caller that omits
                    // account_status lands here too.
                    Toast.makeText(context, "不能给未开户的联系人发消息", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The chat screen receives a one-element selection holding this contact's raw id.
                List<SelectedContact> selectedContacts = new ArrayList<SelectedContact>();
                SelectedContact selected = new SelectedContact();
                selected.selected_contact_id = rawContactId;
                selectedContacts.add(selected);

                Intent intent = new Intent(context, MsgChatActivity.class);
                intent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, (ArrayList<? extends Parcelable>) selectedContacts);
                startActivity(intent);
                break;
            case R.id.layout_phone:
                // For group contacts, the contact and department ids are stored in
                // PhoneCallReceiver's static fields before dialing; personal contacts leave those
                // fields unchanged.
                if (srcType == 2) {
                    // 设置最近通讯录
                    PhoneCallReceiver.pendingContactId = grpContact.get_id();
                    PhoneCallReceiver.pendingDeptId = grpContact.getDept_id();
                }

                // Dials whatever the phone field holds, whichever branch filled it.
                CallUtil.call(context, phone);
                break;
            case R.id.layout_sms:
                try {
                    Intent smsIntent = new Intent(this, SmsActivity.class);
                    // An IllegalArgumentException from the thread lookup, or from starting the SMS
                    // screen, is turned into a toast about the SMS permission.
                    long thread_id = SmsThreadUtil.getThreadId(context, phone);
                    smsIntent.putExtra("thread_id", thread_id);
                    smsIntent.putExtra("address", phone);
                    smsIntent.putExtra("person", displayName);
                    startActivity(smsIntent);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onDestroy">
    @Override
    protected void onDestroy() {
        // Pairs with the addActivity call in onCreate.
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onKeyDown">
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the share menu first, then the full-screen photo, consuming the key;
            // with neither shown it falls through to the default handling.
            if (shareView != null && container.indexOfChild(shareView) != -1) {
                container.removeView(shareView);
                shareView = null;
                return true;
            } else if (fullScreenView != null && container.indexOfChild(fullScreenView) != -1) {
                container.removeView(fullScreenView);
                fullScreenView = null;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onResume">
    @Override
    protected void onResume() {
        super.onResume();
        // Marks this activity as the stack's current context each time it comes to the front.
        ActivityStack.getInstance().setCurrentContext(this);
    }
    // </editor-fold>
}

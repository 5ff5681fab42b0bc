/*
 * Lets the user pick a conversation to receive shared or forwarded content, then opens the chat
 * screen carrying that content. initData reads the payload from the launching intent. The payload
 * is either a forwarded item keyed by sendType or one or several shared URIs. initData also loads
 * recent conversations into the list adapter before initViews wires up the views. Picking a recent
 * row or a search result stores the target name and uid, builds chatIntent with the same payload
 * and shows a confirmation dialog; confirming starts the chat and closes this screen. Starting a
 * new chat instead hands the payload to a contact chooser, and a result of 200 from it finishes
 * this activity.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import statusbar.StatusBarUtil;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.AvatarBinder;
import com.melbevex.ipioffice.adapter.MsgAdapter;
import com.melbevex.ipioffice.backup.MsgSearchView;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.MsgSearch;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.RecipientUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.NineGridImageView;

import java.util.ArrayList;
import java.util.List;

public class SystemShareActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, MsgSearchView.OnSearchItemClickListener {

    private final String TAG = SystemShareActivity.class.getName();
    /**
     * Points at the activity itself and is used as the Context for the DAO, the adapter, the
     * dialog and every outgoing intent.
     */
    private Context context = this;

    /**
     * True when launched with a forward payload. It decides which group of fields below gets
     * filled: sendType, content, imgPath and fileInfo for a forward, or isOneFile, shareUri and
     * shareUris for a share. Only one group is set per launch and the other stays at its default.
     */
    private boolean isTranspond;
    /**
     * Mapping used every time the payload is read or copied: 2 or 12 carries imgPath, 0 carries
     * content, and any other value carries fileInfo.
     */
    private int sendType;
    private String content;
    private String imgPath;
    private FileSendInfo fileInfo;
    private boolean isOneFile;
    private Uri shareUri;
    private ArrayList<Uri> shareUris;

    private ViewGroup mainLayout;
    private MsgSearchView searchPopup;
    private List<Recent> recentList;
    private MsgDao chatDao;
    private MainApplication app;
    private MsgAdapter msgAdapter;

    /**
     * dialog, chatIntent, leaveMsgEdit, targetName and selectedUid are set when a row or search
     * result is picked, and read later by the dialog buttons in onClick. The sure button therefore
     * depends on a pick having happened first.
     */
    private Dialog dialog;
    private Intent chatIntent;
    private EditText leaveMsgEdit;
    private String targetName;
    private int selectedUid;

    // -----------------NineGridImageView---------------------
    private List<Long> selectedIds;
    /**
     * Contact ids parsed from the chosen conversation's recipients. They feed the avatar grid and
     * are rebuilt each time a non-group conversation's dialog opens.
     */
    private AvatarBinder<Long> nineGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_share);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        // initData must run before initViews, because initViews gives the ListView the msgAdapter
        // that initData creates.
        initData();
        initViews();
    }

    private void initViews() {
        mainLayout = (ViewGroup) findViewById(R.id.main_layout);
        // back
        RelativeLayout left = (RelativeLayout) findViewById(R.id.rl_left);
        left.setOnClickListener(this);
        ImageView leftImg = (ImageView) findViewById(R.id.img_activity_left);
        leftImg.setImageResource(R.drawable.back_selector);
        leftImg.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_activity_title);
        title.setText("发送给");

        // search
        RelativeLayout rlSearch = (RelativeLayout) findViewById(R.id.rl_search);
        rlSearch.setOnClickListener(this);

        // create new chat
        RelativeLayout rlNewChat = (RelativeLayout) findViewById(R.id.rl_create_new_chat);
        rlNewChat.setOnClickListener(this);

        // 显示最近联系人
        ListView recentListView = (ListView) findViewById(R.id.lv_recent);
        recentListView.setAdapter(msgAdapter);
        recentListView.setOnItemClickListener(this);
    }

    private void initData() {
        app = (MainApplication) getApplication();
        Intent intent = getIntent();
        // Missing extras fall back to defaults: no isTranspond means a share, no sendType means 0
        // (text content), and no isOneFile means a single URI.
        isTranspond = intent.getBooleanExtra("isTranspond", false);
        if (isTranspond) {
            sendType = intent.getIntExtra("sendType", 0);
            if (sendType == 2 || sendType == 12) {
                imgPath = intent.getStringExtra("imgPath");
            } else if (sendType == 0) {
                content = intent.getStringExtra("content");
            } else {
                fileInfo = (FileSendInfo) intent.getSerializableExtra("fileInfo");
            }
        } else {
            isOneFile = intent.getBooleanExtra("isOneFile", true);
            if (isOneFile) {
                shareUri = intent.getParcelableExtra("shareUri");
            } else {
                shareUris = intent.getParcelableArrayListExtra("shareUris");
            }
        }

        // 最近联系人记录
        chatDao = new MsgDao(context);
        // Recent conversations for the contact id held statically in MainApplication. This one
        // list backs the adapter, the position lookup in onItemClick and the search popup.
        recentList = chatDao.getRecentList(MainApplication.contactId);
        msgAdapter = new MsgAdapter(context, recentList, chatDao);
    }

    @Override
    public void onSearchItemClick(MsgSearch msg) {
        // Builds the same chat intent as onItemClick, but from a search result rather than a list
        // row.
        targetName = msg.name;
        selectedUid = msg.uid;

        chatIntent = new Intent(context, MsgChatActivity.class);
        chatIntent.putExtra("uid", msg.uid);
        chatIntent.putExtra("read", msg.read);
        chatIntent.putExtra("isStick", msg.isStick);
        chatIntent.putExtra("isDisturbing", msg.isDisturbing);

        if (isTranspond) {
            chatIntent.putExtra("isTranspond", true);
            chatIntent.putExtra("sendType", sendType);
            if (sendType == 2 || sendType == 12) {
                chatIntent.putExtra("imgPath", imgPath);
            } else if (sendType == 0) {
                chatIntent.putExtra("content", content);
            } else {
                chatIntent.putExtra("fileInfo", fileInfo);
            }
        } else {
            chatIntent.putExtra("isOneFile", isOneFile);
            if (isOneFile) {
                chatIntent.putExtra("shareUri", shareUri);
            } else {
                chatIntent.putParcelableArrayListExtra("shareUris", shareUris);
            }
        }
        // The chat is not started here; only the dialog's sure button starts it.
        showShareDialog();
    }

    private void showShareDialog() {
        dialog = new Dialog(context, R.style.DelDialog);
        dialog.setContentView(R.layout.dialog_share);
        leaveMsgEdit = (EditText) dialog.findViewById(R.id.et_send_leave_msg);
        TextView surebtn = (TextView) dialog.findViewById(R.id.tv_sure);
        surebtn.setOnClickListener(this);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.tv_cancel);
        cancelBtn.setOnClickListener(this);
        ImageView icon = (ImageView) dialog.findViewById(R.id.iv_icon);
        NineGridImageView gridImg = (NineGridImageView) dialog.findViewById(R.id.img_nine);
        TextView name = (TextView) dialog.findViewById(R.id.tv_name);
        name.setText(targetName);

        // This local DAO shadows the chatDao field.
        MsgDao chatDao = new MsgDao(this);
        TranObject tranObject = chatDao.getTranObject(selectedUid);
        String conversationId = tranObject.getConversationId();
        // A value of 1 shows a single group icon chosen from the conversation id. That id must
        // parse as a long, or Long.valueOf throws. Any other value shows a grid of member avatars
        // instead.
        if (tranObject.getIsNetGroup() == 1) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(AvatarUtil.getGroupIcon(Long.valueOf(conversationId)));
        } else {
            selectedIds = new ArrayList<>();
            nineGridAdapter = new AvatarBinder<Long>() {

                @Override
                public void bindView(Context context, View imageView, Long obj, int position) {
                    TextView view = (TextView) imageView;
                    // Uses a cached bitmap, shown as a round background, when there is one.
                    // Otherwise it shows the contact's short name on a coloured background chosen
                    // from the phone number. An id with no contact record gets blank text.
                    Bitmap bitmap = app.getBitmapFromMemCache(obj);

                    if (bitmap == null) {
                        GrpContact grpContact = app.getGrpContactDao().getContactById(obj);
                        if (grpContact == null) {
                            view.setText("");
                            return;
                        }
                        String phone = grpContact.getPhone();
                        view.setText(StringUtil.getShortName(grpContact.getName()));
                        view.setGravity(Gravity.CENTER);
                        // Only grid cells at positions 0 to 4 get a 4dp top padding.
                        if (position <= 4) {
                            view.setPadding(0, DensityUtil.dpToPx(context, 4), 0, 0);
                        }
                        view.setTextColor(context.getResources().getColor(R.color.white));
                        view.setBackgroundResource(AvatarUtil.getAvatarBackground(phone));
                        view.setTextSize(9);
                    } else {
                        view.setBackgroundDrawable(new BitmapDrawable(AvatarUtil.toRoundBitmap(bitmap)));
                        view.setText("");
                    }
                }
            };

            // recipient ids of the form "<prefix>_<contactId>"
            String[] idList = RecipientUtil.normalizeIds(tranObject.getRecipientIds());
            int len = idList.length;
            for (int i = 0; i < len; i++) {
                if (idList[i].contains("_")) {
                    selectedIds.add(Long.parseLong(idList[i].split("_")[1]));
                }
            }
            gridImg.setVisibility(View.VISIBLE);
            gridImg.setAdapter(nineGridAdapter);
            gridImg.setImagesData(selectedIds);
        }

        // Each pick builds and shows a new Dialog, which replaces the one held in the field.
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes recentList directly. This matches the adapter's rows because the
        // adapter wraps the same list and no header views are added.
        Recent msg = recentList.get(position);
        targetName = msg.getName();
        selectedUid = msg.getUid();

        chatIntent = new Intent(context, MsgChatActivity.class);
        chatIntent.putExtra("uid", msg.getUid());
        chatIntent.putExtra("read", msg.getRead());
        chatIntent.putExtra("isStick", msg.isStick());
        chatIntent.putExtra("isDisturbing", msg.isDisturbing());

        if (isTranspond) {
            chatIntent.putExtra("isTranspond", true);
            chatIntent.putExtra("sendType", sendType);
            if (sendType == 2 || sendType == 12) {
                chatIntent.putExtra("imgPath", imgPath);
            } else if (sendType == 0) {
                chatIntent.putExtra("content", content);
            } else {
                chatIntent.putExtra("fileInfo", fileInfo);
            }
        } else {
            chatIntent.putExtra("isOneFile", isOneFile);
            if (isOneFile) {
                chatIntent.putExtra("shareUri", shareUri);
            } else {
                chatIntent.putParcelableArrayListExtra("shareUris", shareUris);
            }
        }
        showShareDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1, the contact chooser, returning result code 200 closes this screen. Any
        // other result leaves it open so another target can be picked.
        if (requestCode == 1 && resultCode == 200) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
            case R.id.img_activity_left:
                finish();
                break;
            case R.id.rl_search:
                // search
                searchPopup = new MsgSearchView(context, recentList);
                searchPopup.setOnSearchItemClickListener(this);
                searchPopup.createView(mainLayout);
                break;
            case R.id.rl_create_new_chat:
                // When safetyEnabled is set, NexusActivity is opened with safety_sign 106 instead,
                // without the payload. The return skips the chooser entirely.
                if (AppConfig.safetyEnabled) {
                    Intent intent = new Intent(this, NexusActivity.class);
                    intent.putExtra("safety_sign", 106);
                    startActivity(intent);
                    return;
                }
                Intent msgIntent = new Intent(this, ChooseContactActivity.class);
                // Chooser extras come first, then the payload is copied with the same sendType and
                // isOneFile mapping used for the chat intent.
                msgIntent.putExtra("choose_type", 2);
                msgIntent.putExtra(DefaultResources.CHOOSE_EXTRA_KEY, false);
                msgIntent.putExtra("msg_type", 2);
                msgIntent.putExtra("isMsgChoose", true);
                if (isTranspond) {
                    msgIntent.putExtra("isTranspond", true);
                    msgIntent.putExtra("sendType", sendType);
                    if (sendType == 2 || sendType == 12) {
                        msgIntent.putExtra("imgPath", imgPath);
                    } else if (sendType == 0) {
                        msgIntent.putExtra("content", content);
                    } else {
                        msgIntent.putExtra("fileInfo", fileInfo);
                    }
                } else {
                    msgIntent.putExtra("isOneFile", isOneFile);
                    if (isOneFile) {
                        msgIntent.putExtra("shareUri", shareUri);
                    } else {
                        msgIntent.putParcelableArrayListExtra("shareUris", shareUris);
                    }
                }
                startActivityForResult(msgIntent, 1);
                break;
            case R.id.tv_sure:
                // ActivityStack's finishAll runs before the chat is started. onCreate never adds
                // this activity to the stack, so finish() below closes it separately.
                ActivityStack.getInstance().finishAll();
                // leaveMsg is attached only when the text box is non-empty, so the chat screen
                // gets no extra for a blank message.
                if (StringUtil.isNotEmpty(leaveMsgEdit.getText().toString())) {
                    chatIntent.putExtra("leaveMsg", leaveMsgEdit.getText().toString());
                }
                startActivity(chatIntent);
                dialog.dismiss();
                finish();
                break;
            case R.id.tv_cancel:
                // The null check covers taps after the dialog is gone. Clearing the field is
                // harmless because the next pick builds a new dialog anyway.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                break;
        }
    }

}

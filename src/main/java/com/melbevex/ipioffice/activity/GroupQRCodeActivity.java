/*
 * Shows a group's QR-code card: a Gson JSON of a GroupQRCodeContent built from intent extras and
 * the app's enterprise id, drawn as a square bitmap, along with the group name and either one
 * group icon or a nine-grid of member avatars. initData must run before initViews, because the
 * views read isNetGroup, netGroupId, memberAdapter, recipientIds and qrBitmap, all of which
 * initData fills. The bitmap is recycled in onDestroy.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import statusbar.StatusBarUtil;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.AvatarBinder;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.GroupQRCodeContent;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.QrCodeUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.NineGridImageView;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupQRCodeActivity extends Activity implements View.OnClickListener {
	private Context context = this;
	private MainApplication app;
	private boolean isNetGroup;
	private int qrSize;
	private long netGroupId;
	private String groupName;
	private String qrContent;
	private List<Long> recipientIds;
	private Bitmap qrBitmap;

	private ImageView qrCodeView;
	private AvatarBinder<Long> memberAdapter;

	/**
	 * 初始化控件
	 */
	private void initViews() {
		findViewById(R.id.rl_left).setOnClickListener(this);
		ImageView llback = (ImageView) findViewById(R.id.img_activity_left);
		llback.setImageResource(R.drawable.back_selector);
		llback.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("组二维码名片");

		if (isNetGroup) {
			RoundedImageView roundedImageView = (RoundedImageView) findViewById(R.id.iv_icon);
			roundedImageView.setVisibility(View.VISIBLE);
			roundedImageView.setImageResource(AvatarUtil.getGroupIcon(netGroupId));
		} else {
			NineGridImageView nineGirdView = (NineGridImageView) findViewById(R.id.img_nine);
			nineGirdView.setVisibility(View.VISIBLE);
			nineGirdView.setAdapter(memberAdapter);
			nineGirdView.setImagesData(recipientIds);
		}
		qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
		qrCodeView.setImageBitmap(qrBitmap);
		((TextView) findViewById(R.id.tv_name)).setText(groupName);
	}

	/**
	 * 根据接收的接收人初始化二维码和相关对象
	 */
	private void initData() {
		app = (MainApplication) getApplication();
		// 二维码宽度
		qrSize = DensityUtil.dpToPx(context, 160);
		Intent intent = getIntent();

		// Picks between the two branches below. A network group needs a numeric conversationId,
		// while any other group needs the "recipientIds" array.
		isNetGroup = intent.getBooleanExtra("isNetGroup", false);
		String conversationId = intent.getStringExtra("conversationId");
		groupName = intent.getStringExtra("groupName");
		GroupQRCodeContent content = new GroupQRCodeContent();
		// The app's enterprise id is narrowed to int before it goes into the QR content.
		content.setEntId((int) app.getEntId());
		content.setConversationId(conversationId);
		if (isNetGroup) {
			// conversationId must parse as a long here, otherwise Long.parseLong throws and
			// creation fails.
			netGroupId = Long.parseLong(conversationId);
			content.setIsNetGroup(1);
		} else {
			recipientIds = new ArrayList<Long>();
			// Binds each member id to a TextView. A cached bitmap becomes a round background with
			// no text. Without one, the contact's short name is shown in white on a background
			// chosen from the phone number, and an unknown id shows empty text.
			memberAdapter = new AvatarBinder<Long>() {

				@Override
				public void bindView(Context context, View view, Long data, int position) {
					TextView nickNameView = (TextView) view;
					Bitmap avatar = app.getBitmapFromMemCache(data);
					// 当没有图片的时候，显示姓名的首字
					if (avatar == null) {
						GrpContact groupContact = app.getGrpContactDao().getContactById(data);
						if (groupContact == null) {
							nickNameView.setText("");
							return;
						}
						String phoneNumber = groupContact.getPhone();
						String firstIndex = StringUtil.getShortName(groupContact.getName());
						nickNameView.setText(firstIndex);
						nickNameView.setGravity(Gravity.CENTER);
						// Positions 0 to 4 get an extra 4 dp of top padding.
						if (position <= 4) {
							nickNameView.setPadding(0, DensityUtil.dpToPx(context, 4), 0, 0);
						}
						nickNameView.setTextColor(context.getResources().getColor(R.color.white));
						nickNameView.setBackgroundResource(AvatarUtil.getAvatarBackground(phoneNumber));
						nickNameView.setTextSize(9);
					} else {
						nickNameView.setBackgroundDrawable(new BitmapDrawable(AvatarUtil.toRoundBitmap(avatar)));
						nickNameView.setText("");
					}
				}
			};
			// Entries without an underscore are skipped. For the rest, the second piece of the
			// split on "_" is parsed as a long: for example, "5_42" gives 42 and "5_42_7" also
			// gives 42.
			String[] selectedRecipientIds = (String[]) intent.getSerializableExtra("recipientIds");
			for (int i = 0; i < selectedRecipientIds.length; i++) {
				if (selectedRecipientIds[i].contains("_")) {
					recipientIds.add(Long.parseLong(selectedRecipientIds[i].split("_")[1]));
				}
			}
			int nameType = intent.getIntExtra("nameType", 1);
			content.setIsNetGroup(0);
			content.setNameType(nameType);
		}
		// 生成二维码的内容
		Gson gson = new Gson();
		// The JSON text is the QR payload, drawn at qrSize by qrSize pixels.
		qrContent = gson.toJson(content);

		// 二维码
		qrBitmap = QrCodeUtil.createQrCode(qrContent, qrSize, qrSize);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_left:
		case R.id.img_activity_left:
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_qrcode);

		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		initData();// 初始化需要的相关数据
		initViews();// 初始化控件
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ActivityStack.getInstance().removeActivity(this);

		// Frees the bitmap's pixels once the screen is destroyed. It is recycled after
		// super.onDestroy, when nothing will draw it again.
		qrBitmap.recycle();
		qrBitmap = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
	}

}

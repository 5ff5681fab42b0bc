/*
 * Shows the device's images in a grid, lets the user pick up to nine, and returns them to the
 * caller with result code 200, a "data" list and an "isArtworkMaster" flag. initData must run
 * before initViews, because the adapter, the button labels and whether the original-image row is
 * shown all depend on pictures and inType. Each grid tap flips an item's isSelected flag, updates
 * that cell and the shared selectedPictures list, then updateButtons rewrites the send button.
 * With in_type 1, an empty placeholder at index 0 opens ChatPhotoPreviewActivity, and a result
 * code 4 from that screen is passed straight back to the caller.
 */
package com.melbevex.ipioffice.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import statusbar.StatusBarUtil;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.PictureForSendAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class SelectPictureActivity extends BaseActivity implements
		View.OnClickListener {
	private GridView gridView;
	private CheckBox checkBox;
	private Button sendButton;
	private int inType;
	/**
	 * Pictures chosen before this screen opened; they count toward the nine-picture limit only
	 * when inType is 1.
	 */
	private int count;// 已选择图片数量
	private ArrayList<FileInfoForSend> selectedPictures;
	private List<FileInfoForSend> pictures;
	private PictureForSendAdapter adapter;
	/**
	 * Mirrors checkBox and changes only through the rl_check row, which is hidden when inType is
	 * 1, so it stays false for that type.
	 */
	private boolean isArtworkMaster;//是否选择了原图
	private Context context=this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_picture);
		// 设置状态栏颜色一致
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

		initData();

		initViews();
	}

	private void initViews() {
		ImageView imgLeft = (ImageView) findViewById(R.id.img_activity_left);
		imgLeft.setImageResource(R.drawable.back_selector);
		imgLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_activity_title);
		tvTitle.setText(getString(R.string.file_send_picture));

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		RelativeLayout rl_check = (RelativeLayout) findViewById(R.id.rl_check);
		rl_check.setOnClickListener(this);
		checkBox=(CheckBox)findViewById(R.id.cb_pic);
		checkBox.setChecked(false);

		// in_type 1 uses the ensure label and hides the original-image row; every other type uses
		// the confirm label. Both labels start at a count of 0 and are rewritten by updateButtons
		// below.
		if (inType == 1) {
			sendButton.setText(getString(R.string.file_send_ensure, 0));
			rl_check.setVisibility(View.GONE);
		} else {
			sendButton.setText(getString(R.string.file_send_confirm, 0));
			rl_check.setVisibility(View.VISIBLE);
		}

		gridView = (GridView) findViewById(R.id.gv_picture);
		adapter = new PictureForSendAdapter(context, pictures,
				inType);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new PictureItemClickListener());
		// With both flags true, the adapter's image loader is paused while the grid is scrolled or
		// flung, and resumes when scrolling stops.
		gridView.setOnScrollListener(new PauseOnScrollListener(
				adapter.getImageLoader(), true, true));

		// Runs after the adapter exists, so pictures preselected in initData enable the button and
		// show their count as soon as the screen appears.
		updateButtons();
	}

	private void initData() {
		selectedPictures = new ArrayList<FileInfoForSend>();
		pictures = AppHelper.loadImageFiles(context);

		Intent intent = getIntent();
		// Missing extras default to 0, which means a non-preview type and no earlier selections.
		inType = intent.getIntExtra("in_type", 0 );
		count = intent.getIntExtra("count", 0);

		ArrayList<Integer> selectedList = intent.getIntegerArrayListExtra("selectedList");

		if (inType == 1 ) {
			// 第一项为预览入口
			pictures.add(0, new FileInfoForSend());

			if (selectedList != null && selectedList.size() > 0) {
				for (int i=0; i<selectedList.size(); i++) {
					// Each selectedList value is used as an index into pictures after the insert
					// and becomes that item's position; for example, value 3 marks pictures.get(3)
					// as selected.
					FileInfoForSend fileInfo = pictures.get(selectedList.get(i));
					fileInfo.position = selectedList.get(i);
					fileInfo.isSelected = true;
					selectedPictures.add(fileInfo);
				}
			}
		}
	}

	/**
	 * 更新按钮
	 */
	private void updateButtons() {
		// The button is enabled only while at least one picture is selected.
		if (selectedPictures.size() > 0) {
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}

		if (inType == 1 ) {
			sendButton.setText(getString(R.string.file_send_ensure, selectedPictures.size()));
		} else {
			sendButton.setText(getString(R.string.file_send_confirm, selectedPictures.size()));
		}
	}

	/**
	 * 返回选择的图片
	 */
	private void sendSelected() {
		//检测图片是否过大
		for (int i=0; i<selectedPictures.size(); i++) {
			// If any single picture has a fileSize above 15 * 1024 * 1024 = 15,728,640, the whole
			// send stops with a toast. Nothing is returned and the screen stays open.
			if (selectedPictures.get(i).fileSize>15*1024*1024) {
				Toast.makeText(context,"图片过大，请使用文件发送方式传输",Toast.LENGTH_SHORT).show();
				return;
			}

		}
		
		Intent intent = new Intent();
		intent.putExtra("data", selectedPictures);
		intent.putExtra("isArtworkMaster", isArtworkMaster);//是否选择了原图
		// The selection list and the original-image flag are returned together in one result
		// before the screen closes.
		setResult(200, intent);
		finish();
	}

	/**
	 * 跳转到预览界面
	 */
	private void openPreview() {
		Intent intent = new Intent(context, ChatPhotoPreviewActivity.class);
		intent.putExtra("type", 0);
		intent.putExtra("isFrom", "work");
		// Uses request code 2. onActivityResult does not check the request code and acts only on
		// result code 4.
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//从预览界面返回
		if (resultCode == 4) {
			// Forwards the preview's Intent unchanged with the same code 4, then closes, so the
			// caller receives the preview's result. Any other result code leaves this screen open.
			setResult( 4, data );
			finish();
		}
	}
	
	private class PictureItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Position 0 is the preview entry only when the placeholder was inserted, which
			// happens only for inType 1.
			if (position == 0 && inType == 1) {
				// 打开预览界面
				openPreview();
				return;
			}

			FileInfoForSend imageItem = (FileInfoForSend) parent.getAdapter().getItem(position);
			// Stores the tapped grid position on the item, and it travels with the item in the
			// returned list.
			imageItem.position = position;

			// 已选数量加上之前已选数量达到上限且未选中
			 if (inType == 1 && (selectedPictures.size() + count) >= 9
			 && !imageItem.isSelected) {
				showShortToast("一次最多只能选择9张图片!");
				return;
			} else if (selectedPictures.size() >= 9 && !imageItem.isSelected) {
				showShortToast("一次最多只能选择9张图片!");
				return;
			}

			// 取反
			imageItem.isSelected = !imageItem.isSelected;

			// Updates only the tapped cell's overlay and checkbox instead of notifying the
			// adapter, so the rest of the grid is not rebound.
			View picView = view.findViewById(R.id.view_overlay);
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.cb_pic_select);
			checkBox.setChecked(imageItem.isSelected);

			if (imageItem.isSelected) {
				picView.setVisibility(View.VISIBLE);
				selectedPictures.add(imageItem);
			} else {
				picView.setVisibility(View.GONE);
				// remove(Object) drops the first matching entry, which keeps the list in step with
				// the isSelected flags.
				selectedPictures.remove(imageItem);
			}



			updateButtons();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
			finish();
			break;
		case R.id.btn_cancel:
			// 将选中的图片设为未选中
			for (int i=0; i<selectedPictures.size(); i++) {
				// Flags are reset while the list still records which items were selected;
				// notifyDataSetChanged then redraws every cell from those flags.
				selectedPictures.get(i).isSelected = false;
			}
			
			adapter.notifyDataSetChanged();
			// 将选中的图片重新置空
			selectedPictures.clear();
			updateButtons();
			break;
		case R.id.btn_send:
			// A network type of -1 blocks the send before the size check in sendSelected runs.
			if(-1==NetworkUtil.getNetworkType(context)){
				showShortToast("无网络,请确定是否已打开网络!");
				return;
			}
			sendSelected();
			break;
		case R.id.rl_check:
			// The row flips the checkbox itself and copies the new state into isArtworkMaster,
			// which sendSelected puts into the result.
			checkBox.setChecked(!checkBox.isChecked());
			if (checkBox.isChecked()) {
				//选中发送原图
				isArtworkMaster=true;
			}else {
				//选中发送非原图
				isArtworkMaster=false;
			}
			
			break;

		default:
			break;
		}
		
	}
}

/*
 * Renders a cloud-file listing in which each row is a folder or a file, choosing the icon, the
 * metadata line and the upload controls from the row's state. A row with file length 0 is drawn as
 * a folder, with a lock icon when it has a password. Other rows get a server thumbnail for the
 * image type or a type icon, and show a waiting, uploading, paused, failed or uploaded state.
 * saveType, the application's permission list and the isShowCheckbox and isMoveActivity flags
 * decide which checkbox and tip controls appear. Taps are forwarded to the registered listeners
 * with the row's MyFileInfo.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.MyFileInfo;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyFileAdapter extends BaseAdapter {
	private List<MyFileInfo> list;
	private OnTipClickListener onTipClickListener;
	private OnUploadClickListener onUploadClickListener;
	private Context context;
	private String baseUrl;
	private ImageLoader loader;
	private DisplayImageOptions options;
	/**
	 * When true, the tip area is always hidden, as it also is while checkboxes are shown.
	 */
	private boolean isMoveActivity;
	/**
	 * Sent as the saveType query parameter for thumbnails, and also selects the visibility rules
	 * in getView.
	 */
	private int saveType;
	private boolean isShowCheckbox = false;
	private MainApplication app;

	public MyFileAdapter(Context context, List<MyFileInfo> list, int saveType, boolean isMoveActivity) {
		this.context = context;
		this.list = list;
		this.saveType = saveType;
		this.isMoveActivity = isMoveActivity;
		this.app = (MainApplication) context.getApplicationContext();
		loader = ImageLoader.getInstance();
		// Thumbnails are cached only on disk, not in memory, and decoded as RGB_565, which uses 2
		// bytes per pixel instead of 4. Loading, empty URIs and failures fall back to placeholder
		// drawables.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading_pic).showImageForEmptyUri(R.drawable.chat_pic_delete).showImageOnFail(R.drawable.chat_pic_delete).resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// baseUrl keeps the server URL up to its last slash and appends downImg?, so x/y/upload
		// becomes x/y/downImg?. When the URL is empty, baseUrl stays null.
		if (StringUtil.isNotEmpty(app.getYunFileServerUrl())) {
			baseUrl = app.getYunFileServerUrl().subSequence(0, app.getYunFileServerUrl().lastIndexOf("/")) + "/downImg?";
		}
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyFileViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new MyFileViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_file, null);
			viewHolder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.cb_select_move);
			viewHolder.fileTypeIcon = (ImageView) convertView.findViewById(R.id.iv_file_type);
			viewHolder.tipLayout = (RelativeLayout) convertView.findViewById(R.id.rl_tip);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.size = (TextView) convertView.findViewById(R.id.tv_size);
			viewHolder.stopUploadText = (TextView) convertView.findViewById(R.id.tv_stop_upload);
			viewHolder.waitingUploadText = (TextView) convertView.findViewById(R.id.tv_waiting_upload);
			viewHolder.fromText = (TextView) convertView.findViewById(R.id.tv_from);
			viewHolder.uploaderName = (TextView) convertView.findViewById(R.id.tv_upload_name);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MyFileViewHolder) convertView.getTag();
		}
		final MyFileInfo fileInfo = list.get(position);
		// Set on every bind, because a recycled row otherwise keeps the previous item's checked
		// state.
		if (fileInfo.isCheck()) {
			viewHolder.selectCheckBox.setChecked(true);
		} else {
			viewHolder.selectCheckBox.setChecked(false);
		}

		// Resets to the placeholder before the loader runs, so a recycled row does not show the
		// previous item's icon while the new one loads.
		viewHolder.fileTypeIcon.setImageResource(R.drawable.loading_pic);
		// Length 0 marks a folder. A non-empty password swaps in the lock icon.
		if (fileInfo.getFileLength() == 0) {
			if (fileInfo.getFilePwd() != null && !"".equals(fileInfo.getFilePwd())) {
				loader.displayImage("drawable://" + R.drawable.personal_item_lock_icon, viewHolder.fileTypeIcon);
			} else {
				loader.displayImage("drawable://" + R.drawable.personal_item_folder_icon, viewHolder.fileTypeIcon);
			}
		} else {
			int fileType = FileTypeUtil.getFileType(fileInfo.getFileName());
			if (fileType == 9) {//图片文件
				StringBuffer sb = new StringBuffer();
				// The thumbnail URL appends the file id, saveType, enterprise id, current contact
				// id and SSO token to baseUrl as query parameters.
				sb.append(baseUrl).append("id=").append(fileInfo.getId()).append("&saveType=").append(saveType).append("&entId=").append(app.getEntId()).append("&contactId=").append(MainApplication.contactId).append("&token=").append(app.getSSOToken());
				loader.displayImage(sb.toString(), viewHolder.fileTypeIcon, options);
			} else {
				loader.displayImage("drawable://" + FileTypeUtil.getFileIcon(fileInfo.getFileName()), viewHolder.fileTypeIcon);
			}
		}
		viewHolder.name.setText(fileInfo.getFileName());
		// saveType 0: private files, 1: public files
		if (isShowCheckbox) {
			if (saveType == 0) {
				viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
			} else if (saveType == 1) {
				// Wrapping the list in commas matches 1102 only as a whole entry. For example,
				// "11020,1102" becomes ",11020,1102," and matches, while "11020" becomes ",11020,"
				// and does not.
				if (("," + app.getYunFilePermission() + ",").contains(",1102,")) {
					viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
				} else {
					viewHolder.selectCheckBox.setVisibility(View.GONE);
				}
			}
		} else {
			viewHolder.selectCheckBox.setVisibility(View.GONE);
		}
		// Folders show only their creation time. Public folders also show the creator, and show
		// the tip area only with the 1102 permission.
		if (fileInfo.getFileLength() == 0) { // 文件夹
			viewHolder.time.setVisibility(View.VISIBLE);
			viewHolder.size.setVisibility(View.GONE);
			viewHolder.waitingUploadText.setVisibility(View.GONE);
			viewHolder.stopUploadText.setVisibility(View.GONE);
			viewHolder.progressBar.setVisibility(View.GONE);
			viewHolder.time.setText(fileInfo.getCreateTime());
			if (saveType == 0) {
				viewHolder.tipLayout.setVisibility(View.VISIBLE);
				viewHolder.fromText.setVisibility(View.GONE);
				viewHolder.uploaderName.setVisibility(View.GONE);
			} else if (saveType == 1) {
				if (("," + app.getYunFilePermission() + ",").contains(",1102,")) {
					viewHolder.tipLayout.setVisibility(View.VISIBLE);
				} else {
					viewHolder.tipLayout.setVisibility(View.GONE);
				}
				viewHolder.fromText.setVisibility(View.VISIBLE);
				viewHolder.uploaderName.setVisibility(View.VISIBLE);
				viewHolder.uploaderName.setText(fileInfo.getCreateuserName());
			}
		} else {
			// A waiting row hides everything except the waiting label.
			if (fileInfo.getUploadStatus() == 0) { // 等待上传状态
				viewHolder.waitingUploadText.setVisibility(View.VISIBLE);
				viewHolder.waitingUploadText.setText("等待上传");
				viewHolder.time.setVisibility(View.GONE);
				viewHolder.size.setVisibility(View.GONE);
				viewHolder.stopUploadText.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.GONE);
				viewHolder.tipLayout.setVisibility(View.GONE);
				viewHolder.fromText.setVisibility(View.GONE);
				viewHolder.uploaderName.setVisibility(View.GONE);

			} else if (fileInfo.getUploadStatus() == 2 || fileInfo.getUploadStatus() == 3 || fileInfo.getUploadStatus() == 4) { // 正在上传--暂停上传

				// Statuses 2, 3 and 4 share this layout, with the action text visible. The inner
				// branch sets its label and whether the status text or the progress bar shows.
				viewHolder.time.setVisibility(View.GONE);
				viewHolder.size.setVisibility(View.GONE);
				viewHolder.tipLayout.setVisibility(View.GONE);
				viewHolder.fromText.setVisibility(View.GONE);
				viewHolder.uploaderName.setVisibility(View.GONE);
				viewHolder.stopUploadText.setVisibility(View.VISIBLE);
				if (fileInfo.getUploadStatus() == 3) { // 暂停上传
					viewHolder.waitingUploadText.setVisibility(View.VISIBLE);
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.stopUploadText.setText("继续上传");
					viewHolder.waitingUploadText.setText("暂停上传");
				} else if (fileInfo.getUploadStatus() == 2) { // 正在上传
					viewHolder.waitingUploadText.setVisibility(View.GONE);
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					// Scales the uploaded position to a percentage. The 100L factor keeps the
					// multiplication in long arithmetic, and the length is non-zero because
					// length-0 rows took the folder branch. For example, 512 of 2048 bytes gives
					// 25.
					viewHolder.progressBar.setProgress((int) (fileInfo.getPosition() * 100L / fileInfo.getFileLength()));
					viewHolder.stopUploadText.setText("暂停上传");
				} else if (fileInfo.getUploadStatus() == 4) {
					viewHolder.waitingUploadText.setVisibility(View.VISIBLE);
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.stopUploadText.setText("重新上传");
					viewHolder.waitingUploadText.setText("上传失败");
				}
			} else if (fileInfo.getUploadStatus() == 1) { // 已上传状态
				// Uploaded files show the time and the formatted size, and follow the same
				// saveType rules as folders for the creator and the tip area.
				viewHolder.time.setVisibility(View.VISIBLE);
				viewHolder.size.setVisibility(View.VISIBLE);
				viewHolder.waitingUploadText.setVisibility(View.GONE);
				viewHolder.stopUploadText.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.GONE);
				viewHolder.time.setText(fileInfo.getCreateTime());
				viewHolder.size.setText(StringUtil.formatFileSize(fileInfo.getFileLength()));
				if (saveType == 0) {
					viewHolder.fromText.setVisibility(View.GONE);
					viewHolder.uploaderName.setVisibility(View.GONE);
					viewHolder.tipLayout.setVisibility(View.VISIBLE);
				} else if (saveType == 1) {
					if (("," + app.getYunFilePermission() + ",").contains(",1102,")) {
						viewHolder.tipLayout.setVisibility(View.VISIBLE);
					} else {
						viewHolder.tipLayout.setVisibility(View.GONE);
					}
					viewHolder.fromText.setVisibility(View.VISIBLE);
					viewHolder.uploaderName.setVisibility(View.VISIBLE);
					viewHolder.uploaderName.setText(fileInfo.getCreateuserName());
				}
			}
		}

		// Runs after all the branches above, so it overrides their tip visibility in move mode or
		// while selecting.
		if (isMoveActivity || isShowCheckbox) {
			viewHolder.tipLayout.setVisibility(View.GONE);
		}
		// Listeners are reattached on each bind, so the captured fileInfo is always this
		// position's item rather than the one a recycled row last showed. Each listener is checked
		// for null at click time, so it can be set after the list is shown.
		viewHolder.tipLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != onTipClickListener) {
					onTipClickListener.onTipClick(fileInfo);
				}
			}
		});
		viewHolder.stopUploadText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != onUploadClickListener) {
					onUploadClickListener.onUploadClick(fileInfo, v);
				}
			}
		});

		return convertView;
	}

	/**
	 * Rebinds all rows so that checkbox and tip visibility follow the new flag.
	 */
	public void setIsShowCheckbox(boolean isShowCheckbox) {
		this.isShowCheckbox = isShowCheckbox;
		notifyDataSetChanged();
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip lookups.
	 */
	class MyFileViewHolder {
		CheckBox selectCheckBox;
		ImageView fileTypeIcon;
		RelativeLayout tipLayout;
		TextView name;
		TextView time;
		TextView size;
		TextView stopUploadText;
		TextView waitingUploadText;
		TextView fromText;
		TextView uploaderName;
		ProgressBar progressBar;

	}

	public void setOnTipClickListener(OnTipClickListener onTipClickListener) {
		this.onTipClickListener = onTipClickListener;
	}

	public void setOnUploadClickListener(OnUploadClickListener onUploadClickListener) {
		this.onUploadClickListener = onUploadClickListener;
	}

	public interface OnTipClickListener {
		public void onTipClick(MyFileInfo fileInfo);
	}

	public interface OnUploadClickListener {
		public void onUploadClick(MyFileInfo fileInfo, View view);
	}

}

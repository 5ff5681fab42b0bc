/*
 * Feeds a picture grid for choosing a QR code image, where each cell shows one local file. Cell 0
 * always shows the take-photo tile instead of its file. Cell height is computed once in the
 * constructor from the hosting Activity's display width, so context must be an Activity.
 */
package com.melbevex.ipioffice.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.util.AppHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

/**
 * @Description: 二维码选择图片界面的Adapter
 */
public class QRCodePicSelectAdapter extends BaseAdapter {
	private Context context;
	private List<FileInfoForSend> list;
	private int screenWidth;
	/**
	 * Pixel height of every cell, fixed at construction and not updated if the display width
	 * changes later.
	 */
	private int picHeight;
	private DisplayImageOptions options;
	private ImageLoader loader;
	
	public QRCodePicSelectAdapter(Context context, List<FileInfoForSend> list) {
		super();
		this.context = context;
		this.list = list;
		
		loader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loading_pic)
			.showImageForEmptyUri(R.drawable.chat_pic_delete)
			.showImageOnFail(R.drawable.chat_pic_delete)
			.resetViewBeforeLoading(false)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		initData();
	}

	private void initData() {
		// The cast throws ClassCastException for a non-Activity context. Three cells share the
		// width minus a 12 dp padding: with a width of 1080 and padding of 36 px, picHeight is
		// (1080 - 36) / 3 = 348.
		screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		int padding = AppHelper.dpToPx(context, 12.0F);
		picHeight = (screenWidth - padding) / 3;
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public ImageLoader getImageLoader() {
		return loader;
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
		QRCodeViewHolder holder;
		if (convertView == null) {
			holder = new QRCodeViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_qrcode_select_picture, parent, false);
			holder.pictureImage = (ImageView)convertView.findViewById(R.id.img_picture);
			// The height is applied only when a cell is inflated; recycled cells keep it.
			holder.pictureImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, picHeight));
			convertView.setTag(holder);
		} else {
			holder = (QRCodeViewHolder)convertView.getTag();
		}
		
		// No bounds guard here, unlike the null check in getCount; the file image at position 0 is
		// replaced by the tile request right after.
		final FileInfoForSend info = list.get(position);
		loader.displayImage(ImageDownloader.Scheme.FILE.wrap(info.filePath), holder.pictureImage, options);
		if (position == 0) {
			loader.displayImage("drawable://" + R.drawable.take_photo_tile, holder.pictureImage);
		}
		
		return convertView;
	}

	private class QRCodeViewHolder {
		ImageView pictureImage;
	}
	
}

/*
 * Shows a grid of local picture files, each with a selection checkbox and a dimming overlay.
 * Thumbnails are loaded from file paths through the shared Universal Image Loader instance.
 * Selection is read from each FileInfoForSend's isSelected flag, so callers change the flag and
 * redraw. When type is 1, cell 0 becomes a take-photo tile without a checkbox.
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

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

public class PictureForSendAdapter extends BaseAdapter {
	private Context context;
	private List<FileInfoForSend> list;
	private DisplayImageOptions options;
	private ImageLoader loader;
	/**
	 * A value of 1 makes position 0 the take-photo tile; any other value treats every cell as a
	 * picture.
	 */
	private int type;
	
	public PictureForSendAdapter(Context context, List<FileInfoForSend> list, int type) {
		super();
		this.context = context;
		this.list = list;
		this.type = type;
		
		loader = ImageLoader.getInstance();
		// The options show a loading placeholder, use one image for both empty URIs and failures,
		// and cache on disk but not in memory. RGB_565 takes two bytes per pixel instead of four
		// for ARGB_8888.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loading_pic)
			.showImageForEmptyUri(R.drawable.chat_pic_delete)
			.showImageOnFail(R.drawable.chat_pic_delete)
			.resetViewBeforeLoading(false)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	@Override
	public int getCount() {
		// A null list yields zero cells, and getItem then returns null.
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
		PictureViewHolder holder;
		if (convertView == null) {
			holder = new PictureViewHolder();
			// Passing parent with false gives the item layout params from the grid without
			// attaching it.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_picture_for_send, parent, false);
			holder.pictureImage = (ImageView)convertView.findViewById(R.id.img_picture);
			holder.overlayView = convertView.findViewById(R.id.view_overlay);
			holder.selectBox = (CheckBox)convertView.findViewById(R.id.cb_pic_select);
			convertView.setTag(holder);
		} else {
			holder = (PictureViewHolder)convertView.getTag();
		}
		
		// Positions past the list end are skipped, leaving a recycled cell as it was.
		if (position < list.size()) {
			final FileInfoForSend info = list.get(position);
			
			holder.selectBox.setChecked(info.isSelected);
			if (info.isSelected) {
				holder.overlayView.setVisibility(View.VISIBLE);
			} else {
				holder.overlayView.setVisibility(View.GONE);
			}
			
			// The cell's file is requested first; for the type 1 first cell the drawable request
			// below targets the same ImageView and takes over from it.
			loader.displayImage(ImageDownloader.Scheme.FILE.wrap(info.filePath), holder.pictureImage, options);
			
			if (type == 1 && position == 0) {
				loader.displayImage("drawable://" + R.drawable.take_photo_tile, holder.pictureImage);
				holder.selectBox.setVisibility(View.GONE);
			} else {
				holder.selectBox.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}

	private class PictureViewHolder {
		ImageView pictureImage;
		View overlayView;
		CheckBox selectBox;
	}
}

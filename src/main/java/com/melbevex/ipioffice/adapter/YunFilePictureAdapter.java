/*
 * Shows a grid of local image files, one cell per path in the list. Each cell is an ImageView that
 * crops the image to fill the cell, spans the full width and is 100 dp tall. The shared Universal
 * Image Loader instance loads the file into the cell.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

/**
 * 文件动态的图片网格: 每格一张本地图片的缩略图
 */
public class YunFilePictureAdapter extends BaseAdapter {

    private Context context;
    private List<String> paths;

    public YunFilePictureAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused when the grid passes one in. The cast assumes every
        // convertView was built by this method.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The height is converted from dp to pixels: at density 2.0 the cell is 200 px tall.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) (100 * context.getResources().getDisplayMetrics().density)));
        }
        // The path is wrapped in the file scheme so the loader reads local storage. A recycled
        // view is given the image for its new position.
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(paths.get(position)), imageView);
        return imageView;
    }
}

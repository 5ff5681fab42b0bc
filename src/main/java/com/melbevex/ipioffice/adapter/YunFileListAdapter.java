/*
 * Lists a file feed with each file's name and an icon loaded through Universal Image Loader. Image
 * files show their local file as a thumbnail; all others show a drawable that FileTypeUtil picks
 * from the file name.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.FileInfo;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;

/**
 * 文件动态的文件列表: 类型图标(图片文件显示缩略图)和文件名
 */
public class YunFileListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<FileInfo> list;

    public YunFileListAdapter(Context context, ArrayList<FileInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its icon and name views are kept in a holder; a recycled row
        // gets the holder back from its tag.
        FileViewHolder holder;
        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_yun_file, parent, false);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_type);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        FileInfo fileInfo = list.get(position);
        holder.nameView.setText(fileInfo.fileName);
        // 图片文件(类型9)显示本地缩略图，其他显示类型图标
        if (FileTypeUtil.getFileType(fileInfo.fileName) == 9) {
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(fileInfo.filePath), holder.iconView);
        } else {
            ImageLoader.getInstance().displayImage("drawable://" + FileTypeUtil.getFileIcon(fileInfo.fileName), holder.iconView);
        }
        return convertView;
    }

    class FileViewHolder {
        ImageView iconView;
        TextView nameView;
    }
}

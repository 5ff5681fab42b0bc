/*
 * Lists files and directories for a send picker and picks a row layout from each item's isDir
 * flag. Each view type inflates its own layout into one shared holder class. Directory rows fill
 * only the name. File rows also show the size, the date, an icon chosen from the file name, and
 * the selection state held in the item. A null list counts as empty.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.List;

public class AllFileForSendAdapter extends BaseAdapter {
    private Context context;
    private List<FileInfoForSend> list;
    /**
     * These are view type ids. getItemViewType must return values below getViewTypeCount, so a
     * count of 3 makes ids 1 and 2 valid and leaves 0 unused.
     */
    private final int TYPE_FILE = 1;
    private final int TYPE_DIR = 2;

    public AllFileForSendAdapter(Context context, List<FileInfoForSend> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (list.get(position).isDir) {
            return TYPE_DIR;
        } else {
            return TYPE_FILE;
        }
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null instead of throwing when there is no list; in that case getCount is 0.
        return list == null ? null : list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AllFileHolder holder;
        // The list hands back recycled views by view type, so a reused view always carries the
        // holder that was filled for the same branch below.
        if (view == null) {
            holder = new AllFileHolder();
            switch(getItemViewType(i)){
                
                case TYPE_FILE:
                
                    view = LayoutInflater.from(context).inflate(R.layout.item_file_for_send, viewGroup,false);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.cb_file_select);
                    holder.logo = (ImageView) view.findViewById(R.id.img_file_logo);
                    holder.fileName = (TextView) view.findViewById(R.id.tv_file_name);
                    holder.fileSize = (TextView) view.findViewById(R.id.tv_file_size);
                    holder.fileDate = (TextView) view.findViewById(R.id.tv_file_date);
                    break;
                    
                case TYPE_DIR:
                    
                    view = LayoutInflater.from(context).inflate(R.layout.item_dir_for_send, viewGroup,false);
                    holder.fileName = (TextView)view.findViewById(R.id.tv_file_name);
                    break;
            }
            view.setTag(holder);
        } else {
            holder =(AllFileHolder)view.getTag();
        }
        
        FileInfoForSend fileInfoForSend = list.get(i);
        // A directory holder has only fileName set, while the file branch uses the other fields
        // too, so this type has to agree with the one used when inflating.
        switch(getItemViewType(i)){
        
            case TYPE_FILE:
                holder.fileName.setText(fileInfoForSend.fileName);
                holder.fileSize.setText(StringUtil.formatFileSize(fileInfoForSend.fileSize));
                holder.fileDate.setText(fileInfoForSend.fileDate);
                holder.logo.setImageResource(FileTypeUtil.getFileIcon(fileInfoForSend.fileName));
                // The checked state is read from the model on every bind, so a recycled row never
                // keeps another item's tick.
                holder.checkBox.setChecked(fileInfoForSend.isSelected);
                break;
                
            case TYPE_DIR:
                
                holder.fileName.setText(fileInfoForSend.fileName);
                break;
        }
        
        return view;
    }

    /**
     * Shared by both row types; fields whose views a layout does not contain stay null.
     */
    private class AllFileHolder {
        CheckBox checkBox;
        ImageView logo;
        TextView fileName;
        TextView fileSize;
        TextView fileDate;
    }
}

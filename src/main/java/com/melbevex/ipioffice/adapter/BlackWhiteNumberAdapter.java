/*
 * Shows blacklisted or whitelisted phone numbers with a name, the number and an avatar. The avatar
 * comes from the application's in-memory bitmap cache, keyed by phone number. On a cache miss, a
 * text badge shows the short name over a background picked from the number.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.BlackWhiteNumber;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.List;

public class BlackWhiteNumberAdapter extends BaseAdapter {
    private MainApplication app;
    private List<BlackWhiteNumber> list;
    private Context context;
    public BlackWhiteNumberAdapter(List<BlackWhiteNumber> list,Context context) {
        this.list = list;
        this.context = context;
        app = (MainApplication) context.getApplicationContext();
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
    public View getView(final int position, View view, ViewGroup arg2) {
        BlackWhiteHolder holder;
        if (view == null) {
            holder=new BlackWhiteHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_black_white_number, null);
            holder.photo = (RoundedImageView) view.findViewById(R.id.iv_photo);
            holder.name = (TextView) view.findViewById(R.id.tv_name);
            holder.phone = (TextView) view.findViewById(R.id.tv_phone);
            holder.imgName =(TextView)view.findViewById(R.id.tv_img_name);
            view.setTag(holder);
        } else {
            holder = (BlackWhiteHolder) view.getTag();
        }
        BlackWhiteNumber bwn =list.get(position);
        // Entries without a name show the phone number in the name field as well.
        holder.name.setText(StringUtil.isEmpty(bwn.getName()) ? bwn.getPhoneNumber() : bwn.getName());
        holder.phone.setText(bwn.getPhoneNumber());
        //显示图像
        Bitmap cacheBitmap = app.getBitmapFromMemCache(bwn.getPhoneNumber());
        // On a cache miss the badge text comes from what was just put in the name view, so it
        // follows the phone-number fallback above; the background comes from the number, so the
        // same number always gets the same colour.
        if (cacheBitmap==null) {
            holder.imgName.setText(StringUtil.getShortName(holder.name.getText().toString()));
            holder.imgName.setBackgroundResource(AvatarUtil.getAvatarBackground(bwn.getPhoneNumber()));
            holder.imgName.setVisibility(View.VISIBLE);
        }else{
            holder.photo.setImageBitmap(cacheBitmap);
            // The badge is hidden whenever a cached photo has been set.
            holder.imgName.setVisibility(View.GONE);
        }
        return view;
    }
    class BlackWhiteHolder{
        RoundedImageView photo;
        TextView name;
        TextView phone;
        TextView imgName;
    }
}

/*
 * Shows a title-less list of actions for a picture, chosen by the "from" extra: "msgChat" lists
 * one save entry, "yunFile" lists send and properties entries, and anything else, or none, lists
 * nothing. onCreate reads the extras before setupList builds the adapter. The click listener acts
 * only on the save label, showing the picPath extra in a toast and closing the activity.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import statusbar.StatusBarUtil;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.StringUtil;

public class PictureDialogActivity extends Activity {

    private Context context = this;
    private String picPath;
    private String from;

    /**
     * Starts as an empty array, so the adapter gets a valid, empty list when "from" matches no
     * known value.
     */
    private String[] items = new String[0];

    //<editor-fold defaultstate="collapsed" desc="setupList">
    private void setupList() {
        // isNotEmpty guards the equals calls against a missing "from" extra.
        if (StringUtil.isNotEmpty(from)) {
            if (from.equals("msgChat")) {
                items = new String[]{"保存到手机"};
            } else if (from.equals("yunFile")) {
                items = new String[]{"发送给联系人", "图片属性"};
            }
        }
        PictureItemAdapter adapter = new PictureItemAdapter(items);
        ListView listView = (ListView) findViewById(R.id.lv_pic_dialog);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> items, View item, int position, long id) {
                // The field is qualified because the listener's parameter, also named items, hides
                // it; matching is by label text, not by position.
                if (PictureDialogActivity.this.items[position].equals("保存到手机")) {
                    Toast.makeText(context, "图片已保存至" + picPath, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="onCreate">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pic_dialog_layout);
        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        Intent intent = getIntent();
        picPath = intent.getStringExtra("picPath");
        from = intent.getStringExtra("from");
        setupList();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="onDestroy">
    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="onResume">
    @Override
    protected void onResume() {
        // Marks this activity as the stack's current context before the superclass resume runs.
        ActivityStack.getInstance().setCurrentContext(this);
        super.onResume();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="PictureItemAdapter">
    class PictureItemAdapter extends BaseAdapter {
        /**
         * Holds the same array the activity passes in, so positions in the list and in the field
         * line up.
         */
        private String[] items;

        private PictureItemAdapter(String[] items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the click listener tells rows apart only by position.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row reuses the label found on first inflation through the tag, so only
            // its text is reset.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.picture_dialog_item, null);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.tv_pic_dialog_item);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.label.setText(items[i]);

            return view;
        }

        private final class ViewHolder {
            private TextView label;
        }
    }
    //</editor-fold>
}

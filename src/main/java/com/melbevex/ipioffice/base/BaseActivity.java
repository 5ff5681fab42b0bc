/*
 * Base class for the app's activities. onCreate registers the activity with ActivityStack and
 * stores itself as context and the application object as app. onResume marks it as the stack's
 * current context, and onDestroy removes it again. The toast helpers read context, so a subclass
 * must run super.onCreate before calling them.
 */
package com.melbevex.ipioffice.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.dao.GesturePwdDao;
import com.melbevex.ipioffice.util.ActivityStack;

/**
 * 此APP下所有的Activity的基类
 */
public class BaseActivity extends Activity {
    /**
     * Set in onCreate by casting getApplication(); the cast fails unless the manifest's
     * application class is MainApplication.
     */
    protected MainApplication app;
    protected Context context;
    private GesturePwdDao gesturePwdDao;
    /**
     * 设置顶部标题名称
     * 
     * @param id
     */
    protected void setTitleText(int id) {
        // findViewById returns null when the current layout has no tv_activity_title, and setText
        // would then throw, so call this only after setContentView with such a layout.
        TextView tv_activity_title = (TextView) findViewById(R.id.tv_activity_title);
        tv_activity_title.setText(id);
    }

    /**
     * 提示消息(短)
     * 
     * @param msg
     */
    protected void showShortToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 提示消息(长)
     * 
     * @param msg
     */
    protected void showLongToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 在UI线程中提示消息
     * 
     * @param msg
     */
    protected void showToastOnUiThread(final String msg) {
        // Posting to the UI thread lets worker threads show a toast, since Toast must be created
        // on a thread with a Looper.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 设置标题左边的图标，处理器
     */
    protected ImageView getLeftImageView() {
        ImageView img_left = (ImageView) findViewById(R.id.img_activity_left);
        // Every call resets the icon to back_selector and returns the view so the caller can
        // attach its own click listener.
        img_left.setImageResource(R.drawable.back_selector);
        return img_left;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the fields below are set, and paired with removeActivity in onDestroy
        // so the stack only holds live activities.
        ActivityStack.getInstance().addActivity(this);
        context = this;
        app = (MainApplication) this.getApplication();
        gesturePwdDao = new GesturePwdDao(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStack.getInstance().setCurrentContext(this);
    }

}

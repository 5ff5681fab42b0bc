/*
 * Reminder settings menu: the back control closes the screen, and three rows open screens for
 * sound reminders, pop-up reminders and a help page shown in WebActivity. The activity adds itself
 * to ActivityStack on create, sets itself as the current context on each resume and removes itself
 * on destroy.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.util.ActivityStack;
import statusbar.StatusBarUtil;

public class RemindSetActivity extends Activity implements View.OnClickListener{

	private Context context ;
	
	public RemindSetActivity(){
		// The activity itself is kept as the Context used to build the launch Intents in onClick.
		context = this;
	}
	
	private void initViews(){
    	ImageView closeImg = (ImageView) findViewById(R.id.img_activity_left);
        closeImg.setImageResource(R.drawable.back_selector);
        closeImg.setOnClickListener(this);
        RelativeLayout closeLayout = (RelativeLayout) findViewById(R.id.rl_left);
        closeLayout.setOnClickListener(this);
        TextView titleTxt = (TextView) findViewById(R.id.tv_activity_title);
        titleTxt.setText(getString(R.string.remind_set));
        
        // Each row listens as a whole LinearLayout, so a tap anywhere on the row reaches onClick.
        LinearLayout layoutSound = (LinearLayout) findViewById(R.id.layout_remind);
        layoutSound.setOnClickListener(this);
        
        LinearLayout layoutTanPing = (LinearLayout) findViewById(R.id.layout_remind_tanping);
        layoutTanPing .setOnClickListener(this);
        
        LinearLayout layoutAdapter = (LinearLayout) findViewById(R.id.layout_adapter);
        layoutAdapter.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_activity_left:
		case R.id.rl_left:
			this.finish();
			break ;
		case R.id.layout_remind:
			Intent intent = new Intent(); 
			intent.setClass(context, SoundRemindActivity.class);
			startActivity(intent); 
			break ;
		case R.id.layout_adapter:
			Intent helpIntent = new Intent(); 
			// WebActivity receives a title and the integer type extra 888; what it shows for that
			// type is decided inside WebActivity.
			helpIntent.putExtra("title", "适配说明");
			helpIntent.putExtra("type",888);
			helpIntent.setClass(context, WebActivity.class);
			startActivity(helpIntent); 
			break ;
		case R.id.layout_remind_tanping:
			Intent popupIntent = new Intent(); 
			popupIntent.setClass(context, TanpRemindActivity.class);
			startActivity(popupIntent); 
			break ;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Here registration with ActivityStack comes before setContentView, and onDestroy
		// unregisters before calling super.
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_remind_set);
		
		//设置状态栏的颜色
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		
		initViews();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		ActivityStack.getInstance().setCurrentContext(this);
		super.onResume();
	}


}

/*
 * Shows a gesture-pattern screen that sets, turns off, resets or checks the stored gesture
 * password for the current contact, then acts on success according to the integer "safety_sign"
 * from the launching intent. onCreate calls initData before initViews, because initViews reads the
 * DAO, safetySign, safetyRun and screen size that initData fills. A ContentView placed in
 * body_layout reports results through Drawl.GestureCallBack; failure handlers flash a message in
 * safetyText for one second, and the success handler runs onPasswordVerified. The forgot-password
 * link starts VerifyPasswordActivity with request code 1, and a result of 200 installs a new
 * ContentView in reset mode. Static AppConfig flags are shared with the rest of the app:
 * safetyCancelled records a cancel, and the safetyCheck flags are cleared once a check passes.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import statusbar.StatusBarUtil;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.GesturePwdDao;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.view.ContentView;
import com.melbevex.ipioffice.view.Drawl;

import java.util.ArrayList;

/**
 * 手势密码确认页
 */
public class NexusActivity extends Activity implements View.OnClickListener {
	/**
	 * Set to this activity in the constructor, so anonymous callbacks and helpers can pass it
	 * wherever a Context is needed.
	 */
	private Context context;
	private String savedPassword;
	private FrameLayout bodyLayout;
	private TextView safetyText;
	private TextView titleView; 
	private TextView forgetPwdView;
	/**
	 * Chooses the title, what success does, and whether cancelling marks
	 * AppConfig.safetyCancelled; read from the intent in initData.
	 */
	private int safetySign;
	/**
	 * When true, the back arrow is hidden and both the arrow click and the back key are ignored,
	 * so the user cannot leave by going back.
	 */
	private boolean safetyRun;
	private int screenWidth,screenHeight;
	private GesturePwdDao passwordManager;
	
	public NexusActivity() {
		context = this;
	}
	
	/**
	 * 初始化变量
	 */
	private void initData() {
		passwordManager = new GesturePwdDao(context);
		// Cleared on every launch so a cancel from an earlier visit does not carry over; onClick
		// and onKeyDown set it to true again on a cancel.
		AppConfig.safetyCancelled = false;
		Intent intent = getIntent();
		// A missing extra gives 0, which takes the default branches: the default title, and on
		// success no result code and no flag change.
		safetySign = intent.getIntExtra("safety_sign", 0); // 安全验证标识
        safetyRun = intent.getBooleanExtra("safety_run", false);
        screenWidth = DensityUtil.getScreenWidth(context);   
        screenHeight = DensityUtil.getScreenHeight(context);
	}
	
	/**
	* 修改安全验证标志
	* @param sign
	*/
	private void resetSafetyFlag(int sign) {
		// Only signs 5, 106, 7 and 8 clear a flag, with 5 and 106 sharing the manager flag; signs
		// such as 6, 104, 108 and 110, which onPasswordVerified also passes in, change nothing.
		switch (sign) {
		case 5:
		case 106:
			AppConfig.safetyCheckManager = false;
			break;
		case 7:
			AppConfig.safetyCheckContacts = false;
			break;
		case 8:
			AppConfig.safetyCheckCommunity = false;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Normal prompts are black, unlike the error colour the failure callbacks use, so the user can
	 * tell a prompt from an error.
	 */
	private void showSafetyText(String text){
		safetyText.setVisibility(View.VISIBLE);
		safetyText.setTextColor(Color.BLACK);
		safetyText.setText(text);
	}
	
	/**
	 * Writes both the on/off sign (1 or 0) and the pattern for MainApplication.contactId; sign 2
	 * passes null as the pattern when turning the feature off.
	 */
	private void saveSafetyPassword(boolean isSet, String safetyPassword) {
		if (isSet) {
			passwordManager.setSafetySign(1, MainApplication.contactId);
		} else {
			passwordManager.setSafetySign(0, MainApplication.contactId);
		}
		passwordManager.setGesturePwd(safetyPassword, MainApplication.contactId);
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_activity_title);
		forgetPwdView = (TextView) findViewById(R.id.tv_forget_pwd);
		forgetPwdView.setOnClickListener(this);
		
		// 根据sign修改标题
		switch (safetySign) {
		// Sign 1 is the only sign that hides the forgot-password link; every other sign leaves it
		// visible.
		case 1:
	        titleView.setText("\u624b\u52bf\u5bc6\u7801");
	        forgetPwdView.setVisibility(View.INVISIBLE);
	        break;
	    default:
	    	titleView.setText("\u8bf7\u8f93\u5165\u5bc6\u7801");
			break;
		}
		
		safetyText = (TextView) findViewById(R.id.tv_safety);
        safetyText.setTextColor(getResources().getColor(R.color.nexus_pwd_errow));
        
        ImageView mBackImg = (ImageView) findViewById(R.id.img_activity_left);
        mBackImg.setImageResource(R.drawable.back_selector);
        findViewById(R.id.rl_left).setOnClickListener(this);
        // Only the arrow image is hidden; its listener and the rl_left listener stay attached, and
        // onClick returns early for safetyRun instead.
        if (safetyRun) {
        	mBackImg.setVisibility(View.INVISIBLE);
        }
        mBackImg.setOnClickListener(this);
        
        /** 动态添加内容视图 **/
        bodyLayout = (FrameLayout) findViewById(R.id.body_layout);
        
		/** 获得安全密码 **/
        savedPassword = passwordManager.getGesturePwd(MainApplication.contactId);
		/** 新建内容视图，添加安全验证的结果处理 **/
		ContentView contentView = new ContentView(this, screenWidth, screenHeight, safetySign, savedPassword, new Drawl.GestureCallBack() {

			// ContentView receives the saved pattern and the sign, so it decides by itself which
			// callback fits each drawn gesture.
			@Override
			public void onGestureSuccess(String password) {
				onPasswordVerified( password);
			}

			@Override
			public void onConfirmMismatch() {
				// 与上次输入不一致
				safetyText.setVisibility(View.VISIBLE);
		        safetyText.setTextColor(getResources().getColor(R.color.nexus_pwd_errow));
		        safetyText.setText("\u624b\u52bf\u5bc6\u7801\u4e0e\u4e0a\u4e00\u6b21\u4e0d\u4e00\u81f4");
				// A Handler built here on the UI thread runs the delayed Runnable on that thread,
				// so the text can be changed again after 1000 ms.
				Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	showSafetyText("\u8bf7\u518d\u6b21\u786e\u8ba4\u5bc6\u7801");
		            }
		        }, 1000L);
			}

			@Override
			public void onConfirmAgain() {
				// 再次确认密码
				showSafetyText("\u8bf7\u518d\u6b21\u786e\u8ba4\u5bc6\u7801");
			}

			@Override
			public void onGestureTooShort() {
				// 少于4位数
				safetyText.setVisibility(View.VISIBLE);
		        safetyText.setTextColor(getResources().getColor(R.color.nexus_pwd_errow));
		        safetyText.setText("\u624b\u52bf\u5bc6\u7801\u81f3\u5c114\u4f4d");
				Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	// Reads the field, so in reset mode (sign 3) the prompt comes back after
		            	// the error, while other signs just hide the text.
		            	if (safetySign == 3) {
		            		// 请输入重置密码
		            		showSafetyText("\u8bf7\u8f93\u5165\u91cd\u7f6e\u5bc6\u7801");
		            	} else {
		            		safetyText.setText(null);
		            		safetyText.setVisibility(View.GONE);
		            	}
		            }
		        }, 1000L);
			}

			@Override
			public void onGestureError() {
				// 密码错误
				safetyText.setVisibility(View.VISIBLE);
		        safetyText.setTextColor(getResources().getColor(R.color.nexus_pwd_errow));
		        safetyText.setText("\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5");
				Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	// GONE removes the status line from the layout after the error clears; the
		            	// reset-mode handlers in onActivityResult use INVISIBLE and keep its
		            	// space.
		            	safetyText.setText(null);
		            	safetyText.setVisibility(View.GONE);
		            }
		        }, 1000L);
			}
			
		});
		contentView.setParentView(bodyLayout);
	}
	
	/**
	 * 处理密码验证成功后的事件
	 * @param password
	 */
	private void onPasswordVerified(String password) {
		// Result codes per sign: 1 and 4 give 101, 5 gives 103, 7 gives 115, 8 gives 117, 104
		// gives 105, 106 gives 107 and 108 gives 109. 110 opens the chat with the contact passed in.
		// Signs 2, 3, 6, 110 and unknown signs set no result here. finish() always runs afterwards.
		switch (safetySign) {
		// The DAO write happens before the broadcast, so a receiver that reads the DAO sees the
		// new pattern.
		case 1:
			// 开启手势密码
			saveSafetyPassword(true, password);
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_open"));
			setResult(101);
			break;
		case 2:
			// 关闭手势密码
			saveSafetyPassword(false, null);
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_show"));
			break;
		case 3:
			saveSafetyPassword(true, password);
			break;
		case 4:
			// Sign 4 opens the safety manager with isNexus false and, like sign 1, returns 101.
			Intent intent = new Intent(this, SafetyManagerActivity.class);
			intent.putExtra("isNexus", false);
			startActivity(intent);
			setResult(101);
			break;
		case 5:
			resetSafetyFlag(safetySign);
			setResult(103);
			break;
		case 6:
			resetSafetyFlag(safetySign);
			break;
		case 7:
			resetSafetyFlag(safetySign);
			setResult(115);
			break;
		case 8:
			resetSafetyFlag(safetySign);
			setResult(117);
			break;
		case 104:
			resetSafetyFlag(safetySign);
			setResult(105);
			break;
		case 106:
			resetSafetyFlag(safetySign);
			setResult(107);
			break;
		case 108:
			resetSafetyFlag(safetySign);
			setResult(109);
			break;
		case 110:
			resetSafetyFlag(safetySign);
			// A missing contact_id gives 0; an id equal to the user's own shows a toast instead of
			// opening a chat.
			long contactId = getIntent().getLongExtra("contact_id", 0);
			if (contactId == MainApplication.contactId) {
				Toast.makeText(context, "暂不支持向自己发送消息", Toast.LENGTH_SHORT).show();
			} else {
				// The chat screen takes a list of selected contacts, so the single contact is
				// wrapped in a one-item list.
				ArrayList<SelectedContact> contacts = new ArrayList<SelectedContact>();
				SelectedContact selectedContact = new SelectedContact();
				selectedContact.selected_contact_id = contactId;
				contacts.add(selectedContact);
				startActivity(new Intent(this, MsgChatActivity.class).putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, contacts));
			}
			break;
		default:
			break;
		}
		// Runs for every sign, including unknown ones and the toast case, so the screen always
		// closes after a verified gesture.
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the forgot-password launch in onClick; any other result leaves
		// the current gesture view in place.
		if (requestCode == 1 && resultCode == 200) {
			forgetPwdView.setVisibility(View.INVISIBLE);
			titleView.setText("\u4fee\u6539\u624b\u52bf\u5bc6\u7801");
			// ContentView gets mode 3, but the field safetySign is unchanged, so
			// onPasswordVerified still dispatches on the launch sign; launched with 5, success
			// saves the new pattern, clears the manager flag and returns 103.
			ContentView contentView = new ContentView(this, screenWidth, screenHeight, 3, savedPassword, new Drawl.GestureCallBack() {

				@Override
				public void onGestureSuccess(String password) {
					// The pattern is saved here before onPasswordVerified runs, so under sign 3 it
					// is written twice with the same value.
					saveSafetyPassword(true, password);
					onPasswordVerified( password);
				}

				@Override
				public void onConfirmMismatch() {
					// 与上次输入不一致
					safetyText.setVisibility(View.VISIBLE);
			        // These handlers use Color.RED instead of the colour resource and hide the
			        // text with INVISIBLE, which keeps the line's space.
			        safetyText.setTextColor(Color.RED);
			        safetyText.setText("\u624b\u52bf\u5bc6\u7801\u4e0e\u4e0a\u4e00\u6b21\u4e0d\u4e00\u81f4");
					Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			            	showSafetyText("\u8bf7\u518d\u6b21\u786e\u8ba4\u5bc6\u7801");
			            }
			        }, 1000L);
				}

				@Override
				public void onConfirmAgain() {
					// 再次确认密码
					showSafetyText("\u8bf7\u518d\u6b21\u786e\u8ba4\u5bc6\u7801");
				}

				@Override
				public void onGestureTooShort() {
					// 少于4位数
					safetyText.setVisibility(View.VISIBLE);
			        safetyText.setTextColor(Color.RED);
			        safetyText.setText("\u624b\u52bf\u5bc6\u7801\u81f3\u5c114\u4f4d");
					Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			            	if (safetySign == 3) {
			            		// 请输入重置密码
			            		showSafetyText("\u8bf7\u8f93\u5165\u91cd\u7f6e\u5bc6\u7801");
			            	} else {
			            		safetyText.setText(null);
				        		safetyText.setVisibility(View.INVISIBLE);
			            	}
			            }
			        }, 1000L);
				}

				@Override
				public void onGestureError() {
					// 密码错误
					safetyText.setVisibility(View.VISIBLE);
			        safetyText.setTextColor(Color.RED);
			        safetyText.setText("\u624b\u52bf\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u518d\u8bd5");
					Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			            	safetyText.setText(null);
			        		safetyText.setVisibility(View.INVISIBLE);
			            }
			        }, 1000L);
				}
				
			});
			contentView.setParentView(bodyLayout);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_left:
		case R.id.img_activity_left:
			// With safetyRun the click does nothing and the screen stays open.
			if (safetyRun) {
				break;
			}
			// Cancelling under signs 1, 2 or 4 never marks safetyCancelled; every other sign does.
			if(safetySign != 1 && safetySign != 2 && safetySign != 4){
				AppConfig.safetyCancelled = true;
			}
			// A cancel returns 101, the same code that success under signs 1 and 4 sets.
			setResult(101);
			finish();
			break;
		case R.id.tv_forget_pwd:
			// 忘记密码
			Intent intent = new Intent();
			intent.setClass(context, VerifyPasswordActivity.class);
			startActivityForResult(intent, 1);
			break;
		} 
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nexus);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		initData();
		initViews();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(101);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the event, so with safetyRun every key, back included, is
		// swallowed.
		boolean isDown = true;
		if (!safetyRun) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(safetySign != 1 && safetySign != 2 && safetySign != 4){
					AppConfig.safetyCancelled = true;
				}
				setResult(101);
			}
			// The back key then reaches the default handling, which closes the activity with the
			// 101 result set just above.
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}

}

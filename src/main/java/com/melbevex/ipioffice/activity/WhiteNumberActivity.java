/*
 * Lists the numbers stored as white numbers and lets the user add, delete, move to black or clear
 * them, keeping an in-memory list in step with BlackWhiteNumberDao. onCreate loads that list
 * before initViews hands the same object to the adapter, so every later change clears and refills
 * it and then notifies the adapter. Numbers arrive either typed into a dialog or picked in
 * ChooseContactActivity and returned to onActivityResult. Both paths update a row found by phone
 * or insert a new one with black flag 0. Tapping a row lays a menu view over the root layout,
 * which cancel, the gray backdrop or the back key remove.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.BlackWhiteNumberAdapter;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.BlackWhiteNumberDao;
import com.melbevex.ipioffice.dao.PerContactDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.model.BlackWhiteNumber;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import statusbar.StatusBarUtil;

public class WhiteNumberActivity extends Activity implements View.OnClickListener {

	private BlackWhiteNumberAdapter adapter;
	
	private Context context;
	
	private BlackWhiteNumberDao dao;
	
	private List<BlackWhiteNumber> numbers;
	
	private PopupWindow popupWindow;
	
	private TextView addButton;
	
	private View addMenuView;
	private View menuView;
	
	private ConfirmDialog confirmDialog;
	
	private Dialog addDialog;
	
	private EditText nameInput;
	
	private ListView listView;

	private ViewGroup rootLayout;
	
	/**
	 * Assigns the list reference itself; it must run before initViews, because the adapter keeps
	 * this exact list.
	 */
	private void loadNumbers() {
		numbers = dao.getWhiteNumbers();
	}
	
	/**
	 * Inflates a fresh overlay on every tap, reusing the view_share_or_save layout: the top button
	 * deletes and the center button moves the number to the black list.
	 */
	private void showItemMenu(final BlackWhiteNumber number) {
		menuView = LayoutInflater.from(context).inflate(R.layout.view_share_or_save, null);
		rootLayout.addView(menuView);
		TextView cancelBtn = (TextView) menuView.findViewById(R.id.tv_cancel);
		TextView delBtn = (TextView) menuView.findViewById(R.id.tv_top);
		delBtn.setText(getResources().getString(R.string.msg_del));
		cancelBtn.setOnClickListener(this);
		delBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletes by id, then removes the same object from numbers, which works because
				// the object was taken from this list.
				dao.deleteById(number.getId());
				numbers.remove(number);
				adapter.notifyDataSetChanged();
				rootLayout.removeView(menuView);
				menuView = null;
			}
		});
		TextView joinBlackBtn = (TextView) menuView.findViewById(R.id.tv_center);
		joinBlackBtn.setText(getResources().getString(R.string.join_black));
		joinBlackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only if the row still exists. Setting the flag to 1 and reloading the white
				// list makes the number drop out of view. If the row is gone, nothing changes and
				// the menu stays open.
				BlackWhiteNumber numberInDB = dao.findById(number.getId());
				if(numberInDB != null) {
					number.setIsBlackNumber(1);
					dao.updateById(number.getId(), number);
					numbers.clear();
					numbers.addAll(dao.getWhiteNumbers());					
					adapter.notifyDataSetChanged();
					rootLayout.removeView(menuView);
					menuView = null;
				}
			}
		});
		// The backdrop and the cancel button both go through onClick, which detaches the overlay.
		menuView.findViewById(R.id.view_gray).setOnClickListener(this);
	}
	
	/**
	 * addMenuView is inflated once here and reused as the popup's content each time the popup
	 * opens.
	 */
	private void initViews() {
		rootLayout = (ViewGroup) findViewById(R.id.rl_main);
		ImageView ivGoBack = (ImageView) findViewById(R.id.img_activity_left);
        ivGoBack.setImageResource(R.drawable.back_selector);
        ivGoBack.setOnClickListener(this);
        RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
        rlLeft.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_activity_title);
        tvTitle.setText(getString(R.string.white_number));
        
        addButton = (TextView) findViewById(R.id.tv_activity_right);
        addButton.setText(getString(R.string.black_white_number_add));
        addButton.setOnClickListener(this);
        
        RelativeLayout deleteAllButton = (RelativeLayout)findViewById(R.id.rl_delete_all);
        deleteAllButton.setOnClickListener(this);
        
        listView = (ListView) findViewById(R.id.listView);
        adapter = new BlackWhiteNumberAdapter(numbers, context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position indexes numbers directly, since it is the list the adapter shows.
				BlackWhiteNumber number = numbers.get(position);
				showItemMenu(number);
			}
		});
        
        addMenuView = LayoutInflater.from(context).inflate(R.layout.black_white_number_add, null);
        TextView addInput = (TextView) addMenuView.findViewById(R.id.tv_add_input);
        addInput.setOnClickListener(this);
        TextView addFromContacts = (TextView) addMenuView.findViewById(R.id.tv_add_from_contacts);
        addFromContacts.setOnClickListener(this);
	}
	
	private void showAddPopup() {
		// The popup is built lazily once. A background drawable plus outside-touchable lets a tap
		// outside close it.
		if(popupWindow == null) {
			popupWindow = new PopupWindow(context);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
	        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
	        popupWindow.setOutsideTouchable(true);
	        popupWindow.setFocusable(true);
	        popupWindow.setContentView(addMenuView);
		}
		// Anchored 10 px from the right. Its y offset is 5 plus 1.5 times the button's bottom in
		// integer math, for example bottom 96 gives 5 + 288 / 2 = 149.
		popupWindow.showAtLocation(addButton, Gravity.TOP|Gravity.RIGHT, 10, 5 + addButton.getBottom() * 3 / 2);
	}
	
	private void showAddDialog() {
		// A new dialog is built on each call, reusing the group-name layout with numeric input;
		// its buttons are routed to onClick.
		addDialog = new Dialog(context,R.style.DelDialog);
		addDialog.setContentView(R.layout.dialog_temp_group_name);
		nameInput = (EditText) addDialog.findViewById(R.id.et_name);
		nameInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		TextView titleTv = (TextView) addDialog.findViewById(R.id.tv_title);
		titleTv.setText("添加");
		TextView yesBtn = (TextView) addDialog.findViewById(R.id.tv_yes);
		TextView noBtn = (TextView) addDialog.findViewById(R.id.tv_no);
		ImageView ivClean = (ImageView)addDialog.findViewById(R.id.iv_clean);
		yesBtn.setOnClickListener(this);
		noBtn.setOnClickListener(this);
		ivClean.setOnClickListener(this);
		addDialog.show();
	}
	
	/**
	 * Only a showing dialog is dismissed and nulled; otherwise the field is left as is.
	 */
	private void dismissAddDialog() {
		if(addDialog != null && addDialog.isShowing()) {
			addDialog.dismiss();
			addDialog = null;
		}
	}

	/**
	 * Request code 1 and result code 200 come from the contact picker started in onClick. For
	 * every phone of every contact, an existing row is made white and renamed to the contact, or a
	 * new row is inserted. failed records any -1, and result holds the last outcome, so an empty
	 * selection leaves -1 and reports failure. For example, with two phones where the first insert
	 * returns -1 and the second succeeds, failed is true and the failure toast shows. The list is
	 * reloaded either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if(resultCode == 200) {
				ArrayList<SelectedContact> selectedContacts = data.getParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS);
				PerContactDao perContactDao = new PerContactDao(context);
				long result = -1;
				boolean failed = false;
				for (SelectedContact selectedContact : selectedContacts) {
					List<String> phones = perContactDao.getPhones(selectedContact.selected_per_id);
					for (String phone : phones) {
						BlackWhiteNumber numberInDB = dao.findByPhone(phone);
						if(numberInDB != null) {
							numberInDB.setIsBlackNumber(0);
							numberInDB.setName(selectedContact.selected_contact_name);
							result = dao.updateById(numberInDB.getId(), numberInDB);
						}else {
							BlackWhiteNumber number = new BlackWhiteNumber(selectedContact.selected_contact_name, phone, 0);
							result = dao.insertNumber(number);
						}
						failed |= result == -1;
					}

				}
				if(result == -1 || failed) {
					Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
				}
				numbers.clear();
				numbers.addAll(dao.getWhiteNumbers());
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			finish();
			break;
		case R.id.iv_clean:
			nameInput.setText("");
			break;
		// After confirmation, every white number is deleted from the DAO and the shared list is
		// emptied, so the adapter shows nothing.
		case R.id.rl_delete_all:
			confirmDialog = new ConfirmDialog(context,"确定要清空记录吗？",
					"确定","取消");
            confirmDialog.show();
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                	confirmDialog.dismiss();
                	dao.deleteWhiteNumbers();
                	numbers.clear();
        			adapter.notifyDataSetChanged();
                }

                @Override
                public void onCancel() {
                	confirmDialog.dismiss();
                }
            });
			break;
		case R.id.tv_activity_right:
			showAddPopup();
			break;
		// Request code 1 matches onActivityResult; the msg_type and choose_type extras are passed
		// to the picker as given.
		case R.id.tv_add_from_contacts:
			Intent intent = new Intent(this, ChooseContactActivity.class);
			intent.putExtra("msg_type", 4);
			intent.putExtra("choose_type", 1);//类型ChooseContactActivity
			startActivityForResult(intent, 1);
			popupWindow.dismiss();
			break;
		case R.id.tv_add_input:
			popupWindow.dismiss();
			showAddDialog();
			break;
		case R.id.tv_cancel:
		case R.id.view_gray:
			rootLayout.removeView(menuView);
			menuView = null;
			break;
		case R.id.tv_no:
			dismissAddDialog();
			break;
		// Empty input shows a toast and keeps the dialog open. An existing phone is set to white
		// with its name kept, and a new one is inserted with a null name. After any non-empty
		// attempt the dialog closes, and the list reloads only on success.
		case R.id.tv_yes:
			String number = nameInput.getText().toString();
			if(StringUtil.isEmpty(number)) {
				Toast.makeText(context, "请输入号码！", Toast.LENGTH_SHORT).show();				
				break;
			}
			long result = -1;
			BlackWhiteNumber numberInDB = dao.findByPhone(number);
			if(numberInDB != null) {
				numberInDB.setIsBlackNumber(0);
				result = dao.updateById(numberInDB.getId(), numberInDB);
			}else {
				BlackWhiteNumber bwNumber = new BlackWhiteNumber(null, number, 0);
				result = dao.insertNumber(bwNumber);
			}
			if(result == -1) {
				Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();				
			}
			else {
				Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();				
				numbers.clear();
				numbers.addAll(dao.getWhiteNumbers());
				adapter.notifyDataSetChanged();
			}
			dismissAddDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * context and dao must be set before loadNumbers, and the list must exist before initViews
	 * builds the adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_black_white_main);
		StatusBarUtil.setColor(this,
        		ContextCompat.getColor(this, R.color.all_top_bg));
		context = this;
		dao = new BlackWhiteNumberDao(context);
		loadNumbers();
		initViews();
	}
	
	/**
	 * Removes the activity from ActivityStack and drops the list it shared with the adapter.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		if(numbers != null) {
			numbers.clear();
			numbers = null;
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        // Back first closes an attached item menu; indexOfChild guards against a view no longer in
        // the layout. Any other key, or back with no menu, takes the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && menuView != null && rootLayout.indexOfChild(menuView) != -1) {
            rootLayout.removeView(menuView);
            menuView = null;
        }else {
			b = super.onKeyDown(keyCode, event);
        }
        return b ;
    }

    @Override
    protected void onResume() {
        super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
    }
}

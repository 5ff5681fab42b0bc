/*
 * Static helpers show toasts, alerts, confirmation and message dialogs, and phone pick-lists that
 * turn a chosen number into a call or an SMS screen. The kick-out dialog either reconnects the
 * WebSocketManager or tears down the session and opens LoginActivity. In the phone choosers, a
 * type of 1 dials and any other value opens SMS. Empty entries and the "无权限" entry only produce a
 * no-number toast. The two ListPickDialog choosers share one static field, and each item handler
 * dismisses whatever dialog that field holds when the handler runs.
 */
package com.melbevex.ipioffice.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LoginActivity;
import com.melbevex.ipioffice.activity.SmsActivity;
import com.melbevex.ipioffice.adapter.NewCreatePersonListAdapter;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.ListPickDialog;
import com.melbevex.ipioffice.dialog.MessageDialog;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.receiver.PhoneCallReceiver;
import com.melbevex.ipioffice.service.NotifyService;

import java.util.List;

public class DialogUtil {
	
	/**
	 * Set by showPhoneChooser and showGroupPhoneChooser just before show(); their click handlers
	 * dismiss through this field, so opening a second chooser replaces the reference the first one
	 * would dismiss.
	 */
	private static ListPickDialog phoneListDialog;
	
	private static boolean initialized = false;

	public static void showKickOutDialog(final Context context,
			final WebSocketManager mgr, final MainApplication app) {
		
		ConfirmDialog.ConfirmListener listener;
		String string = "您的账号在另外的设备上登录，是否重新登录？";
		String leftButton = "确定";
		String rightButton = "取消";

		final ConfirmDialog dialog = new ConfirmDialog(context, string,
				leftButton, rightButton);
		// An outside tap cannot close this dialog, so it only goes away through onConfirm or
		// onCancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		listener = new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();
				// The manual-offline flag is cleared before tryReconnect, so the reconnect attempt
				// starts with the session not marked as deliberately offline.
				app.setManualOffline(false);
				mgr.tryReconnect();
			}

			@Override
			public void onCancel() {
				// Teardown runs in this order: open activities are finished, NotifyService is
				// stopped, the message cache is cleared, both managers are marked logged out, the
				// socket logs out and network handlers close; the login screen is started last.
				ActivityStack.getInstance().finishAll();
				// 通知service销毁信息
				Intent intent = new Intent();
				intent.setClass(context, NotifyService.class);
				context.stopService(intent);
				MessageCache.getInstance().clear();
				AppSessionManager.getInstance().setLoggedOut(true);
				SyncHelper.getInstance().setLoggedOut(true);
				app.setManualOffline(true);
				mgr.logout();
				BaseNetHandler.closeAll();

				Intent loginIntent = new Intent(context, LoginActivity.class);
				context.startActivity(loginIntent);

				dialog.dismiss();
			}
		};
		dialog.setConfirmListener(listener);
	}

	/**
	 * An Integer is taken as a string resource id and a String as literal text; any other type,
	 * null included, shows nothing.
	 */
	public static void showToast(Context context, Object object) {
		if (object instanceof Integer) {
			Toast.makeText(context, ((Integer) object).intValue(),
					Toast.LENGTH_SHORT).show();
		}
		if (object instanceof String) {
			Toast.makeText(context, object.toString(), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	

	/**
	 * The title must be a resource id, while the message follows the same Integer-or-String rule
	 * as showToast; the single OK button only dismisses.
	 */
	public static void showAlert(Context context, Object object, int title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		if (object instanceof Integer) {
			builder.setMessage(((Integer) object).intValue());
		}
		if (object instanceof String) {
			builder.setMessage(object.toString());
		}
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	public static void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showPhoneChooser(final Context context, final String name,
			final List<String> phones, final int type,
			final NewCreatePersonListAdapter listAdapter) {
		//创建联系人电话弹出框
		phoneListDialog = new ListPickDialog(context, phones, listAdapter);
		//显示电话弹出框
		phoneListDialog.show();
		//选择电话监听
		ListView listView = (ListView) phoneListDialog.findViewById(R.id.listview);
		// The click listener goes on the listview inside the shown dialog, so a tap is handled
		// here rather than by the adapter.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String phoneNum = phones.get(position);
				// The "无权限" comparison ignores case; both this branch and the empty branch fall
				// through to the dismiss below.
				if (StringUtil.isEmpty(phoneNum)) {
					Toast.makeText(context, R.string.noPhoneNum,
							Toast.LENGTH_SHORT).show();
				} else {
					if (phoneNum.equalsIgnoreCase("无权限")) {
						Toast.makeText(context, R.string.noPhoneNum,
								Toast.LENGTH_SHORT).show();
					} else {
						if (type == 1) {
							CallUtil.call(context, phoneNum);
						} else {
							// SmsActivity receives the thread id from SmsThreadUtil plus the
							// number and contact name; an IllegalArgumentException from the lookup
							// is shown as a toast asking the user to check SMS permission.
							try {
								Intent intent = new Intent(context, SmsActivity.class);
								intent.putExtra("thread_id", SmsThreadUtil.getThreadId(context, phoneNum));
								intent.putExtra("address", phoneNum);
								intent.putExtra("person", name);
								context.startActivity(intent);
							} catch (IllegalArgumentException e) {
								Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限",Toast.LENGTH_SHORT).show();
							}
						}
					}

				}
				phoneListDialog.dismiss();
			}
		});
	}

	public static void showPhoneSingleChoice(Context context,
			List<String> phones, int type) {
		// The array is built once and indexed by the clicked position, so items[which] matches the
		// row tapped.
		final String[] items = StringUtil.toArray(phones);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.choosePhone);
		// Passing -1 as the checked item means no row starts selected.
		builder.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phoneNum = items[which];
						if (StringUtil.isEmpty(phoneNum)) {
							Toast.makeText(context, R.string.noPhoneNum,
									Toast.LENGTH_SHORT).show();
						} else {
							if (phoneNum.equalsIgnoreCase("无权限")) {
								Toast.makeText(context, R.string.noPhoneNum,
										Toast.LENGTH_SHORT).show();
							} else {
								if (type == 1) {
									//设置临时接收消息
									MainApplication app = (MainApplication) context
											.getApplicationContext();
									// The callback flag is set on the application object before
									// dialing, so it is already in place when the call starts.
									app.setCallBack(true);
									CallUtil.call(context,phoneNum);
								} else {
									// This variant and the group variant hand SMS to the system
									// smsto: intent instead of SmsActivity.
									Intent intent = new Intent(
											Intent.ACTION_SENDTO,
											Uri.parse("smsto:" + phoneNum));
									context.startActivity(intent);
								}
							}
						}
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	public static void showGroupPhoneChooser(Context context,
			final List<String> phones, final int type,
			final GrpContact person,
			final NewCreatePersonListAdapter listAdapter) {

		phoneListDialog = new ListPickDialog(context, phones, listAdapter);
		phoneListDialog.show();

		ListView listView = (ListView) phoneListDialog
				.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String phoneNum = phones.get(position);
				if (StringUtil.isEmpty(phoneNum)) {
					Toast.makeText(context, R.string.noPhoneNum,
							Toast.LENGTH_SHORT).show();
				} else {
					if (phoneNum.equalsIgnoreCase("无权限")) {
						Toast.makeText(context, R.string.noPhoneNum,
								Toast.LENGTH_SHORT).show();
					} else {
						if (type == 1) {
							// The contact and department ids are stored in PhoneCallReceiver's
							// static fields before dialing, so they are set before the call is
							// placed.
							PhoneCallReceiver.pendingContactId = person.get_id();
							PhoneCallReceiver.pendingDeptId = person.getDept_id();
							CallUtil.call(context, phoneNum);
						} else {
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									Uri.parse("smsto:" + phoneNum));
							context.startActivity(intent);
						}
					}
				}
				phoneListDialog.dismiss();
			}
		});
	}

	/**
	 * Shows a MessageDialog whose only action, confirm, dismisses it.
	 */
	public static void showMessageDialog(Context context, String message) {
		final MessageDialog dialog = new MessageDialog(context, message);
		dialog.show();
		MessageDialog.MessageListener listener = new MessageDialog.MessageListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();
			}
		};
		dialog.setMessageListener(listener);
	}
}

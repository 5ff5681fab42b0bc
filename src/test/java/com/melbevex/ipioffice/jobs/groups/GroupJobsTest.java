/*
 * Robolectric tests of group features run against the messaging setup from MessagingTestBase: temp
 * group settings (upgrade and leave), fixed groups, joining a group from a picture of its QR code,
 * and department broadcasts. Messages that act as another client are built as protocol request
 * objects, turned into JSON by Gson and encoded with XorBase64Codec before peer.send. What the app
 * sends is read back as a JsonObject from peer.next with a command number and checked field by
 * field. Gallery supplies the one photo the QR scan screen reads from the image store.
 */
package com.melbevex.ipioffice.jobs.groups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.BroadcastActivity;
import com.melbevex.ipioffice.activity.ChatMembersActivity;
import com.melbevex.ipioffice.activity.ChooseContactActivity;
import com.melbevex.ipioffice.activity.GroupAndContactActivity;
import com.melbevex.ipioffice.activity.GroupMainActivity;
import com.melbevex.ipioffice.activity.GroupQRCodeActivity;
import com.melbevex.ipioffice.activity.MipcaCaptureActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.NetGroupMainActivity;
import com.melbevex.ipioffice.activity.NetGroupMembersActivity;
import com.melbevex.ipioffice.activity.SelectDeptActivity;
import com.melbevex.ipioffice.activity.TempGroupMembersActivity;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.jobs.messaging.MessagingTestBase;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.XorBase64Codec;
import com.melbevex.txl.protocol.message.group.GroupCreateReq;
import com.melbevex.txl.protocol.message.im.ClientSendImReq;
import com.melbevex.txl.protocol.message.im.SendBroadReq;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Temp-group settings, fixed groups, department broadcast; 李娜 (1002) is a second client on the stand-in */
public class GroupJobsTest extends MessagingTestBase {

	/** the phone's gallery (MediaStore images): one picture */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the test must set it
		 * before the provider is queried.
		 */
		static File picture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns the same single row for any URI, projection, selection or order, so the scan
			// screen's gallery shows exactly this file.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data", "_size", "_display_name" });
			cursor.addRow(new Object[] { 1, picture.getPath(), picture.length(), picture.getName() });
			return cursor;
		}

		// nothing else of the provider is used
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private void send(Object msg) {
		peer.send(XorBase64Codec.encode(new Gson().toJson(msg)));
	}

	private static void tap(AbsListView list, int position) {
		// populateItems lays out the list's children first; a freshly built row view is then
		// passed as the clicked view, with the position also used as the row id.
		shadowOf(list).populateItems();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
	}

	private void popup(int row) {
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
	}

	private GroupMainActivity contactsTab() {
		// The tab is switched first, so getCurrentActivity returns the contacts tab's activity
		// rather than the one shown before.
		main.getTabHost().setCurrentTab(2);
		return (GroupMainActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** 李娜 starts a temp group with the user and 王芳; the user answers in it and opens its settings */
	private ChatMembersActivity tempGroupSettings(String tempGroupId) throws Exception {
		// An incoming IM (command 264) in the given temp conversation. Contact 1002 is its manager
		// and sender, and there are three recipients.
		ClientSendImReq req = new ClientSendImReq(264);
		req.setSeq(7);
		req.setConversationId(tempGroupId);
		req.setRecipientIds(new String[] { "3_1001", "3_1002", "3_1003" });
		req.setManagerId(1002);
		req.setContent("周会改到三点");
		req.setMsgId("1002_7_1");
		send(req);
		// The conversation appears in the recent list under the two other members' names; the test
		// waits for it before opening it.
		waitFor(() -> row("李娜、王芳") >= 0);
		rows.performItemClick(null, row("李娜、王芳"), 0);
		MsgChatActivity chat = next(msgs, MsgChatActivity.class);
		type(chat, "好");
		// The user's reply is taken off peer as command 265 before the settings screen is opened.
		peer.next(265);
		chat.findViewById(R.id.chat_member).performClick();
		return next(chat, ChatMembersActivity.class);
	}

	@Test
	public void upgradingATempGroupMakesAFixedGroupOfItsMembers() throws Exception {
		ChatMembersActivity settings = tempGroupSettings("10021700000000001");
		settings.findViewById(R.id.rl_discussion_group_members).performClick();
		TempGroupMembersActivity list = next(settings, TempGroupMembersActivity.class);
		// 李娜 started it: she is the manager, listed first; the user can't remove members
		assertEquals("李娜", ((SelectedContact) ((ListView) list.findViewById(R.id.lv_members)).getItemAtPosition(0)).selected_contact_name);
		// The remove button is hidden because the user is not the group's manager.
		assertEquals(View.GONE, list.findViewById(R.id.tv_activity_right).getVisibility());

		settings.findViewById(R.id.rl_discussion_group_name).performClick();
		confirm();
		// Confirming the group-name action sends command 321 carrying the temp group id; the new
		// fixed group's id is read from the same message.
		JsonObject upgraded = peer.next(321);
		assertEquals("10021700000000001", upgraded.get("tempGroupId").getAsString());
		waitFor(settings::isFinishing);
		assertEquals(200, shadowOf(settings).getResultCode());
		// The new fixed group holds all three members of the temp group.
		assertEquals(3, new NetGroupDao(main).getMemberIds(upgraded.get("groupId").getAsLong()).size());
	}

	@Test
	public void leavingATempGroupTellsItsMembers() throws Exception {
		ChatMembersActivity settings = tempGroupSettings("10021700000000002");
		settings.findViewById(R.id.bt_exit_discussion_group).performClick();
		confirm();
		JsonObject change = peer.next(275).getAsJsonArray("list").get(0).getAsJsonObject();
		// The change list's first entry must be of type 3 and name only the user (1001) as its
		// target.
		assertEquals(3, change.get("type").getAsInt());
		assertEquals("[1001]", change.get("targetId").toString());
		waitFor(() -> settings.isFinishing() && row("李娜、王芳") < 0);
	}

	@Test
	public void aFixedGroupMadeInMyGroupsReachesItsMembers() throws Exception {
		GroupMainActivity contacts = contactsTab();
		contacts.findViewById(R.id.rl_my_group).performClick();
		GroupAndContactActivity mine = next(contacts, GroupAndContactActivity.class);
		mine.findViewById(R.id.tv_activity_right).performClick();
		NetGroupMainActivity create = next(mine, NetGroupMainActivity.class);
		((EditText) create.findViewById(R.id.et_net_group_name)).setText("项目组");
		GridView grid = (GridView) create.findViewById(R.id.gv_net_group_member);
		// The last grid cell is the add button, so its position is the count minus one.
		tap(grid, grid.getCount() - 1); // 添加
		ActivityController<ChooseContactActivity> chooser = open(create, ChooseContactActivity.class);
		chooser.get().findViewById(R.id.ll_ent_name_layout).performClick();
		tap((ListView) chooser.get().findViewById(R.id.dept_list), 1); // 市场部
		tap((ListView) chooser.get().findViewById(R.id.grp_contact_list), 0); // 李娜
		chooser.get().findViewById(R.id.tv_activity_right).performClick();
		// result is passed the creating screen and the finished chooser; a single enterprise
		// contact, 1002, is picked.
		result(create, chooser.get());
		chooser.destroy();
		create.findViewById(R.id.tv_create_or_exit).performClick(); // 提交

		JsonObject made = peer.next(327).getAsJsonArray("groupList").get(0).getAsJsonObject();
		assertEquals("项目组", made.get("groupName").getAsString());
		// The member list is the creator (1001) followed by the picked contact 1002.
		assertEquals("[1001,1002]", made.get("memberList").toString());
		final ListView groups = (ListView) mine.findViewById(R.id.listview);
		waitFor(() -> groups.getCount() == 1);

		// the manager removes 李娜 in the members list: she learns she's out of the group
		tap(groups, 0);
		MsgChatActivity chat = next(mine, MsgChatActivity.class);
		chat.findViewById(R.id.chat_member).performClick();
		NetGroupMainActivity manage = next(chat, NetGroupMainActivity.class);
		manage.findViewById(R.id.rl_discussion_group_members).performClick();
		NetGroupMembersActivity members = next(manage, NetGroupMembersActivity.class);
		// The right-hand button is pressed twice: the first press enters manage mode and the
		// second deletes the ticked row, row 1, which is contact 1002.
		members.findViewById(R.id.tv_activity_right).performClick(); // 管理
		tap((ListView) members.findViewById(R.id.lv_members), 1);
		members.findViewById(R.id.tv_activity_right).performClick(); // 删除
		confirm();
		// After the removal, command 279 must list only the user as a member, and the stored group
		// shrinks to one member.
		assertEquals("[1001]", peer.next(279).get("members").toString());
		final long groupId = made.get("groupId").getAsLong();
		waitFor(() -> new NetGroupDao(main).getMemberIds(groupId).size() == 1);
	}

	@Test
	public void joiningAGroupFromAPictureOfItsQrCode() throws Exception {
		GroupCreateReq create = new GroupCreateReq(276);
		create.setGroupName("销售群");
		create.setMembers(new int[] { 1003 });
		send(create);
		// The group is created by the other client with member 1003, and its id is read from the
		// command-33044 message that reaches peer.
		final long groupId = peer.next(33044).get("groupId").getAsLong();
		// a photo of the group's card as 李娜's phone shows it
		Intent card = new Intent().putExtra("isNetGroup", true).putExtra("conversationId", String.valueOf(groupId)).putExtra("groupName", "销售群");
		GroupQRCodeActivity qr = Robolectric.buildActivity(GroupQRCodeActivity.class, card).setup().get();
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
		// The QR bitmap is scaled into a 480x480 square at (120, 240) on a white 720x960 photo.
		// Example: photo pixel (360, 480) samples code pixel (240 * width / 480, 240 * height /
		// 480), the code's centre.
		BufferedImage photo = new BufferedImage(720, 960, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 960; y++) {
			for (int x = 0; x < 720; x++) {
				boolean inCode = x >= 120 && x < 600 && y >= 240 && y < 720;
				photo.setRGB(x, y, inCode ? code.getPixel((x - 120) * code.getWidth() / 480, (y - 240) * code.getHeight() / 480) : 0xffffff);
			}
		}
		Gallery.picture = new File(main.getCacheDir(), "IMG_0001.jpg");
		ImageIO.write(photo, "jpg", Gallery.picture);
		// Registered under the media authority after the file is written, so the gallery query
		// finds a file that exists.
		Robolectric.setupContentProvider(Gallery.class, "media");

		GroupMainActivity contacts = contactsTab();
		contacts.findViewById(R.id.img_add).performClick();
		popup(R.id.rl_qrcode); // 扫一扫
		MipcaCaptureActivity scan = next(contacts, MipcaCaptureActivity.class);
		scan.findViewById(R.id.tv_activity_right).performClick(); // 相册
		tap((GridView) scan.findViewById(R.id.gv_qrcode_pics), 0);
		waitFor(scan::isFinishing);
		assertEquals("已加入群聊", ShadowToast.getTextOfLatestToast());
		JsonObject sync;
		// Several command-327 messages can reach peer; reading continues until the one listing all
		// three members, with the user last.
		do {
			sync = peer.next(327); // the first told 李娜 of her group
		} while (!sync.toString().contains("\"memberList\":[1002,1003,1001]"));
		// The joined group must also appear in the local group store.
		waitFor(() -> new NetGroupDao(main).groupExists(groupId));
	}

	@Test
	public void aBroadcastToADepartmentReachesItsMembers() throws Exception {
		msgs.findViewById(R.id.img_add).performClick();
		popup(R.id.rl_send_action); // 发送广播
		ActivityController<SelectDeptActivity> selecting = open(msgs, SelectDeptActivity.class);
		SelectDeptActivity select = selecting.get();
		ListView depts = (ListView) select.findViewById(R.id.lv_dept);
		// Rows 0 and 1 are the company and its marketing department; both are ticked before
		// confirming.
		tap(depts, 0); // 示例科技
		tap(depts, 1); // 市场部
		select.findViewById(R.id.tv_activity_right).performClick();
		BroadcastActivity broadcast = next(select, BroadcastActivity.class);
		((EditText) broadcast.findViewById(R.id.et_broadcast)).setText("明天全员大会");
		broadcast.findViewById(R.id.tv_sure).performClick();
		confirm();
		JsonObject got = peer.next(268);
		assertEquals("明天全员大会", got.get("content").getAsString());
		// The broadcast goes out as command 268 with the text typed and the user's id 1001 as
		// sender.
		assertEquals(1001, got.get("senderId").getAsInt());
		waitFor(broadcast::isFinishing);
		selecting.destroy(); // the ticks are kept (GlobalState) until the screen goes

		// 李娜's broadcast to the user's department comes in as a system message
		SendBroadReq back = new SendBroadReq();
		// Command 263 to the user's id comes in from the other client; the test waits for the
		// system-message row to show its text.
		back.setCmd(263);
		back.setContent("收到");
		back.setRecipientIds(new String[] { "1001" });
		send(back);
		waitFor(() -> row("系统消息") >= 0 && "收到".equals(((Recent) rows.getItemAtPosition(row("系统消息"))).getContent()));
	}
}

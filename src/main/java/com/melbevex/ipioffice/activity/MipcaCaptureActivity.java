/*
 * Turns a QR text into one of two actions. Album pictures are shown in a grid; a tapped one is
 * decoded, and handleResult sends the text either to joinGroup or to loginPc. joinGroup and
 * onResponse share pendingJoinRsp: it is set to the expected reply type before the request goes
 * out, only a matching reply is handled, and the field then goes back to 0. The response listener
 * is added in onCreate and removed in onDestroy.
 */
package com.melbevex.ipioffice.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.QRCodePicSelectAdapter;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.model.GroupQRCodeContent;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.sync.PcQrLoginRequest;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.QrCodeUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.txl.protocol.message.group.GroupInfoChangeReq;
import com.melbevex.txl.protocol.message.group.TempGroupChange;
import com.melbevex.txl.protocol.message.group.TempGroupChangeReq;
import com.melbevex.txl.protocol.message.group.TempGroupChangeRsp;
import com.melbevex.txl.protocol.message.im.Response;

import java.util.ArrayList;
import java.util.List;

import statusbar.StatusBarUtil;

/**
 * 扫一扫。相机是设备部分，这里是简单的替身：只画取景框，不出预览帧，也就不会从相机识别；
 * 从相册选取的图片用 zxing 真实识别。识别出的群二维码（GroupQRCodeActivity 生成的 GroupQRCodeContent）
 * 申请加入该群（固定群 280 加入，讨论组 275 加入），其他内容当作电脑端登录二维码（112）。
 */
public class MipcaCaptureActivity extends BaseActivity implements View.OnClickListener, ResponseListener {

	/** GroupInfoChangeReq 的类型：加入 */
	private static final int TYPE_JOIN = 1;

	private GridView picGrid;
	/**
	 * Loaded on the first album click; null until then.
	 */
	private List<FileInfoForSend> pictures;
	private WebSocketManager network;
	/** 已发出、等待应答的加入请求的应答命令字 */
	private int pendingJoinRsp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mipca_capture);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("扫一扫");
		TextView album = (TextView) findViewById(R.id.tv_activity_right);
		album.setText("相册");
		album.setOnClickListener(this);
		picGrid = (GridView) findViewById(R.id.gv_qrcode_pics);
		picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid is hidden before decoding, so the result toast is not covered.
				picGrid.setVisibility(View.GONE);
				decodePicture(pictures.get(position).filePath);
			}
		});
		network = WebSocketManager.getInstance();
		network.addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		network.removeListener(this);
	}

	private void decodePicture(String path) {
		// A null bitmap and a null decode end in the same toast.
		Bitmap bitmap = AvatarUtil.decodeBitmap(path, 480, 800);
		String text = bitmap == null ? null : QrCodeUtil.decodeQrCode(bitmap);
		if (text == null) {
			Toast.makeText(context, "未识别到二维码", Toast.LENGTH_SHORT).show();
		} else {
			handleResult(text);
		}
	}

	/** 识别结果：群二维码申请入群，其余当作电脑端登录二维码 */
	void handleResult(String text) {
		GroupQRCodeContent group = null;
		try {
			// Non-JSON text makes Gson throw JsonSyntaxException, a JsonParseException subclass,
			// so group stays null. JSON without a conversation id also falls through to the PC
			// login path.
			group = new Gson().fromJson(text, GroupQRCodeContent.class);
		} catch (JsonParseException e) {
		}
		if (group != null && group.getConversationId() != null) {
			joinGroup(group);
		} else {
			loginPc(text);
		}
	}

	private void joinGroup(GroupQRCodeContent group) {
		// The QR code's enterprise id must equal this account's, compared after casting to int.
		if (group.getEntId() != (int) app.getEntId()) {
			Toast.makeText(context, "不是本企业的群，无法加入", Toast.LENGTH_SHORT).show();
			return;
		}
		// Connection is checked before any request is built, so a failure sends nothing.
		if (!network.ensureConnected()) {
			Toast.makeText(context, "连不上服务器,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		// The only target is the current user.
		int[] self = { (int) MainApplication.contactId };
		if (group.getIsNetGroup() == 1) {
			GroupInfoChangeReq request = new GroupInfoChangeReq(280);
			request.setGroupId(Long.parseLong(group.getConversationId()));
			request.setTargetId(self);
			request.setType(TYPE_JOIN);
			request.setSeq(SeqGenerator.getInstance().nextSeq());
			request.setToken(0);
			// Set before sending so a fast reply is not dropped by the check in onResponse.
			pendingJoinRsp = 33048;
			network.sendText(JSONObject.toJSONString(request));
		} else {
			TempGroupChange change = new TempGroupChange();
			// Two sequence numbers are drawn: one for the change item and one for the request.
			change.setSeq(SeqGenerator.getInstance().nextSeq());
			change.setConversationId(group.getConversationId());
			change.setType(1);
			change.setTargetId(self);
			change.setSenderId((int) MainApplication.contactId);
			change.setImGroupNameType(group.getNameType());
			List<TempGroupChange> list = new ArrayList<TempGroupChange>();
			list.add(change);
			TempGroupChangeReq request = new TempGroupChangeReq(275);
			request.setList(list);
			request.setSeq(SeqGenerator.getInstance().nextSeq());
			request.setToken(0);
			pendingJoinRsp = 33043;
			// The temporary-group request is serialized with Gson, while the fixed-group request
			// above uses fastjson.
			network.sendText(new Gson().toJson(request));
		}
	}

	private void loginPc(String qrCode) {
		NetTask task = new NetTask() {
			@Override
			public void run() {
				// Result 1 counts as success; only success closes the page, so on failure the user
				// can try another code.
				Toast.makeText(context, getResult() == 1 ? "电脑端登录成功" : "电脑端登录失败", Toast.LENGTH_SHORT).show();
				if (getResult() == 1) {
					finish();
				}
			}
		};
		// A false return is reported at once as a connection failure.
		if (!new PcQrLoginRequest(app, task).notifyPcQrCodeLogin(qrCode)) {
			Toast.makeText(context, "连接服务器失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResponse(int type, Object obj) {
		// Replies of other types, or any reply when nothing is pending, are ignored. For example,
		// with 33043 pending, a 33048 reply is skipped.
		if (pendingJoinRsp == 0 || type != pendingJoinRsp) {
			return;
		}
		// Cleared before handling, so a second reply of the same type does nothing.
		pendingJoinRsp = 0;
		// The reply class differs by type, so the cast is chosen from type; both expose
		// getResult(), where 1 means joined.
		int result = type == 33048 ? ((Response) obj).getResult() : ((TempGroupChangeRsp) obj).getResult();
		if (result == 1) {
			Toast.makeText(context, "已加入群聊", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(context, "加入群聊失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_activity_right) {
			// The image list is read once, and the adapter is built once.
			if (pictures == null) {
				pictures = AppHelper.loadImageFiles(context);
				picGrid.setAdapter(new QRCodePicSelectAdapter(this, pictures));
			}
			// Each album click toggles the grid.
			picGrid.setVisibility(picGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else {
			finish();
		}
	}
}

// Stand-in for the IM server (channel B: WebSocket, Java-WebSocket), for runs and tests on 127.0.0.1 only;
// it is not the real server. LoginServer starts it on its port + 1. Path /IMServer/{entId}/{contactId}/
// {token}/{key}?clientType=N; text frames are Base64(XOR(GBK JSON)) (XorBase64Codec), binary frames are
// XOR-covered (xorWithKey) and start with their int cmd. Contacts and departments come from LoginServer's
// data; sessions, presence, groups, temp groups, conversation tops and what waits for offline contacts are
// kept in memory. A request is answered cmd | 0x8000 to its sender, its push goes to every session of each
// recipient but the sending one, and a recipient with no session gets it when it connects (1:1 messages
// packed into binary 313); each of the enterprise's "notices" a contact has not acked comes as a 1276 on
// connect. Commands from 0x8000 up are the clients' acks: logged only (34044 also records the notices
// acked). A second login of one contact with the same clientType closes the older connection with 1008.
package com.melbevex.server;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevex.ipioffice.util.XorBase64Codec;
import com.melbevex.txl.protocol.message.group.GroupCreateReq;
import com.melbevex.txl.protocol.message.group.GroupInfoChangeReq;
import com.melbevex.txl.protocol.message.group.GroupInfoFull;
import com.melbevex.txl.protocol.message.group.GroupInfoFullServerReq;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsg;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.im.ClientSendReqMediaImReq;
import com.melbevex.txl.protocol.message.im.MediaMessage;
import com.melbevex.txl.protocol.message.im.ResponseHeart;
import com.melbevex.txl.protocol.message.im.ServerReqOfflineIm;
import com.melbevex.txl.protocol.message.im.ServerReqOfflineImReq;
import com.melbevex.txl.protocol.message.im.ServerSendReqMediaImReq;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ImServer extends WebSocketServer {
	private final LoginServer login;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final CountDownLatch started = new CountDownLatch(1);
	private final List<Session> sessions = new ArrayList<Session>();
	/** contactId -> status of the contacts online (1 on connect, then what 266 sets) */
	private final Map<Long, Integer> statuses = new HashMap<Long, Integer>();
	/** contactId -> conversationId -> 1:1 and temp-group messages kept for a contact offline */
	private final Map<Long, Map<String, List<ServerReqOfflineIm>>> offlineIms = new HashMap<Long, Map<String, List<ServerReqOfflineIm>>>();
	/** contactId -> other pushes kept for a contact offline (JsonObject text or MediaMessage binary) */
	private final Map<Long, List<Object>> pending = new HashMap<Long, List<Object>>();
	private final Map<Long, GroupInfoFull> groups = new LinkedHashMap<Long, GroupInfoFull>();
	private final Map<String, TempGroup> tempGroups = new LinkedHashMap<String, TempGroup>();
	/** contactId -> seqs of the enterprise's notices (data "notices", pushed as 1276 on connect) it acked with 34044 */
	private final Map<Long, Set<Integer>> noticesAcked = new HashMap<Long, Set<Integer>>();
	/** contactId -> conversationId -> sort of the conversations it set on top */
	private final Map<Long, Map<String, Integer>> tops = new HashMap<Long, Map<String, Integer>>();
	private int seq;
	private long lastId = 100000;

	private static class Session {
		WebSocket conn;
		JSONObject ent;
		long contactId;
		String clientType;
	}

	private static class TempGroup {
		String name;
		long managerId;
		final Set<String> members = new LinkedHashSet<String>();
	}

	ImServer(LoginServer login, int port) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.login = login;
		setReuseAddr(true);
	}

	/** starts and waits until the port is bound */
	void open() {
		start();
		try {
			started.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void shutdown() {
		try {
			stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void log(String text) {
		System.out.println("[ImServer] " + text);
	}

	@Override
	public void onStart() {
		log("listening on " + getAddress());
		started.countDown();
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		log("error: " + ex);
	}

	@Override
	public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
		String[] path = conn.getResourceDescriptor().split("\\?")[0].split("/");
		String query = conn.getResourceDescriptor().contains("?") ? conn.getResourceDescriptor().split("\\?")[1] : "";
		Session s = new Session();
		s.conn = conn;
		try {
			s.ent = login.enterprise(Long.parseLong(path[2]));
			s.contactId = Long.parseLong(path[3]);
		} catch (RuntimeException e) {
			s.ent = null;
		}
		if (path.length != 6 || !"IMServer".equals(path[1]) || s.ent == null || contact(s.ent, s.contactId) == null) {
			log("refused " + conn.getResourceDescriptor().split("\\?")[0]);
			conn.close(CloseFrame.REFUSE, "unknown contact");
			return;
		}
		s.clientType = query.replaceAll(".*clientType=([^&]*).*", "$1");
		for (Session old : new ArrayList<Session>(sessions)) {
			if (old.contactId == s.contactId && old.clientType.equals(s.clientType)) {
				log("contact " + s.contactId + " logged in again: 1008 to the older connection");
				sessions.remove(old);
				old.conn.close(CloseFrame.POLICY_VALIDATION, "logged in elsewhere");
			}
		}
		conn.setAttachment(s);
		sessions.add(s);
		log("contact " + s.contactId + " of enterprise " + path[2] + " online");
		if (!statuses.containsKey(s.contactId)) {
			statuses.put(s.contactId, 1);
			noticeStatus(s, 1);
		}
		syncGroups(s.contactId);
		JsonArray temps = new JsonArray();
		for (Map.Entry<String, TempGroup> e : tempGroups.entrySet()) {
			if (contacts(s.ent, e.getValue().members).contains(s.contactId)) {
				JsonObject t = new JsonObject();
				t.addProperty("groupId", e.getKey());
				t.addProperty("groupName", e.getValue().name);
				t.add("recipientIds", gson.toJsonTree(e.getValue().members));
				temps.add(t);
			}
		}
		if (temps.size() > 0) {
			JsonObject sync = push(328);
			sync.add("groupList", temps);
			send(s, sync);
		}
		if (tops.containsKey(s.contactId)) {
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Integer> e : tops.get(s.contactId).entrySet()) {
				JsonObject t = new JsonObject();
				t.addProperty("conversationId", e.getKey());
				t.addProperty("conSort", e.getValue());
				list.add(t);
			}
			JsonObject sync = push(326);
			sync.add("conversationTopList", list);
			send(s, sync);
		}
		Map<String, List<ServerReqOfflineIm>> ims = offlineIms.remove(s.contactId);
		for (Map.Entry<String, List<ServerReqOfflineIm>> e : ims == null ? new HashMap<String, List<ServerReqOfflineIm>>().entrySet() : ims.entrySet()) {
			ServerReqOfflineImReq req = new ServerReqOfflineImReq(313, e.getKey());
			req.setOfflineImList(e.getValue());
			req.setManagerId(tempGroups.containsKey(e.getKey()) ? (int) tempGroups.get(e.getKey()).managerId : 0);
			req.setSeq(++seq);
			log("313 " + e.getValue().size() + " offline message(s) of " + e.getKey() + " to " + s.contactId);
			send(s, req);
		}
		List<Object> frames = pending.remove(s.contactId);
		for (Object frame : frames == null ? new ArrayList<Object>() : frames) {
			send(s, frame);
		}
		for (Object n : s.ent.containsKey("notices") ? s.ent.getJSONArray("notices") : new com.alibaba.fastjson.JSONArray()) {
			if (!noticesAcked.containsKey(s.contactId) || !noticesAcked.get(s.contactId).contains(((JSONObject) n).getIntValue("seq"))) {
				JsonArray list = new JsonArray();
				list.add(JsonParser.parseString(((JSONObject) n).toJSONString().replace("${server}", "http://127.0.0.1:" + login.httpPort)));
				JsonObject push = push(1276);
				push.add("list", list);
				send(s, push);
			}
		}
	}

	@Override
	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Session s = conn.getAttachment();
		if (s == null || !sessions.remove(s)) {
			return;
		}
		log("contact " + s.contactId + " offline (" + code + ")");
		if (sessions(s.contactId).isEmpty()) {
			statuses.remove(s.contactId);
			noticeStatus(s, 0);
		}
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String message) {
		Session s = conn.getAttachment();
		if (s != null) {
			text(s, JsonParser.parseString(XorBase64Codec.decode(message)).getAsJsonObject());
		}
	}

	@Override
	public synchronized void onMessage(WebSocket conn, ByteBuffer bytes) {
		Session s = conn.getAttachment();
		byte[] data = new byte[bytes.remaining()];
		bytes.get(data);
		if (s != null) {
			binary(s, XorBase64Codec.xorWithKey(data));
		}
	}

	/** a contact's changed data (221 personal contacts backed up: utype 9) to its sessions as push 261 */
	synchronized void contactsChanged(long contactId, int utype) {
		JsonObject notice = push(261);
		notice.addProperty("utype", utype);
		for (Session t : sessions(contactId)) {
			send(t, notice);
		}
	}

	private void binary(Session s, byte[] data) {
		int cmd = NetBits.getInt(data, new OffSet(0));
		switch (cmd) {
		case 289: {
			ResponseHeart heart = new ResponseHeart();
			heart.readBody(data);
			send(s, new ResponseHeart(33057, heart.getSeq()));
			break;
		}
		case 311: {
			ClientSendReqMediaImReq req = new ClientSendReqMediaImReq();
			req.readBody(data);
			send(s, reply(cmd, req.getSeq(), 1));
			ServerSendReqMediaImReq im = new ServerSendReqMediaImReq(312);
			im.setSeq(++seq);
			im.setType(req.getType());
			im.setConversationId(req.getConversationId());
			im.setRecipientIds(req.getRecipientIds());
			im.setSenderId((int) s.contactId);
			im.setManagerId(req.getManagerId());
			im.setModel(req.getModel());
			im.setMsgId(req.getMsgId());
			im.setSendTime(now());
			im.setImgType(req.getImgType());
			im.setSecond(req.getSecond());
			im.setContent(req.getContent());
			log("311 media " + req.getMsgId() + " from " + s.contactId + " to " + Arrays.toString(req.getRecipientIds()));
			im(s, req.getConversationId(), req.getRecipientIds(), req.getManagerId(), im,
					offline(im.getSeq(), req.getType(), s.contactId, req.getRecipientIds(), im.getSendTime(), req.getMsgId(),
							req.getModel(), req.getImgType(), req.getSecond(), req.getContent()));
			break;
		}
		case 314: {
			GroupReqChatMsgReq req = new GroupReqChatMsgReq();
			req.readBody(data);
			GroupInfoFull group = groups.get(req.getGroupId());
			int[] seqs = new int[req.getImList().size()];
			for (int i = 0; i < seqs.length; i++) {
				GroupReqChatMsg msg = req.getImList().get(i);
				seqs[i] = msg.getSeq();
				msg.setSenderId((int) s.contactId);
				msg.setSendTime(now());
			}
			boolean member = group != null && group.getMemberList().contains((int) s.contactId);
			JsonObject rsp = reply(cmd, 0, member ? 1 : 0);
			rsp.addProperty("groupId", req.getGroupId());
			rsp.add("seqs", gson.toJsonTree(seqs));
			send(s, rsp);
			log("314 " + seqs.length + " message(s) from " + s.contactId + " to group " + req.getGroupId() + (member ? "" : ": not a member"));
			if (member) {
				req.setSeq(++seq);
				req.setToken(0);
				forward(s, ids(group.getMemberList()), req);
			}
			break;
		}
		default:
			log("unknown binary command " + cmd);
		}
	}

	private void text(Session s, JsonObject m) {
		int cmd = num(m, "cmd");
		int reqSeq = num(m, "seq");
		if (cmd >= 0x8000) {
			log("ack " + cmd + " seq " + reqSeq + " from " + s.contactId);
			if (cmd == (1276 | 0x8000) && m.has("seqs")) { // a broadcast (268) is acked 34044 too
				if (!noticesAcked.containsKey(s.contactId)) {
					noticesAcked.put(s.contactId, new LinkedHashSet<Integer>());
				}
				for (int n : gson.fromJson(m.get("seqs"), int[].class)) {
					noticesAcked.get(s.contactId).add(n);
				}
			}
			return;
		}
		switch (cmd) {
		case 605: {
			JsonObject rsp = reply(cmd, reqSeq, 1);
			rsp.addProperty("cmd", -32163);
			rsp.addProperty("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
			send(s, rsp);
			break;
		}
		case 264: {
			String[] recipients = strings(m.get("recipientIds"));
			send(s, reply(cmd, reqSeq, 1));
			JsonObject im = copy(m, 265);
			im.addProperty("senderId", s.contactId);
			im.addProperty("sendTime", now());
			im.addProperty("offLine", false);
			log("264 text " + str(m, "msgId") + " from " + s.contactId + " to " + Arrays.toString(recipients));
			im(s, str(m, "conversationId"), recipients, num(m, "managerId"), im,
					offline(num(im, "seq"), (byte) 0, s.contactId, recipients, str(im, "sendTime"), str(m, "msgId"),
							num(m, "model"), null, (short) 0, gbk(str(m, "content"))));
			break;
		}
		case 266: {
			statuses.put(s.contactId, num(m, "status"));
			send(s, reply(cmd, reqSeq, 1));
			noticeStatus(s, num(m, "status"));
			break;
		}
		case 298: {
			JsonArray list = new JsonArray();
			for (Map.Entry<Long, Integer> e : statuses.entrySet()) {
				if (contact(s.ent, e.getKey()) != null) {
					JsonObject status = new JsonObject();
					status.addProperty("contactId", e.getKey());
					status.addProperty("status", e.getValue());
					list.add(status);
				}
			}
			JsonObject rsp = reply(cmd, reqSeq, 1);
			rsp.add("contactStatusList", list);
			send(s, rsp);
			break;
		}
		case 276: {
			GroupCreateReq req = gson.fromJson(m, GroupCreateReq.class);
			List<Integer> members = new ArrayList<Integer>();
			members.add((int) s.contactId);
			for (int id : req.getMembers() == null ? new int[0] : req.getMembers()) {
				if (id != 0 && !members.contains(id)) {
					members.add(id);
				}
			}
			GroupInfoFull group = group(req.getGroupName(), members, s.contactId, null);
			JsonObject rsp = reply(cmd, reqSeq, 1);
			rsp.addProperty("groupId", group.getGroupId());
			send(s, rsp);
			log("276 group " + group.getGroupId() + " " + req.getGroupName() + " " + members);
			for (long id : ids(members)) {
				syncGroups(id);
			}
			break;
		}
		case 280: {
			GroupInfoChangeReq req = gson.fromJson(m, GroupInfoChangeReq.class);
			GroupInfoFull group = groups.get(req.getGroupId());
			int type = req.getType();
			boolean member = group != null && group.getMemberList().contains((int) s.contactId);
			// a non-member joins by the group's QR code: type 1 with only itself as the target
			boolean join = group != null && type == 1 && Arrays.equals(req.getTargetId(), new int[] { (int) s.contactId });
			boolean ok = join || member && (group.getManagerId() == s.contactId || type == 1 || type == 3);
			send(s, reply(cmd, reqSeq, ok ? 1 : 0));
			log("280 change " + type + " of group " + req.getGroupId() + " by " + s.contactId + ": " + (ok ? "done" : "refused"));
			if (!ok) {
				break;
			}
			Set<Long> affected = ids(group.getMemberList());
			List<Integer> members = group.getMemberList();
			int[] targets = type == 3 ? new int[] { (int) s.contactId } : req.getTargetId() == null ? new int[0] : req.getTargetId();
			for (int id : targets) {
				if (type == 1 && id != 0 && !members.contains(id)) {
					members.add(id);
				} else if (type == 2 || type == 3) {
					members.remove(Integer.valueOf(id));
				}
			}
			if (type == 0) {
				group.setGroupName(req.getGroupName());
			} else if (type == 4) {
				groups.remove(group.getGroupId());
			}
			group.setMemberList(members);
			affected.addAll(ids(members));
			// 279 to those no longer in the group (none are after a dissolve), 327 to the members
			JsonObject gone = push(279);
			gone.addProperty("groupId", group.getGroupId());
			gone.addProperty("groupName", group.getGroupName());
			gone.addProperty("managerId", group.getManagerId());
			gone.addProperty("createTime", group.getCreateTime());
			gone.add("members", gson.toJsonTree(type == 4 ? new int[0] : members));
			for (long id : affected) {
				if (type != 4 && members.contains((int) id)) {
					syncGroups(id);
				} else {
					forward(s, Arrays.asList(id), gone);
				}
			}
			break;
		}
		case 275:
		case 294: {
			JsonArray list = m.getAsJsonArray("list");
			int[] seqs = new int[list.size()];
			Set<Long> to = new LinkedHashSet<Long>();
			for (int i = 0; i < seqs.length; i++) {
				JsonObject change = list.get(i).getAsJsonObject();
				seqs[i] = num(change, "seq");
				TempGroup group = tempGroup(str(change, "conversationId"), strings(change.get("recipientIds")), s.contactId);
				to.addAll(contacts(s.ent, group.members));
				int type = num(change, "type");
				for (String id : strings(change.get("targetId"))) {
					if (cmd == 275 && type == 1) {
						group.members.add("3_" + id);
					} else if (cmd == 275 && (type == 2 || type == 3)) {
						group.members.remove("3_" + id);
					}
				}
				if (cmd == 294 || num(change, "imGroupNameType") == 2) {
					group.name = str(change, "imGroupName");
				}
				change.add("recipientIds", gson.toJsonTree(group.members));
				change.addProperty("senderId", s.contactId);
				change.addProperty("sendTime", now());
				to.addAll(contacts(s.ent, group.members));
				log(cmd + " temp group " + str(change, "conversationId") + " type " + type + ": " + group.members);
			}
			JsonObject rsp = reply(cmd, reqSeq, 1);
			rsp.add("seqs", gson.toJsonTree(seqs));
			send(s, rsp);
			JsonObject push = copy(m, cmd);
			push.remove("token");
			forward(s, to, push);
			break;
		}
		case 321: {
			TempGroup temp = tempGroups.get(str(m, "tempGroupId"));
			if (temp == null || !contacts(s.ent, temp.members).contains(s.contactId)) {
				send(s, reply(cmd, reqSeq, 0));
				break;
			}
			tempGroups.remove(str(m, "tempGroupId"));
			List<Integer> members = new ArrayList<Integer>();
			for (long id : contacts(s.ent, temp.members)) {
				members.add((int) id);
			}
			GroupInfoFull group = group(str(m, "tempGroupName"), members, s.contactId, str(m, "tempGroupId"));
			JsonObject rsp = reply(cmd, reqSeq, 1);
			rsp.addProperty("groupId", group.getGroupId());
			send(s, rsp);
			log("321 temp group " + str(m, "tempGroupId") + " is group " + group.getGroupId() + " now");
			JsonObject push = copy(m, cmd);
			push.addProperty("groupId", group.getGroupId());
			push.addProperty("managerId", s.contactId);
			forward(s, ids(members), push);
			break;
		}
		case 329: {
			send(s, reply(cmd, reqSeq, 1));
			JsonObject push = copy(m, 330);
			push.remove("members");
			push.addProperty("senderId", s.contactId);
			forward(s, ids(gson.fromJson(m.get("members"), long[].class)), push);
			break;
		}
		case 315: {
			send(s, reply(cmd, reqSeq, 1));
			JsonObject push = copy(m, cmd);
			push.remove("token");
			forward(s, contacts(s.ent, Arrays.asList(strings(m.get("recipientIds")))), push);
			break;
		}
		case 324: {
			if (!tops.containsKey(s.contactId)) {
				tops.put(s.contactId, new LinkedHashMap<String, Integer>());
			}
			Map<String, Integer> top = tops.get(s.contactId);
			String conversationId = str(m, "conversationId");
			int sort = 0;
			for (int value : top.values()) {
				sort = Math.max(sort, value);
			}
			top.remove(conversationId);
			if (num(m, "topType") == 1) {
				top.put(conversationId, ++sort);
			}
			JsonObject rsp = reply(cmd, reqSeq, 1);
			rsp.addProperty("conversationId", conversationId);
			rsp.addProperty("conSort", top.containsKey(conversationId) ? sort : 0);
			send(s, rsp);
			JsonObject push = copy(m, 325);
			push.addProperty("conSort", num(rsp, "conSort"));
			forward(s, Arrays.asList(s.contactId), push);
			break;
		}
		case 263: {
			send(s, reply(cmd, reqSeq, 1));
			JsonObject push = push(268);
			push.addProperty("content", str(m, "content"));
			push.addProperty("sendTime", now());
			push.addProperty("senderId", s.contactId);
			forward(s, contacts(s.ent, Arrays.asList(strings(m.get("recipientIds")))), push);
			break;
		}
		case 291: {
			if (str(m, "sourceid") == null || "0".equals(str(m, "sourceid"))) {
				m.addProperty("sourceid", ++lastId);
			}
			if (str(m, "sendTime") == null) {
				m.addProperty("sendTime", now());
			}
			JsonObject rsp = reply(cmd, reqSeq, 1);
			rsp.add("sourceid", m.get("sourceid"));
			rsp.addProperty("opttype", num(m, "opttype"));
			send(s, rsp);
			forward(s, contacts(s.ent, Arrays.asList(strings(m.get("recipientIds")))), copy(m, cmd));
			break;
		}
		case 292:
			send(s, reply(cmd, reqSeq, 1));
			forward(s, Arrays.asList((long) num(m, "recipientId")), copy(m, cmd));
			break;
		case 293: {
			JsonObject rsp = reply(cmd, reqSeq, 1);
			rsp.addProperty("sourceid", ++lastId);
			send(s, rsp);
			break;
		}
		case 290:
			send(s, reply(cmd, reqSeq, 1));
			forward(s, Arrays.asList(s.contactId), copy(m, cmd));
			break;
		case 301: { // call signalling: only to the callee's sessions online, never kept
			send(s, reply(cmd, reqSeq, 1));
			JsonObject push = copy(m, cmd);
			push.addProperty("senderId", s.contactId);
			push(s, num(m, "receiverId"), push);
			break;
		}
		default:
			log("unknown command " + cmd + " from " + s.contactId);
			send(s, reply(cmd, reqSeq, 0));
		}
	}

	/** a 1:1 or temp-group message: pushed to each recipient online, kept for 313 for one offline */
	private void im(Session s, String conversationId, String[] recipients, int managerId, Object push, ServerReqOfflineIm offline) {
		if (!conversationId.contains("_")) {
			tempGroup(conversationId, recipients, managerId);
		}
		for (long id : contacts(s.ent, Arrays.asList(recipients))) {
			if (!push(s, id, push) && id != s.contactId) {
				if (!offlineIms.containsKey(id)) {
					offlineIms.put(id, new LinkedHashMap<String, List<ServerReqOfflineIm>>());
				}
				if (!offlineIms.get(id).containsKey(conversationId)) {
					offlineIms.get(id).put(conversationId, new ArrayList<ServerReqOfflineIm>());
				}
				offlineIms.get(id).get(conversationId).add(offline);
			}
		}
	}

	/** to each contact's sessions but the sender's; kept for a contact with none (but the sender) */
	private void forward(Session s, Collection<Long> to, Object frame) {
		for (long id : to) {
			if (!push(s, id, frame) && id != s.contactId) {
				if (!pending.containsKey(id)) {
					pending.put(id, new ArrayList<Object>());
				}
				pending.get(id).add(frame);
			}
		}
	}

	/** false when the contact has no session */
	private boolean push(Session s, long contactId, Object frame) {
		List<Session> list = sessions(contactId);
		for (Session t : list) {
			if (t != s) {
				send(t, frame);
			}
		}
		return !list.isEmpty();
	}

	/** a connection closing meanwhile misses the frame, as a lost one would */
	private void send(Session t, Object frame) {
		try {
			if (frame instanceof MediaMessage) {
				t.conn.send(XorBase64Codec.xorWithKey(((MediaMessage) frame).writeBody()));
			} else {
				t.conn.send(XorBase64Codec.encode(gson.toJson(frame)));
			}
		} catch (WebsocketNotConnectedException e) {
			log("contact " + t.contactId + " closed before a frame reached it");
		}
	}

	private List<Session> sessions(long contactId) {
		List<Session> list = new ArrayList<Session>();
		for (Session t : sessions) {
			if (t.contactId == contactId) {
				list.add(t);
			}
		}
		return list;
	}

	/** push 260 of a status change to the enterprise's other contacts online */
	private void noticeStatus(Session s, int status) {
		JsonObject notice = push(260);
		notice.addProperty("contactId", s.contactId);
		notice.addProperty("status", status);
		for (Session t : sessions) {
			if (t.contactId != s.contactId && t.ent == s.ent) {
				send(t, notice);
			}
		}
	}

	/** push 327: the contact's groups, to its sessions */
	private void syncGroups(long contactId) {
		List<GroupInfoFull> list = new ArrayList<GroupInfoFull>();
		for (GroupInfoFull group : groups.values()) {
			if (group.getMemberList().contains((int) contactId)) {
				list.add(group);
			}
		}
		if (list.isEmpty()) {
			return;
		}
		GroupInfoFullServerReq req = new GroupInfoFullServerReq();
		req.setCmd(327);
		req.setSeq(++seq);
		req.setGroupList(list);
		for (Session t : sessions(contactId)) {
			send(t, req);
		}
	}

	private GroupInfoFull group(String name, List<Integer> members, long managerId, String tempGroupId) {
		GroupInfoFull group = new GroupInfoFull();
		group.setGroupId(++lastId);
		group.setGroupName(name);
		group.setManagerId((int) managerId);
		group.setCreateTime(now());
		group.setMemberList(members);
		group.setTempGroupId(tempGroupId);
		groups.put(group.getGroupId(), group);
		return group;
	}

	private TempGroup tempGroup(String conversationId, String[] members, long managerId) {
		TempGroup group = tempGroups.get(conversationId);
		if (group == null) {
			group = new TempGroup();
			group.managerId = managerId;
			group.members.addAll(Arrays.asList(members));
			tempGroups.put(conversationId, group);
		}
		return group;
	}

	/** the contacts of recipient ids: "3_1001", "4_1001" or "1001" one contact, "1_2" the members of dept 2 and its sub-depts */
	private Set<Long> contacts(JSONObject ent, Collection<String> ids) {
		Set<Long> set = new LinkedHashSet<Long>();
		for (String id : ids) {
			long n = Long.parseLong(id.substring(id.indexOf('_') + 1));
			if (!id.startsWith("1_")) {
				set.add(n);
				continue;
			}
			for (Object o : ent.getJSONArray("contacts")) {
				JSONObject c = (JSONObject) o;
				for (long dept = c.getLongValue("deptId"); dept != 0; dept = parentDept(ent, dept)) {
					if (dept == n) {
						set.add(c.getLongValue("contactId"));
						break;
					}
				}
			}
		}
		return set;
	}

	private static long parentDept(JSONObject ent, long deptId) {
		for (Object d : ent.getJSONArray("departments")) {
			if (((JSONObject) d).getLongValue("deptId") == deptId) {
				return ((JSONObject) d).getLongValue("deptFid");
			}
		}
		return 0;
	}

	private static JSONObject contact(JSONObject ent, long contactId) {
		for (Object c : ent.getJSONArray("contacts")) {
			if (((JSONObject) c).getLongValue("contactId") == contactId) {
				return (JSONObject) c;
			}
		}
		return null;
	}

	private static Set<Long> ids(Collection<Integer> list) {
		Set<Long> set = new LinkedHashSet<Long>();
		for (int id : list) {
			set.add((long) id);
		}
		return set;
	}

	private static Set<Long> ids(long[] list) {
		Set<Long> set = new LinkedHashSet<Long>();
		for (long id : list == null ? new long[0] : list) {
			set.add(id);
		}
		return set;
	}

	private static ServerReqOfflineIm offline(int seq, byte type, long senderId, String[] recipients, String sendTime,
			String msgId, int model, String imgType, short second, byte[] content) {
		ServerReqOfflineIm im = new ServerReqOfflineIm();
		im.setSeq(seq);
		im.setType(type);
		im.setSenderId((int) senderId);
		im.setRecipientIds(recipients);
		im.setSendTime(sendTime);
		im.setMsgId(msgId);
		im.setModel(model);
		im.setImgType(imgType);
		im.setSecond(second);
		im.setContent(content);
		return im;
	}

	/** the answer to a request: {"cmd": cmd | 0x8000, "seq", "result"} */
	private static JsonObject reply(int cmd, int seq, int result) {
		JsonObject rsp = new JsonObject();
		rsp.addProperty("cmd", cmd | 0x8000);
		rsp.addProperty("seq", seq);
		rsp.addProperty("result", result);
		return rsp;
	}

	private JsonObject push(int cmd) {
		JsonObject push = new JsonObject();
		push.addProperty("cmd", cmd);
		push.addProperty("seq", ++seq);
		return push;
	}

	/** the request as a push: its fields with the push's cmd and a new seq */
	private JsonObject copy(JsonObject m, int cmd) {
		JsonObject push = m.deepCopy();
		push.addProperty("cmd", cmd);
		push.addProperty("seq", ++seq);
		return push;
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private static byte[] gbk(String text) {
		return text == null ? new byte[0] : text.getBytes(java.nio.charset.Charset.forName("GBK"));
	}

	private static String str(JsonObject m, String key) {
		return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : null;
	}

	private static int num(JsonObject m, String key) {
		return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsInt() : 0;
	}

	/** a JSON array of strings or numbers as strings */
	private String[] strings(JsonElement array) {
		return array == null || array.isJsonNull() ? new String[0] : gson.fromJson(array, String[].class);
	}
}

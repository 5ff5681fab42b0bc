// Stand-in for the login and sync server (channel A: TCP, txl.protocol Message frames), for runs and
// tests on 127.0.0.1 only; it is not the real server. Enterprises, accounts, departments and contacts
// come from a JSON data file (stubs/server/data.json); verification codes, changed passwords, photos
// and personal-contact backups are kept in memory. Request headers are MessageHeader (9 bytes),
// replies MessageHeaderRsp (11 bytes, cmd | 0x8000). The body encrypt factor of a connection is 0
// until its first successful login (113), then the token of that login reply, as in BaseNetHandler.
// The 111 reply points at port+1 (WebSocket: ImServer, started and stopped with this one), port+2 (file)
// and port+3 (HTTP), reserved for the stand-ins of those servers. A login (113) from a client older than the
// data file's "upgrade" version answers status 3 (4 below its minVersion), and 305 offers that package.
// Start: MAIN="com.melbevex.server.LoginServer [port] [data file]" run-tests
package com.melbevex.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.MessageBody;
import com.melbevex.txl.protocol.message.MessageHeader;
import com.melbevex.txl.protocol.message.contact.Dept205;
import com.melbevex.txl.protocol.message.contact.DeptFullRsp205;
import com.melbevex.txl.protocol.message.contact.DeptInc205;
import com.melbevex.txl.protocol.message.contact.DeptIncReq;
import com.melbevex.txl.protocol.message.contact.DeptIncRsp205;
import com.melbevex.txl.protocol.message.contact.DownContactPhotoRsp;
import com.melbevex.txl.protocol.message.contact.DownPhotoReq;
import com.melbevex.txl.protocol.message.contact.EntContactBase332;
import com.melbevex.txl.protocol.message.contact.EntContactBaseInc332;
import com.melbevex.txl.protocol.message.contact.EntContactExtNew;
import com.melbevex.txl.protocol.message.contact.EntContactExtRspNew;
import com.melbevex.txl.protocol.message.contact.EntContactFullRsp332;
import com.melbevex.txl.protocol.message.contact.EntContactIncReq;
import com.melbevex.txl.protocol.message.contact.EntContactIncRsp332;
import com.melbevex.txl.protocol.message.contact.NotifyPCQRCodeLoginReq;
import com.melbevex.txl.protocol.message.contact.PerContactFullToSrvRsp;
import com.melbevex.txl.protocol.message.contact.PerRestoreContactReq;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.login.GetEntListReq;
import com.melbevex.txl.protocol.message.login.GetEntListRsp;
import com.melbevex.txl.protocol.message.login.GetServerUrlNewReq;
import com.melbevex.txl.protocol.message.login.GetServerUrlNewRsp;
import com.melbevex.txl.protocol.message.login.LoginReq;
import com.melbevex.txl.protocol.message.login.LoginRsp;
import com.melbevex.txl.protocol.message.set.ClientAutoUpdateRsp;
import com.melbevex.txl.protocol.message.tool.EntInfo;
import com.melbevex.txl.protocol.message.tool.PasswordModifyReq;
import com.melbevex.txl.protocol.message.tool.Url;
import com.melbevex.txl.protocol.message.tool.VcodeGetReq;
import com.melbevex.txl.protocol.util.EncryptUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class LoginServer {
	private static final short FAIL = 55;

	private final JSONObject data;
	private final long version;
	/** mobile -> password (MD5 upper, as the client saves it); 304 changes it */
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** mobile -> the last verification code issued by 303 */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	/** contactId -> photo (Base64 JPEG) uploaded with 258 */
	private final Map<Long, String> photos = new ConcurrentHashMap<Long, String>();
	/** contactId -> backup time -> the JSON body of 221 */
	private final Map<Long, TreeMap<String, String>> backups = new ConcurrentHashMap<Long, TreeMap<String, String>>();
	private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
	private final Random random = new Random();
	private ServerSocket serverSocket;
	private int wsPort, filePort;
	int httpPort;
	private ServerSocket msgSocket;
	private FileServer fileServer;
	private WebServer webServer;
	private ImServer im;

	public static void main(String[] args) throws Exception {
		LoginServer server = new LoginServer(args.length > 1 ? args[1] : "stubs/server/data.json");
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 9310);
	}

	public LoginServer(String dataFile) throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(new File(dataFile).toPath()), "UTF-8"));
		version = data.getLongValue("version");
		for (Object a : data.getJSONArray("accounts")) {
			passwords.put(((JSONObject) a).getString("mobile"), ((JSONObject) a).getString("password"));
		}
	}

	/** port 0 picks a free port; the WebSocket, file and HTTP ports follow it */
	public void start(int port) throws IOException {
		// the IM server's own port is taken first, so that it can't be one of those following the chosen port
		im = new ImServer(this, 0);
		im.open();
		for (int tries = 1; ; tries++) {
			try {
				bind(port);
				break;
			} catch (BindException e) {
				// another socket took a following port after the check: with port 0, pick again
				serverSocket.close();
				if (msgSocket != null) {
					msgSocket.close();
				}
				if (fileServer != null) {
					fileServer.stop();
				}
				if (port != 0 || tries == 10) {
					im.shutdown();
					throw e;
				}
			}
		}
		log("listening on 127.0.0.1:" + serverSocket.getLocalPort() + " (WebSocket " + wsPort + ", file " + filePort + ", HTTP " + httpPort + ")");
		front(msgSocket, im.getPort());
		accept(serverSocket, "LoginServer", clients, new Serve() {
			@Override
			public void serve(Socket s) {
				new Connection(s).serve();
			}
		});
	}

	private void bind(int port) throws IOException {
		msgSocket = null;
		fileServer = null;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		while (port == 0 && !free(serverSocket.getLocalPort() + 1, 3)) {
			serverSocket.close();
			serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		}
		port = serverSocket.getLocalPort();
		wsPort = port + 1;
		filePort = port + 2;
		httpPort = port + 3;
		msgSocket = new ServerSocket(wsPort, 50, InetAddress.getLoopbackAddress());
		FileServer files = new FileServer(data);
		files.start(filePort);
		fileServer = files;
		webServer = new WebServer(data);
		webServer.start(httpPort);
	}

	/**
	 * The message port, as the app reaches it: WebSocket upgrades go on to the IM server, other requests
	 * (crash reports to /IMServer/clientException) to the HTTP side. Each connection is piped through.
	 */
	private void front(final ServerSocket socket, final int imPort) {
		accept(socket, "LoginServer-msg", null, new Serve() {
			@Override
			public void serve(Socket client) {
				try {
					InputStream in = client.getInputStream();
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					for (int b; (b = in.read()) != -1 && b != '\n'; ) {
						head.write(b);
					}
					head.write('\n');
					boolean http = !head.toString("ISO-8859-1").startsWith("GET /IMServer/");
					Socket back = new Socket(InetAddress.getLoopbackAddress(), http ? httpPort : imPort);
					client.setTcpNoDelay(true);
					back.setTcpNoDelay(true);
					back.getOutputStream().write(head.toByteArray());
					pipe(in, back);
					pipe(back.getInputStream(), client);
				} catch (IOException e) {
					closeQuietly(client);
				}
			}
		});
	}

	/** serves one accepted connection, on a thread of its own */
	interface Serve {
		void serve(Socket socket);
	}

	/** accepts connections until the socket closes; keeps them in clients (if given) to close on stop */
	static void accept(final ServerSocket socket, final String name, final Set<Socket> clients, final Serve serve) {
		new Thread(name + "-accept") {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket s = socket.accept();
						if (clients != null) {
							clients.add(s);
						}
						new Thread(name + "-client") {
							@Override
							public void run() {
								serve.serve(s);
							}
						}.start();
					}
				} catch (IOException e) {
					log(name + " stopped");
				}
			}
		}.start();
	}

	/** copies in to the socket until the end, then closes the socket's output */
	private static void pipe(final InputStream in, final Socket to) {
		new Thread("LoginServer-pipe") {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					for (int n; (n = in.read(buffer)) != -1; ) {
						to.getOutputStream().write(buffer, 0, n);
					}
					to.shutdownOutput();
				} catch (IOException e) {
					closeQuietly(to);
				}
			}
		}.start();
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static boolean free(int from, int count) {
		for (int p = from; p < from + count; p++) {
			try {
				new ServerSocket(p, 1, InetAddress.getLoopbackAddress()).close();
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** the code 303 issued last for this mobile (it is also logged) */
	public String issuedCode(String mobile) {
		return codes.get(mobile);
	}

	public void stop() throws IOException {
		serverSocket.close();
		msgSocket.close();
		fileServer.stop();
		webServer.stop();
		im.shutdown();
		for (Socket s : clients) {
			s.close();
		}
	}

	private static void log(String text) {
		System.out.println("[LoginServer] " + text);
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** a version of the "upgrade" section in the form the client reports its own: (major << 12) + (minor << 8) + patch */
	private int upgradeVersion(String key) {
		String[] v = data.getJSONObject("upgrade").getString(key).split("\\.");
		return (Integer.parseInt(v[0]) << 12) + (Integer.parseInt(v[1]) << 8) + Integer.parseInt(v[2]);
	}

	private JSONArray enterprises() {
		return data.getJSONArray("enterprises");
	}

	JSONObject enterprise(long entId) {
		for (Object e : enterprises()) {
			if (((JSONObject) e).getLongValue("entId") == entId) {
				return (JSONObject) e;
			}
		}
		return null;
	}

	/** the contact with this phone in the enterprise, or null */
	private JSONObject member(JSONObject ent, String mobile) {
		for (Object c : ent.getJSONArray("contacts")) {
			if (((JSONObject) c).getString("phone").equals(mobile)) {
				return (JSONObject) c;
			}
		}
		return null;
	}

	/**
	 * 0 when password (as sent: MD5 of the saved hash, or for type "1" MD5 of the lower-cased code)
	 * matches, else 101 (unknown account) or 102 (wrong password or code)
	 */
	private short check(String mobile, String password, String type) {
		String saved = passwords.get(mobile);
		if (saved == null) {
			return 101;
		}
		String expected = "1".equals(type) ? (codes.containsKey(mobile) ? md5(codes.get(mobile).toLowerCase()) : null) : md5(saved);
		return expected != null && expected.equalsIgnoreCase(password) ? 0 : (short) 102;
	}

	/** one client connection; session fields are set by a successful 113 */
	private class Connection {
		private final Socket socket;
		private OutputStream out;
		private long factor;
		private JSONObject ent;
		private JSONObject contact;
		/** the client version sent with the last login (AppHelper.setClientVersion's form) */
		private short clientVersion;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				byte[] head = new byte[MessageHeader.LENGTH];
				while (true) {
					in.readFully(head);
					MessageHeader header = new MessageHeader();
					header.readObject(head);
					byte[] body = new byte[header.getMessage_Length() - header.getHeaderLength()];
					in.readFully(body);
					Message msg = new Message(header, null, factor);
					msg.setBodys(body);
					handle(header.getCommand_Id(), msg);
				}
			} catch (Exception e) {
				if (!(e instanceof EOFException) && !socket.isClosed()) {
					log("connection closed: " + e);
				}
				clients.remove(socket);
			}
		}

		private void reply(short cmd, short status, MessageBody body) throws IOException {
			out.write(new Message(new MessageHeaderRsp((short) (cmd | 0x8000), false, status), body, factor).writeObject());
			out.flush();
		}

		/** a JSON body the client's reply class reads (605 token) or that goes back as it came (230 backup) */
		private void replyJson(short cmd, short status, String json) throws IOException {
			byte[] body = EncryptUtil.CoverXor(json.getBytes("GBK"), factor);
			MessageHeaderRsp header = new MessageHeaderRsp((short) (cmd | 0x8000), false, status);
			header.setMessage_Length(MessageHeaderRsp.LENGTH + body.length);
			out.write(header.writeObject());
			out.write(body);
			out.flush();
		}

		private void handle(short cmd, Message msg) throws Exception {
			if (contact == null && cmd != 310 && cmd != 113 && cmd != 303 && cmd != 304) {
				log("cmd " + cmd + " before login: status " + FAIL);
				reply(cmd, FAIL, null);
				return;
			}
			switch (cmd) {
			case 310: {
				GetEntListReq req = (GetEntListReq) msg.readObject(GetEntListReq.class);
				short status = check(req.getMobile(), req.getPassword(), req.getType());
				List<EntInfo> list = new ArrayList<EntInfo>();
				for (Object e : enterprises()) {
					JSONObject c = member((JSONObject) e, req.getMobile());
					if (c != null && status == 0) {
						EntInfo info = JSON.toJavaObject((JSONObject) e, EntInfo.class);
						info.setUserName(c.getString("name"));
						list.add(info);
					}
				}
				GetEntListRsp rsp = new GetEntListRsp();
				rsp.setEntInfoList(list);
				log("310 enterprise list " + req.getMobile() + ": status " + status + ", " + list.size() + " enterprise(s)");
				reply(cmd, status, rsp);
				break;
			}
			case 113: {
				LoginReq req = (LoginReq) msg.readObject(LoginReq.class);
				short status = check(req.getMobile(), req.getPassword(), req.getType());
				JSONObject e = enterprise(req.getEntId());
				JSONObject c = e == null ? null : member(e, req.getMobile());
				if (status == 0 && c == null) {
					status = 101;
				}
				clientVersion = req.getClientVersion();
				if (status == 0 && clientVersion < upgradeVersion("version")) {
					status = (short) (clientVersion < upgradeVersion("minVersion") ? 4 : 3);
				}
				log("113 login " + req.getMobile() + " enterprise " + req.getEntId() + ": status " + status);
				if (status > 4) {
					reply(cmd, status, null);
					break;
				}
				ent = e;
				contact = c;
				int contacts = e.getJSONArray("contacts").size();
				int depts = e.getJSONArray("departments").size();
				LoginRsp rsp = new LoginRsp();
				rsp.setToken(factor != 0 ? factor : random.nextLong() & Long.MAX_VALUE | 1);
				rsp.setContactId(c.getLongValue("contactId"));
				rsp.setUserId(c.getLongValue("contactId"));
				rsp.setDeptId(c.getLongValue("deptId"));
				rsp.setEntId(req.getEntId());
				rsp.setPassword(passwords.get(req.getMobile()));
				rsp.setEnt_utype(req.getEntVer() == 0 ? 1 : 0);
				rsp.setEntCount(req.getEntVer() != 0 && req.getEntVer() < version ? contacts : 0);
				rsp.setEntDept_utype(req.getEntDeptVer() == 0 ? 1 : 0);
				rsp.setEntDeptCount(req.getEntDeptVer() != 0 && req.getEntDeptVer() < version ? depts : 0);
				reply(cmd, status, rsp);
				factor = rsp.getToken();
				break;
			}
			case 111: {
				GetServerUrlNewReq req = (GetServerUrlNewReq) msg.readObject(GetServerUrlNewReq.class);
				String http = "http://127.0.0.1:" + httpPort;
				GetServerUrlNewRsp rsp = new GetServerUrlNewRsp();
				rsp.setMsgToken(random.nextInt(Integer.MAX_VALUE) + 1);
				rsp.setUrlList(Arrays.asList(url("msgServer", wsPort, null), url("fileServer", filePort, null),
						url("OAWEBServer", 0, http), url("wapServer", 0, http), url("fileJettyServer", 0, http + "/yunfile"),
						url("buyPhoneServer", 0, http + "/wap?type=103"), url("sqSpecialtyServer", 0, http + "/wap?type=104"),
						url("shareInfo", 0, data.getJSONObject("share").getString("shareInfo")),
						url("shareInfoMore", 0, data.getJSONObject("share").getString("shareInfoMore"))));
				log("111 server addresses for enterprise " + req.getEntId());
				reply(cmd, (short) 0, rsp);
				break;
			}
			case 305: {
				JSONObject up = data.getJSONObject("upgrade");
				ClientAutoUpdateRsp rsp = new ClientAutoUpdateRsp();
				if (clientVersion < upgradeVersion("version")) {
					File apk = new File(data.getString("fileDir"), up.getString("file"));
					rsp.setUrl("http://127.0.0.1:" + httpPort + "/files/" + apk.getName());
					rsp.setVersion(up.getString("version"));
					rsp.setSize((int) apk.length());
					rsp.setDistributeTime(up.getLongValue("distributeTime"));
					rsp.setDesc(up.getString("desc"));
				}
				log("305 upgrade check of client version " + clientVersion + ": " + (rsp.getUrl() == null ? "up to date" : rsp.getVersion()));
				reply(cmd, (short) 0, rsp);
				break;
			}
			case 605: {
				JSONObject rsp = new JSONObject();
				rsp.put("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
				log("605 token for contact " + contact.getLongValue("contactId") + ": " + rsp.getString("token"));
				replyJson(cmd, (short) 0, rsp.toJSONString());
				break;
			}
			case 218:
			case 219: {
				boolean full = cmd == 218;
				long from = full ? 0 : ((EntContactIncReq) msg.readObject(EntContactIncReq.class)).getDataVersion();
				JSONArray list = from < version ? ent.getJSONArray("contacts") : new JSONArray();
				log(cmd + " contacts from version " + from + ": " + list.size());
				if (full) {
					EntContactFullRsp332 rsp = new EntContactFullRsp332();
					rsp.setDataVersion(version);
					rsp.setEntContactBaseList(list.toJavaList(EntContactBase332.class));
					reply(cmd, (short) 0, rsp);
				} else {
					EntContactIncRsp332 rsp = new EntContactIncRsp332();
					rsp.setDataVersion(version);
					rsp.setDeletedContactList(Collections.emptyList());
					rsp.setEntContactBaseIncList(list.toJavaList(EntContactBaseInc332.class));
					reply(cmd, (short) 0, rsp);
				}
				break;
			}
			case 211:
			case 212: {
				boolean full = cmd == 211;
				long from = full ? 0 : ((DeptIncReq) msg.readObject(DeptIncReq.class)).getDataVersion();
				List<DeptInc205> list = new ArrayList<DeptInc205>();
				if (from < version) {
					for (Object d : ent.getJSONArray("departments")) {
						list.add(dept((JSONObject) d));
					}
				}
				log(cmd + " departments from version " + from + ": " + list.size());
				if (full) {
					DeptFullRsp205 rsp = new DeptFullRsp205();
					rsp.setDataVersion(version);
					rsp.setDeptList(new ArrayList<Dept205>(list));
					reply(cmd, (short) 0, rsp);
				} else {
					DeptIncRsp205 rsp = new DeptIncRsp205();
					rsp.setDataVersion(version);
					rsp.setDeletedIds(Collections.<String>emptyList());
					rsp.setDeptIncList(list);
					reply(cmd, (short) 0, rsp);
				}
				break;
			}
			case 220: {
				long id = JSON.parseObject(new String(msg.decodeBody(), "GBK")).getLongValue("contactId");
				JSONObject c = contactById(id);
				if (c == null) {
					log("220 no contact " + id);
					reply(cmd, FAIL, null);
					break;
				}
				EntContactExtNew ext = JSON.toJavaObject(c, EntContactExtNew.class);
				ext.setMobile(c.getString("phone"));
				EntContactExtRspNew rsp = new EntContactExtRspNew();
				rsp.setDataVersion(version);
				rsp.setContactExtNews(Collections.singletonList(ext));
				reply(cmd, (short) 0, rsp);
				break;
			}
			case 303: {
				String mobile = ((VcodeGetReq) msg.readObject(VcodeGetReq.class)).getMobile();
				if (!passwords.containsKey(mobile)) {
					log("303 code for unknown number " + mobile);
					reply(cmd, (short) 180, null);
					break;
				}
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(mobile, code);
				log("303 verification code for " + mobile + ": " + code);
				reply(cmd, (short) 0, null);
				break;
			}
			case 304: {
				PasswordModifyReq req = (PasswordModifyReq) msg.readObject(PasswordModifyReq.class);
				String code = codes.get(req.getMobile());
				short status = !passwords.containsKey(req.getMobile()) ? FAIL : code == null || !code.equalsIgnoreCase(req.getVcode()) ? (short) 185 : 0;
				if (status == 0) {
					passwords.put(req.getMobile(), req.getPassword());
					codes.remove(req.getMobile());
				}
				log("304 password change " + req.getMobile() + ": status " + status);
				reply(cmd, status, null);
				break;
			}
			case 257: {
				long id = ((DownPhotoReq) msg.readObject(DownPhotoReq.class)).getContactId();
				DownContactPhotoRsp rsp = new DownContactPhotoRsp();
				rsp.setContactId(id);
				rsp.setPhoto(photos.containsKey(id) ? photos.get(id) : "");
				reply(cmd, (short) (photos.containsKey(id) ? 1 : 0), rsp);
				break;
			}
			case 258: {
				DownContactPhotoRsp req = (DownContactPhotoRsp) msg.readObject(DownContactPhotoRsp.class);
				photos.put(contact.getLongValue("contactId"), req.getPhoto());
				log("258 photo of contact " + contact.getLongValue("contactId") + " saved");
				reply(cmd, (short) 0, null);
				break;
			}
			case 221: {
				String time = String.valueOf(System.currentTimeMillis());
				TreeMap<String, String> list = backups.get(contact.getLongValue("contactId"));
				if (list == null) {
					list = new TreeMap<String, String>();
					backups.put(contact.getLongValue("contactId"), list);
				}
				list.put(time, new String(msg.decodeBody(), "GBK"));
				log("221 personal contacts of " + contact.getLongValue("contactId") + " backed up at " + time);
				im.contactsChanged(contact.getLongValue("contactId"), 9);
				PerContactFullToSrvRsp rsp = new PerContactFullToSrvRsp();
				rsp.setDataVersion(Long.parseLong(time));
				reply(cmd, (short) 0, rsp);
				break;
			}
			case 230: {
				String time = ((PerRestoreContactReq) msg.readObject(PerRestoreContactReq.class)).getBackupTime();
				TreeMap<String, String> list = backups.get(contact.getLongValue("contactId"));
				String json = list == null ? null : list.containsKey(time) ? list.get(time) : list.isEmpty() ? null : list.lastEntry().getValue();
				log("230 restore " + time + ": " + (json == null ? "no backup" : "found"));
				if (json == null) {
					reply(cmd, (short) 0, null);
				} else {
					replyJson(cmd, (short) 1, json);
				}
				break;
			}
			case 112: {
				String qrCode = ((NotifyPCQRCodeLoginReq) msg.readObject(NotifyPCQRCodeLoginReq.class)).getQrCode();
				short status = qrCode == null || qrCode.isEmpty() ? FAIL : 0;
				log("112 PC QR login " + qrCode + " by contact " + contact.getLongValue("contactId") + ": status " + status);
				reply(cmd, status, null);
				break;
			}
			default:
				log("unknown command " + cmd + ": status " + FAIL);
				reply(cmd, FAIL, null);
			}
		}

		private Url url(String key, int port, String http) {
			Url url = new Url();
			url.setKey(key);
			url.setIp("127.0.0.1");
			url.setPort(String.valueOf(port));
			url.setHttpurl(http);
			return url;
		}

		/** a department with its contact count and its full name (names from the top, joined by "/") */
		private DeptInc205 dept(JSONObject d) {
			DeptInc205 dept = JSON.toJavaObject(d, DeptInc205.class);
			int count = 0;
			for (Object c : ent.getJSONArray("contacts")) {
				count += ((JSONObject) c).getLongValue("deptId") == dept.getDeptId() ? 1 : 0;
			}
			dept.setDeptContactCount(count);
			String fullName = dept.getDeptName();
			for (long fid = dept.getDeptFid(); fid != 0; ) {
				JSONObject parent = null;
				for (Object p : ent.getJSONArray("departments")) {
					parent = ((JSONObject) p).getLongValue("deptId") == fid ? (JSONObject) p : parent;
				}
				fullName = parent.getString("deptName") + "/" + fullName;
				fid = parent.getLongValue("deptFid");
			}
			dept.setFullName(fullName);
			return dept;
		}

		private JSONObject contactById(long id) {
			for (Object c : ent.getJSONArray("contacts")) {
				if (((JSONObject) c).getLongValue("contactId") == id) {
					return (JSONObject) c;
				}
			}
			return null;
		}
	}
}

/*
 * Holds one protocol message as a MessageHeader plus MessageBody, together with connection and
 * login context, and converts it to and from bytes. To send, writeObject serializes the body
 * either in binary or, when the body's binary writer returns null, as GBK JSON. It then gzips the
 * body if the header says to, XORs it with encryptFactor when that is non-zero, and appends it
 * after the header, whose length field is set to the total. To receive, raw body bytes go in
 * through setBodys and readObject decodes them into the requested body class. waitForResponse and
 * notifyWaitThread let one thread block on this object until another thread wakes it.
 */
package com.melbevex.txl.protocol.message;

import com.alibaba.fastjson.JSON;
import com.melbevex.txl.protocol.message.contact.EntContactExtNew;
import com.melbevex.txl.protocol.util.EncryptUtil;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;
import com.melbevex.txl.protocol.util.ZipUtil;

import java.io.UnsupportedEncodingException;

/**
 * <p>Description: 协议层的消息定义，消息头Header和消息体MessageBody组成</p>
 */

public class Message {
	// 包含消息头信息
	private MessageHeader header = null;
	// 包含消息体信息
	private MessageBody mbody = null;
	// 是否有回复（应答），如果有，指向应答消息
	private Message refmsg = null;
	
	/**
	 * <p>Description: 消息被发送的时间</p>
	 */
	private long sentTime = 0;
	
	public final byte ENDCHAR = 0x00;
	
	/**
	 * Raw received body bytes from setBodys. decodeBody overwrites them with the decoded result.
	 */
	private byte[] bodys;

	private String connectID = "";
	
	private long sessionId;
	
	private long entId;
	
	private long userId;
	
	private long contactId;
	
	private String userMobile = "";
	
	/**
	 * XOR key for the body. The writers skip the XOR when it is 0, but decodeBody always applies
	 * it.
	 */
	private long encryptFactor;
	
	private String loginIP;
	
	private int loginPort;
	
	/**
	 * <p>Description: 构造函数</p>
	 */
	public Message() {
	}
	
	public Message(MessageHeader header, MessageBody mbody, long encryptFactor) {
		this.header = header;
		this.mbody = mbody;
		this.encryptFactor = encryptFactor;
	}
	
	/**
	 * Standalone entry point that prints the fastjson text of an EntContactExtNew with an empty
	 * fax and a null feixin. Nothing in this class calls it.
	 */
	public static void main(String[] s) { 
		EntContactExtNew ecen = new EntContactExtNew();
		ecen.setFax("");
		ecen.setFeixin(null);
		System.out.println(JSON.toJSONString(ecen));
	} 
	
	/**
	 * <p>Description: 解密并按需解压消息体</p>
	 */
	public byte[] decodeBody() {
		byte[] dest = new byte[this.bodys.length];
		// Undoes writeObject in reverse order: XOR first, then gunzip, because the writer zips
		// before it XORs. Both header and bodys must be set before this runs.
		dest = EncryptUtil.CoverXor(bodys, this.encryptFactor);

		if (header.IsZip()) {
			dest = ZipUtil.unGZip(dest);
		}
		// The result replaces bodys, so calling decodeBody twice would process bytes that are
		// already decoded. readObject calls it only once.
		this.setBodys(dest);
		return dest;
	}
	
	/**
	 * <p>Description: 解码收到的消息体（setBodys 放入的字节）为 c 的对象并设为 mbody：
	 * decodeBody() 之后，writeBody() 返回 null 的消息体按 GBK 的 fastjson JSON 读，其余按 readObject(byte[]) 读二进制。
	 * 没有消息体时为 c 的空对象</p>
	 */
	public MessageBody readObject(Class<? extends MessageBody> c) throws Exception {
		// c needs a no-argument constructor. When there are no body bytes, this fresh instance is
		// returned unchanged.
		MessageBody body = c.newInstance();
		if (bodys != null && bodys.length > 0) {
			byte[] data = decodeBody();
			// Calling writeObject on the empty instance decides the format. A body type must
			// therefore return null there exactly when it is sent as JSON, or the sending and
			// receiving sides will disagree.
			if (body.writeObject() == null) {
				body = JSON.parseObject(new String(data, "GBK"), c);
			} else {
				body.readObject(data);
			}
		}
		this.mbody = body;
		return body;
	}

	public byte[] getBodys() {
		return bodys;
	}
	
	/**
	 * <p>Description: 获取命令消息ID</p>
	 */
	public short getCommand_Id() {
		return header == null ? 0 : header.getCommand_Id();
	}

	/**
	 * <p>Description: 获取连接ID</p>
	 */
	public String getConnectID() {
		return connectID;
	}
	
	public long getContactId() {
		return contactId;
	}

	public long getEncryptFactor(){
		return encryptFactor;
	}
	
	/**
	 * <p>Description: 获取企业ID</p>
	 */
	public long getEntId() {
		return entId;
	}
	
	/**
	 * <p>Description: 返回消息的消息头</p>
	 * @return 消息头
	 */
	public MessageHeader getHeader() {
		return header;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public int getLoginPort() {
		return loginPort;
	}

	/**
	 * <p>Description: 返回消息的消息体</p>
	 * @return 消息体
	 */
	public MessageBody getMbody() {
		return mbody;
	}
	
	/**
	 * <p>Description: 返回拥有回复的消息,如果消息没有回复，则返回null</p>
	 * @return 回复的消息
	 */
	public Message getRefmsg(){
		return refmsg;
	}
	
	/**
	 * <p>Description: 返回消息被发送的时间</p>
	 * @return 发送时间
	 */
	public long getSentTime(){
		return sentTime;
	}
	
	
	/**
	 * <p>Description: 获取Session id</p>
	 */
	public long getSessionId() {
		return sessionId;
	}
	
	/**
	 * <p>Description: 获取用户Id</p>
	 */
	public long getUserId() {
		return userId;
	}
	
	/**
	 * <p>Description: 获取用户手机号</p>
	 */
	public String getUserMobile() {
		return userMobile;
	}
	
	/**
	 * Wakes one thread blocked in waitForResponse on this same Message. The method is synchronized
	 * because notify needs this object's monitor; a RuntimeException from notify is ignored.
	 */
	public synchronized void notifyWaitThread(){
		try{
			this.notify();
		}catch (java.lang.RuntimeException ex) {
		}
	}
	
	public void setBodys(byte[] bodys) {
		this.bodys = bodys;
	}
	
	/**
	 * <p>Description: 设置连接ID</p>
	 */
	public void setConnectID(String connectID) {
		this.connectID = connectID;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setEncryptFactor(long encryptFactor) {
		this.encryptFactor = encryptFactor;
	}

	/**
	 * <p>Description: 设置企业ID</p>
	 */
	public void setEntId(long entId) {
		this.entId = entId;
	}
	
	public void setHeader(MessageHeader header) {
		this.header = header;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public void setLoginPort(int loginPort) {
		this.loginPort = loginPort;
	}

	/**
	 * <p>Description: 设置消息的消息体</p>
	 * @param mbody
	 */
	public void setMbody(MessageBody mbody) {
		this.mbody = mbody;
	}

	/**
	 * <p>Description: 设置回复消息</p>
	 * @param refmsg 回复
	 */
	public void setRefmsg(Message refmsg) {
		this.refmsg = refmsg;
	}

	/**
	 * <p>Description: 设置消息发送出的时间</p>
	 * @param sentTime 发送时间
	 */
	public void setSentTime(long sentTime){
		this.sentTime = sentTime;
	}

	/**
	 * <p>Description: 设置Session id</p>
	 */
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * <p>Description: 设置用户Id</p>
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * <p>Description: 设置用户手机号</p>
	 */
	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
	}
	
	/**
	 * <p>Description: 重载toString方法</p>
	 */
	@Override
	public String toString(){
		// Appends the header through its toString, and adds the body length and content only when
		// a body is set.
		StringBuffer sb = new StringBuffer();
		sb.append("\n *****消息头：").append(header);
		if (mbody != null) {
			sb.append("\n ******消息体长度：").append(mbody.getBody_Length()).append("，消息体内容：").append(mbody.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Blocks for up to timeOutMS milliseconds, or with no limit when it is 0, until
	 * notifyWaitThread runs. The return looks the same after a wake-up, a timeout or a spurious
	 * wake-up, so callers must check their own state afterwards.
	 */
	public synchronized void waitForResponse(long timeOutMS) throws InterruptedException {
		this.wait(timeOutMS);
	}
	
	public byte[] writeObject() {
		byte[] heads;
		byte[] buf;
		if (mbody == null) {
			// The length is set before header.writeObject so the serialized header carries it.
			// With no body, the message is the header alone.
			this.header.setMessage_Length(header.getHeaderLength());
			heads = this.header.writeObject();
			buf = heads;
		}else{
			byte[] bodys = mbody.writeObject();
			if (bodys == null) {
				// A null binary body marks a JSON body, so serialization is handed to
				// writeObject(int).
				return writeObject(0); // JSON 消息体
			}
			if (header.IsZip()) {
				bodys = ZipUtil.gZip(bodys);
			}
			if (this.encryptFactor != 0){
				bodys = EncryptUtil.CoverXor(bodys, this.encryptFactor);
			}
			// The length is taken after zipping and XOR because both can change the size. For
			// example, a 100-byte body gzipped to 60 bytes gives a length of the header length
			// plus 60.
			header.setMessage_Length(header.getHeaderLength() + bodys.length);
			buf = new byte[header.getMessage_Length()];
			heads = this.header.writeObject();
			NetBits.putBytes(buf, 0, heads); // 头
			NetBits.putBytes(buf, heads.length, bodys); // 身体
		}
		return buf;
		
	}
	
	
	/**
	 * 使用Json序列化
	 * @return
	 */
	public byte[] writeObject(int f) {
		byte[] heads;
		byte[] buf;
		// An EmptyMessageBody is sent the same way as a missing body: header only.
		if(this.mbody == null || this.mbody instanceof EmptyMessageBody){
			this.header.setMessage_Length(this.header.getHeaderLength());
			heads = this.header.writeObject();
			buf = heads;
		}else{
			String bodystr = JSON.toJSONString(this.mbody);
			int len ;
			try {
				// The GBK byte count sizes the buffer, which matches readObject's GBK decoding. If
				// GBK is unavailable, the byte count in the platform default charset is used
				// instead.
				len = bodystr.getBytes("GBK").length;
			} catch (UnsupportedEncodingException e1) {
				len = bodystr.getBytes().length;
			}
			byte[] bodys = new byte[len];
			NetBits.putString(bodys, new OffSet(0), bodystr, len);
			
			if (header.IsZip()) {
				bodys = ZipUtil.gZip(bodys);
			}
			
			// Uses the same zip-then-XOR order and length rule as writeObject(), so decodeBody can
			// undo either path.
			if (this.encryptFactor != 0){
				bodys = EncryptUtil.CoverXor(bodys, this.encryptFactor);
			}
			
			this.header.setMessage_Length(header.getHeaderLength() + bodys.length);
			buf = new byte[this.header.getMessage_Length()];
			heads = this.header.writeObject();
			NetBits.putBytes(buf, 0, heads); 
			NetBits.putBytes(buf, heads.length, bodys); 
		}
		return buf;
	
	}
}

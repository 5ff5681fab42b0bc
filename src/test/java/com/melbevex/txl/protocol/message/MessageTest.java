/*
 * Writes TCP frames with Message (a header plus a body) and reads them back the way the receiving
 * side does. The fixed-length header is read first, then the body bytes whose length the header
 * gives. Reply headers with a status, JSON requests written through writeObject(int), empty bodies
 * and zip-flagged bodies are each checked field by field.
 */
package com.melbevex.txl.protocol.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.login.GetServerUrlNewRsp;
import com.melbevex.txl.protocol.message.login.LoginReq;
import com.melbevex.txl.protocol.message.login.LoginRsp;
import com.melbevex.txl.protocol.message.tool.Url;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** TCP 帧：消息头 + 消息体，经 Message 写出，再按读端的步骤读回。 */
public class MessageTest {
	/**
	 * Writer and reader Message get the same value; each frame is read back under the one it was
	 * written with.
	 */
	private static final long FACTOR = 0x1234567890ABCDEFL;

	/** 读端：先读定长消息头，再读 Message_Length - HeaderLength 个字节的消息体。 */
	private static Message read(byte[] frame, MessageHeader header, Class<? extends MessageBody> c) throws Exception {
		header.readObject(Arrays.copyOfRange(frame, 0, header.getHeaderLength()));
		// Message_Length counts the whole frame, header included, so it must equal the frame
		// length.
		assertEquals(frame.length, header.getMessage_Length());
		// Starts with no body; setBodys and readObject fill it from the bytes.
		Message msg = new Message(header, null, FACTOR);
		msg.setBodys(Arrays.copyOfRange(frame, header.getHeaderLength(), header.getMessage_Length()));
		msg.readObject(c);
		return msg;
	}

	@Test
	public void replyHeaderAndCoveredBodyReadBack() throws Exception {
		LoginRsp rsp = new LoginRsp();
		rsp.setToken(987654321012L);
		rsp.setContactId(42);
		rsp.setPassword("密码");
		rsp.setEnt_utype(1);
		// 113|0x8000 sets the top bit of the command id; false is the zip flag, which the last
		// test sets to true; 3 is the status.
		byte[] frame = new Message(new MessageHeaderRsp((short) (113 | 0x8000), false, (short) 3), rsp, FACTOR).writeObject();

		String body = new String(frame, MessageHeaderRsp.LENGTH, frame.length - MessageHeaderRsp.LENGTH, "GBK");
		// Read as GBK text, the body has no "password" key, so it is not plain JSON under that
		// name, yet the password still reads back.
		assertFalse(body.contains("password"));

		Message msg = read(frame, new MessageHeaderRsp(), LoginRsp.class);
		MessageHeaderRsp header = (MessageHeaderRsp) msg.getHeader();
		// As a short, 113 + 32768 = 32881 wraps to 32881 - 65536 = -32655.
		assertEquals(-32655, msg.getCommand_Id());
		assertEquals(3, header.getStatus());
		// RespStatus counts status 3 as success.
		assertTrue(RespStatus.isSuccess(header.getStatus()));
		LoginRsp back = (LoginRsp) msg.getMbody();
		assertEquals(987654321012L, back.getToken());
		assertEquals(42, back.getContactId());
		assertEquals("密码", back.getPassword());
		assertEquals(1, back.getEnt_utype());
	}

	@Test
	public void jsonRequestThroughWriteObjectInt() throws Exception {
		LoginReq req = new LoginReq();
		req.setMobile("13800000000");
		req.setStatus((short) 1);
		req.setEntId(7);
		req.setType("0");
		Message out = new Message(new MessageHeader((short) 113, false), req, FACTOR);
		byte[] frame = out.writeObject(1);
		// For this request, writeObject(1) gives the same bytes as writeObject().
		assertArrayEquals(frame, out.writeObject());

		LoginReq back = (LoginReq) read(frame, new MessageHeader(), LoginReq.class).getMbody();
		assertEquals("13800000000", back.getMobile());
		assertEquals(1, back.getStatus());
		assertEquals(7, back.getEntId());
		assertEquals("0", back.getType());

		byte[] empty = new Message(new MessageHeader((short) 218, false), new EmptyMessageBody(), FACTOR).writeObject();
		// An empty body adds no bytes, so the frame is the header alone.
		assertEquals(MessageHeader.LENGTH, empty.length);
	}

	@Test
	public void zipFlaggedMessage() throws Exception {
		Url url = new Url();
		url.setKey("msgServer");
		url.setIp("127.0.0.1");
		url.setPort("8080");
		GetServerUrlNewRsp rsp = new GetServerUrlNewRsp();
		rsp.setMsgToken(5);
		// Twenty copies of one Url go into a zip-flagged frame, and all of them read back, the
		// last one included.
		rsp.setUrlList(Collections.nCopies(20, url));
		byte[] frame = new Message(new MessageHeaderRsp((short) (111 | 0x8000), true, (short) 0), rsp, FACTOR).writeObject();

		Message msg = read(frame, new MessageHeaderRsp(), GetServerUrlNewRsp.class);
		assertTrue(msg.getHeader().IsZip());
		GetServerUrlNewRsp back = (GetServerUrlNewRsp) msg.getMbody();
		assertEquals(5, back.getMsgToken());
		assertEquals(20, back.getUrlList().size());
		assertEquals("8080", back.getUrlList().get(19).getPort());
	}
}

/*
 * Checks NetBits' GBK string and int encoding through a shared OffSet cursor that each put and get
 * moves forward. A ServerReqOfflineImReq body written with writeBody is then read back. The first
 * test sizes its buffer from NetBits' own length functions, so the final read position shows that
 * writers and readers agree byte for byte.
 */
package com.melbevex.txl.protocol.message.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import org.junit.Test;

import java.util.Arrays;

/** NetBits 的 GBK 字符串与 WebSocket 二进制帧。 */
public class MediaMessageTest {

	@Test
	public void fixedAndMaxLenGbkStrings() {
		String name = "讨论组abc";
		// 14 fixed bytes, the two variable strings as getUnfixedStringLen counts them, one byte
		// for the null string and four for the int.
		byte[] data = new byte[14 + NetBits.getUnfixedStringLen(name, 100) + NetBits.getUnfixedStringLen("超长的字符串", 5) + 1 + 4];
		OffSet w = new OffSet(0);
		// A fixed field takes 14 bytes however short the text is.
		NetBits.putString(data, w, "2024", 14);
		NetBits.putString_MaxLen(data, w, name, 100, (byte) 0);
		NetBits.putString_MaxLen(data, w, "超长的字符串", 5, (byte) 0);
		// null is written as an empty string, using the single byte set aside above.
		NetBits.putString_MaxLen(data, w, null, 5, (byte) 0);
		NetBits.putInt(data, w, 0x01020304);

		OffSet r = new OffSet(0);
		assertEquals("2024", NetBits.getString(data, r, 14));
		assertEquals(name, NetBits.getString_MaxLen(data, r, 100, (byte) 0));
		// Six characters are cut to fit 5 bytes; at two GBK bytes per character, two characters
		// come back.
		assertEquals("超长", NetBits.getString_MaxLen(data, r, 5, (byte) 0));
		assertEquals("", NetBits.getString_MaxLen(data, r, 5, (byte) 0));
		assertEquals(0x01020304, NetBits.getInt(data, r));
		// add(0) reads the cursor without moving it; ending at data.length shows every byte was
		// read exactly once.
		assertEquals(data.length, r.add(0));
	}

	@Test
	public void offlineImFrameReadBack() throws Exception {
		ServerReqOfflineIm im = new ServerReqOfflineIm();
		im.setSeq(9);
		im.setType((byte) 2);
		im.setSenderId(1001);
		im.setRecipientIds(new String[] { "3_1001", "3_1002" });
		im.setSendTime("20240102030405");
		im.setMsgId("1001_9_1704164645000");
		im.setImgType("jpg");
		im.setSecond((short) 12);
		im.setContent("你好".getBytes("GBK"));
		ServerReqOfflineImReq req = new ServerReqOfflineImReq(313, "1001_1002");
		// A second entry left at its defaults checks that an empty record still counts and reads
		// back.
		req.setOfflineImList(Arrays.asList(im, new ServerReqOfflineIm()));
		req.setManagerId(1001);
		req.setSeq(77L);
		byte[] frame = req.writeBody();
		// The body begins with the command number as a 4-byte int.
		assertEquals(313, NetBits.getInt(frame, new OffSet(0)));

		ServerReqOfflineImReq back = new ServerReqOfflineImReq();
		back.readBody(frame);
		assertEquals("1001_1002", back.getConversationId());
		assertEquals(1001, back.getManagerId());
		assertEquals(77L, back.getSeq());
		assertEquals(2, back.getOfflineImList().size());
		ServerReqOfflineIm first = back.getOfflineImList().get(0);
		assertEquals(9, first.getSeq());
		assertEquals(1001, first.getSenderId());
		assertArrayEquals(new String[] { "3_1001", "3_1002" }, first.getRecipientIds());
		assertEquals("20240102030405", first.getSendTime());
		assertEquals("1001_9_1704164645000", first.getMsgId());
		assertEquals(12, first.getSecond());
		assertEquals("你好", new String(first.getContent(), "GBK"));
	}
}

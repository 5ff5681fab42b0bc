/*
 * One contact's place in an organization node: department ID, contact ID, position text and sort
 * key. getData_Length sizes the record, and writeBody allocates exactly that many bytes and writes
 * the four fields in order. readBody reads them back in the same order from a caller's buffer. All
 * three methods must agree on field order and on the 40-byte limit for position.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageConstant;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import java.io.Serializable;

/**
 * 多组织关系对象
 * 
 */
public class GroupContactRelation  implements MessageConstant, Serializable {

		private static final long serialVersionUID = 1L;
		private long deptId;
		private long contactId;
		private String position;
		private long sort;

		/**
		 *
		 *	构造方法
		 */
		public GroupContactRelation() {
		}

		/**
		 * 获取联系人ID
		 * @return
		 */
		public long getContactId() {
			return contactId;
		}	
		/**
		 * 数据区的长度：组织节点ID、联系人ID、职务信息、排序字段
		 * 
		 * @return 数据区的长度
		 */
		public int getData_Length() {
			int len = 0;
			// Eight bytes each for deptId and contactId, matching the first two putLong calls in
			// writeBody.
			len += 8;len+=8;
			// Position is variable-length with a cap of 40. With the three 8-byte longs, the total
			// is 24 plus this value.
			len += NetBits.getUnfixedStringLen(position, 40);
			len+=8;
			return len;
		}
		/**
		 * 获取组织节点，关系表中的ID
		 * @return
		 */
		public long getDeptId() {
			return deptId;
		}	
		
		/**
		 * 获取职务信息
		 * @return
		 */
		public String getPosition() {
			return position;
		}
		/**
		 * 获取排序字段
		 * @return
		 */
		public long getSort() {
			return sort;
		}
		/**
		 * 按协议顺序读取数据区的各字段。
		 * 
		 * @param bodyBuf
		 *            消息包中数据区的字节缓冲区
		 * @param offSet
		 *            当前数据区处理的偏移量，每处理一个字段需要调用相应的方法进行偏移量的递增。
		 */
		public void readBody(byte[] bodyBuf, OffSet offSet){		
			// Field order must mirror writeBody: deptId, contactId, position, sort. Swapping any
			// two assigns every later field from the wrong bytes.
			deptId = NetBits.getLong(bodyBuf, offSet);
			contactId = NetBits.getLong(bodyBuf, offSet);
			position = NetBits.getString_MaxLen(bodyBuf,offSet,40,(byte)0);
			sort = NetBits.getLong(bodyBuf, offSet);
		}	
		/**
		 * 设置联系人ID
		 */
		public void setContactId(long contactId) {
			this.contactId = contactId;
		}	
		/**
		 * 设置组织节点ID
		 */
		public void setDeptId(long deptId) {
			this.deptId = deptId;
		}	
		/**
		 * 设置职务信息
		 */
		public void setPosition(String position) {
			this.position = position;
		}	
		/**
		 * 设置排序字段
		 */
		public void setSort(long sort) {
			this.sort = sort;
		}
		/**
		 * 按协议顺序将各字段写成字节数组，以便在网络通道中进行传输。
		 * 
		 * @return 数据区的byte []内容
		 */
		public byte[] writeBody() {
			OffSet offSet = new OffSet(0);

			// The buffer has exactly getData_Length bytes, so a change to any field's size or cap
			// must be made in both methods together.
			byte[] bodyBuf = new byte[getData_Length()];
			NetBits.putLong(bodyBuf, offSet, deptId);
			NetBits.putLong(bodyBuf, offSet, contactId);
			NetBits.putString_MaxLen(bodyBuf,offSet,position,40,(byte)0);
			NetBits.putLong(bodyBuf, offSet, sort);
			return bodyBuf;
		}
}

/*
 * One contact's extended profile in wire form: a contact ID, a department ID, a 16-bit update flag
 * and sixteen strings, each with a boolean valid flag. readBody decodes the fields in a fixed
 * order from a shared buffer through OffSet. It then spreads updateFlag into the valid flags and
 * derives the long contactId from the raw int. getData_Length sizes the same layout.
 * buildUpdateFlag packs the flags back into updateFlag, mobileValid in bit 0 through attr5Valid in
 * bit 15. The plain setters change one field alone and never keep updateFlag and the valid flags
 * in step.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageConstant;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import java.io.Serializable;

public class NewEntContactExt implements MessageConstant, Serializable {

	/**
	 * Fixed serialization version; altering it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5155039110923473547L;
	
	
	/**
	 * 开放属性标志
	 */
	private int openLevel;

	/**
	 * 用户ID(联系人本身)
	 */
	private int contactIdRaw;

	/**
	 * Long form of the contact ID. readBody sets it from contactIdRaw via NetBits.toUnsignedLong,
	 * while setContactId and the constructor set it directly and leave contactIdRaw unchanged.
	 */
	private long contactId;
	
	/**
	 * 部门ID
	 */
	private long deptId;

	/**
	 * 更新标志符
	 */
	private short updateFlag;
	
	/**
	 * The valid flags start false. analyzeUpdateFlag sets each of them from the matching bit of
	 * updateFlag.
	 */
	private boolean mobileValid = false;
	/**
	 * 短号
	 */
	private String shortNum;
	private boolean shortNumValid = false;
	/**
	 * 办公电话
	 */
	private String officePhone;
	private boolean officePhoneValid = false;
	/**
	 * 家庭电话
	 */
	private String homePhone;
	private boolean homePhoneValid = false;
	/**
	 * 办公地址
	 */
	private String officeAddr;
	private boolean officeAddrValid = false;
	/**
	 * 家庭地址
	 */
	private String homeAddr;
	private boolean homeAddrValid = false;
	/**
	 * Q Q
	 */
	private String qq;
	private boolean qqValid = false;
	/**
	 * 飞信
	 */
	private String feixin;
	private boolean feixinValid = false;
	/**
	 * MSN
	 */
	private String msn;
	private boolean msnValid = false;
	/**
	 * 个人网站
	 */
	private String perwebsite;
	private boolean perwebsiteValid = false;
	/**
	 * 传真
	 */
	private String fax;
	private boolean faxValid = false;
	/**
	 * 移动电话
	 */
	private String mobile;
	
	/**
	 * Five extra strings, each capped at 250 bytes on the wire. In buildUpdateFlag's packing their
	 * valid flags take bits 11 to 15, with attr1 in bit 11.
	 */
	private String attr1;
	private boolean attr1Valid = false;
	private String attr2;
	private boolean attr2Valid = false;
	private String attr3;
	private boolean attr3Valid = false;
	private String attr4;
	private boolean attr4Valid = false;
	private String attr5;
	private boolean attr5Valid = false;
	
	/**
	 * Not read by readBody and not counted by getData_Length; only its accessors touch it.
	 */
	private long dataVer;

	/**
	 * Leaves every string null and every valid flag false, so getData_Length is then handed null
	 * strings.
	 */
	public NewEntContactExt() {
	}

	/**
	 * Package-private. The int deptId widens into the long field and keeps its sign. Fields not
	 * passed in are set to empty strings rather than left null. analyzeUpdateFlag runs last so
	 * that the valid flags match the given updateFlag.
	 */
	NewEntContactExt(long contactId,int deptId,short updateFlag, String mobile, String shortNum,
			String officePhone) {
		this.contactId = contactId;
		this.deptId = deptId;
		this.updateFlag = updateFlag;
		this.mobile = mobile;
		this.shortNum = shortNum;
		this.officePhone = officePhone;
		homePhone = "";
		officeAddr = "";
		homeAddr = "";
		qq = "";
		feixin = "";
		msn = "";
		perwebsite = "";
		fax = "";
		
		attr1 = "";
		attr2 = "";
		attr3 = "";
		attr4 = "";
		attr5 = "";
		analyzeUpdateFlag();
	}	
	
	/**
	 * Converts the flag to a binary string and sets each valid flag from one character: index 15
	 * for mobileValid, down to index 0 for attr5Valid. If NetBits.shortToBinaryString returns
	 * fewer than 16 characters, charAt throws StringIndexOutOfBoundsException.
	 */
	private void analyzeUpdateFlag(){
		final String flag = NetBits.shortToBinaryString(updateFlag);
		this.mobileValid = flag.charAt(15) == '1';
		this.shortNumValid = flag.charAt(14) == '1';
		this.officePhoneValid = flag.charAt(13) == '1';
		this.homePhoneValid = flag.charAt(12) == '1';
		this.officeAddrValid = flag.charAt(11) == '1';
		this.homeAddrValid = flag.charAt(10) == '1';
		this.qqValid = flag.charAt(9) == '1';
		this.feixinValid = flag.charAt(8) == '1';
		this.msnValid = flag.charAt(7) == '1';
		this.perwebsiteValid = flag.charAt(6) == '1';
		this.faxValid = flag.charAt(5) == '1';
		this.attr1Valid = flag.charAt(4) == '1';
		this.attr2Valid = flag.charAt(3) == '1';
		this.attr3Valid = flag.charAt(2) == '1';
		this.attr4Valid = flag.charAt(1) == '1';
		this.attr5Valid = flag.charAt(0) == '1';
	}

	/**
	 * 按字段顺序从低位到高位拼出各有效标志的二进制串，得到更新标志符。
	 */
	private void buildUpdateFlag() {
		// Each step prepends one digit, so mobileValid ends up as the last, least significant
		// digit and attr5Valid as the first. The result is always 16 digits long.
		String flagString = "";
		flagString = mobileValid?(1+flagString):(0+flagString);
		flagString = shortNumValid?(1+flagString):(0+flagString);
		flagString = officePhoneValid?(1+flagString):(0+flagString);
		flagString = homePhoneValid?(1+flagString):(0+flagString);
		flagString = officeAddrValid?(1+flagString):(0+flagString);
		flagString = homeAddrValid?(1+flagString):(0+flagString);
		flagString = qqValid?(1+flagString):(0+flagString);
		flagString = feixinValid?(1+flagString):(0+flagString);
		flagString = msnValid?(1+flagString):(0+flagString);
		flagString = perwebsiteValid?(1+flagString):(0+flagString);
		flagString = faxValid?(1+flagString):(0+flagString);
		flagString = attr1Valid?(1+flagString):(0+flagString);
		flagString = attr2Valid?(1+flagString):(0+flagString);
		flagString = attr3Valid?(1+flagString):(0+flagString);
		flagString = attr4Valid?(1+flagString):(0+flagString);
		flagString = attr5Valid?(1+flagString):(0+flagString);
		// Parsing 16 binary digits gives 0 to 65535, and the short cast wraps the upper half to
		// negative values. For example, only mobileValid and officePhoneValid true gives
		// 0000000000000101, which is 5. Only attr5Valid true gives 1 followed by fifteen 0s, which
		// is 32768 and casts to -32768.
		this.updateFlag =  (short)(Integer.valueOf(flagString,2).intValue());
	}
	
	

	/**
	 * After readBody these hold whatever getString_MaxLen returned for each attr slot, whether or
	 * not its valid flag is set.
	 */
	public String getAttr1() {
		return attr1;
	}

	public String getAttr2() {
		return attr2;
	}

	public String getAttr3() {
		return attr3;
	}

	public String getAttr4() {
		return attr4;
	}

	public String getAttr5() {
		return attr5;
	}

	/**
	 * 获得用户ID(联系人本身)
	 * 
	 * @return
	 */
	public long getContactId() {
		return contactId;
	}
	
	public long getDataVer() {
		return dataVer;
	}

	/**
	 * 获得数据区的长度
	 * 
	 * @return 数据区的长度
	 */
	public int getData_Length() {
		int len = 0;

		// Adds the wire size of every string, using the same caps and the same order that readBody
		// passes to getString_MaxLen.
		len += NetBits.getUnfixedStringLen(mobile, 16);
		len += NetBits.getUnfixedStringLen(shortNum, 8);
		len += NetBits.getUnfixedStringLen(officePhone, 60);
		len += NetBits.getUnfixedStringLen(homePhone, 60);
		len += NetBits.getUnfixedStringLen(officeAddr, 100);
		len += NetBits.getUnfixedStringLen(homeAddr, 100);
		len += NetBits.getUnfixedStringLen(qq, 20);
		len += NetBits.getUnfixedStringLen(feixin, 50);
		len += NetBits.getUnfixedStringLen(msn, 50);
		len += NetBits.getUnfixedStringLen(perwebsite, 200);
		len += NetBits.getUnfixedStringLen(fax, 50);

		len += NetBits.getUnfixedStringLen(attr1, 250);
		len += NetBits.getUnfixedStringLen(attr2, 250);
		len += NetBits.getUnfixedStringLen(attr3, 250);
		len += NetBits.getUnfixedStringLen(attr4, 250);
		len += NetBits.getUnfixedStringLen(attr5, 250);

		// Fixed part: 4 bytes for contactIdRaw, 4 for deptId and 2 for updateFlag, the three reads
		// readBody makes before the strings; 4 + 4 + 2 = 10.
		len += 10;
		return len;
	}
	
	/**
	 * @return 部门ID
	 */
	public long getDeptId() {
		return deptId;
	}

	/**
	 * 获得传真
	 * 
	 * @return
	 */
	public String getFax() {
		return fax;
	}

	/**
	 * 获得飞信
	 * 
	 * @return
	 */
	public String getFeixin() {
		return feixin;
	}

	/**
	 * 获得家庭地址
	 * 
	 * @return
	 */
	public String getHomeAddr() {
		return homeAddr;
	}

	/**
	 * 获得家庭电话
	 * 
	 * @return
	 */
	public String getHomePhone() {
		return homePhone;
	}

	/**
	 * 获得移动电话
	 * 
	 * @return
	 */
	public String getMobile() {
		return mobile;
	}

	/**
	 * 获得MSN
	 * 
	 * @return
	 */
	public String getMsn() {
		return msn;
	}

	/**
	 * 获得办公地址
	 * 
	 * @return
	 */
	public String getOfficeAddr() {
		return officeAddr;
	}

	/**
	 * 获得办公电话
	 * 
	 * @return
	 */
	public String getOfficePhone() {
		return officePhone;
	}
	
	/**
	 * Like dataVer, openLevel is neither read by readBody nor counted in getData_Length.
	 */
	public int getOpenLevel() {
		return openLevel;
	}

	/**
	 * 获得个人网站
	 * 
	 * @return
	 */
	public String getPerwebsite() {
		return perwebsite;
	}

	/**
	 * 获得Q Q
	 * 
	 * @return
	 */
	public String getQq() {
		return qq;
	}

	/**
	 * 获得短号
	 * 
	 * @return
	 */
	public String getShortNum() {
		return shortNum;
	}

	/**
	 * Returns the stored flag, which the setXValid methods do not update.
	 */
	public short getUpdateFlag() {
		return updateFlag;
	}
	
	/**
	 * Each valid-flag getter reports whatever analyzeUpdateFlag or the matching setter stored
	 * last.
	 */
	public boolean isAttr1Valid() {
		return attr1Valid;
	}

	public boolean isAttr2Valid() {
		return attr2Valid;
	}

	public boolean isAttr3Valid() {
		return attr3Valid;
	}

	public boolean isAttr4Valid() {
		return attr4Valid;
	}

	public boolean isAttr5Valid() {
		return attr5Valid;
	}

	public boolean isFaxValid() {
		return faxValid;
	}

	public boolean isFeixinValid() {
		return feixinValid;
	}

	public boolean isHomeAddrValid() {
		return homeAddrValid;
	}

	public boolean isHomePhoneValid() {
		return homePhoneValid;
	}
	
	public boolean isMobileValid() {
		return mobileValid;
	}

	public boolean isMsnValid() {
		return msnValid;
	}

	public boolean isOfficeAddrValid() {
		return officeAddrValid;
	}

	public boolean isOfficePhoneValid() {
		return officePhoneValid;
	}

	public boolean isPerwebsiteValid() {
		return perwebsiteValid;
	}

	public boolean isQqValid() {
		return qqValid;
	}

	public boolean isShortNumValid() {
		return shortNumValid;
	}

	public void readBody(byte[] bodyBuf, OffSet offSet) {
		// The contact ID arrives as a 4-byte int and is kept raw until every field is read;
		// contactId is derived from it at the end.
		contactIdRaw = NetBits.getInt(bodyBuf, offSet);
		// Read as a 4-byte int and widened to the long field, so a negative int stays negative.
		deptId = NetBits.getInt(bodyBuf, offSet); //部门ID
		updateFlag = NetBits.getShort(bodyBuf, offSet);
		// The strings follow in a fixed order, each with its own byte cap. This order, the caps
		// and the sums in getData_Length must stay in step, or every later field is read from the
		// wrong offset.
		mobile = NetBits.getString_MaxLen(bodyBuf,offSet,16,(byte)0);
		shortNum = NetBits.getString_MaxLen(bodyBuf,offSet,8,(byte)0);
		officePhone = NetBits.getString_MaxLen(bodyBuf,offSet,60,(byte)0);
		homePhone = NetBits.getString_MaxLen(bodyBuf,offSet,60,(byte)0);
		officeAddr = NetBits.getString_MaxLen(bodyBuf,offSet,100,(byte)0);
		homeAddr = NetBits.getString_MaxLen(bodyBuf,offSet,100,(byte)0);
		qq = NetBits.getString_MaxLen(bodyBuf,offSet,20,(byte)0);
		feixin = NetBits.getString_MaxLen(bodyBuf,offSet,50,(byte)0);
		msn = NetBits.getString_MaxLen(bodyBuf,offSet,50,(byte)0);
		perwebsite = NetBits.getString_MaxLen(bodyBuf,offSet,200,(byte)0);
		fax = NetBits.getString_MaxLen(bodyBuf,offSet,50,(byte)0);

		// The five attr strings share a 250-byte cap and come after fax.
		attr1 = NetBits.getString_MaxLen(bodyBuf,offSet,250,(byte)0);
		attr2 = NetBits.getString_MaxLen(bodyBuf,offSet,250,(byte)0);
		attr3 = NetBits.getString_MaxLen(bodyBuf,offSet,250,(byte)0);
		attr4 = NetBits.getString_MaxLen(bodyBuf,offSet,250,(byte)0);
		attr5 = NetBits.getString_MaxLen(bodyBuf,offSet,250,(byte)0);
		
		// Runs only after updateFlag has been read. Every flag is set from this updateFlag, so
		// flags from earlier data on a reused object do not carry over.
		analyzeUpdateFlag();
		
		// Overwrites any contactId set earlier through the setter or the constructor.
		contactId = NetBits.toUnsignedLong(this.contactIdRaw);
	}

	
	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}

	public void setAttr1Valid(boolean attr1Valid) {
		this.attr1Valid = attr1Valid;
	}

	public void setAttr2(String attr2) {
		this.attr2 = attr2;
	}

	public void setAttr2Valid(boolean attr2Valid) {
		this.attr2Valid = attr2Valid;
	}

	public void setAttr3(String attr3) {
		this.attr3 = attr3;
	}

	public void setAttr3Valid(boolean attr3Valid) {
		this.attr3Valid = attr3Valid;
	}

	public void setAttr4(String attr4) {
		this.attr4 = attr4;
	}

	public void setAttr4Valid(boolean attr4Valid) {
		this.attr4Valid = attr4Valid;
	}

	public void setAttr5(String attr5) {
		this.attr5 = attr5;
	}

	public void setAttr5Valid(boolean attr5Valid) {
		this.attr5Valid = attr5Valid;
	}

	/**
	 * 设置用户ID(联系人本身)
	 * 
	 * @param contactId
	 */
	public void setContactId(long contactId) {

		this.contactId = contactId;
	}
	
	public void setDataVer(long dataVer) {

		this.dataVer = dataVer;
	}

	/**
	 * @param deptId
	 *            部门ID
	 */
	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	/**
	 * 设置传真
	 * 
	 * @param fax
	 */
	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setFaxValid(boolean faxValid) {
		this.faxValid = faxValid;
	}

	/**
	 * 设置飞信
	 * 
	 * @param feixin
	 */
	public void setFeixin(String feixin) {
		this.feixin = feixin;
	}

	public void setFeixinValid(boolean feixinValid) {
		this.feixinValid = feixinValid;
	}

	/**
	 * 设置家庭地址
	 * 
	 * @param homeAddr
	 */
	public void setHomeAddr(String homeAddr) {
		this.homeAddr = homeAddr;
	}

	public void setHomeAddrValid(boolean homeAddrValid) {
		this.homeAddrValid = homeAddrValid;
	}

	/**
	 * 设置家庭电话
	 * 
	 * @param homePhone
	 */
	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public void setHomePhoneValid(boolean homePhoneValid) {
		this.homePhoneValid = homePhoneValid;
	}

	/**
	 * 设置移动电话
	 * 
	 * @param mobile
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setMobileValid(boolean mobileValid) {
		this.mobileValid = mobileValid;
	}

	/**
	 * 设置MSN
	 * 
	 * @param msn
	 */
	public void setMsn(String msn) {
		this.msn = msn;
	}

	public void setMsnValid(boolean msnValid) {
		this.msnValid = msnValid;
	}

	/**
	 * 设置办公地址
	 * 
	 * @param officeAddr
	 */
	public void setOfficeAddr(String officeAddr) {
		this.officeAddr = officeAddr;
	}

	public void setOfficeAddrValid(boolean officeAddrValid) {
		this.officeAddrValid = officeAddrValid;
	}

	/**
	 * 设置办公电话
	 * 
	 * @param officePhone
	 */
	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public void setOfficePhoneValid(boolean officePhoneValid) {
		this.officePhoneValid = officePhoneValid;
	}
	
	/**
	 * 设置开放属性标识
	 */
	public void setOpenLevel(int openLevel) {
		this.openLevel = openLevel;
	}

	/**
	 * 设置个人网站
	 * 
	 * @param perwebsite
	 */
	public void setPerwebsite(String perwebsite) {
		this.perwebsite = perwebsite;
	}

	public void setPerwebsiteValid(boolean perwebsiteValid) {
		this.perwebsiteValid = perwebsiteValid;
	}

	/**
	 * 设置Q Q
	 * 
	 * @param qq
	 */
	public void setQq(String qq) {
		this.qq = qq;
	}

	public void setQqValid(boolean qqValid) {
		this.qqValid = qqValid;
	}

	/**
	 * 设置短号
	 * 
	 * @param shortNum
	 */
	public void setShortNum(String shortNum) {
		this.shortNum = shortNum;
	}

	public void setShortNumValid(boolean shortNumValid) {
		this.shortNumValid = shortNumValid;
	}

	/**
	 * Assigns the flag alone. The valid flags keep their values until analyzeUpdateFlag runs,
	 * which happens only in readBody and in the package-private constructor.
	 */
	public void setUpdateFlag(short updateFlag) {
		this.updateFlag = updateFlag;
	}

	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		buffer.append("contactId=").append(this.contactId).append(";");
		buffer.append("deptId=").append(this.deptId).append(";");
		// Prints the NetBits binary form of updateFlag, followed by its decimal value in
		// parentheses.
		buffer.append("updateFlag=").append(NetBits.shortToBinaryString(this.updateFlag)+"("+updateFlag+")").append(";");
		buffer.append("mobile=").append(this.mobile).append(";");
		buffer.append("shortNum=").append(this.shortNum).append(";");
		buffer.append("officePhone=").append(this.officePhone).append(";");
		buffer.append("homePhone=").append(this.homePhone).append(";");
		buffer.append("officeAddr=").append(this.officeAddr).append(";");
		buffer.append("homeAddr=").append(this.homeAddr).append(";");
		buffer.append("qq=").append(this.qq).append(";");
		buffer.append("feixin=").append(this.feixin).append(";");
		buffer.append("msn=").append(this.msn).append(";");
		buffer.append("perwebsite=").append(this.perwebsite).append(";");
		buffer.append("fax=").append(this.fax).append(";");

		buffer.append("attr1=").append(this.attr1).append(";");
		buffer.append("attr2=").append(this.attr2).append(";");
		buffer.append("attr3=").append(this.attr3).append(";");
		buffer.append("attr4=").append(this.attr4).append(";");
		buffer.append("attr5=").append(this.attr5).append(";");

		buffer.append("||");
		buffer.append("mobileValid=").append(this.mobileValid).append(";");
		buffer.append("shortNumValid=").append(this.shortNumValid).append(";");
		buffer.append("officePhoneValid=").append(this.officePhoneValid).append(";");
		buffer.append("homePhoneValid=").append(this.homePhoneValid).append(";");
		buffer.append("officeAddrValid=").append(this.officeAddrValid).append(";");
		buffer.append("homeAddrValid=").append(this.homeAddrValid).append(";");
		buffer.append("qqValid=").append(this.qqValid).append(";");
		buffer.append("feixinValid=").append(this.feixinValid).append(";");
		buffer.append("msnValid=").append(this.msnValid).append(";");
		buffer.append("perwebsiteValid=").append(this.perwebsiteValid).append(";");
		buffer.append("faxValid=").append(this.faxValid).append(";");

		buffer.append("attr1Valid=").append(this.attr1Valid).append(";");
		buffer.append("attr2Valid=").append(this.attr2Valid).append(";");
		buffer.append("attr3Valid=").append(this.attr3Valid).append(";");
		buffer.append("attr4Valid=").append(this.attr4Valid).append(";");
		buffer.append("attr5Valid=").append(this.attr5Valid).append(";");
		buffer.append(")");

		return buffer.toString();

	}

	/**
	 * Returns null, so this class produces no bytes even though getData_Length can size them.
	 */
	public byte[] writeBody() {
		return null;
	}

}

/*
 * Builds the SQL text for each local SQLite table and for the one name index, with one static
 * method per statement. Each method assembles a fresh local StringBuffer and returns its text
 * without running anything; callers execute the strings themselves. The table statements use plain
 * CREATE TABLE, so each must run once per database, because it fails if the table already exists.
 * The index statement has IF NOT EXISTS and can be repeated, but it needs T_GroupContacts to exist
 * first. Every table except T_PERSON_NAME_PINYIN has a currentContactId column, so their rows can
 * be told apart by that id.
 */
package com.melbevex.ipioffice.constant;

public class DatabaseSchema {

	/**
	 * 构造手势密码建表语句
	 * */
	public static String buildGesturePwdTable() {
		// This table has no primary key or unique constraint, so nothing stops several rows with
		// the same currentContactId.
		StringBuffer buf = new StringBuffer();
		buf.append("CREATE TABLE ");
		buf.append("T_GESTURE_PWD");
		buf.append("(");

		// 设置手势密码、安全标识、各类安全密码手势密码
		buf.append("safety_sign").append(" INTEGER,");
		buf.append("gesture_group").append(" INTEGER,");
		buf.append("gesture_oa").append(" INTEGER,");
		buf.append("gesture_person").append(" INTEGER,");
		buf.append("gesture_pwd").append(" TEXT,");
		// The last column has no trailing comma because the closing parenthesis follows it
		// directly; a column added after it needs a comma here.
		buf.append("currentContactId").append(" INTEGER");
		buf.append(")");
		return buf.toString();
	}

	/**
	 * 构造上,下班提醒建表语句
	 * */
	public static String buildClockRemindTable() {
		// The clock times are stored as TEXT and the clock_in, clock_out and manually_modify flags
		// as INTEGER. As in the gesture table there is no key, so one row per currentContactId is
		// left to callers.
		StringBuffer buf = new StringBuffer();

		buf.append("CREATE TABLE ");
		buf.append("T_CLOCK_REMIND");
		buf.append("(");

		buf.append("clock_in").append(" INTEGER,");
		buf.append("clock_in_time").append(" TEXT,");
		buf.append("clock_out").append(" INTEGER,");
		buf.append("clock_out_time").append(" TEXT,");
		buf.append("manually_modify").append(" INTEGER,");
		buf.append("currentContactId").append(" INTEGER");
		buf.append(")");

		return buf.toString();
	}

	/**
	 * 构造组织通讯录建表语句
	 * */
	public static String buildGroupContactsTable() {
		StringBuffer buf = new StringBuffer();
		buf.append("CREATE TABLE ");
		buf.append("T_GroupContacts");
		buf.append("(");

		// dept_id, _id, name, phone, position, sync_status and sync_photo are NOT NULL with no
		// default, so an insert that omits any of them fails.
		buf.append("dept_id").append(" INTEGER NOT NULL,");
		// LONG is not one of SQLite's type keywords. Under SQLite's affinity rules, a declared
		// type that contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB gets NUMERIC
		// affinity, so whole numbers are still stored as integers.
		buf.append("_id").append(" LONG NOT NULL,");
		// SQLite does not enforce VARCHAR lengths; VARCHAR(30) only gives TEXT affinity, so a
		// longer name is stored whole.
		buf.append("name").append(" VARCHAR(30) NOT NULL,");
		buf.append("phone").append(" VARCHAR(30) NOT NULL,");
		buf.append("email").append(" VARCHAR(50),");
		buf.append("position").append(" VARCHAR(60) NOT NULL,");
		buf.append("photo").append(" BLOB,");
		buf.append("firstNamePy").append(" varchar(200),");
		buf.append("firstNameToNumber").append(" varchar(200),");
		buf.append("fullNamePy").append(" varchar(200),");
		buf.append("fullNameToNumber").append(" varchar(200),");
		buf.append("sync_status").append(" INTEGER NOT NULL,");
		buf.append("sync_photo").append(" INTEGER NOT NULL,");
		buf.append("sort_key").append(" INTEGER,");
		buf.append("viewLev").append(" INTEGER,");
		buf.append("openLev").append(" INTEGER,");
		buf.append("openAccount").append(" INTEGER,");
		buf.append("currentContactId INTEGER,");
		// With this composite key, one _id can appear once for each pair of dept_id and
		// currentContactId. A contact in two departments therefore takes two rows, and inserting
		// the same triple twice breaks the key.
		buf.append("PRIMARY KEY(dept_id,_id,currentContactId)");
		buf.append(");");

		return buf.toString();
	}

	/**
	 * 构造名字建立索引语句
	 * */
	public static String buildGroupContactsNameIndex() {
		// IF NOT EXISTS turns a repeated run into a no-op once the index exists, unlike the CREATE
		// TABLE builders, which fail on an existing table.
		StringBuffer sb = new StringBuffer("");
		sb.append("CREATE INDEX if not exists ");
		sb.append("Grp_Contact_Name").append(" ON ");
		sb.append("T_GroupContacts").append("(");
		// COLLATE LOCALIZED is the Android SQLite collation that orders text by the device locale.
		// SQLite uses this index for sorting only when a query orders name with that same
		// collation.
		sb.append("name").append(" COLLATE LOCALIZED ASC)");
		return sb.toString();
	}

	/**
	 * 构造组织通讯录表拓展建表语句
	 * */
	public static String buildGroupContactsExtTable() {
		// No column is a key or NOT NULL, so nothing ties contact_id and dept_id to rows
		// elsewhere, and one contact_id can have several rows here.
		StringBuffer buf = new StringBuffer();
		buf.append("CREATE TABLE ");
		buf.append("T_GroupContacts_Ext");
		buf.append("(");

		buf.append("contact_id").append(" LONG,");
		buf.append("dept_id").append(" INTEGER,");
		buf.append("mobile").append(" VARCHAR(30),");
		buf.append("shortnum").append(" VARCHAR(10),");
		buf.append("officePhone").append(" TEXT,");
		buf.append("homePhone").append(" TEXT,");
		buf.append("officeAddr").append(" TEXT,");
		buf.append("homeAddr").append(" TEXT,");
		buf.append("QQ").append(" VARCHAR(50),");
		buf.append("feixin").append(" VARHCAR(50),");
		buf.append("msn").append(" VARCHAR(50),");
		buf.append("perwebsite").append(" VARHCAR(100),");
		buf.append("fax").append(" VARCHAR(30),");
		buf.append(" currentContactId INTEGER,");
		buf.append("attr1").append(" TEXT,");
		buf.append("attr2").append(" TEXT,");
		buf.append("attr3").append(" TEXT,");
		buf.append("attr4").append(" TEXT,");
		buf.append("attr5").append(" TEXT");

		buf.append(")");

		return buf.toString();

	}

	/**
	 * 构造组织部门表建表语句
	 * */
	public static String buildDepartmentTable() {
		// _id, deptName and parentId are NOT NULL but not declared as a key, so a repeated _id is
		// accepted.
		StringBuffer buf = new StringBuffer();
		buf.append("CREATE TABLE ");
		buf.append("T_Department");
		buf.append("(");

		buf.append("_id").append(" INTEGER NOT NULL,");
		buf.append("deptName").append(" VARCHAR(30) NOT NULL,");
		buf.append("parentId").append(" INTEGER NOT NULL,");
		buf.append("version").append(" TEXT,");
		buf.append("sync").append(" INTEGER,");
		buf.append("size").append(" INTEGER,");
		buf.append("deptAllName").append(" VARCHAR(100),");
		buf.append("currentContactId").append(" INTEGER,");
		buf.append("sort_key").append(" INTEGER");
		buf.append(")");

		return buf.toString();
	}

	/**
	 * 构造通话记录分析建表语句
	 * */
	public static String buildCallsLogAnalyseTable() {
		// The table has 19 columns: _id, analyse_date, sixteen count and time columns, and
		// currentContactId. currentContactId sits before other_outgoing_time, so code that reads
		// columns by position finds it at index 17 and other_outgoing_time at index 18. Each
		// counter is NOT NULL with no default, so every insert must supply all sixteen values.
		StringBuffer sb = new StringBuffer("CREATE TABLE T_CallsLogAnalyse (");

		// _id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");

		// 日期
		sb.append("analyse_date varchar(10) not null,");

		// ctelecom呼入
		sb.append("ct_incoming_count INTEGER not null,");
		// ctelecom呼入时间
		sb.append("ct_incoming_time INTEGER not null,");
		// ctelecom呼出
		sb.append("ct_outgoing_count INTEGER not null,");
		// ctelecom呼出时间
		sb.append("ct_outgoing_time INTEGER not null,");

		// cunicom呼入
		sb.append("cu_incoming_count INTEGER not null,");
		// cunicom呼入时间
		sb.append("cu_incoming_time INTEGER not null,");
		// cunicom呼出
		sb.append("cu_outgoing_count INTEGER not null,");
		// cunicom呼出时间
		sb.append("cu_outgoing_time INTEGER not null,");

		// cmobile呼入
		sb.append("cm_incoming_count INTEGER not null,");
		// cmobile呼入时间
		sb.append("cm_incoming_time INTEGER not null,");
		// cmobile呼出
		sb.append("cm_outgoing_count INTEGER not null,");
		// cmobile呼出时间
		sb.append("cm_outgoing_time INTEGER not null,");

		// other呼入
		sb.append("other_incoming_count INTEGER not null,");
		// other呼入时间
		sb.append("other_incoming_time INTEGER not null,");
		// other呼出
		sb.append("ohter_outgoing_count INTEGER not null,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// other呼出时间
		sb.append("other_outgoing_time INTEGER not null)");

		return sb.toString();
	}

	/**
	 * 构造消息最近联系人建表语句
	 * */
	public static String buildMsgRecentUserTable() {
		// AUTOINCREMENT makes SQLite hand out _id values that are never reused, even after the
		// highest row is deleted; SQLite tracks them in its sqlite_sequence table. In this table
		// disturbing falls back to 0 when an insert omits it, while uid, date, type, nameType and
		// read must be supplied.
		StringBuffer sb = new StringBuffer("CREATE TABLE Msg_RecentUser (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 用户id
		sb.append("uid Integer not null,");
		// 用户名字
		sb.append("name text,");
		// 群组成员
		sb.append("members text,");
		// 发送时间
		sb.append("date text not null,");
		// 消息内容
		sb.append("content text,");
		// im交互类型
		sb.append("type Integer not null,");
		// 名字显示方式
		sb.append("nameType Integer not null,");
		// 是否已读
		sb.append("read Integer not null,");
		// 置顶时间
		sb.append("topTime text,");
		// 标星
		sb.append("impFlag INTEGER,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 是否免打扰
		sb.append("disturbing Integer default (0))");
		return sb.toString();
	}

	/**
	 * 构造消息聊天消息建表语句
	 * */
	public static String buildMsgChatTable() {
		// nameType defaults to 1 and isNetGroup to 0. For example, a row inserted with only
		// conversationId, members, type and date gets nameType 1 and isNetGroup 0.
		StringBuffer sb = new StringBuffer("CREATE TABLE Msg_Chat (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 会话id
		sb.append("conversationId text not null,");
		// 群组名称
		sb.append("name text,");
		// 群组成员
		sb.append("members text not null,");
		// 群组类型
		sb.append("type Integer not null,");
		// 发送时间
		sb.append("date text not null,");
		// 网上群组群主id
		sb.append("managerId Integer,");
		// 名字显示方式
		sb.append("nameType Integer default (1),");
		// 是否是网上群组
		sb.append("isNetGroup Integer default (0),");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 消息标识
		sb.append("msgToken Integer)");
		return sb.toString();
	}

	/**
	 * 构造消息表名表建表语句
	 * */
	public static String buildMsgTablesTable() {
		// Only tableName is required, and nothing makes it unique, so the same name can be
		// recorded twice.
		StringBuffer sb = new StringBuffer("CREATE TABLE Msg_Tables (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 表名
		sb.append("tableName text not null)");

		return sb.toString();
	}

	/**
	 * 构造消息草稿建表语句
	 * */
	public static String buildMsgDraftTable() {
		// There is no key, and uid is required but not unique, so one uid can have several draft
		// rows.
		StringBuffer sb = new StringBuffer("CREATE TABLE msg_draft (");
		// uid
		sb.append("uid INTEGER not null,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 内容
		sb.append("content text not null)");
		return sb.toString();
	}

	/**
	 * 构造免打扰拦截记录表建表语句
	 * */
	public static String buildDisturbInterceptRecordTable() {
		// SQLite has no boolean type, so isSMS holds an integer such as 0 or 1; it is NOT NULL
		// with no default, while time is optional TEXT.
		StringBuffer sb = new StringBuffer("CREATE TABLE Disturb_InterceptRecord (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 电话号码
		sb.append("phoneNumber text not null,");
		// 名字
		sb.append("name text,");
		// 消息内容
		sb.append("content text,");
		// 是否是短信
		sb.append("isSMS Integer not null,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 时间
		sb.append("time text)");
		return sb.toString();
	}

	/**
	 * 构造免打扰黑白名单建表语句
	 * */
	public static String buildDisturbBlackOrWhiteNumberTable() {
		// Black and white entries share one table and are told apart by isBlackNumber. Since no
		// column is unique, the same phoneNumber can appear under both values.
		StringBuffer sb = new StringBuffer("CREATE TABLE Disturb_BlackOrWhiteNumber (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 电话号码
		sb.append("phoneNumber text not null,");
		// 名字
		sb.append("name text,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 是否为黑名单
		sb.append("isBlackNumber Integer not null)");
		return sb.toString();
	}

	/**
	 * 构造个人通讯录拼音建表语句
	 * */
	public static String buildPersonNamePinyinTable() {
		// The type name Integer with PRIMARY KEY makes contact_id an alias of SQLite's rowid, so
		// inserting an existing contact_id fails with a constraint error. This table is the only
		// one without a currentContactId column, so its rows are not split by that id.
		StringBuffer sb = new StringBuffer("CREATE TABLE T_PERSON_NAME_PINYIN (");
		sb.append("contact_id").append(" Integer PRIMARY KEY, ");
		sb.append("version").append(" text, ");
		sb.append("pinyin").append(" text )");
		return sb.toString();
	}

	/**
	 * 构造个人通讯录常用联系人建表语句
	 * */
	public static String buildFrequenterContactsTable() {
		// count and lastTime are required with no default, so the first insert for a contact must
		// supply both itself. lastTime's Long type name gives NUMERIC affinity.
		StringBuffer sb = new StringBuffer("CREATE TABLE frequenter_contacts (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 用户id
		sb.append("pid Integer not null,");
		// 电话号码类型
		sb.append("ptype Integer not null,");
		// 通话次数
		sb.append("count Integer not null,");
		// 企业类型
		sb.append("entType Integer not null,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 最后一次通话时间
		sb.append("lastTime Long not null)");
		return sb.toString();
	}

	/**
	 * 构造个人通讯录标记号码建表语句
	 * */
	public static String buildMarkNumberTable() {
		// isOwnMark is required, and phoneNumber is not unique, so marking one number twice leaves
		// two rows.
		StringBuffer sb = new StringBuffer("CREATE TABLE mark_number (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 电话号码
		sb.append("phoneNumber text not null,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 是否为自定义标记
		sb.append("isOwnMark Integer not null)");
		return sb.toString();
	}

	/**
	 * 构造个人群组表建表语句
	 * */
	public static String buildNetGroupTable() {
		// GROUPID is separate from the autoincrement _id and is not unique. COUNT is TEXT, so SQL
		// sorting compares it as text, where '10' sorts before '9'.
		StringBuffer sb = new StringBuffer("CREATE TABLE NET_GROUP (");
		// id
		sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 群组id
		sb.append("GROUPID").append(" INTEGER NOT NULL,");
		// 群组名
		sb.append("GROUPNAME").append(" TEXT NOT NULL,");
		// 群主
		sb.append("MANAGERID").append(" INTEGER NOT NULL,");
		// 创建时间
		sb.append("CREATETIME").append(" TEXT NOT NULL,");
		// 用户id
		sb.append("currentContactId").append(" INTEGER,");
		// 组员总数
		sb.append("COUNT").append(" TEXT NOT NULL )");
		return sb.toString();
	}

	/**
	 * 构造个人群组成员表建表语句
	 * */
	public static String buildNetGroupMemberTable() {
		// Each row pairs one GROUPID with one MEMBERID, and nothing prevents the same pair from
		// being stored twice.
		StringBuffer sb = new StringBuffer("CREATE TABLE NET_GROUP_MEMBER (");
		// id
		sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		// 群组id
		sb.append("GROUPID").append(" INTEGER NOT NULL,");
		// 用户id
		sb.append("currentContactId").append(" INTEGER,");
		// 成员id
		sb.append("MEMBERID").append(" INTEGER NOT NULL )");
		return sb.toString();
	}

	/**
	 * 构造系统通知表建表语句
	 * */
	public static String buildSystemMsgTable() {
		// Only MSGTYPE is required, and ACCEPTION and NOTICEID become 0 when omitted. MSGTIME is
		// TEXT while REVEIVERTIME is INTEGER, so the two times are stored in different types, and
		// SQLite orders any integer before any text.
		StringBuffer sb = new StringBuffer("CREATE TABLE SYSTEM_MSG (");

		sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("MSGTYPE").append(" INTEGER NOT NULL,");
		sb.append("MSGCONTENT").append(" TEXT ,");
		sb.append("GROUPID").append(" INTEGER ,");
		sb.append("ACCEPTION").append(" INTEGER DEFAULT (0),");
		// 发送消息时间
		sb.append("MSGTIME").append(" TEXT,");
		sb.append("NOTICEID").append(" INTEGER DEFAULT (0),");
		sb.append("TITLE").append(" TEXT,");
		sb.append("ISSUER").append(" TEXT,");
		sb.append("URL").append(" TEXT,");
		sb.append("IMAGEURL").append(" TEXT,");
		sb.append("BUSTYPE").append(" INTEGER,");
		sb.append("SOURCE").append(" INTEGER,");
		sb.append("OPENTYPE").append(" INTEGER,");
		sb.append("impFlag").append(" INTEGER,");
		sb.append("currentContactId").append(" INTEGER,");
		// 接收消息时间
		sb.append("REVEIVERTIME").append(" INTEGER)");

		return sb.toString();
	}

	/**
	 * 构建文件发送信息临时表语句
	 * */
	public static String buildFileSendInfoTable() {
		// senderId, recipientId, fileLength, fileName, optType, sendTime, msg_chat_id and chat_id
		// are required with no default. When an insert omits them, position, uploadState,
		// downState and playState start at 0 and cancelType starts at -1.
		StringBuffer sb = new StringBuffer("CREATE TABLE T_FileSendInfo (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT COLLATE NOCASE,");
		// 个人或部门id
		sb.append("senderId INTEGER NOT NULL,");
		// 接收人或接收组id
		sb.append("recipientId INTEGER NOT NULL,");
		// 文件大小
		sb.append("fileLength INTEGER NOT NULL,");
		// 文件名字
		sb.append("fileName TEXT NOT NULL,");
		// 文件发送位置
		sb.append("position INTEGER NOT NULL DEFAULT (0),");
		// 文件id
		sb.append("sourceId INTEGER,");
		// 发送类型
		sb.append("optType TEXT NOT NULL,");
		// 网络信息
		sb.append("serverInfo TEXT,");
		// 发送时间
		sb.append("sendTime TEXT NOT NULL,");
		// 上传状态
		sb.append("uploadState INTEGER DEFAULT (0),");
		// 下载状态
		sb.append("downState INTEGER DEFAULT (0),");
		// 文件路径
		sb.append("filePath TEXT,");
		// 实际文件名称
		sb.append("realFileName TEXT,");
		// 文件所属消息id
		sb.append("msg_chat_id INTEGER NOT NULL,");
		// 文件所属会话id
		sb.append("chat_id INTEGER NOT NULL,");
		// 图片显示名称
		sb.append("previewName TEXT,");
		// 取消类型
		sb.append("cancelType INTEGER DEFAULT (-1),");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 视频文件时长
		sb.append("videoDuration INTEGER,");
		// 播放状态
		sb.append("playState INTEGER DEFAULT (0))");
		return sb.toString();
	}

	/**
	 * 构建消息状态刷新表语句
	 * */
	public static String buildMsgStatusReferTable() {
		// msgId, conversationId, sendId and groupType are all required, and the three ids are
		// stored as TEXT rather than integers.
		StringBuffer sb = new StringBuffer("CREATE TABLE T_MSGSTATUSREFER (");
		// id
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT COLLATE NOCASE,");
		// 消息id
		sb.append("msgId TEXT NOT NULL,");
		// 会话id
		sb.append("conversationId TEXT NOT NULL,");
		// 发送者id
		sb.append("sendId TEXT NOT NULL,");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 群组类型
		sb.append("groupType INTEGER NOT NULL )");
		return sb.toString();
	}

	/**
	 * 构建文件动态表语句
	 */
	public static String buildFileDynamicTable() {
		// count starts at 0 when omitted, and no column is NOT NULL, so an insert that names only
		// some columns still gets a fresh _id.
		StringBuffer sb = new StringBuffer("CREATE TABLE ");
		sb.append("T_FILE_DYNAMIC");
		sb.append("(");

		sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("contactId").append(" INTEGER,");
		sb.append("type").append(" INTEGER,");
		sb.append("time").append(" TEXT,");
		sb.append("count").append(" INTEGER DEFAULT (0),");
		sb.append("uploadDir").append(" TEXT,");
		sb.append("currentContactId").append(" INTEGER,");
		// 操作类型
		sb.append("operationType").append(" INTEGER");
		sb.append(")");

		return sb.toString();
	}

	/**
	 * 构建文件信息表语句
	 */
	public static String buildFileInfoTable() {
		// There is no key or constraint here; fileSize and fileId use the LONG type name, which
		// gives NUMERIC affinity, and isUploadFinish is a plain INTEGER column.
		StringBuffer sb = new StringBuffer("CREATE TABLE ");
		sb.append("T_FILE_INFO");
		sb.append("(");

		// 动态id
		sb.append("fileDynamicId").append(" INTEGER,");
		// 文件名
		sb.append("fileName").append(" TEXT,");
		// 文件大小
		sb.append("fileSize").append(" LONG,");
		// 文件本地路径
		sb.append("filePath").append(" TEXT,");
		// 文件网络路径
		sb.append("fileUrl").append(" TEXT,");
		// 文件id
		sb.append("fileId").append(" LONG,");
		// 用户id
		sb.append("currentContactId").append(" INTEGER,");
		// 是否上传完成
		sb.append("isUploadFinish").append(" INTEGER");

		sb.append(")");
		return sb.toString();
	}

	/**
	 * 构建微云模块YunFile下载表语句
	 * */
	public static String buildYunfileDownloadTable() {
		// fileId is not unique, so downloading the same file twice makes two rows; position and
		// fileSize are LONG-typed, so byte offsets are stored as integers.
		StringBuffer sb = new StringBuffer("CREATE TABLE ");
		sb.append("T_YUNFILE_FILE_DOWNLOAD");
		sb.append("(");

		// 文件id
		sb.append("fileId").append(" LONG,");
		// 文件本地路径
		sb.append("filePath").append(" TEXT,");
		// 下载状态
		sb.append("downStatus").append(" INTEGER,");
		// 下载位置
		sb.append("position").append(" LONG,");
		// 下载时间
		sb.append("downTime").append(" TEXT,");
		// 文件名称
		sb.append("fileName").append(" TEXT,");
		// 用户id
		sb.append("currentContactId").append(" INTEGER,");
		// 文件大小
		sb.append("fileSize").append(" LONG");
		sb.append(")");

		return sb.toString();
	}

	/**
	 * 构建YunFile上传表 T_YUNFILE_FILE_UPLOAD
	 */
	public static String buildYunfileUploadTable() {
		// Unlike the download table, this one keeps no status, position or size, only fileId,
		// currentContactId and filePath, with no key.
		StringBuffer sb = new StringBuffer("CREATE TABLE ");
		sb.append("T_YUNFILE_FILE_UPLOAD");
		sb.append("(");

		// 文件id
		sb.append("fileId").append(" LONG,");
		// 用户id
		sb.append("currentContactId").append(" INTEGER,");
		// 文件路径
		sb.append("filePath").append(" TEXT");
		sb.append(")");

		return sb.toString();
	}

	/**
	 * 构建企业登录表
	 * 
	 */
	public static String buildEntLoginTable() {
		// Neither entId nor userName is a key, so the same login can be stored in more than one
		// row. The four DataVer columns are INTEGER, so version numbers compare numerically, where
		// 10 is greater than 9.
		StringBuffer sb = new StringBuffer("CREATE TABLE ");
		sb.append("T_ENT_LOGIN");
		sb.append("(");

		// 企业id
		sb.append("entId").append(" LONG,");
		// 登录处电话号码
		sb.append("phone").append(" TEXT,");
		// 登录账号
		sb.append("userName").append(" TEXT,");
		// 企业名
		sb.append("entName").append(" TEXT,");
		// 企业简称
		sb.append("shortEntName").append(" TEXT,");
		// 登录的用户id
		sb.append("currentContactId").append(" INTEGER,");
		// 密码
		sb.append("passWord").append(" TEXT,");
		// 登录状态
		sb.append("loginStatus").append(" INTEGER,");
		// userid字段
		sb.append("userId").append(" INTEGER,");
		// 企业部门数据版本号
		sb.append("entDeptDataVer").append(" INTEGER,");
		// 企业联系人数据版本号
		sb.append("entContactDataVer").append(" INTEGER,");
		// 个人群组数据版本号
		sb.append("perGroupDataVer").append(" INTEGER,");
		// 个人联系人数据版本号
		sb.append("perContactDataVer").append(" INTEGER");

		sb.append(")");

		return sb.toString();
	}

	/**
	 * 构建消息提醒表
	 * */
	public static String buildMsgRemindTable() {
		// The table name is already in the constructor text, so the first append opens the column
		// list. All 19 columns are nullable INTEGER with no default, so an option that was never
		// set reads back as NULL, not 0.
		StringBuffer sb = new StringBuffer("CREATE TABLE T_MSG_REMIND");
		sb.append("(");
		// 用户id
		sb.append("currentContactId INTEGER,");
		// 铃声提醒
		sb.append("remindSound INTEGER,");
		// 弹屏提醒
		sb.append("remindTanping INTEGER,");
		// 消息铃声提醒
		sb.append("msgSound INTEGER,");
		// 邮件铃声提醒
		sb.append("emailSound INTEGER,");
		// gtasks铃声提醒
		sb.append("gtasksSound INTEGER,");
		// 公告铃声提醒
		sb.append("noticeSound INTEGER,");
		// gzlist铃声提醒
		sb.append("gzlistSound INTEGER,");
		// 日程铃声提醒
		sb.append("scheduleSound INTEGER,");
		// 活动铃声提醒
		sb.append("activitySound INTEGER,");
		// 投票提醒铃声提醒
		sb.append("voteSound INTEGER,");
		// 消息弹屏提醒
		sb.append("msgTanping INTEGER,");
		// 邮件
		sb.append("emailTanping INTEGER,");
		// gtasks
		sb.append("gtasksTanping INTEGER,");
		// 公告
		sb.append("noticeTanping INTEGER,");
		// gzlist
		sb.append("gzlistTanping INTEGER,");
		// 日程
		sb.append("scheduleTanping INTEGER,");
		// 活动
		sb.append("activityTanping INTEGER,");
		// 投票
		sb.append("voteTanping INTEGER");

		sb.append(")");
		return sb.toString();
	}

	/**
	 * 构建临时群组群名表
	 * */
	public static String buildTempGroupNameTable() {
		// conversationId is not unique, so storing a new name by insert instead of update leaves
		// several names for one conversation.
		StringBuffer sb = new StringBuffer("CREATE TABLE ");
		sb.append("T_TEMP_GROUP_NAME").append("(");
		// 临时群组会话id
		sb.append("conversationId").append(" TEXT,");
		// contactId
		sb.append("currentContactId").append(" INTEGER,");
		// 临时群名名称
		sb.append("tempGroupName").append(" TEXT");
		sb.append(")");
		return sb.toString();
	}

}

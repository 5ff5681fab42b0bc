/*
 * Static helpers for null and blank checks, message times, phone numbers and carriers, pinyin for
 * contact search, MD5, search highlighting, recipient ids and OA page URLs. Every time helper
 * builds a new SimpleDateFormat and parses strictly, returning null or 0 rather than throwing.
 * getTitleTime chains parseMsgDate, formatRecentTime or formatRecentDate, then formatShowTime. The
 * phone helpers run normalizePhoneNumber before any matching.
 */
package com.melbevex.ipioffice.util;

import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.SelectedContact;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具：判空、时间、号码、姓名、拼音、摘要、加解密、高亮、OA 地址
 */
public class StringUtil {

	/** 高亮颜色，与其他列表的 Html "green" 一致 */
	private static final int HIGHLIGHT_COLOR = Color.rgb(0, 128, 0);

	/** 运营商客服号码及名称 */
	private static final Map<String, String> ENT_NUMBERS = new HashMap<String, String>();
	static {
		// Lookups go through normalizePhoneNumber first, so "+86 10086" is found as "10086".
		ENT_NUMBERS.put("10086", "中国移动客服");
		ENT_NUMBERS.put("10010", "中国联通客服");
		ENT_NUMBERS.put("10000", "中国电信客服");
	}

	/**
	 * getNumberType tries CM, CU, then CT; each accepts 1, a two-digit prefix and 8 more digits,
	 * e.g. "13800138000" has prefix 38, inside 3[4-9], so it is "cm".
	 */
	private static final Pattern CM = Pattern.compile("^1(3[4-9]|4[78]|5[0-27-9]|7[28]|8[2-478]|9[578])\\d{8}$");
	private static final Pattern CU = Pattern.compile("^1(3[0-2]|4[56]|5[56]|6[67]|7[156]|8[56]|96)\\d{8}$");
	private static final Pattern CT = Pattern.compile("^1(33|49|53|7[347]|8[019]|9[0139])\\d{8}$");

	// ---------------- 判空 ----------------

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 是否为非空字符串
	 */
	public static boolean isNotEmpty(String key){
		return key!=null&&key.length()>0;
	}

	public static boolean isBlank(String s) {
		// Unlike isEmpty, whitespace-only text such as "  " counts as blank.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	// ---------------- 时间 ----------------

	public static String formatTime(long time, String format) {
		// A new SimpleDateFormat per call because instances are not thread-safe.
		return new SimpleDateFormat(format, Locale.CHINA).format(new Date(time));
	}

	public static String formatNow(String format) {
		return formatTime(System.currentTimeMillis(), format);
	}

	/**
	 * 按格式解析时间，无法解析时返回 0
	 */
	public static long parseTime(String time, String format) {
		Date date = parseDate(time, format);
		// 0 stands for unparseable, so addMillis on a bad time formats an offset from the epoch
		// rather than failing.
		return date == null ? 0 : date.getTime();
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" 的时间加上若干毫秒
	 */
	public static String addMillis(String time, long millis) {
		return formatTime(parseTime(time, "yyyy-MM-dd HH:mm:ss") + millis, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 消息时间（yyMMddHHmmss 或 yyyyMMddHHmmss）是今天时返回 "HH:mm"，否则返回空串
	 */
	public static String formatRecentTime(String date) {
		Date d = parseMsgDate(date);
		// Only today's messages get "HH:mm"; the empty result tells getTitleTime to fall back to
		// the full date.
		if (d == null || dayOffset(d) != 0) {
			return "";
		}
		return formatTime(d.getTime(), "HH:mm");
	}

	/**
	 * 消息时间的完整形式 "yyyy-MM-dd HH:mm"；无法解析时原样返回
	 */
	public static String formatRecentDate(String date) {
		Date d = parseMsgDate(date);
		if (d == null) {
			return date == null ? "" : date;
		}
		return formatTime(d.getTime(), "yyyy-MM-dd HH:mm");
	}

	/**
	 * 缩短完整时间：昨天的显示 "昨天 HH:mm"，今年的显示 "MM-dd HH:mm"，其余原样
	 */
	public static String formatShowTime(String shown) {
		// A today value from getTitleTime is only "HH:mm", which fails this strict pattern and so
		// comes back unchanged.
		Date d = parseDate(shown, "yyyy-MM-dd HH:mm");
		if (d == null) {
			return shown;
		}
		if (dayOffset(d) == 1) {
			return "昨天 " + formatTime(d.getTime(), "HH:mm");
		}
		if (formatTime(d.getTime(), "yyyy").equals(formatNow("yyyy"))) {
			return formatTime(d.getTime(), "MM-dd HH:mm");
		}
		return shown;
	}

	/**
	 * 消息时间的显示文字：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，更早 "yyyy-MM-dd HH:mm"
	 */
	public static String getTitleTime(String date) {
		// For a 14-character time from yesterday: formatRecentTime gives "", formatRecentDate
		// gives "yyyy-MM-dd HH:mm", and formatShowTime shortens that to the yesterday form.
		String shown = formatRecentTime(date);
		if (isEmpty(shown)) {
			shown = formatRecentDate(date);
		}
		return formatShowTime(shown);
	}

	/**
	 * 秒数显示为 "mm:ss"，满一小时为 "h:mm:ss"
	 */
	public static String formatDuration(int seconds) {
		if (seconds >= 3600) {
			// 3725 seconds gives "1:02:05"; 125 seconds gives "02:05".
			return String.format(Locale.CHINA, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
		}
		return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
	}

	private static Date parseMsgDate(String date) {
		if (date == null) {
			return null;
		}
		// Length picks the pattern: 12 characters means a two-digit year, 14 a four-digit one, and
		// any other length gives null.
		if (date.length() == 12) {
			return parseDate(date, "yyMMddHHmmss");
		}
		return date.length() == 14 ? parseDate(date, "yyyyMMddHHmmss") : null;
	}

	private static Date parseDate(String time, String format) {
		if (time == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		sdf.setLenient(false);
		try {
			return sdf.parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	/** 距今天的天数：今天 0，昨天 1 */
	private static int dayOffset(Date date) {
		// Both ends are local midnight and rounding absorbs 23- or 25-hour days; yesterday 23:59
		// gives 86,400,000 / 86,400,000.0 = 1, and a future day gives a negative offset.
		return (int) Math.round((startOfDay(new Date()) - startOfDay(date)) / 86400000.0);
	}

	private static long startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	// ---------------- 文件、网络 ----------------

	public static String formatFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		if (size < 1024 * 1024) {
			// 1536 bytes gives "1.5KB"; each step divides by 1024.
			return String.format(Locale.CHINA, "%.1fKB", size / 1024.0);
		}
		if (size < 1024L * 1024 * 1024) {
			return String.format(Locale.CHINA, "%.1fMB", size / 1024.0 / 1024);
		}
		return String.format(Locale.CHINA, "%.1fGB", size / 1024.0 / 1024 / 1024);
	}

	public static String removeExtension(String name) {
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps names that only start with a dot, like ".nomedia", whole; "a.b.txt"
		// becomes "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * 本机局域网 IPv4 地址，取不到时返回空串
	 */
	public static String getLocalIp() {
		try {
			// The first non-loopback IPv4 address in interface enumeration order wins; failures
			// are logged and give "".
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("StringUtil", "getLocalIp: " + e);
		}
		return "";
	}

	// ---------------- 姓名、拼音 ----------------

	/**
	 * 头像上显示的姓名首字，字母大写
	 */
	public static String getShortName(String name) {
		if (isBlank(name)) {
			return "";
		}
		// Takes one UTF-16 char after trimming, so "  li" gives "L".
		return name.trim().substring(0, 1).toUpperCase();
	}

	/**
	 * 拼音的首字母（大写），不是字母时为 "#"
	 */
	public static String getAlpha(String pinyin) {
		if (isEmpty(pinyin)) {
			return "#";
		}
		char c = Character.toUpperCase(pinyin.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	/**
	 * 汉字转全拼（小写，无空格），其他字符保留
	 */
	public static String toFullPinyin(String text) {
		if (isEmpty(text)) {
			return "";
		}
		return toPinyin(text).replace(" ", "");
	}

	/**
	 * 每个字的拼音首字母（大写，检索时与大写的输入比较）
	 */
	public static String toPinyinInitials(String text) {
		if (isEmpty(text)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			// One character at a time, so each contributes its own initial; a character whose
			// transliteration is blank adds nothing.
			String py = toPinyin(text.substring(i, i + 1)).trim();
			if (py.length() > 0) {
				sb.append(py.charAt(0));
			}
		}
		return sb.toString().toUpperCase();
	}

	private static String toPinyin(String text) {
		// The ICU Transliterator is used from API 29; older systems only lower-case, so Chinese
		// characters stay as they are and become their own initials.
		if (Build.VERSION.SDK_INT >= 29) {
			return android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower").transliterate(text);
		}
		return text.toLowerCase();
	}

	// ---------------- 号码 ----------------

	/**
	 * 去掉空格、横线、括号和 +86/0086/86 前缀
	 */
	public static String normalizePhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		// Separators go first, so "+86 138-0013-8000" reaches the prefix checks as
		// "+8613800138000".
		String n = number.replaceAll("[\\s\\-()]", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		} else if (n.startsWith("0086")) {
			n = n.substring(4);
		} else if (n.startsWith("86") && n.length() == 13 && n.charAt(2) == '1') {
			n = n.substring(2);
		}
		return n;
	}

	/**
	 * 逗号分隔的多个号码逐个规范化
	 */
	public static String formatAddresses(String addresses) {
		if (addresses == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String address : addresses.split(",")) {
			// A comma only between items; each item is normalized, so spaces around items
			// disappear as well.
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(normalizePhoneNumber(address));
		}
		return sb.toString();
	}

	public static boolean isPhoneNumber(String number) {
		// After normalization only 3 to 20 digits pass, so "10086" qualifies and "12ab" does not.
		return number != null && normalizePhoneNumber(number).matches("\\d{3,20}");
	}

	/**
	 * 是否运营商客服号码
	 */
	public static boolean isEntNumber(String number) {
		return number != null && ENT_NUMBERS.containsKey(normalizePhoneNumber(number));
	}

	public static String getEntName(String number) {
		return ENT_NUMBERS.get(normalizePhoneNumber(number));
	}

	/**
	 * 号码所属运营商："cm" 移动，"cu" 联通，"ct" 电信，"other" 其他；空号码为空串
	 */
	public static String getNumberType(String number) {
		if (isEmpty(number)) {
			return "";
		}
		String n = normalizePhoneNumber(number);
		if (CM.matcher(n).matches()) {
			return "cm";
		}
		if (CU.matcher(n).matches()) {
			return "cu";
		}
		return CT.matcher(n).matches() ? "ct" : "other";
	}

	// ---------------- 文本 ----------------

	/**
	 * 短信中的验证码（4~8 位数字），没有时为空串
	 */
	public static String extractAuthCode(String body) {
		// Lookarounds make the run stand alone: "12345678901" has no match, while "code 123456,
		// ok" gives "123456"; the first qualifying run wins.
		Matcher m = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)").matcher(body == null ? "" : body);
		return m.find() ? m.group() : "";
	}

	/**
	 * 去掉语音识别结果中的标点和空白
	 */
	public static String filterSpeechText(String text) {
		return text == null ? "" : text.replaceAll("[\\p{P}\\s]", "");
	}

	/**
	 * 密码须同时含数字、小写字母、大写字母和特殊符号
	 */
	public static boolean checkPasswordRule(String password) {
		// Any character outside ASCII letters and digits, including a space or a Chinese
		// character, counts as the special symbol.
		return password != null && password.matches(".*\\d.*") && password.matches(".*[a-z].*")
				&& password.matches(".*[A-Z].*") && password.matches(".*[^0-9a-zA-Z].*");
	}

	public static String[] toArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	// ---------------- 摘要、加解密 ----------------

	/**
	 * MD5 十六进制（小写）
	 */
	public static String md5(String text) {
		try {
			// Masking with 0xff turns negative bytes into 0 to 255, so each prints as exactly two
			// hex digits, 32 in all; checked exceptions become IllegalStateException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(String key, String value) {
		return CryptoUtil.encrypt(key, value);
	}

	public static String decrypt(String key, String value) {
		return CryptoUtil.decrypt(key, value);
	}

	// ---------------- 搜索高亮 ----------------

	/**
	 * 搜索结果高亮。mode 3/5：在 text 中查找 query；有 numberKey 时 query 为拨号盘数字，按其在 numberKey
	 * 中的位置高亮 text 的对应字母；否则在 text（首字母）中查找，找不到再在 text2（全拼）中查找。
	 */
	public static CharSequence highlight(String text, String text2, String query, String numberKey, int mode) {
		if (text == null) {
			return "";
		}
		if (isEmpty(query)) {
			return text;
		}
		int index;
		// With a numberKey outside modes 3 and 5, the query is dial-pad digits whose position in
		// numberKey marks the same position in text: text "ZS", numberKey "97", query "7"
		// highlights "S".
		if (mode != 3 && mode != 5 && numberKey != null) {
			index = numberKey.indexOf(query);
		} else {
			index = text.toLowerCase().indexOf(query.toLowerCase());
			// Falls back once to text2; the recursive call uses mode 3, so it cannot recurse
			// again, and the span is built on text2 rather than text.
			if (index < 0 && text2 != null && mode != 3 && mode != 5) {
				return highlight(text2, null, query, null, 3);
			}
		}
		SpannableString span = new SpannableString(text);
		// Guards a position found in a numberKey longer than text, which would otherwise run past
		// its end.
		if (index >= 0 && index + query.length() <= text.length()) {
			span.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), index, index + query.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	// ---------------- 会话成员 ----------------

	/**
	 * 选中的人员（"3_id"）、手机联系人（"2_id"）和部门（"1_id"）展开为成员 id 数组，没有成员时返回 null
	 */
	public static String[] buildIdArray(List<SelectedContact> selected, MsgDao msgDao, long selfId) {
		List<String> ids = new ArrayList<String>();
		for (SelectedContact sc : selected) {
			// A dept id wins over a contact id, which wins over a phone contact id; an entry with
			// all three at 0 is skipped.
			if (sc.selected_dept_id != 0) {
				ids.add("1_" + sc.selected_dept_id);
			} else if (sc.selected_contact_id != 0) {
				ids.add("3_" + sc.selected_contact_id);
			} else if (sc.selected_per_id != 0) {
				ids.add("2_" + sc.selected_per_id);
			}
		}
		if (ids.isEmpty()) {
			return null;
		}
		// An empty or null expansion is reported as null, the same as an empty selection.
		String[] result = msgDao.expandRecipientIds(toArray(ids), selfId);
		return result == null || result.length == 0 ? null : result;
	}

	// ---------------- OA 页面地址 ----------------

	/**
	 * 推送消息带来的页面地址，附上登录参数
	 */
	public static String buildPushUrl(String pushUrl, MainApplication app) {
		// Joins with & when the URL already has a query, e.g. "page?a=1" becomes
		// "page?a=1&token=…".
		return pushUrl + (pushUrl.contains("?") ? "&" : "?") + loginParams(app);
	}

	/**
	 * 审批事项页面
	 */
	public static String buildItemUrl(long itemId, MainApplication app) {
		return app.getOaServerUrl() + "/wap?type=0&itemId=" + itemId + "&" + loginParams(app);
	}

	/**
	 * 按页面类型的 OA 页面；103 申请电话号码，104 个性化设置
	 */
	public static String buildTypeUrl(int type, MainApplication app) {
		// Types 103 and 104 use their own base URLs from MainApplication; every other type goes to
		// /wap on the OA server.
		if (type == 103) {
			return buildPushUrl(app.getBuyPhoneUrl(), app);
		}
		if (type == 104) {
			return buildPushUrl(app.getSpecialtyUrl(), app);
		}
		return app.getOaServerUrl() + "/wap?type=" + type + "&" + loginParams(app);
	}

	private static String loginParams(MainApplication app) {
		return "token=" + app.getSSOToken() + "&eid=" + app.getEntId() + "&contactId=" + MainApplication.contactId
				+ "&channel=ipioa_android&version=" + app.getVersionName();
	}
}

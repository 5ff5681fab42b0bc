/*
 * Loads the code-to-drawable and code-to-name tables from emoji.xml into static fields on first
 * use, then uses the TAG regex to find markers in message text. parseEmoji rewrites markers as
 * names for plain text such as notifications, replaceEmojis lays image spans over them for
 * display, and getEmojiSpan builds one marker for the input box; release drops the tables so the
 * next call reloads them.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：assets/emoji.xml 中每个表情有代码（如 0emoji001@2x）、名称（如 [微笑]）和图片资源。
 * 消息文本中表情写作 "." + 代码 + "."，显示时换成图片，作为纯文本时换成名称。
 */
public class EmojiLoader {

	private static final Pattern TAG = Pattern.compile("\\.([0-1]emoji\\d{3}@2x)\\.");

	/** 表情图片边长（dp） */
	private static final int SIZE_DP = 20;

	private static HashMap<String, Integer> emojiIds;
	private static HashMap<String, String> emojiNames;

	/**
	 * 读取 emoji.xml，返回 {代码→图片资源 id, 代码→名称}
	 */
	public static Object[] load(Context context) {
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		HashMap<String, String> names = new HashMap<String, String>();
		InputStream in = null;
		try {
			in = context.getAssets().open("emoji.xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Each emoji element supplies code, res and name attributes; getIdentifier yields 0
			// when no drawable has that res name.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && "emoji".equals(parser.getName())) {
					String code = parser.getAttributeValue(null, "code");
					ids.put(code, context.getResources().getIdentifier(parser.getAttributeValue(null, "res"), "drawable",
							context.getPackageName()));
					names.put(code, parser.getAttributeValue(null, "name"));
				}
			}
		} catch (Exception e) {
			LogUtil.e("EmojiLoader", "读取 emoji.xml 失败: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.e("EmojiLoader", "关闭 emoji.xml 失败: " + e);
				}
			}
		}
		// The tables are published even after a parse error, so a partly read file leaves partial
		// tables rather than null.
		emojiIds = ids;
		emojiNames = names;
		return new Object[] { ids, names };
	}

	/**
	 * 释放两张表，下次用到时重新读取
	 */
	public static void release() {
		emojiIds = null;
		emojiNames = null;
	}

	/**
	 * 文本中表情标记的个数
	 */
	public static int countEmojis(String text) {
		if (text == null) {
			return 0;
		}
		int count = 0;
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			count++;
		}
		return count;
	}

	/**
	 * 表情标记换成名称的纯文本，如 "好.0emoji001@2x." → "好[微笑]"
	 */
	public static String parseEmoji(Context context, String text) {
		if (text == null) {
			return "";
		}
		if (emojiNames == null) {
			load(context);
		}
		StringBuffer sb = new StringBuffer();
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			String name = emojiNames.get(m.group(1));
			// Unknown codes keep the marker text; quoteReplacement stops a $ or backslash in a
			// name from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(name != null ? name : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 在 builder（内容与 text 相同）上把每个表情标记覆盖为表情图片
	 */
	public static SpannableStringBuilder replaceEmojis(Context context, SpannableStringBuilder builder, String text) {
		if (emojiIds == null) {
			load(context);
		}
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			Integer resId = emojiIds.get(m.group(1));
			if (resId != null && resId != 0) {
				// Match offsets taken from text are valid on builder only because both hold the
				// same characters.
				builder.setSpan(imageSpan(context, resId), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * 输入框中插入的一个表情：文本为表情标记，显示为图片
	 */
	public static CharSequence getEmojiSpan(Context context, String code, Integer resId) {
		SpannableString span = new SpannableString("." + code + ".");
		if (resId != null && resId != 0) {
			span.setSpan(imageSpan(context, resId), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	private static ImageSpan imageSpan(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// The size is 20 dp rounded to pixels; e.g. density 2.75 gives 55.5, truncated to 55.
		int size = (int) (SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		drawable.setBounds(0, 0, size, size);
		return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	}
}

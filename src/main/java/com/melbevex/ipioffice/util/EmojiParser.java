/*
 * Loads emoji definitions once from an asset XML file into a singleton and answers whether a
 * string contains any of them. loadEmojiXml walks the XML with a pull parser. A key element starts
 * a new category list. Each e element holds one hex code point, or several joined by underscores,
 * which is added to that list and stored in emojiMap keyed by its integers. The end of a dict
 * element files the list under its key in categoryMap. containsEmoji converts the text to code
 * points and looks up pairs first, then single code points.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EmojiParser {

	private static final String TAG = EmojiParser.class.getSimpleName();

	/**
	 * Created on the first getInstance call, without locking; only the Context from that first
	 * call is used to read the asset.
	 */
	private static EmojiParser instance;
	/**
	 * Keys are Lists of Integer, which compare by content, so a freshly built list with the same
	 * code points finds the entry.
	 */
	private HashMap<List<Integer>, String> emojiMap;
	private HashMap<String, ArrayList<String>> categoryMap;

	private EmojiParser(Context context) {
		emojiMap = new HashMap<List<Integer>, String>();
		categoryMap = new HashMap<String, ArrayList<String>>();
		loadEmojiXml(context);
	}

	public static EmojiParser getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiParser(context);
		}
		return instance;
	}

	private int[] toCodePoints(String str) {
		char[] chs = str.toCharArray();
		int[] codePoints = new int[Character.codePointCount(chs, 0,
				chs.length)];
		// i counts chars and j counts code points. i advances by two when the code point just
		// stored needed a surrogate pair, so a letter followed by a code point above U+FFFF yields
		// three chars but two code points.
		for (int i = 0, j = 0; i < chs.length; i += Character.charCount(codePoints[j++])) {
			codePoints[j] = Character.codePointAt(chs, i);
		}
		return codePoints;
	}

	/**
	 * @param str
	 * @return 是否包含emoj表情
	 */
	public boolean containsEmoji(String str) {
		if (str == null || str.length() <= 0) {
			return false;
		}
		boolean flag = false;
		int[] codePoints = toCodePoints(str);
		for (int i = 0; i < codePoints.length; i++) {
			List<Integer> codes = new ArrayList<Integer>();
			// try two bytes first!
			if (i + 1 < codePoints.length) {
				codes.add(codePoints[i]);
				codes.add(codePoints[i + 1]);
				if (emojiMap.containsKey(codes)) {
					if(emojiMap.get(codes)!=null){
						return true;
					}
					i += 1;
					continue;
				}
			}
			codes.clear();
			codes.add(codePoints[i]);
			if (emojiMap.containsKey(codes)&&emojiMap.get(codes)!=null) {
				return true;
			}
		}
		return flag;
	}

	/**
	 * 加载emoji xml资源文件
	 * 
	 * @param context
	 */
	public void loadEmojiXml(Context context) {

		String fromAttr = null;
		ArrayList<String> values = null;
		String catKey = null;

		// Parsing is skipped once emojiMap holds entries, so calling this again on the singleton
		// does not reload the file.
		if (emojiMap == null || emojiMap.size() == 0) {
			emojiMap = new HashMap<List<Integer>, String>();
			XmlPullParser parser;
			InputStream in = null;
			try {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				in = context.getAssets().open("emoji.xml");
				parser.setInput(in, "UTF-8");
				int evtType = parser.getEventType();
				while (evtType != XmlPullParser.END_DOCUMENT) {
					switch (evtType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						Log.d("", "parse emoji complete");
						break;
					case XmlPullParser.START_TAG: {
						String tag = parser.getName();
						if (tag.equals("key")) {
							values = new ArrayList<String>();
							catKey = parser.nextText();
						}
						// An e element must come after a key element, because values is only
						// created when a key is read.
						if (tag.equals("e")) {
							fromAttr = parser.nextText();
							values.add(fromAttr);
							List<Integer> fromCodePoints = new ArrayList<Integer>();
							// Values longer than six characters are split on underscores into
							// several hex code points, so "0041_0042" gives [65, 66]. Shorter
							// values are parsed as one hex code point, so "41" gives [65].
							if (fromAttr.length() > 6) {
								String codepoints[] = fromAttr.split("\\_");
								for (String codepoint : codepoints) {
									fromCodePoints.add(Integer.parseInt(
											codepoint, 16));
								}
							} else {
								fromCodePoints.add(Integer.parseInt(fromAttr,
										16));
							}

							System.out.println("fromCodePoints:"
									+ fromCodePoints);
							System.out.println("fromAttr:" + fromAttr);

							emojiMap.put(fromCodePoints, fromAttr);
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						String tag = parser.getName();
						// Closing a dict files the current list under the last key read; a later
						// dict with the same key replaces the earlier list.
						if (tag.equals("dict")) {
							categoryMap.put(catKey, values);
						}
						break;
					}
					}
					evtType = parser.next();
				}
			} catch (Exception e) {
				// Any parse or IO error is logged and parsing stops, which keeps the entries read
				// so far.
				Log.e(TAG, e.toString(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			}
		}
	}
}

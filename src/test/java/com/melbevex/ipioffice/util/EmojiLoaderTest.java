package com.melbevex.ipioffice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Emoji tags ".0emoji001@2x." as the chat input inserts them, shown as images, and as names in plain text.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	@SuppressWarnings("unchecked")
	public void tagsToImagesAndBack() {
		Object[] maps = EmojiLoader.load(context);
		HashMap<String, Integer> ids = (HashMap<String, Integer>) maps[0];
		assertEquals("[微笑]", ((HashMap<String, String>) maps[1]).get("0emoji001@2x"));
		assertNotEquals(0, (int) ids.get("0emoji001@2x"));

		// Picking an emoji inserts its tag, drawn as an image; the text sent is the tag itself.
		SpannableStringBuilder input = new SpannableStringBuilder("好");
		input.append(EmojiLoader.getEmojiSpan(context, "0emoji001@2x", ids.get("0emoji001@2x")));
		assertEquals("好.0emoji001@2x.", input.toString());
		assertEquals(1, input.getSpans(0, input.length(), ImageSpan.class).length);

		// A received message: each tag gets an image over exactly its characters.
		String text = "a.0emoji001@2x.b.0emoji002@2x.";
		SpannableStringBuilder shown = EmojiLoader.replaceEmojis(context, new SpannableStringBuilder(text), text);
		assertEquals(2, EmojiLoader.countEmojis(text));
		assertEquals(1, shown.getSpans(1, 15, ImageSpan.class).length);
		assertEquals(1, shown.getSpans(16, 30, ImageSpan.class).length);
		assertEquals(0, shown.getSpans(15, 16, ImageSpan.class).length);

		// The message list and notifications show the names.
		assertEquals("a[微笑]b[撇嘴]", EmojiLoader.parseEmoji(context, text));
		assertEquals("1.5 元", EmojiLoader.parseEmoji(context, "1.5 元"));
	}
}

/*
 * Lets the user edit text passed in the launching intent's "content" extra, using the soft
 * keyboard or a paged emoji panel, and returns the edited text as the activity result. readIntent
 * must run before initViews, which shows the text and turns any emoji tags into images through
 * EmojiLoader. The emoji panel is filled one second later: loadEmojiList sorts the names from
 * MainApplication.emojiList, and setupEmojiPager builds pages of 20 emojis plus a delete cell.
 * Tapping an emoji inserts its span at the cursor. The delete cell removes either a whole emoji
 * tag or a single character.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.EmojiAdapter;
import com.melbevex.ipioffice.base.ViewPageAdapter;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.view.CirclePageIndicator;
import statusbar.StatusBarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语音文字内容编辑
 * 
 */
public class AudioTextEditActivity extends Activity implements View.OnClickListener
{
	private EditText contentEdit;
	private TextView sendButton;
	private ImageView keyboardButton, emojiButton;

	/**
	 * Initial text from the intent. getStringExtra gives null when the extra is absent.
	 */
	private String content;

	private Context context = this;

	// 表情图标viewpager
	private ViewPager emojiPager;
	private CirclePageIndicator emojiIndicator;
	// 表情布局
	private LinearLayout emojiLayout;
	// 表情名列表
	private ArrayList<String> emojiNames;

	private MainApplication mainApp;

	/**
	 * Created while the activity is constructed on the main thread, so the delayed emoji setup
	 * posted in initViews runs on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		setContentView(R.layout.activity_audio_text_edit);
		// 加入Stack
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		// Must come before initViews, which reads content.
		readIntent();
		// 初始化各控件
		initViews();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 从Stack中移除
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// 将此Activity设为当前显示的Activity
		ActivityStack.getInstance().setCurrentContext(this);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// 返回，将编辑内容返回
			case R.id.img_activity_left:
			case R.id.rl_left:
			{
				// Back and send both return the current text with result code 200. The "type"
				// extra tells them apart: 0 means back and 1 means send.
				Intent result = new Intent();
				result.putExtra("content", contentEdit.getText().toString());
				// 返回
				result.putExtra("type", 0);
				setResult(200, result);
				finish();
			}
				break;
			// 打开或显示键盘
			case R.id.et_content:
			case R.id.iv_keyboard:
			{
				// Shows the emoji icon, raises the keyboard and hides the panel. The emoji case
				// below does the reverse.
				keyboardButton.setVisibility(View.GONE);
				emojiButton.setVisibility(View.VISIBLE);
				showKeyboard(contentEdit);
				hideEmojiLayout();
			}
				break;
			// 显示表情面板
			case R.id.iv_emoji:
			{
				keyboardButton.setVisibility(View.VISIBLE);
				emojiButton.setVisibility(View.GONE);
				hideKeyboard();
				showEmojiLayout();
			}
				break;
			// 发送，将编辑内容返回
			case R.id.tv_send:
			{
				Intent result = new Intent();
				result.putExtra("content", contentEdit.getText().toString());
				result.putExtra("type", 1);
				setResult(200, result);
				finish();
			}
				break;
		}
	}

	/**
	 * 初始化界面
	 */
	private void initViews()
	{
		((TextView) findViewById(R.id.tv_activity_title)).setText(getString(R.string.edit_content));
		ImageView mImgLeft = (ImageView) findViewById(R.id.img_activity_left);
		mImgLeft.setImageResource(R.drawable.back_selector);
		mImgLeft.setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);

		contentEdit = (EditText) findViewById(R.id.et_content);
		// Plain text is set directly. Text containing emoji tags is copied into a
		// SpannableStringBuilder so EmojiLoader can attach image spans to those tags.
		if (EmojiLoader.countEmojis(content) == 0)
		{
			contentEdit.setText(content);
		}
		else
		{
			SpannableStringBuilder sb = new SpannableStringBuilder(content);
			sb = EmojiLoader.replaceEmojis(context, sb, content);
			contentEdit.setText(sb);
		}
		// Places the cursor after the last character, so insertions and deletions start at the
		// end.
		contentEdit.setSelection(contentEdit.getText().length());
		contentEdit.setOnClickListener(this);

		keyboardButton = (ImageView) findViewById(R.id.iv_keyboard);
		keyboardButton.setOnClickListener(this);
		emojiButton = (ImageView) findViewById(R.id.iv_emoji);
		emojiButton.setOnClickListener(this);
		sendButton = (TextView) findViewById(R.id.tv_send);
		sendButton.setOnClickListener(this);

		emojiLayout = (LinearLayout) findViewById(R.id.emoji_layout);
		emojiPager = (ViewPager) findViewById(R.id.vp_emoji);
		emojiIndicator = (CirclePageIndicator) findViewById(R.id.emoji_indicator);

		// The emoji pages are built one second after the views are set up. Until then emojiNames
		// is null and the panel is empty.
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				loadEmojiList();

				setupEmojiPager();
			}
		}, 1000);
	}

	private void showKeyboard(View view)
	{
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Replaces the selection, if there is one, with text. The selected range is deleted first,
	 * which collapses the cursor to its start, and the text is inserted there. With a selection of
	 * 5..8, three characters are removed and the text lands at index 5.
	 */
	private void insertText(CharSequence text)
	{
		int start = Selection.getSelectionStart(contentEdit.getText());
		int end = Selection.getSelectionEnd(contentEdit.getText());
		if (start != end)
		{
			contentEdit.getText().replace(start, end, "");
		}
		int index = Selection.getSelectionEnd(contentEdit.getText());
		contentEdit.getText().insert(index, text);
	}

	private void readIntent()
	{
		mainApp = (MainApplication) getApplication();
		Intent intent = getIntent();
		content = intent.getStringExtra("content");
	}

	private boolean isEmojiTagBefore(int index)
	{
		boolean isEmoji = false;
		// 光标左侧的文本
		String content = contentEdit.getText().toString().substring(0, index);

		if (content.length() >= ".0emoji001@2x.".length())
		{
			content = content.substring(content.length() - ".0emoji001@2x.".length(), content.length());
			Pattern p = Pattern.compile("\\.[0-1]emoji\\d{3}@2x\\.");
			Matcher m = p.matcher(content);
			isEmoji = m.matches();
		}
		return isEmoji;
	}

	/**
	 * 创建表情页
	 * 
	 * @param page
	 *            页码，从0开始
	 */
	private View createEmojiPage(int page)
	{
		// 使用布局文件emoji_gridview，其中的GridView用来显示表情列表
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.emoji_gridview, null);
		// 找到布局文件中的ＧridView
		GridView gView = (GridView) view.findViewById(R.id.gv_emoji);
		// 得到此页要显示的表情名列表
		List<String> subList = new ArrayList<String>();
		// Takes names from 20*page up to 20*(page+1), cut off at the list size. With 45 names,
		// page 2 gets indices 40 to 44, and the delete cell makes six items.
		subList.addAll(emojiNames.subList(page * 20, (page + 1) * 20 > emojiNames.size() ? emojiNames.size() : 20
				* (page + 1)));
		// 将删除按钮的表情名加入到列表的末尾
		subList.add("emoji_del.png");
		// 使用EmojiAdapter来显示表情列表
		EmojiAdapter adapter = new EmojiAdapter(this, subList);
		// With seven columns, a full page of 20 emojis plus the delete cell fills exactly three
		// rows.
		gView.setAdapter(adapter);
		// 列数是7
		gView.setNumColumns(7);
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 得到GridView中显示的表情名
				String emojiName = ((TextView) ((LinearLayout) view).getChildAt(1)).getText().toString();
				// 如果不是删除按钮，将表情显示在输入框中
				if (emojiName.contains("emoji_del") == false)
				{
					// The name is read from the second child TextView of the tapped item's
					// LinearLayout. The value stored under that name in MainApplication.emojiList
					// feeds the span.
					CharSequence sequence = EmojiLoader.getEmojiSpan(AudioTextEditActivity.this, emojiName,
							MainApplication.emojiList.get(emojiName));
					insertText(sequence);
				}
				// 如果是删除按钮，判断输入框中光标的左侧是否已经到了表情字符串的右侧，如果是，删除整个表情字符串，否则，只删除光标左侧的一个字符
				else
				{
					deleteEmoji();
				}
			}
		});
		return gView;
	}

	/**
	 * 创建各表情页，并关联底部的小圆圈
	 */
	private void setupEmojiPager()
	{
		// 创建各个表情页
		ArrayList<View> pagerItemList = new ArrayList<View>();

		// Builds one page per 20 names, so adapter page i is createEmojiPage(i).
		int count = getEmojiPageCount();
		for (int i = 0; i < count; i++)
		{
			pagerItemList.add(createEmojiPage(i));
		}
		// 使用表情页列表生成表情页适配器
		ViewPageAdapter pagerAdapter = new ViewPageAdapter(pagerItemList);
		emojiPager.setAdapter(pagerAdapter);
		emojiPager.setCurrentItem(0);
		// 关联底部小圆圈
		emojiIndicator.setViewPager(emojiPager);
	}

	/**
	 * 读取表情名列表并排序
	 */
	private void loadEmojiList()
	{
		// Rebuilt from scratch on each call, using the keys of MainApplication.emojiList.
		emojiNames = new ArrayList<String>();
		// 读取表情
		Set<String> httpKeys = MainApplication.emojiList.keySet();
		emojiNames.addAll(httpKeys);
		// 排序
		Collections.sort(emojiNames, new Comparator()
		{
			public int compareEmojiNames(String emojiName1, String emojiName2)
			{
				// Orders names by the integer between index 7 and the first '@', ignoring the
				// first seven characters. For a name like ".0emoji012@2x." that integer is 12.
				return Integer.parseInt(emojiName1.substring(7, emojiName1.indexOf("@")))
						- Integer.parseInt(emojiName2.substring(7, emojiName2.indexOf("@")));
			}

			@Override
			public int compare(Object emoji1, Object emoji2)
			{
				return compareEmojiNames((String) emoji1, (String) emoji2);
			}
		});
	}

	/**
	 * 获得表情页数
	 * 
	 * @return 表情个数除以20，向上取整
	 */
	private int getEmojiPageCount()
	{
		int number = emojiNames.size();
		// Rounds up: 40 names give 2 pages, and 41 give 3.
		return number % 20 == 0 ? number / 20 : number / 20 + 1;
	}

	/**
	 * 删除一个表情或一个字符
	 */
	private void deleteEmoji()
	{
		// 表情相关操作
		if (contentEdit.getText().length() != 0)
		{
			// When the text is non-empty but the cursor sits at 0, nothing lies to its left and
			// nothing is removed.
			int end = Selection.getSelectionEnd(contentEdit.getText());
			int start = Selection.getSelectionStart(contentEdit.getText());
			if (end <= 0)
			{
				return;
			}
			// 如果光标左侧已经是表情字符串的右侧，删除整个表情字符串
			if (end == start)
			{
				if (isEmojiTagBefore(end))
				{
					// Removes the full 14-character tag, so no partial tag is left behind.
					contentEdit.getText().delete(end - ".0emoji001@2x.".length(), end);
				}
				// 否则，只删除光标左侧的一个字符
				else
				{
					contentEdit.getText().delete(end - 1, end);
				}
			}
			else
			{
				// A selected range is removed as a whole, regardless of any tags in it.
				contentEdit.getText().delete(start, end);
			}
		}
	}

	/**
	 * 隐藏表情面板
	 */
	private void hideEmojiLayout()
	{
		emojiLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示表情面板
	 */
	private void showEmojiLayout()
	{
		emojiLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard()
	{
		// peekDecorView returns null before the window has a decor view. In that case there is no
		// window token and hiding is skipped.
		View view = getWindow().peekDecorView();
		if (view != null)
		{
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}

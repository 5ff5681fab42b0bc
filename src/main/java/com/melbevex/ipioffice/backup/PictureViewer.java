/*
 * Shows pictures as overlays added to a ViewGroup the caller supplies. showFullScreen displays one
 * image, loaded from a MyFileInfo's client file URL, sized to the screen and centered.
 * createPagerView builds a swipeable ViewPager with one page for each entry in the pictures list.
 * Each overlay removes itself from the same parent when its image or its background is tapped. The
 * constructor decides which call works: the list constructor leaves imageUrl null, and the
 * MyFileInfo constructor leaves pictures null.
 */
package com.melbevex.ipioffice.backup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.ImagePagerAdapter;
import com.melbevex.ipioffice.model.MyFileInfo;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.BitmapCache;
import com.melbevex.ipioffice.view.ZoomImageView;

import java.util.ArrayList;
import java.util.List;

public class PictureViewer {

	private Context context;
	private int startPosition;
	private List<String> pictures;
	/**
	 * Captured once in the constructor; showFullScreen and the pager adapter use these to size
	 * images.
	 */
	private int screenWidth, screenHeight;
	private ViewPager vp_img_picture;
	/**
	 * Root of the pager overlay; page click listeners read this field at tap time to remove the
	 * whole pager.
	 */
	private View picViewPager;

	private String imageUrl;
	/**
	 * Overwritten by every createPagerItem call and by showFullScreen, so it holds only the most
	 * recently inflated image view.
	 */
	private ImageView imageView;
	/**
	 * Root of the single-image overlay; its own click listeners remove it from the parent.
	 */
	private View fullScreenView;

	private MyFileInfo fileInfo;

	public PictureViewer(Context context, int startPosition, List<String> pictures) {
		this.context = context;
		this.startPosition = startPosition;
		this.pictures = pictures;
		// The cast requires the Context to be an Activity; any other Context throws
		// ClassCastException here.
		screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
	}

	public PictureViewer(Context context, MyFileInfo fileInfo) {
		this.context = context;
		this.fileInfo = fileInfo;
		// This URL is both the BitmapCache key and the decode source in showFullScreen.
		this.imageUrl = fileInfo.getClientFileUrl();
		screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * Inflates a page with no root and does not attach it, leaving the ViewPager adapter free to
	 * add it later.
	 */
	private View createPagerItem(int position, final ViewGroup parent) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.view_full_screen_img, null, false);
		RelativeLayout fullScreenLayout = (RelativeLayout) itemView.findViewById(R.id.full_screen_img_layout);
		imageView = (ImageView) itemView.findViewById(R.id.img_picture);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removes the entire pager from the parent, not just this page.
				parent.removeView(picViewPager);
			}
		});
		fullScreenLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				parent.removeView(picViewPager);
			}
		});
		return itemView;
	}

	/**
	 * 显示全屏图片
	 */
	public View showFullScreen(final ViewGroup parent) {
		fullScreenView = LayoutInflater.from(context).inflate(R.layout.view_full_screen_img, parent, false);
		RelativeLayout fullScreenLayout = (RelativeLayout) fullScreenView.findViewById(R.id.full_screen_img_layout);
		imageView = (ImageView) fullScreenView.findViewById(R.id.img_picture);
		// The cache is checked first. On a miss the bitmap is decoded, and only a non-null result
		// is cached, so a failed decode is tried again on the next call.
		Bitmap fullScreenBm = BitmapCache.getInstance().get(imageUrl);
		if (fullScreenBm == null) {
			fullScreenBm = AvatarUtil.decodeBitmap(imageUrl, 360, 600);
			if (fullScreenBm != null) {
				BitmapCache.getInstance().put(imageUrl, fullScreenBm);
			}
		}
		if (fullScreenBm != null) {
			int bitmapWidth = fullScreenBm.getWidth();
			int bitmapHeight = fullScreenBm.getHeight();
			RelativeLayout.LayoutParams params;
			// Aspect comparison by cross products. Example: a 1080x1920 screen and a 400x600 bitmap
			// give valueW 648000 and valueH 768000, so width fills at 1080x1620. Otherwise height
			// fills, keeping the image inside the screen.
			long valueW = (long) screenWidth * bitmapHeight;
			long valueH = (long) screenHeight * bitmapWidth;
			// Equal aspect ratios take the width branch. Example: a 300x1000 bitmap on a 1080x1920
			// screen gives 1,080,000 > 576,000, so the else branch sizes it 576x1920. Integer
			// division truncates the computed side.
			if (valueW <= valueH) {
				// 宽度铺满
				params = new RelativeLayout.LayoutParams(screenWidth, screenWidth * bitmapHeight / bitmapWidth);
			} else {
				// 高度铺满
				params = new RelativeLayout.LayoutParams(screenHeight * bitmapWidth / bitmapHeight, screenHeight);
			}
			// Centering matters in both branches because one side of the sized view is smaller
			// than the screen.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			imageView.setLayoutParams(params);
		}
		// When decoding failed, this sets a null bitmap and the view keeps the layout params from
		// the XML.
		imageView.setImageBitmap(fullScreenBm);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				parent.removeView(fullScreenView);
			}
		});
		fullScreenLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.removeView(fullScreenView);
			}
		});
		// The view is attached last, after its size and listeners are set, and the same view is
		// returned to the caller.
		parent.addView(fullScreenView);
		return fullScreenView;
	}

	public View createPagerView(final ViewGroup parent) {
		// Inflated with the parent for layout params only; it is attached at the end by addView.
		picViewPager = LayoutInflater.from(context).inflate(R.layout.picture_view_pager, parent, false);
		vp_img_picture = (ViewPager) picViewPager.findViewById(R.id.vp_img_picture);
		final ArrayList<View> views = new ArrayList<View>();
		// One page per picture, in list order, so page i corresponds to pictures.get(i) and
		// views.get(i).
		for (int i = 0; i < pictures.size(); i++) {
			views.add(createPagerItem(i, parent));
		}
		ImagePagerAdapter adapter = new ImagePagerAdapter(views, pictures, screenWidth, screenHeight);
		vp_img_picture.setAdapter(adapter);
		// Called before the listener is attached, so selecting the starting page does not run
		// onPageSelected.
		vp_img_picture.setCurrentItem(startPosition);
		vp_img_picture.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// The cast requires the layout's img_picture to be a ZoomImageView; reset is
				// applied to the page that has just become current.
				View itemView = views.get(position);
				ZoomImageView picture = (ZoomImageView) itemView.findViewById(R.id.img_picture);
				picture.reset();
			}
		});
		parent.addView(picViewPager);
		return picViewPager;
	}

}

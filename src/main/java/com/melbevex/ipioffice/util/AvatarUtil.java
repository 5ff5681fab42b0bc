/*
 * Static helpers for avatar and photo bitmaps: encode to and decode from JPEG, decode files
 * downsampled, scale, crop to a circle, turn EXIF orientation into a rotation, and save. Default
 * avatar, name background and group icon resources are chosen by hashing the phone number, or from
 * the group id, so each key always maps to the same index.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.melbevex.ipioffice.constant.DefaultResources;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * 头像与图片处理：压缩、缩放、旋转、圆形头像，以及按号码选取的默认头像和姓名背景
 */
public class AvatarUtil {

	/**
	 * 压缩为 JPEG 字节
	 */
	public static byte[] compressBitmap(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// quality runs from 0 to 100; the stream is in memory, so the bytes are returned directly.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	public static Bitmap toBitmap(byte[] bytes) {
		// null bytes give null, and undecodable bytes give the decoder's null as well.
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * 按目标尺寸采样解码图片文件，解码失败返回 null
	 */
	public static Bitmap decodeBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles while the halved image still covers the target. For a 4000x3000 file
		// and a 1000x750 target, the sample goes 1, 2, 4 and stops, because 500x375 would be too
		// small. An unreadable file leaves outWidth negative, the sample stays 1, and the second
		// decode returns null.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 等比缩放到指定宽度
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
		// The long multiplication avoids int overflow. For example, 3000x4000 scaled to width 600
		// gives height 800.
		int height = (int) ((long) bitmap.getHeight() * width / bitmap.getWidth());
		// The height is at least 1, so a very wide image still scales.
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(height, 1), true);
	}

	/**
	 * 居中裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the shader so the circle is cut from the middle. For 400x300, size = 300 and the
		// image moves 50 pixels left and 0 up.
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable returns its own bitmap, not a copy.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1, so each side is at least 1 pixel.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 照片 EXIF 中的旋转角度
	 */
	public static int readPictureDegree(String path) {
		try {
			// Orientations other than the three plain rotations, and any read error, give 0.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		// Returns the same instance when there is nothing to rotate.
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 保存为 JPEG 文件
	 */
	public static void saveBitmap(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			LogUtil.e("AvatarUtil", "保存图片失败: " + e);
		}
	}

	/**
	 * 无头像时姓名文字的背景，同一号码总是同一颜色
	 */
	public static int getAvatarBackground(String phone) {
		// The background list is nameBg45dp, whatever the avatar size.
		return DefaultResources.nameBg45dp[indexOf(phone, DefaultResources.nameBg45dp.length)];
	}

	/**
	 * 默认头像图片，同一号码总是同一张
	 */
	public static int getDefaultAvatar(String phone) {
		// Shares the same index with getDefaultHeadIndex, so the resource id and a bitmap from
		// getDefaultHead match for one phone.
		return DefaultResources.defaultAvatars[getDefaultHeadIndex(phone)];
	}

	public static int getDefaultHeadIndex(String phone) {
		return indexOf(phone, DefaultResources.defaultAvatars.length);
	}

	public static Bitmap getDefaultHead(Context context, int index) {
		return BitmapFactory.decodeResource(context.getResources(), DefaultResources.defaultAvatars[index]);
	}

	/**
	 * 群组默认图标，按群 id 选取
	 */
	public static int getGroupIcon(long groupId) {
		// The remainder comes before abs, so negative ids still land in range. For example, -7 % 5
		// = -2, which gives index 2.
		return DefaultResources.groupDefaults[(int) Math.abs(groupId % DefaultResources.groupDefaults.length)];
	}

	private static int indexOf(String key, int count) {
		// Taking abs of the remainder keeps the index between 0 and count - 1. For example,
		// hashCode -13 with count 5 gives -3, so index 3; a null key gives index 0.
		return key == null ? 0 : Math.abs(key.hashCode() % count);
	}
}

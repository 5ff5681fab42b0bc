/*
 * Picks a new avatar through the album option on the profile screen. The test answers the pick and
 * crop intents by hand, writing a blue JPEG to the crop's output path, waits for the picture to
 * show, and checks that a photo is stored for contact 1001. Then it saves the QR business card,
 * takes the file path from the last media-scanner broadcast, and decodes the image with ZXing to
 * check the vCard fields.
 */
package com.melbevex.ipioffice.jobs.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.MaxCardActivity;
import com.melbevex.ipioffice.activity.MyInfoActivity;
import com.melbevex.ipioffice.dao.ContactDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** My profile: a new avatar to the stand-in; the QR business card saved to the gallery */
public class ProfileAndCardTest extends AppTestBase {

	/**
	 * Copies all pixels row by row, with the width as stride, into an ARGB array for ZXing's
	 * luminance source; the hybrid binarizer and QR reader then return the encoded text, and
	 * decode throws if no code is found.
	 */
	static String readQr(Bitmap bmp) throws Exception {
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px))))
				.getText();
	}

	@Test
	public void avatarAndCard() throws Exception {
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		main.getTabHost().setCurrentTab(3);
		Activity me = main.getLocalActivityManager().getCurrentActivity();
		me.findViewById(R.id.myinfo_layout).performClick();
		final MyInfoActivity info = next(me, MyInfoActivity.class);

		// Opens the options dialog, whose child 4 is the album entry.
		info.findViewById(R.id.rl_my_info).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_options)).getChildAt(4).performClick(); // 相册
		ShadowActivity shadow = shadowOf(info);
		Intent album = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// Answers the pick with a media URI, which leads the screen to request a crop next.
		shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadow.getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// The crop intent names its output file in EXTRA_OUTPUT; writing the JPEG there does the
		// crop app's work.
		FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The crop result carries no data, so the app must read the picture from that file.
		shadow.receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The placeholder name hides once the new picture is shown.
				return info.findViewById(R.id.tv_img_name).getVisibility() == View.GONE;
			}
		});
		assertNotNull(new ContactDao(info).queryPhoto(1001));

		info.findViewById(R.id.ll_max_card).performClick();
		MaxCardActivity card = next(info, MaxCardActivity.class);
		// The right button reveals the save option.
		card.findViewById(R.id.rl_right).performClick();
		card.findViewById(R.id.tv_save).performClick();
		// The last broadcast sent is the media-scan request for the saved card image, and its data
		// URI gives the file path.
		Intent scan = shadowOf(card.getApplication()).getBroadcastIntents().get(shadowOf(card.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		String vcard = readQr(BitmapFactory.decodeFile(scan.getData().getPath()));
		// Passing vcard as the message prints the decoded text if the fields do not match.
		assertTrue(vcard, vcard.contains("FN:张伟\nTEL;CELL;VOICE:13800000001\nORG:示例科技有限公司\nTITLE:工程师\nROLE:开发组"));
	}
}

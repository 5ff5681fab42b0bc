/*
 * Decides whether audio can really be recorded: the permission must be granted and an 8 kHz mono
 * 16-bit AudioRecord must actually enter the recording state.
 */
package com.melbevex.ipioffice.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 权限检查
 */
public class PermissionUtil {

	/**
	 * 是否能录音：有权限声明且能真正开始录音（部分系统拒绝时不报错，只是录不到）
	 */
	public static boolean hasRecordPermission(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		AudioRecord record = null;
		try {
			int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			record.startRecording();
			boolean ok = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
			record.stop();
			return ok;
		} catch (Exception e) {
			return false;
		} finally {
			// Any exception counts as no permission, and the recorder is released whether start
			// succeeded, failed or threw.
			if (record != null) {
				record.release();
			}
		}
	}
}

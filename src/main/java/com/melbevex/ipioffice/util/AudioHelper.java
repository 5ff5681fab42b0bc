/*
 * Records microphone audio to an AMR narrow-band file and reports its loudness. start stops any
 * earlier recording before creating a new MediaRecorder, stop releases it, and getAmplitude reads
 * from the active recorder, or gives 0 when none is active.
 */
package com.melbevex.ipioffice.util;

import android.media.MediaRecorder;

/**
 * 语音录制（AMR 8000Hz，供语音消息和语音识别使用）与音量读取
 */
public class AudioHelper {

	private MediaRecorder recorder;

	public void start(String path) {
		// Only one recorder is kept, so a new start first ends and releases the previous one.
		stop();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LogUtil.e("AudioHelper", "录音启动失败: " + e);
			// On any setup failure the recorder is released and set to null, so getAmplitude
			// returns 0 and stop does nothing.
			recorder.release();
			recorder = null;
		}
	}

	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// 录音时间过短时 stop 会抛出异常，文件作废
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * 音量等级 0~8，每 4096 一级
	 */
	public double getAmplitude() {
		// getMaxAmplitude gives the peak since the last call, from 0 to 32767, so the result runs
		// from 0 to about 8. For example, 20000 gives about 4.9.
		return recorder == null ? 0 : recorder.getMaxAmplitude() / 4096.0;
	}
}

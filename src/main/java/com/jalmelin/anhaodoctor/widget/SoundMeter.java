package com.jalmelin.anhaodoctor.widget;

import android.media.MediaRecorder;
import android.os.Environment;

import com.jalmelin.anhaodoctor.AnhaoApplication;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AMR file of its own naming in the voice cache directory, and
 * reports the loudness while recording.
 */
public class SoundMeter {
	/** Weight of the newest reading in the smoothed amplitude. */
	private static final double EMA_FILTER = 0.6;

	private MediaRecorder recorder;
	private double ema = 0.0;
	private String fileName;

	/**
	 * Starts a new recording in a new file. A recording still running is stopped first.
	 */
	public void start() {
		if (recorder != null) {
			stop();
		}

		// The same directory VoicePlayView reads cached voice files from, so a recording renamed
		// to the cache name of its uploaded URL plays without a download.
		String voiceCache = AnhaoApplication.getApp().getConfiguration().voiceCache;
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + voiceCache);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		fileName = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
		ema = 0.0;

		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(fileName);
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			// No recording: the file prepare() may have made goes, so the callers' exists() check
			// reports the failure.
			new File(fileName).delete();
		} catch (RuntimeException e) {
			// No microphone, or it is taken by another application.
			e.printStackTrace();
			recorder.release();
			recorder = null;
			new File(fileName).delete();
		}
	}

	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Stopping right after start, before any audio was taken, throws.
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * The loudness smoothed over the readings so far, about 0 to 10 for speech. 0 when not
	 * recording.
	 */
	public double getAmplitude() {
		if (recorder == null) {
			return 0;
		}
		double amp = recorder.getMaxAmplitude() / 2700.0;
		ema = EMA_FILTER * amp + (1.0 - EMA_FILTER) * ema;
		return ema;
	}

	/**
	 * The absolute path of the current or last recording.
	 */
	public String getFileName() {
		return fileName;
	}
}

package com.jalmelin.anhaodoctor.sound;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;

/**
 * Plays one local voice file at a time for every VoicePlayView. play is called on the UI thread,
 * so MediaPlayer reports completion and errors on that thread too, and the callbacks may touch
 * views.
 */
public class VoicePlayer {

	private static VoicePlayer instance;

	private MediaPlayer player;
	/**
	 * Set before play; it becomes the callback of the next playback.
	 */
	private VoicePlayerCallback callback;
	/**
	 * The callback of the playback in progress. A new play stops the old playback and tells this
	 * one, so the old row's animation ends.
	 */
	private VoicePlayerCallback playingCallback;

	public interface VoicePlayerCallback {
		void onStop();

		void onError(AnhaoException ex);
	}

	private VoicePlayer() {
	}

	public static synchronized VoicePlayer getInstance() {
		if (instance == null) {
			instance = new VoicePlayer();
		}
		return instance;
	}

	public void setCallback(VoicePlayerCallback callback) {
		this.callback = callback;
	}

	/**
	 * True from play until the playback ends, fails or is stopped.
	 */
	public boolean isPlaying() {
		return player != null;
	}

	/**
	 * @param notify whether the callback of the stopped playback hears onStop
	 */
	public void stop(boolean notify) {
		VoicePlayerCallback stopped = playingCallback;
		release();
		if (notify && stopped != null) {
			stopped.onStop();
		}
	}

	public void play(String path) {
		if (player != null) {
			stop(true);
		}
		playingCallback = callback;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// A player already replaced by a newer play was stopped and reported then.
				if (mp == player) {
					stop(true);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == player) {
					fail(what + "");
				}
				// Handled here, so no completion follows.
				return true;
			}
		});
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
	}

	/**
	 * Ends the playback and reports the cause through play_voice_error, as VoicePlayView does for
	 * download errors.
	 */
	private void fail(String cause) {
		VoicePlayerCallback failed = playingCallback;
		release();
		if (failed != null) {
			AnhaoApplication app = AnhaoApplication.getApp();
			String msg = String.format(app.getString(R.string.play_voice_error), cause);
			failed.onError(new AnhaoException(app, ExceptionType.UNKNOWN_ERROR, msg));
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		playingCallback = null;
	}
}

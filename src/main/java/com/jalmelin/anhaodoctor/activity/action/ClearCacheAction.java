package com.jalmelin.anhaodoctor.activity.action;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.common.callback.AsyncLoadCallback;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;

import java.io.File;

/**
 * Deletes every file under dirPath on whatever thread runs it, and reports the outcome only
 * through callback. The directories themselves stay, so the caches under them can be written
 * again at once.
 */
public class ClearCacheAction implements Runnable {
	private String dirPath = null;
	private AsyncLoadCallback<String> callback = null;

	public ClearCacheAction(String dirPath, AsyncLoadCallback<String> callback) {
		this.dirPath = dirPath;
		this.callback = callback;
	}

	public void run() {
		AnhaoApplication app = AnhaoApplication.getApp();

		if (deleteFiles(new File(dirPath))) {
			callback.onLoadSuccess(app.getString(R.string.clear_cache_success));
		} else {
			AnhaoException ex = new AnhaoException(app, ExceptionType.UNKNOWN_ERROR, app.getString(R.string.clear_cache_fail));
			callback.onLoadFailure(ex);
		}
	}

	/**
	 * Returns false if any file could not be deleted. A missing directory has nothing to delete.
	 */
	private boolean deleteFiles(File dir) {
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					ok &= deleteFiles(file);
				} else {
					ok &= file.delete();
				}
			}
		}
		return ok;
	}
}

/*
 * Copies one file to another path on whatever thread runs it, then reports through the callback.
 * On success the callback gets a formatted "saved to" message holding the destination path. On an
 * IOException it gets an AnhaoException whose message names the source file. Both streams are
 * closed in finally whether or not the copy worked.
 */
package com.jalmelin.anhaodoctor.activity.action;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.common.callback.AsyncLoadCallback;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyAction implements Runnable {
	private String src = null;
	private String dst = null;
	private AsyncLoadCallback<String> callback = null;

	public FileCopyAction(String src, String dst, AsyncLoadCallback<String> callback) {
		this.src = src;
		this.dst = dst;
		this.callback = callback;
	}

	public void run() {
		File dstFile = new File(dst);
		// Parent directories are created first so that FileOutputStream can open dst inside them.
		if (!dstFile.getParentFile().exists()) {
			dstFile.getParentFile().mkdirs();
		}

		// Takes the text after the last separator, e.g. "/sdcard/a/report.pdf" gives "report.pdf".
		// With no separator lastIndexOf is -1, so the whole src is used. Only the failure message
		// uses it.
		String name = src.substring(src.lastIndexOf(File.separator) + 1);

		AnhaoApplication app = AnhaoApplication.getApp();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			// Copies in 1024-byte chunks until read returns -1. Each write uses len, so a short
			// last read of, say, 300 bytes writes only those 300.
			byte[] buf = new byte[1024];
			int len = 0;
			while (true) {
				len = in.read(buf);
				if (len == -1) {
					break;
				}

				out.write(buf, 0, len);
			}

			out.flush();

			String msg = app.getString(R.string.file_save_to);
			msg = String.format(msg, dst);
			callback.onLoadSuccess(msg);
		} catch (IOException e) {
			e.printStackTrace();
			String msg = app.getString(R.string.file_save_error);
			msg = String.format(msg, name);
			AnhaoException ex = new AnhaoException(app, ExceptionType.UNKNOWN_ERROR, msg);
			callback.onLoadFailure(ex);
		} finally {
			// Each close has its own try, so a failure closing the input still lets the output be
			// closed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

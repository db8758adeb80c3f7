/*
 * When installed through init, it replaces the default handler for uncaught exceptions. A crash
 * then shows a dialog over the top activity instead of the default handling. The stack trace is
 * captured as text, and a new thread with its own Looper shows a MessageDialog. Either button ends
 * the app through closeApp; the second button first sends an email intent with version, device,
 * user and trace. With no throwable or no top activity, the handler that was in place before
 * receives the crash.
 */
package com.jalmelin.anhaodoctor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;

import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.Thread.UncaughtExceptionHandler;

class CrashExceptionHandler implements UncaughtExceptionHandler {
	
	/**
	 * Read when the object is built, so the handler must be created after
	 * AnhaoApplication.onCreate has set the app.
	 */
	private AnhaoApplication app = AnhaoApplication.getApp();
	private UncaughtExceptionHandler defaultHandler;
	
	public CrashExceptionHandler() {
		// Captured in the constructor, before init installs this object, so it holds whichever
		// handler was in place before.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	public void init() {
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		// True means the dialog thread was started, and in that case the previous handler is not
		// called.
		if (!handleException(thread, ex)) {
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			}
		}
	}
	
	private boolean handleException(Thread thread, final Throwable ex) {
		if (ex == null) {
			return false;
		}
		final Activity activity = app.getTopActivity();
		if (activity == null) {
			return false;
		}
		
		// The trace is printed into memory and turned into a String with the platform default
		// charset.
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		ex.printStackTrace(ps);
		final String msg = new String(os.toByteArray());
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The crashing thread cannot be relied on to show UI, so this thread prepares its
				// own message queue and then blocks in loop to serve the dialog.
				Looper.prepare();
				showCrashDialog(activity, msg);
				Looper.loop();
			}
		}).start();
		
		return true;
	}
	
	private void showCrashDialog(final Activity activity, final String msg) {
		final MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitle(R.string.reminder);
		dialog.setMessage(R.string.crash_msg);
		dialog.setConfirmButton(R.string.ok, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				closeApp();
			}
		});
		dialog.setCancelButton(R.string.submit_error, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCrashLog(activity, msg);
				dialog.dismiss();
				closeApp();
			}
		});
		dialog.show();
	}
	
	private void closeApp() {
		NetworkConnector.getInstance(app).close();
		app.exitApp();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	private void sendCrashLog(Activity activity, String msg) {
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:crash-report@mail.example"));
		// The subject line has the form "Crash Log[" plus the current date from SysUtils plus "]".
		String logDate = "Crash Log[" + SysUtils.getChineseNowDate() + "]";
		intent.putExtra(Intent.EXTRA_SUBJECT, logDate);
		StringBuffer buffer = new StringBuffer();
		
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			// If the package lookup fails, the version line is left out and the rest of the report
			// is still built.
			buffer.append(info.versionCode + "," + info.versionName + "\n");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		buffer.append(android.os.Build.MODEL + "\n");
		buffer.append(android.os.Build.VERSION.RELEASE + "," + android.os.Build.VERSION.SDK + "\n");
		// Username and uid are added only when logged in; otherwise this line is empty.
		buffer.append(app.isLogin() ? app.getCurrentUser().username + "," + app.getCurrentUser().uid : "");
		
		buffer.append("\n" + msg);
		intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
		// A null result means no installed app handles mailto, so a toast is shown instead of
		// starting the intent.
		if (intent.resolveActivity(app.getPackageManager()) == null) {
			ToastUtils.popUpToast(R.string.no_email_client);
		} else {
			activity.startActivity(intent);
		}
	}
	
}

package com.jalmelin.anhaodoctor.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalmelin.anhaodoctor.AnhaoApplication;

/**
 * Short toasts shown with the application context, so they outlive the calling screen.
 */
public class ToastUtils {
	
	public static void popUpToast(final String msg) {
		// A toast needs a Looper on the calling thread. Callers are the UI thread or a thread that
		// prepared its own Looper (CrashExceptionHandler); anything else goes to the main thread.
		if (Looper.myLooper() != null) {
			show(msg);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					show(msg);
				}
			});
		}
	}
	
	public static void popUpToast(int resId) {
		popUpToast(AnhaoApplication.getApp().getString(resId));
	}
	
	private static void show(String msg) {
		Toast.makeText(AnhaoApplication.getApp(), msg, Toast.LENGTH_SHORT).show();
	}
}

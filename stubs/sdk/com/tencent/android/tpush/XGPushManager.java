/*
 * Stand-in for the Tencent XG push SDK: registerPush registers nowhere and answers through the
 * callback's onSuccess, on the main thread, with this process's device token; unregisterPush is a
 * no-op.
 */
package com.tencent.android.tpush;

import java.util.UUID;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XGPushManager {

	private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

	private XGPushManager() {
	}

	public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				callback.onSuccess(TOKEN, 0);
			}
		});
	}

	public static void unregisterPush(Context context) {
	}
}

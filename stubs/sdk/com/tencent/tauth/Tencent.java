/*
 * Stand-in for the Tencent QQ open SDK: plays the QQ client's part. A share to QQ or Qzone posts
 * nothing and answers "shared" through the listener's onComplete, on the main thread, with the
 * JSON answer {"ret":0}. No activity is started, so onActivityResult has no result to take.
 */
package com.tencent.tauth;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSupportSSOLogin(Activity activity) {
		return true;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		answerShared(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		answerShared(listener);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void answerShared(final IUiListener listener) {
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}

/*
 * Stand-in for the Tencent XG push SDK's background service: a plain service that receives no
 * pushes and offers no binding.
 */
package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XGPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

/*
 * Stand-in for the Sina Weibo SDK: the share API plays the Weibo client's part. It posts nothing;
 * sendRequest answers "shared" the way the client does, by starting the requesting activity again
 * (single top, so it arrives in onNewIntent) with the answer in the intent, and
 * handleWeiboResponse hands that answer to the app's IWeiboHandler.Response.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	private static final String EXTRA_ERR_CODE = "weibo_response_errcode";
	private static final String EXTRA_ERR_MSG = "weibo_response_errmsg";

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new ShareAPI(context);
	}

	private static class ShareAPI implements IWeiboShareAPI {

		private final Context context;

		ShareAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp() {
			return true;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			return true;
		}

		@Override
		public boolean isWeiboAppSupportAPI() {
			return true;
		}

		@Override
		public boolean sendRequest(BaseRequest request) {
			Intent intent = new Intent(context, context.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.putExtra(EXTRA_ERR_CODE, 0);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
			handler.onResponse(response);
			return true;
		}
	}
}

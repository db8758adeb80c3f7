/*
 * Stand-in for the Sina Weibo SDK: the app key, redirect URL and scope an authorization is asked
 * for. The stand-in SsoHandler grants every authorization, so none of them is kept.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}

/*
 * Stand-in for the Sina Weibo SDK: the Weibo client's answer to a request (errCode 0 success,
 * 1 cancelled, 2 failed).
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
	public String errMsg;
}

/*
 * Stand-in for the Sina Weibo SDK: a message to share, holding one media object.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public BaseMediaObject mediaObject;
}

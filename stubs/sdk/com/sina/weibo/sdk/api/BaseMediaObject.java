/*
 * Stand-in for the Sina Weibo SDK: the kind of content a WeiboMessage carries.
 */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}

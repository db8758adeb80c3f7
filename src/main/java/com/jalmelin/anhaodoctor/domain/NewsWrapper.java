/*
 * Pairs a News item with its unread count; toString includes both.
 */
package com.jalmelin.anhaodoctor.domain;

public class NewsWrapper {
	public int missCount;//未读消息
	public News news;
	
	@Override
	public String toString() {
		return "NewsWrapper [missCount=" + missCount + ", news=" + news + "]";
	}

}

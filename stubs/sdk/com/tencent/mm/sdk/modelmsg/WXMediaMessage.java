/*
 * Stand-in for the old WeChat SDK: a message to share, holding one media object and a description.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public IMediaObject mediaObject;
	public String description;

	public interface IMediaObject {
	}
}

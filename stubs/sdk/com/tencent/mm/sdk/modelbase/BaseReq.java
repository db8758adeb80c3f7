/*
 * Stand-in for the old WeChat SDK: a request to the WeChat client; transaction tells requests apart.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
}

/*
 * Holder for a response, either a parsed JSON object or raw bytes, as public fields.
 */
package com.jalmelin.anhaodoctor.http;

import org.json.JSONObject;

public class RequestResult {

	public JSONObject json;
	public byte[] bytes;
}

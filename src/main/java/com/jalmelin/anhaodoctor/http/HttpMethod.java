/*
 * HTTP verb strings that the connector passes on to sessions. POST is the default.
 */
package com.jalmelin.anhaodoctor.http;

public class HttpMethod {

	public static final String POST = "POST";
	
	public static final String GET = "GET";
}

/*
 * Loads the app settings from the conf XML resource into public fields in a single pass over
 * pull-parser events. For each recognised start tag the element text is trimmed and stored, and
 * parsed as an int for numeric settings. Unknown tags are skipped. configure must be called once
 * after construction, before any field is read. Until then strings are null and ints are 0, except
 * port, which is 80.
 */
package com.jalmelin.anhaodoctor;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Configuration {
	
	private int debug;
	private Context context;
	
	public String serverUrl;
	/**
	 * Stays 80 when the conf resource has no port tag.
	 */
	public int port = 80;
	public int connectTimeout;
	public int readTimeout;
	public String imgCache;
	public int connectionCapacity;
	public int connectionWaitTime;   
  	public int connectionMaxTry;
  	public String xufeiApi;
  	public String downloadPath;
  	public String server_pic_url;
  	public String cache;
  	public String voiceCache;
  	public String websocket;

	
	public Configuration(Context context) {
		this.context = context;
	}
	
	public void configure() {
		XmlResourceParser parser = context.getResources().getXml(R.xml.conf);
		try {
			// nextText moves the parser to the element's end tag, and the parser.next at the
			// bottom of the loop then steps past it, so each element is read once.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("server_url".equals(tag)) {
						serverUrl = parser.nextText().trim();
					}else if ("port".equals(tag)) {
						// A non-numeric value throws NumberFormatException. Neither catch clause
						// handles it, so it leaves configure after the finally block has closed
						// the parser.
						port = Integer.parseInt(parser.nextText().trim());
					}else if ("connect_timeout".equals(tag)) {
						connectTimeout = Integer.parseInt(parser.nextText().trim());
					}else if ("read_timeout".equals(tag)) {
						readTimeout = Integer.parseInt(parser.nextText().trim());
					}else if ("img_cache".equals(tag)) {
						imgCache = parser.nextText().trim();
					}else if ("connection_capacity".equals(tag)) {
						connectionCapacity = Integer.parseInt(parser.nextText().trim());
					}else if ("connection_wait_time".equals(tag)) {
						connectionWaitTime = Integer.parseInt(parser.nextText().trim());
					}else if ("connection_max_try".equals(tag)) {
						connectionMaxTry = Integer.parseInt(parser.nextText().trim());
					}else if ("xunfei_api-key".equals(tag)) {
						xufeiApi = parser.nextText().trim();
					}else if ("download_cache".equals(tag)) {
						downloadPath = parser.nextText().trim();
					}else if ("server_pic_url".equals(tag)) {
						server_pic_url = parser.nextText().trim();
					} else if ("cache".equals(tag)) {
						cache = parser.nextText().trim();
					} else if ("voice_cache".equals(tag)) {
						voiceCache = parser.nextText().trim();
					}else if ("websocket".equals(tag)) {
						websocket = parser.nextText().trim();
					}else if ("debug".equals(tag)) {
						debug = Integer.parseInt(parser.nextText().trim());
					}
				}
				parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}
	
	public boolean isDebugMode() {
		// Debug mode is on only when the tag value is exactly 1; 0, 2 or a missing tag all leave
		// it off.
		return debug == 1;
	}
}

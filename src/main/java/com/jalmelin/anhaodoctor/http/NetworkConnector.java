/*
 * Public entry point for network requests. Each send method asks SessionFactory for a pooled
 * Session of a chosen request type, starts it with the caller's callback and returns the session
 * id, which can later be passed to cancel. Overloads fill in the defaults, POST and
 * ActionType.Common, before delegating to a fuller overload. An AnhaoException from the factory,
 * such as a timeout while waiting for a free pool slot, reaches the caller.
 * IllegalArgumentException and SecurityException are printed and turned into a -1 return. close
 * and cancel pass through the factory to the shared SessionManager.
 */
package com.jalmelin.anhaodoctor.http;

import android.content.Context;

import com.jalmelin.anhaodoctor.Configuration;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.utils.SysUtils;

import java.util.HashMap;
import java.util.Map;

public class NetworkConnector {

	private Configuration cfg;
	private SessionFactory sessionFactory;
	/**
	 * Process-wide instance created lazily by getInstance. Only the first caller's Context is
	 * used.
	 */
	private static NetworkConnector connector = null;
	
	/**
	 * Loads this configuration before creating the factory. The factory itself reads its
	 * Configuration from the application object, not from this field.
	 */
	private NetworkConnector(Context context){
		this.cfg = new Configuration(context);
		this.cfg.configure();
		this.sessionFactory = new SessionFactory();
	}
	
	/**
	 * Later calls ignore their Context and return the existing connector.
	 */
	public static NetworkConnector getInstance(Context context){
		if(connector == null){
			connector = new NetworkConnector(context);
		}
		
		return connector;
	}
	
	public long sendDirectJsonRequest(String url, SessionCallback callback) throws AnhaoException{
		// An empty map is passed rather than null, so the session receives a parameter map.
		Map<String, String> params = new HashMap<String, String>();
		return sendDirectJsonRequest(url, params, callback);
	}
	
	public long sendDirectJsonRequest(String url,
			Map<String, String> params, SessionCallback callback) throws AnhaoException {
		try {
			// Direct JSON requests always go out as POST with ActionType.Common.
			Session session = sessionFactory.openDirectJsonSession(ActionType.Common, HttpMethod.POST, url, params);
			session.sendRequest(callback);
			return session.getSessionId();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// -1 is the failure value the send methods return when one of the two caught exceptions
		// occurs.
		return -1;
	}
	
	/**
	 * Posts through the general JSON overload and keeps the caller's action type.
	 */
	public long sendEncryptJsonRequest(ActionType actionType, String action, Map<String, String> params, SessionCallback callback) throws AnhaoException {
		return sendJsonRequest(actionType, HttpMethod.POST, action, params, callback);
	}
	
	/**
	 * 发送JSON格式的网络请求
	 * @param method 请求方法
	 * @param action 请求的url
	 * @param params 参数
	 * @param callback 回调
	 * @return 唯一ID
	 * @throws AnhaoException
	 */
	public long sendJsonRequest(String method, String action, Map<String, String> params, SessionCallback callback) throws AnhaoException {
		// Writes platform and version into the caller's own map, so params must be non-null and
		// the caller sees the added entries.
		params.put("platform", "android");
		params.put("version", SysUtils.getAppVersion());
		return sendJsonRequest(ActionType.Common, method, action, params, callback);
	}
	
	public long sendJsonRequest(String action, Map<String, String> params,
			SessionCallback callback) throws AnhaoException {
		return sendJsonRequest(ActionType.Common, HttpMethod.POST, action, params, callback);
	}

	/**
	 * Passes null parameters and adds no platform or version entries, unlike the overloads that
	 * take a method.
	 */
	public long sendJsonRequest(String action, SessionCallback callback) throws AnhaoException {
		return sendJsonRequest(ActionType.Common, HttpMethod.POST, action, null, callback);
	}
	
	public long sendJsonRequest(String method, String action, SessionCallback callback) throws AnhaoException {
		// Builds its own map with the same two entries as the overload that takes a method and a
		// map.
		Map<String, String> params = new HashMap<String, String>();
		params.put("platform", "android");
		params.put("version", SysUtils.getAppVersion());
		return sendJsonRequest(ActionType.Common, method, action, params, callback);
	}
	
	/**
	 * All JSON overloads end here. The factory may block while waiting for a pool slot, and it
	 * throws AnhaoException when it gives up.
	 */
	public long sendJsonRequest(ActionType actionType, String method, String action,
			Map<String, String> params, SessionCallback callback) throws AnhaoException {
		try {
			Session session = sessionFactory.openJsonSession(actionType, method, action, params);
			session.sendRequest(callback);
			return session.getSessionId();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * The only send overload that also catches AnhaoException, so a pool timeout is printed and
	 * reported as -1 instead of being thrown.
	 */
	public long sendByteRequest(String action, Map<String, String> params,
			SessionCallback callback) {
		try {
			return sendByteRequest(HttpMethod.POST, action, params, callback);
		} catch (AnhaoException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public long sendByteRequest(String action, SessionCallback callback) throws AnhaoException {
		return sendByteRequest(HttpMethod.POST, action, null, callback);
	}
	
	public long sendByteRequest(String method, String action, SessionCallback callback) throws AnhaoException {
		return sendByteRequest(method, action, null, callback);
	}
	
	/**
	 * Uses GET with no parameters and hands the url on as given.
	 */
	public long sendDirectByteRequest(String url, SessionCallback callback) throws AnhaoException {
		try {
			Session session = sessionFactory.openDirectByteSession(HttpMethod.GET, url, null);
			session.sendRequest(callback);
			return session.getSessionId();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public long sendByteRequest(String method, String action, Map<String, String> params, SessionCallback callback) throws AnhaoException {
		try {
			Session session = sessionFactory.openByteSession(method, action, params);
			session.sendRequest(callback);
			return session.getSessionId();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Opens the same direct GET byte session as sendDirectByteRequest.
	 */
	public long sendBitmapRequest(String url, SessionCallback callback) throws AnhaoException {
		try {
			Session session = sessionFactory.openDirectByteSession(HttpMethod.GET, url, null);
			session.sendRequest(callback);
			return session.getSessionId();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Same session as the overload above. The progress callback is handed to Session.sendRequest
	 * unchanged.
	 */
	public long sendBitmapRequest(String url, SessionProgressCallback callback) throws AnhaoException {
		try {
			Session session = sessionFactory.openDirectByteSession(HttpMethod.GET, url, null);
			session.sendRequest(callback);
			return session.getSessionId();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 上传图片到服务器
	 * @param action 动作
	 * @param file 绝对路径
	 * @param callback
	 * @return 唯一ID
	 * @throws AnhaoException
	 */
	public long sendUploadImageRequest(String action, String file, SessionCallback callback) throws AnhaoException {
		return sendUploadImageRequest(action, file, null, callback);
	}
	
	/**
	 * The factory stores the file path under the image key of params, creating the map when it is
	 * null, and sends it as a JSON session.
	 */
	public long sendUploadImageRequest(String action, String file, Map<String, String> params, SessionCallback callback) throws AnhaoException {
		try {
			Session session = sessionFactory.openUploadImageSession(HttpMethod.POST, action, file, params);
			session.sendRequest(callback);
			return session.getSessionId();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 直接上传一个图片的文件（以form表单的方式发送）
	 * @param action
	 * @param file
	 * @param callback
	 * @return
	 * @throws AnhaoException
	 */
	public long sendDirectUploadImageRequest(String action, String file, SessionCallback callback) throws AnhaoException {
		return sendDirectUploadImageRequest(action, file, null, callback);
	}
	
	/**
	 * Same as the upload above, but sent through a direct JSON session.
	 */
	public long sendDirectUploadImageRequest(String action, String file, Map<String, String> params, SessionCallback callback) throws AnhaoException {
		try {
			Session session = sessionFactory.openDirectUploadImageSession(HttpMethod.POST, action, file, params);
			session.sendRequest(callback);
			return session.getSessionId();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 关闭所有网络连接
	 */
	public void close(){
		sessionFactory.close();
	}
	
	/**
	 * 取消某个网络请求
	 * @param sessionId 唯一ID
	 * @return 操作结果
	 */
	public boolean cancel(long sessionId){
		// Returns false when no pooled session has that id, for example when it has already
		// finished and released itself.
		return sessionFactory.cancel(sessionId);
	}
	
	/**
	 * 取消网络请求批量
	 * @param sessionIds 唯一ID集合
	 */
	public void cancel(long[] sessionIds){
		// The result of each cancel is discarded, so unknown ids are skipped silently.
		for(long sessionId : sessionIds){
			sessionFactory.cancel(sessionId);
		}
	}
	
	/**
	 * Labels a request with a module. Each constant carries an action string, which is empty for
	 * Common.
	 */
	public enum ActionType {
		// 一般action
		Common,
		
		// 发表post
		PublishPost("thread"),
		
		// 回复post
		ReplyPost("post"),
		
		// 注册和登入
		RegisteOrLogin("user"),
		
		// 获取信息
		Information("message");
		
		public String action;
		
		private ActionType(){
			action = "";
		}
		
		private ActionType(String action){
			this.action = action;
		}
	}
}

/*
 * Creates Session objects for NetworkConnector. Each open method picks a RequestType and action
 * type, then openSession asks the shared SessionManager for a pool slot under a fresh id, waiting
 * and retrying while the pool is full. Once a slot is granted, the session is filled with the
 * configuration, method, action, parameters and type before it is returned, so callers get
 * initialized sessions. cancel and close are forwarded to the manager.
 */
package com.jalmelin.anhaodoctor.http;

import android.util.Log;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.Configuration;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;
import com.jalmelin.anhaodoctor.http.NetworkConnector.ActionType;
import com.jalmelin.anhaodoctor.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

class SessionFactory {

	/**
	 * Tells Session how to handle a request. Uploads reuse JSON and DIRECT_JSON rather than having
	 * a type of their own.
	 */
	enum RequestType {
		JSON,
		DIRECT_JSON,
		BYTE,
		DIRECT_BYTE
	}
	
	/**
	 * Per-factory counter added to the clock in generateSessionId. It is guarded by the
	 * synchronized block in openSession.
	 */
	private long sessionCount;
	private Configuration cfg;
	private SessionManager manager;
	
	/**
	 * Takes the application's Configuration, so pool capacity, retry count and wait time all come
	 * from there.
	 */
	public SessionFactory(){
		sessionCount = 0;
		this.cfg = AnhaoApplication.getApp().getConfiguration();
		this.manager = SessionManager.getInstance(cfg);
	}
	
	/**
	 * 产生一个唯一的连接ID
	 * @return 唯一ID
	 */
	private long generateSessionId(){
		// The counter is pre-incremented, so two ids made in the same millisecond differ. For
		// example, at time 1000 with the counter at 4, the next ids are 1005 and then 1006.
		return System.currentTimeMillis() + ++sessionCount;
	}
	
	/**
	 * 打开一个网路请求
	 * @param type 请求数据类型
	 * @param method  请求方法
	 * @param action 请求的url
	 * @param params 请求参数
	 * @return Session
	 * @throws AnhaoException
	 */
	private Session openSession(ActionType actionType, RequestType type, String method, String action,
			Map<String, String> params) throws AnhaoException {
		int count = 0;
		Session session = null;
		long sessionId = 0;
		while(true){
			count ++;
			// Id creation and the slot request happen together, so concurrent callers on this
			// factory cannot interleave counter updates and pool insertions.
			synchronized(this){
				sessionId = generateSessionId();
				session = manager.distributeSession(sessionId);
			}
			if(session == null){
				// With connectionMaxTry set to 3, attempts 1 to 3 each sleep for
				// connectionWaitTime and attempt 4 throws, so a full pool is polled four times
				// before giving up.
				if(count > cfg.connectionMaxTry){
					LogUtils.printLog(Log.ERROR, "等待超时，放弃连接服务器，sessionId=" + sessionId);
					throw new AnhaoException(AnhaoApplication.getApp(), ExceptionType.NET_SESSION_TIMEOUT);
				}
				try {
					LogUtils.printLog(Log.ERROR, "等待获取服务器连接，sessionId=" + sessionId);
					// An interrupted sleep is printed, and the loop simply tries again with a new
					// session id.
					Thread.sleep(cfg.connectionWaitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else{
				break;
			}
		}
		// The session is already in the pool at this point, so it counts against capacity before
		// its parameters are set.
		session.initParam(actionType, cfg, method, action, params, type);
		return session;
	} 
	
	/**
	 * 打开一个JSON的网络请求
	 * @param action 请求的url
	 * @param params 参数
	 * @return
	 * @throws AnhaoException
	 */
	public Session openJsonSession(ActionType actionType, String method, String action,
			Map<String, String> params) throws AnhaoException {
		return openSession(actionType, RequestType.JSON, method, action, params);
	}
	
	public Session openDirectJsonSession(ActionType actionType, String method, String action,
			Map<String, String> params) throws AnhaoException {
		return openSession(actionType, RequestType.DIRECT_JSON, method, action, params);
	}

	public Session openDirectByteSession(String method, String action,
			Map<String, String> params) throws AnhaoException {
		return openSession(ActionType.Common, RequestType.DIRECT_BYTE, method, action, params);
	}
	
	public Session openByteSession(String method, String action,
			Map<String, String> params) throws AnhaoException {
		return openSession(ActionType.Common, RequestType.BYTE, method, action, params);
	}
	
	public Session openDirectUploadImageSession(String method, String action, String path, Map<String, String> params) throws AnhaoException {
		// A non-null map from the caller is changed in place, and any existing image entry is
		// overwritten with the path.
		if(params == null){
			params = new HashMap<String, String>();
			params.put("image", path);
		}
		else{
			params.put("image", path);
		}
		// The direct upload uses DIRECT_JSON and the other upload uses JSON. Both go out with
		// ActionType.Common.
		return openSession(ActionType.Common, RequestType.DIRECT_JSON, method, action, params);
	}
	
	public Session openUploadImageSession(String method, String action, String path, Map<String, String> params) throws AnhaoException {
		if(params == null){
			params = new HashMap<String, String>();
			params.put("image", path);
		}
		else{
			params.put("image", path);
		}
		return openSession(ActionType.Common, RequestType.JSON, method, action, params);
	}
	
	/**
	 * 关闭所有的网络连接
	 */
	public void close(){
		manager.close();
	}
	
	/**
	 * 关闭某个连接
	 * @param sessionId 唯一Id
	 * @return 操作是否成功
	 */
	public boolean cancel(long sessionId){
		return manager.cancel(sessionId);
	}
}

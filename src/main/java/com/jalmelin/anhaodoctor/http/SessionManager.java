/*
 * Keeps a bounded pool of active Sessions, shared by every factory through a lazily created
 * singleton. distributeSession refuses new sessions once the pool reaches connectionCapacity. Each
 * session's over-callback removes it from the pool, and cancel and close remove entries
 * explicitly. Every change to the pool takes the write lock.
 */
package com.jalmelin.anhaodoctor.http;

import android.util.Log;

import com.jalmelin.anhaodoctor.Configuration;
import com.jalmelin.anhaodoctor.utils.LogUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class SessionManager {

	private static SessionManager manager;
	private Configuration cfg;
	private ReentrantReadWriteLock lock;
	private List<Session> pool;
	
	private SessionManager(Configuration cfg){
		this.cfg = cfg;
		this.pool = new LinkedList<Session>();
		lock = new ReentrantReadWriteLock();
	}
	
	/**
	 * Only the first Configuration passed is kept, and later calls ignore theirs.
	 */
	public static SessionManager getInstance(Configuration cfg){
		if(manager == null){
			manager = new SessionManager(cfg);
		}
		
		return manager;
	}
	
	/**
	 * Returns null when the pool is full, which SessionFactory treats as a signal to wait and
	 * retry.
	 */
	public Session distributeSession(final long sessionId){
		Session session = null;
		if(pool.size() >= cfg.connectionCapacity){
			session = null;
		}
		else{
			session = new Session(sessionId, new SessionOverCallback() {
				
				@Override
				public void callback(long sessionId) {
					lock.writeLock().lock();
					for(Session session : pool){
						if(session.getSessionId() == sessionId){
							pool.remove(session);
							LogUtils.printLog(Log.ERROR, "通信完成，释放，sessionid=" + sessionId + "，当前池大小" + pool.size());
							break;
						}
					}
					lock.writeLock().unlock();
				}
			});
			lock.writeLock().lock();
			pool.add(session);
			LogUtils.printLog(Log.ERROR, "分配一个通信，sessionid=" + sessionId + ",当前池大小：" + pool.size());
			lock.writeLock().unlock();
		}
		
		return session;
	}
	
	public void close(){
		lock.writeLock().lock();
		for(Session session : pool)
		{
			// Sessions are closed while the lock is held, then all dropped from the pool at once.
			session.close();
		}
		pool.clear();
		lock.writeLock().unlock();
	}
	
	//取消通信
	public boolean cancel(long sessionId) {
		boolean flag = false;
		lock.writeLock().lock();
		Session session;
		// An index-based loop, so the match can be removed with remove(i) right after it is
		// closed.
		for(int i = 0; i < pool.size(); i++){
			session = pool.get(i);
			if(session.getSessionId() == sessionId)
			{
				session.close();
				pool.remove(i);
				flag = true;
				break;
			}
		}
		lock.writeLock().unlock();
		return flag;
	}
}

/*
 * Service that, when created, starts a MessagePoller and connects a ChatConnector, and shuts both
 * down in onDestroy. Clients bind to get the service instance through MessageBiner. They then
 * attach a single PollMessageCallback and any number of MessageServiceListener objects.
 */
package com.jalmelin.anhaodoctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class MessageService extends Service{
	
	private List<MessageServiceListener> listeners;
	private MessagePoller messagePoller;
	private MessageBiner biner;
	private ChatConnector chatConnector;
	@Override
	public void onCreate() {
		super.onCreate();
		listeners = new ArrayList<MessageService.MessageServiceListener>();
		messagePoller = new MessagePoller(getBaseContext());
		messagePoller.startPoll();
		chatConnector = new ChatConnector(getBaseContext());
		chatConnector.connectServer();
	}
	
	public void addPollMessageCallback(PollMessageCallback callback){
		messagePoller.addPollMessageCallback(callback);
	}
	
	public void removePollMessageCallback(){
		messagePoller.removePollMessageCallback();
	}
	
	public void addMessageServiceListener(MessageServiceListener listener){
		listeners.add(listener);
	}
	
	public void removeMessageServiceListener(MessageServiceListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Only the first registered listener is notified and removed, so each call closes one
	 * listener.
	 */
	public void unbindBinders(){
		if(listeners.size()>0){
			MessageServiceListener listener = listeners.get(0);
			listener.onServiceClosing();
			listeners.remove(0);
		}
			
	}

	@Override
	public IBinder onBind(Intent intent) {
		// One binder is created lazily and returned for every bind.
		if (biner == null) {
			biner = new MessageBiner();
		}
		return biner;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// This runs once all clients have unbound. It drops the poll callback so the poller stops
		// notifying a departed client.
		removePollMessageCallback();
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		messagePoller.stopPoll();
		chatConnector.stop();
	}
	
	public ChatConnector getChatConnector(){
		return chatConnector;
	}
	
	public interface MessageServiceListener{
		public void onServiceClosing();
	}
	
	public class MessageBiner extends Binder {
		public MessageService getMessageService() {
            return MessageService.this;        }
	}
	
}

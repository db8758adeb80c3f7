/*
 * Polls two server endpoints for new system and subscription messages each time a repeating
 * AlarmManager broadcast reaches the inner receiver. startPoll registers that receiver and then
 * schedules the alarm, and each broadcast calls pollNews. pollNews sends two asynchronous GET
 * requests that carry the highest message ids seen so far. Their responses advance those ids,
 * persist them through ParameterManager, merge the returned data into JsonOperator and notify the
 * optional PollMessageCallback. stopPoll needs the receiver and AlarmManager that startPoll set
 * up, so it must only follow startPoll.
 */
package com.jalmelin.anhaodoctor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.ParameterManager;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MessagePoller {

	private PollerReceiver receiver;
	private PendingIntent pollIntent;
	private AlarmManager alarmManager;
	private Context context;
	private NetworkConnector connector;
	private JsonOperator jsonOperator;
	private ParameterManager parameterManager;
	private PollMessageCallback callback;
	
	/**
	 * Handles returned by the connector, kept so stopPoll can cancel the requests; each poll
	 * overwrites them, so only the latest pair is held.
	 */
	private long sessionId;
	private long subSessionId;
	
    /**
     * Both start from the values persisted by ParameterManager in the constructor, so polling
     * continues from the last saved ids.
     */
    private int maxSysNewsId = 0;
    private int maxSubNewsId = 0;
	
    public MessagePoller(Context context){
    	this.context = context;
    	connector = NetworkConnector.getInstance(context);
    	jsonOperator = JsonOperator.getInstance(context);
    	parameterManager = AnhaoApplication.getApp().getParamManager();
    	maxSysNewsId = parameterManager.getSystemNewsId();
    	maxSubNewsId = parameterManager.getSubscriptionNewsId();
    }
	
    public void pollNews(){
    	try {
			 Map<String, String> params = new HashMap<String, String>();
			 // Sends the highest system message id seen so far.
			 params.put("id", String.valueOf(maxSysNewsId));
			 sessionId = connector.sendJsonRequest("GET", "/docuser/sysmessagelist/", params, new SessionCallback() {
				
				@Override
				public void validateError() {
					
				}
				
				@Override
				public void responseError(AnhaoException exception) {
					exception.printStackTrace();
				}
				
				@Override
				public void responseData(String url, RequestResult data) {
					try {
						 // newFlag is true only when the "data" array has at least one entry. An
						 // empty array still saves the unchanged id, skips the JSON update and
						 // reports false to the callback.
						 boolean newFlag = false;
						 JSONArray jsonArray = data.json.getJSONArray("data");
						 if(jsonArray.length()>0){
							 newFlag = true;
						 }
						 // Keeps the largest id across entries, so the value never goes down; e.g.
						 // current 6 and ids 5, 9, 7 give 9.
						 for(int i = 0;i < jsonArray.length();i++){
							int nid = jsonArray.getJSONObject(i).getInt("id");
							if(maxSysNewsId<nid){
								maxSysNewsId = nid;
							}
						 }
						 parameterManager.saveSystemNewsId(maxSysNewsId);
						 JSONObject json = new JSONObject();
						 json.put("system",jsonArray);
						 if(newFlag){
							 jsonOperator.updateJson(json);
						 }
						 if(callback!=null){
							 callback.onPoll(newFlag);
						 }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void noNetworkError() {
					
				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
		}
    	
    	try {
			Map<String, String> params = new HashMap<String, String>();
			// Sends the last subscription id under "nid", together with a fixed "people" value of
			// "1".
			params.put("nid", String.valueOf(maxSubNewsId));
			params.put("people", "1");
			subSessionId = connector.sendJsonRequest("GET", "/docuser/subscribemessagelist/", params, new SessionCallback() {
				@Override
				public void responseError(AnhaoException exception) {
					exception.printStackTrace();
				}

				@Override
				public void noNetworkError() {

				}

				@Override
				public void validateError() {

				}

				@Override
				public void responseData(String url, RequestResult data) {
					try {
						JSONObject jsonObject = data.json.getJSONObject("data");
						// The id is replaced by the response's "nid" as is, with no maximum taken.
						// The callback is always told true here.
						maxSubNewsId = jsonObject.getInt("nid");
						parameterManager.saveSubscriptionNewsId(maxSubNewsId);
						JSONObject json = new JSONObject();
						json.put("subscription", jsonObject);
						jsonOperator.updateJson(json);
						if(callback != null){
							callback.onPoll(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		} catch (AnhaoException e) {
			e.printStackTrace();
		}

    }
	
	public void stopPoll(){
		// The callback is cleared first, so any response still delivered after cancellation
		// notifies no one.
		callback = null;
		connector.cancel(sessionId);
		connector.cancel(subSessionId);
		// alarmManager and pollIntent are only assigned in beginPoll, so this sequence needs
		// startPoll to have run.
		unregistePoller();
		alarmManager.cancel(pollIntent);
	}
	
	public void startPoll() {
		// The receiver is registered before the alarm is set because the alarm's first trigger
		// time is the current elapsed time, so it fires at once.
		registePoller();
		beginPoll();
	}

	private void registePoller(){
		receiver = new PollerReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Must match the action of the Intent built in beginPoll.
		intentFilter.addAction("PollerReceiver");
		context.registerReceiver(receiver, intentFilter);
	}
	
	private void beginPoll() {
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		//设置一个PendingIntent对象，发送广播
		Intent intent = new Intent("PollerReceiver");
		// FLAG_CANCEL_CURRENT replaces any earlier broadcast PendingIntent with request code 0 and
		// this action. ELAPSED_REALTIME_WAKEUP also wakes the device for each poll.
		pollIntent = PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// 每60秒轮询一次
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		SystemClock.elapsedRealtime(),
		60000L,
		pollIntent);
	}
	
	private void unregistePoller(){
		context.unregisterReceiver(receiver);
	}
	
	public void addPollMessageCallback(PollMessageCallback callback){
		this.callback = callback;
	}
	
	public void removePollMessageCallback(){
		this.callback = null;
	}
	
	/**
	 * As an inner class, onReceive calls pollNews on the enclosing poller, using its ids and
	 * callback.
	 */
	private class PollerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			pollNews();
		}
		
	}
}

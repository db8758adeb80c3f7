/*
 * Reports the device location to one registered callback as a LocationResult. findMe checks GPS,
 * then starts a daemon thread that polls the location stored in ParameterManager every 200 ms for
 * up to 60 s. Results travel as numbered messages to a Handler, which invokes the callback on the
 * thread that built this manager. Separately, listenLocationChange subscribes to AMap updates; its
 * listener saves each good fix, stops the polling thread and reports the fix. The callback must be
 * registered before findMe for the begin message and a polled fix to be posted.
 */
package com.jalmelin.anhaodoctor.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.model.LatLng;
import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.ParameterManager;
import com.jalmelin.anhaodoctor.utils.SysUtils;

public class AnhaoLocationManager {
	
	/**
	 * Bound to the looper of the thread that constructs this manager. what 1 carries a LatLng; 2,
	 * 3 and 4 map to DISABLED, BEGIN and TIMEOUT. Messages handled after stop() cleared the
	 * callback are dropped.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (callback == null)
				return;
			switch (msg.what) {
			case 1:
				LatLng latLng = (LatLng)msg.obj;
				findLocation(latLng);
				break;
			case 2:
				callback.callback(LocationResult.Location_DISABLED, null);
				break;
			case 3:
				callback.callback(LocationResult.Location_BEGIN, null);
				break;
			case 4:
				callback.callback(LocationResult.Location_TIMEOUT, null);
				break;
			}
		}
		
	};
	
	private void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
	
	public static enum LocationResult {
		Location_SUCCESS,
		Location_DISABLED,
		Location_TIMEOUT,
		Location_BEGIN
	}
	
	public interface LocationCallback {
		void callback(LocationResult tag, LatLng latLng);
	}
	
	private Context context;
	private ParameterManager params;
	private final long WAIT_TIME = 60 * 1000;
	private LocationCallback callback;
	/**
	 * Written by findMe, stop and the AMap listener and read by the polling thread, hence
	 * volatile; true ends a running poll without a timeout report.
	 */
	private volatile boolean exitFlag = false;
	/**
	 * When continued is false, findLocation reports only the first fix after each findMe, which
	 * resets isFound.
	 */
	private boolean continued = true;
	private boolean isFound = false;
	
	private boolean listen;
	private LocationManagerProxy manager;
	
	public AnhaoLocationManager(Context context) {
		this.context = context;
		params = AnhaoApplication.getApp().getParamManager();
	}
	
	/**
	 * Synchronized because both the handler and the AMap listener call it. Example: after
	 * findMe(false), two fixes arrive; the first reports SUCCESS and sets isFound, and the second
	 * is ignored.
	 */
	private synchronized void findLocation(LatLng latLng) {
		if (callback != null && (continued || !isFound)) {
			isFound = true;
			callback.callback(LocationResult.Location_SUCCESS, latLng);
		}
	}
	
	public void findMe() {
		findMe(true);
	}
	
	public void findMe(boolean continued) {
		isFound = false;
		
		this.continued = continued;
		exitFlag = false;
		// With GPS off, no polling starts and only DISABLED is posted.
		if (!SysUtils.isGpsEnabled(context)) {
			sendMessage(2, null);
		} else {
			if (callback != null) {
				sendMessage(3, null);
			}
			Thread thread = new Thread(new LocationDaemon());
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	private class LocationDaemon implements Runnable {

		@Override
		public void run() {
			long past = 0;
			long start = System.currentTimeMillis();
			while (past < WAIT_TIME) {
				if (exitFlag) {
					return;
				}
				LatLng latLng = params.getLocation();
				if (latLng != null && callback != null) {
					sendMessage(1, latLng);
					return;
				}
				// The elapsed time is recomputed from the clock, so sleep overshoot still ends the
				// wait near 60 s.
				past = System.currentTimeMillis() - start;
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (!exitFlag && callback != null) {
				sendMessage(4, null);
			}
		}
		
	}
	
	/**
	 * True when either the GPS or the network provider is enabled.
	 */
	public boolean isOpen() {
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gps || network;
	}
	
	private AMapLocationListener listener = new LocationListenerAdapter() {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// Any update, even a failed one, stops the polling thread. Only error code 0 saves the
			// fix, so later polls read it from ParameterManager, and reports it.
			exitFlag = true;
			if (amapLocation != null && 
					amapLocation.getAMapException().getErrorCode() == 0) {
				Double geoLat = amapLocation.getLatitude();
				Double geoLng = amapLocation.getLongitude();
				LatLng latLng = new LatLng(geoLat, geoLng);
				params.saveLocation(latLng);
				findLocation(latLng);
			}
		}
		
	};
	
	public void listenLocationChange(boolean listen) {
		this.listen = listen;
		if (listen) {
			
			manager = LocationManagerProxy.getInstance(context);
			// Passes 60 000 ms and 15 as the update interval and distance for AMap's lbs provider.
			manager.requestLocationData("lbs", 60*1000, 15, listener);
			
		} else {
			
			// Guarded because listening may be switched off before it was ever switched on.
			if (manager != null) {
				manager.removeUpdates(listener);
				manager.destroy();
			}
			
		}
	}
	
	public boolean isListenLocation() {
		return listen;
	}
	
	/**
	 * Ends a running poll and drops the callback, so queued messages and later fixes go unreported
	 * until a callback is registered again.
	 */
	public void stop() {
		exitFlag = true;
		callback = null;
	}
	
	public void registeLocationCallback(LocationCallback callback) {
		this.callback = callback;
	}
}

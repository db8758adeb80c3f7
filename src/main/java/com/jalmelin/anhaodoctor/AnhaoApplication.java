/*
 * Acts as a process-wide singleton that onCreate publishes through getApp; getApp returns null
 * until onCreate has run. It builds the configuration, parameter store, activity stack, user
 * keeper and location manager that the rest of the app reaches through it. Activities register
 * with the stack. login starts and binds the message service and registers push for the current
 * user; loginOut and exitApp tear this state down.
 */
package com.jalmelin.anhaodoctor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;
import com.jalmelin.anhaodoctor.cache.BitmapCreator;
import com.jalmelin.anhaodoctor.dao.impl.ContactDbOperator;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.location.AnhaoLocationManager;
import com.jalmelin.anhaodoctor.service.MessageService;
import com.jalmelin.anhaodoctor.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

public class AnhaoApplication extends Application {
	private static AnhaoApplication app;
	
	private Configuration cfg;
	private ParameterManager paramManager;
	private AnhaoLocationManager locationManager;
	private ActivtiyStack stack;
	private UserKeeper userKeeper;
	
	private MessageService service;
	/**
	 * Becomes true only in onServiceConnected, not when startBackground is called, so
	 * stopBackground runs only once the binder has arrived and service is set.
	 */
	private boolean isMessageServiceRunning = false;
	
	private ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isMessageServiceRunning = true;
			// The binder is expected to be a MessageService.MessageBiner; the service it returns
			// is what stopBackground later asks to unbind its binders.
			service = ((MessageService.MessageBiner) binder).getMessageService();
		}
	};
	
	public static AnhaoApplication getApp() {
		return app;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the crash handler is built, because CrashExceptionHandler reads
		// getApp in a field initializer.
		app = this;
		
		cfg = new Configuration(getBaseContext());
		// configure has to run here, before isDebugMode is read below; until then debug is 0 and
		// debug mode reads as off.
		cfg.configure();
		
		paramManager = new ParameterManager(getBaseContext());
		stack = new ActivtiyStack();
		userKeeper = new UserKeeper();
		locationManager = new AnhaoLocationManager(this);
		
		if (cfg.isDebugMode()) {
			CrashExceptionHandler exceptionHandler = new CrashExceptionHandler();
			exceptionHandler.init();
		}
		
		MobclickAgent.setDebugMode(isDebugMode());
	}
	
	public Configuration getConfiguration() {
		return cfg;
	}
	
	public void clearParams() {
		paramManager.clear();
	}
	
	public void pushActivity(Activity activity) {
		stack.push(activity);
	}
	
	public Activity getTopActivity() {
		return stack.getTopActivity();
	}
	
	public void popActivity(Activity activity) {
		stack.pop(activity);
	}
	
	public void clearActivities() {
		stack.clear();
	}
	
	public boolean isLogin() {
		// Both conditions are needed: a non-empty stored cookie and the user keeper's own login
		// flag.
		return !TextUtils.isEmpty(paramManager.getCookie()) && userKeeper.isLogin();
	}
	
	public void loginOut() {
		// Runs before userKeeper.loginOut, so the uid that clear reads and keeps comes from the
		// user as it was before logout.
		paramManager.clear();
		userKeeper.loginOut();
		stack.clear();
		ContactDbOperator dbOperator = new ContactDbOperator(this);
		dbOperator.deleteAllContacts();
		NetworkConnector.getInstance(this).close();
		// The service is stopped only if it was connected, since stopBackground uses the bound
		// service reference.
		if(isMessageServiceRunning) {
			stopBackground();
		}
	}
	
	public void login() {
		userKeeper.login();
		startBackground();
		startXgPushService();
	}
	
	public UserKeeper getUserKeeper() {
		return userKeeper;
	}
	
	/**
	 * Stops the service, closes the network connector, finishes all activities, clears the bitmap
	 * cache and notifies analytics, then kills its own process.
	 */
	public void exitApp() {
		if (isMessageServiceRunning) {
			stopBackground();
		}
		NetworkConnector.getInstance(getBaseContext()).close();
		stack.clear();
		BitmapCreator.getInstance(getBaseContext()).clear();
		
		MobclickAgent.onKillProcess(getApplicationContext());
		android.os.Process.killProcess(android.os.Process.myPid());
		System.gc();
		System.runFinalization();
	}
	
	public ParameterManager getParamManager() {
		return paramManager;
	}
	
	public AnhaoLocationManager getLocationManager() {
		return locationManager;
	}
	
	public User getCurrentUser() {
		return userKeeper.getUser();
	}
	
	public boolean isDebugMode() {
		return cfg.isDebugMode();
	}
	
	public void startXgPushService() {
		// A uid below 10 gets a leading zero: uid 7 becomes "07", uid 42 stays "42", and the
		// default uid -1 becomes "0-1".
		int uid = AnhaoApplication.getApp().getCurrentUser().uid;
		String account;
		if (uid < 10) {
			account = "0" + uid;
		} else {
			account = uid + "";
		}
		XGPushManager.registerPush(this,account,new XGIOperateCallback() {
			
			@Override
			public void onSuccess(Object arg0, int arg1) {
				LogUtils.printLog("XGPushManager", "register success" + arg0 + arg1);
			}
			
			@Override
			public void onFail(Object arg0, int arg1, String arg2) {
				LogUtils.printLog("XGPushManager", "register fail" + arg0 + arg1 + arg2);
			}
		});
		// After the registration request, the push service class is started explicitly as a normal
		// service.
		Intent service = new Intent(this, XGPushService.class);
		startService(service);
	}
	
	public void stopXgPushService() {
		XGPushManager.unregisterPush(this);
	}
	
	private void startBackground() {
		Intent intent = new Intent(this, MessageService.class);
		startService(intent);
		// The service is both started and bound, so it keeps running after an unbind until
		// stopService is called.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	private void stopBackground() {
		// The service's own binders are released first, then the binding is dropped, then the
		// started service is stopped, and the flag is cleared last.
		service.unbindBinders();
		unbindService(conn);
		Intent intent = new Intent(this, MessageService.class);
		stopService(intent);
		isMessageServiceRunning = false;
	}
}

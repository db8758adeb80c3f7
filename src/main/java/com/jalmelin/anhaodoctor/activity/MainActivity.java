/*
 * Hosts four tabs whose contents are embedded activities for messages, answers, patients and the
 * user's own page. When the user is logged in, it starts and binds MessageService. Once bound, it
 * registers itself for chat and poll callbacks, and each callback runs updateMessage to refresh
 * the message tab or show its new-message badge. isServiceRunning guards starting and stopping,
 * and refreshFlag carries a deferred refresh from updateMessage to onTabChanged.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.service.ChatConnector;
import com.jalmelin.anhaodoctor.service.ChatMessageCallback;
import com.jalmelin.anhaodoctor.service.MessageService;
import com.jalmelin.anhaodoctor.service.PollMessageCallback;
import com.jalmelin.anhaodoctor.utils.ToastUtils;

public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener,
		ChatMessageCallback, PollMessageCallback
{
	private AnhaoApplication app;
	/**
	 * Time of the last back press in milliseconds; 0 means none, and switching tabs resets it.
	 */
	private long previousBack = 0;
	private MessageService messageService;
	private ChatConnector chatConnector;
	private View newFlagView;
	/**
	 * Set when new messages arrive while the message tab's activity exists but is not shown;
	 * onTabChanged uses and clears it.
	 */
	private boolean refreshFlag;
	/**
	 * Becomes true on the first start, so repeated calls neither start nor bind the service twice,
	 * and stopMessageService does nothing if the service was never started.
	 */
	private boolean isServiceRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		app = (AnhaoApplication) getApplication();
		app.pushActivity(this);

		initView();
		if (app.isLogin())
		{
			startMessageService();
		}
	}

	private ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to MessageService.MessageBiner, so this connection only works
			// with the binder that MessageService returns.
			MessageService.MessageBiner biner = (MessageService.MessageBiner) service;
			messageService = biner.getMessageService();
			chatConnector = messageService.getChatConnector();
			chatConnector.addChatMessageCallback(MainActivity.this);
			biner.getMessageService().addPollMessageCallback(MainActivity.this);
		}
	};

	private void startMessageService()
	{
		if (!isServiceRunning)
		{
			isServiceRunning = true;
			Intent intent = new Intent(this, MessageService.class);
			startService(intent);
			// Calling startService as well as bindService keeps the service running apart from
			// this binding until stopService is called.
			bindService(intent, conn, BIND_AUTO_CREATE);
		}
	}

	public void stopMessageService()
	{
		if (isServiceRunning)
		{
			// The guard matters because unbinding a connection that was never bound throws
			// IllegalArgumentException.
			unbindService(conn);
			if (messageService != null)
			{
				messageService.unbindBinders();
			}
			Intent intent = new Intent(this, MessageService.class);
			stopService(intent);
		}
	}

	private void initView()
	{

		// Tab ids are the strings "0" to "3". onTabChanged parses them as integers and
		// updateMessage looks up tab "0", so changing the ids breaks both.
		TabHost tabHost = getTabHost();
		LayoutInflater inflater = getLayoutInflater();

		View messageView = inflater.inflate(R.layout.main_tab_message, null);
		// Badge in the message tab's indicator, shown by updateMessage and hidden when that tab is
		// selected.
		newFlagView = messageView.findViewById(R.id.main_tabhost_tab_newflag);
		
		TabHost.TabSpec messageTab = tabHost.newTabSpec("0");
		messageTab.setIndicator(messageView);
		messageTab.setContent(new Intent(this, MessageActivity.class));
		tabHost.addTab(messageTab);

		View answerView = inflater.inflate(R.layout.main_tab_answer, null);
		TabHost.TabSpec answerTab = tabHost.newTabSpec("1");
		answerTab.setIndicator(answerView);
		answerTab.setContent(new Intent(this, AnswerActivity.class));
		tabHost.addTab(answerTab);

		View patientView = inflater.inflate(R.layout.main_tab_patient, null);
		TabHost.TabSpec patientTab = tabHost.newTabSpec("2");
		patientTab.setIndicator(patientView);
		patientTab.setContent(new Intent(this, PatientActivity.class));
		tabHost.addTab(patientTab);

		View meView = inflater.inflate(R.layout.main_tab_me, null);
		TabHost.TabSpec meTab = tabHost.newTabSpec("3");
		meTab.setIndicator(meView);
		meTab.setContent(new Intent(this, MeActivity.class));
		tabHost.addTab(meTab);
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the back key's ACTION_UP is consumed here; the key-down event goes to the default
		// dispatch. For example, presses at 1000 ms and 3500 ms exit the app (gap 2500), while
		// presses at 1000 ms and 4500 ms show the toast again and restart the timer.
		boolean result = true;
		// A second back press within 3 seconds exits the app
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP)
		{
			if (System.currentTimeMillis() - previousBack <= 3000)
			{
				app.exitApp();
			}
			else
			{
				previousBack = System.currentTimeMillis();
				ToastUtils.popUpToast(getString(R.string.back_again));
			}
		}
		else
		{
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The chat callback is removed before the service is unbound and stopped. chatConnector is
		// null if the service never connected.
		if (chatConnector != null)
		{
			chatConnector.removeChatMessageCallback(this);
		}
		stopMessageService();
		app.popActivity(this);
	}

	@Override
	public void onTabChanged(String tabId)
	{
		// After a tab switch, the next back press only shows the toast again instead of exiting.
		previousBack = 0;
		if (Integer.valueOf(tabId) == 0)
		{
			newFlagView.setVisibility(View.GONE);
		}

		Activity activity = getCurrentActivity();
		// Applies a refresh put off by updateMessage when the message tab comes back into view.
		if (activity.getClass().getName()
				.equals(MessageActivity.class.getName()) && refreshFlag)
		{
			((MessageActivity) activity).refleshNotfication();
			refreshFlag = false;
		}
	}

	@Override
	public void onMessage(Chat chat)
	{
		updateMessage();
	}

	@Override
	public void onClose(int code, String reason, boolean remote)
	{
	}

	@Override
	public void onError(Exception ex)
	{
	}

	@Override
	public void onMessageSended(Chat chat)
	{
		updateMessage();
	}

	@Override
	public void onPoll(boolean newFlag)
	{
		if (newFlag)
		{
			updateMessage();
		}
	}

	/** Refreshes the message tab directly if shown, otherwise flags it as having new messages. */
	private void updateMessage()
	{
		// The callbacks can arrive from the service side, so the tab views are changed only on the
		// UI thread.
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{	
				LocalActivityManager lam = getLocalActivityManager();
				Activity activity = getCurrentActivity();
				if (!activity.getClass().getName()
						.equals(MessageActivity.class.getName()))
				{
					// lam.getActivity returns an activity only if the message tab has already been
					// created; only then is refreshFlag set, while the badge is shown in either
					// case.
					activity = lam.getActivity(String.valueOf(0));
					if (activity != null)
					{
						refreshFlag = true;
					}
					newFlagView.setVisibility(View.VISIBLE);
				}
				else
				{
					((MessageActivity) activity).refleshNotfication();
				}
			}
		});
	}
}

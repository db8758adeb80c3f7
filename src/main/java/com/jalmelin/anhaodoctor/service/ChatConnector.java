/*
 * Keeps a WebSocket session to the chat server and turns its JSON frames into stored Chat rows. On
 * open it logs in with the newest received dateline and then sends a heartbeat every 30 s;
 * abnormal closes schedule a reconnect. Outgoing messages are written to the database first and
 * then sent. Incoming "send" frames are stored, acknowledged, folded into the chat or counsel
 * snapshot tables by qid, written to the JSON file and passed to the registered
 * ChatMessageCallbacks. A method 10 frame shows the forced-offline dialog, and "error" frames mark
 * the sent row named by mid as failed.
 */
package com.jalmelin.anhaodoctor.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.User;
import com.jalmelin.anhaodoctor.activity.ForgetPasswordActivity;
import com.jalmelin.anhaodoctor.activity.LoginActivity;
import com.jalmelin.anhaodoctor.dao.impl.ChatDbOperator;
import com.jalmelin.anhaodoctor.dao.impl.ChatSnapshotDbOperator;
import com.jalmelin.anhaodoctor.dao.impl.ConsultSnapshotDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.dao.model.ChatSnapshot;
import com.jalmelin.anhaodoctor.domain.CounselWrapper;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天类
 * @类名 ChatConnector
 */
public class ChatConnector extends WebSocketClient {

	private Context context;
	private User user;
	private ChatDbOperator dbOperator;
	private ConsultSnapshotDbOperator consultSnapshotDbOperator;
	private ChatSnapshotDbOperator chatSnapshotDbOperator;
	private JsonOperator jsonOperator;
	private SoundPool pool;
	private Map<String, Integer> sounds;
	/**
	 * The three settings are static, so the setters affect every instance, and each constructor
	 * overwrites them from the user's profile; ringId selects one of the sound keys "0" to "3".
	 */
	private static boolean isPlaySound;
	private static boolean isVibrate;
	private static int ringId;
	private final long[] pattern = { 0, 500 };
	
	/**
	 * Server URI, read from the application configuration once when the class loads.
	 */
	private static final String WEBSOCKET = AnhaoApplication.getApp().getConfiguration().websocket;
	private List<ChatMessageCallback> callbacks = null;

	/**
	 * -1 means the value has not yet been read from the database; see getLastReceivedDateline.
	 */
	private long lastReceivedDateline = -1;
	
	/**
	 * Created on the constructing thread's looper; both the reconnect and the heartbeat timers
	 * post here.
	 */
	private Handler handler = new Handler();
	private final Runnable reconnectAction = () -> new Thread(this::reconnect).start();
	/**
	 * Sends a heartbeat and reposts itself, so it repeats every 30 s until onClose removes it.
	 */
	private Runnable wakeupAction = new Runnable() {

		@Override
		public void run() {
			sendHeartbeat();
			handler.postDelayed(this, 30 * 1000);
		}
		
	};
	
	ChatConnector(Context context) {
		super(URI.create(WEBSOCKET), new Draft_6455());
		this.context = context;
		app = AnhaoApplication.getApp();
		user = app.getUserKeeper().getUser();
		
		isPlaySound = user.isVoice;
		isVibrate = user.isVibe;
		// The profile ringId is one-based: 3 becomes sound key "2", and 0 or less falls back to
		// "0".
		ringId = user.ringId > 0 ? user.ringId - 1 : 0;
		dbOperator = new ChatDbOperator(context);
		consultSnapshotDbOperator = new ConsultSnapshotDbOperator(context);
		chatSnapshotDbOperator = new ChatSnapshotDbOperator(context);
		jsonOperator = JsonOperator.getInstance(context);
		// Allows up to 10 simultaneous streams on the system stream; the four loaded sounds are
		// keyed by the strings "0" to "3".
		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
		sounds = new HashMap<String, Integer>();
		sounds.put("0", pool.load(context, R.raw.new_msg0, 1));
		sounds.put("1", pool.load(context, R.raw.new_msg1, 1));
		sounds.put("2", pool.load(context, R.raw.new_msg2, 1));
		sounds.put("3", pool.load(context, R.raw.new_msg3, 1));

		// A synchronized list still needs a synchronized block on the list while iterating, which
		// every loop over callbacks below uses.
		callbacks = Collections.synchronizedList(new ArrayList<ChatMessageCallback>());
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		sendLogin();
		// Drops any reconnect still pending now that the socket is open.
		handler.removeCallbacks(reconnectAction);
		
		handler.postDelayed(wakeupAction, 30 * 1000);
	}

	@Override
	public void onMessage(String message) {
		parseMessage(message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// 如果不是正常断开,继续进行重连
		handler.removeCallbacks(wakeupAction);
		if (code == CloseFrame.NORMAL) {
			synchronized (callbacks) {
				for (ChatMessageCallback callback : callbacks)
					callback.onClose(code, reason, remote);
			}
		} else {
			// reconnect() refuses to run on the socket's own thread, which calls onClose. A dropped
			// socket comes back at once; a connect that failed (-1) waits 30 s before the next try.
			handler.postDelayed(reconnectAction, code == CloseFrame.NEVER_CONNECTED ? 30 * 1000 : 0);
		}
	}

	@Override
	public void onError(Exception ex) {
		// Also reached from parseMonomerMessage for server error code 101.
		synchronized (callbacks) {
			for (ChatMessageCallback callback : callbacks)
				callback.onError(ex);
		}
	}

	/**
	 * Starts connecting; the login is sent later from onOpen.
	 */
	public void connectServer() {
		this.connect();
	}

	private void sendLogin() {
		// Uses the application's current user rather than the user captured in the constructor.
		// realname is filled with the username, and age is always "0".
		User user = app.getCurrentUser();
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "login");
		params.put("uid", user.uid + "");
		params.put("username", user.username);
		params.put("platform", "android");
		params.put("type", "2");
		params.put("realname", user.username);
		params.put("age", "0");
		params.put("gender", user.gender + "");
		// Sends the raw dateline of the newest received message, before the division by 10 applied
		// to delivered chats.
		params.put("dateline", getLastReceivedDateline() + "");
		params.put("udid", SysUtils.getDeviceId());
		String request = map2String(params);
		
		this.send(request);
	}
	
	/**
	 * Loads the value from the database only on first use; after that, each received message
	 * overwrites it.
	 */
	private long getLastReceivedDateline() {
		if (lastReceivedDateline == -1)
			lastReceivedDateline = dbOperator.getLastReceivedChat();
		return lastReceivedDateline;
	}
	
	/**
	 * A closed socket is caught here, so the heartbeat loop keeps rescheduling.
	 */
	private void sendHeartbeat() {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "heartbeat");
			
			this.send(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WebsocketNotConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送消息, 消息先存数据库(mid 为其行号), 再发送
	 * @param chat
	 * @throws WebsocketNotConnectedException
	 */
	public void sendMessage(Chat chat) throws WebsocketNotConnectedException {
		int uid = app.getCurrentUser().uid;
		// Example: a time of 1234 ms is stored as 12340, while the frame, the snapshot and the
		// callbacks get 1234 back, matching received chats, which are stored with the server
		// dateline and then divided by 10.
		chat.date = System.currentTimeMillis();
		chat.onwer = uid;
		chat.date *= 10;  //乘10存数据库
		// 消息insert: stored first, so the frame's mid is this row's id, which an error frame marks
		chat.id = dbOperator.insertChat(chat);
		chat.date /= 10;  //除10还原
		String message = chat2String(chat);
		// Null only if the JSON build failed; then nothing is sent.
		if (message != null) {
			// If send throws, the row is dropped again and no snapshot or callback is made.
			try {
				this.send(message);
			} catch (WebsocketNotConnectedException e) {
				dbOperator.deleteChatById(chat.id);
				throw e;
			}
			
			// qid 0 or -2 updates the per-user chat snapshot; any other qid updates the counsel
			// snapshot keyed by qid. Passing true keeps the unread count from rising.
			if (chat.qid == 0 || chat.qid == -2) {
				updateChat(true, chat);
			} else {
				updateCounsel(true, chat);
			}
			
			// 消息保存到json文件中
			jsonOperator.updateJson(chat, false);
			
			// 回调
			synchronized (callbacks) {
				for(ChatMessageCallback callback : callbacks)
					callback.onMessageSended(chat);
			}
		}
	}
	
	/**
	 * 发送消息
	 * 
	 * @param chat 消息体
	 * @param ifSave 是否保存至数据库
	 * @throws WebsocketNotConnectedException
	 */
	public void sendMessage(Chat chat, boolean ifSave)
			throws WebsocketNotConnectedException {
		// Without saving, the frame goes out with whatever id the chat already has as mid, and no
		// snapshot, JSON file or callback is updated.
		if (ifSave) {
			sendMessage(chat);
		} else {
			String message = chat2String(chat);
			if (message != null) {
				this.send(message);
			}
		}
	}

	private void parseMessage(String message) {
		try {
			JSONObject json = new JSONObject(message);
			// A history frame holds several messages keyed by dateline strings; they are processed
			// oldest first.
			if (json.has("history")) {
				json = json.getJSONObject("history");
				final Iterator<?> it = json.keys();
				List<String> keys = new ArrayList<String>();
				while (it.hasNext()) {
					keys.add((String) it.next());
				}
				Collections.sort(keys, new Comparator<String>() {

					@Override
					public int compare(String key0, String key1) {
						// Keys compare as numbers, so "9" sorts before "10"; every key must parse
						// as a long.
						long t0 = Long.parseLong(key0);
						long t1 = Long.parseLong(key1);
						if (t0 > t1)
							return 1;
						if (t0 < t1)
							return -1;
						return 0;
					}

				});

				for (String key : keys) {
					JSONObject obj = json.getJSONObject(key);
					parseMonomerMessage(obj);
				}
				
			} else {
				parseMonomerMessage(json);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void parseMonomerMessage(JSONObject json) throws JSONException {
		int method = 0;
		long dateline = 0;
		
		// Frames without method leave method and dateline at 0, so only an explicit method 10
		// opens the offline dialog.
		if (json.has("method")) {
			method = json.getInt("method");
			dateline = json.getLong("dateline");
		}
		
		if (method == 10) {
			showOffLineDialog(dateline);
		} else {
			int uid = app.getCurrentUser().uid;
			String action = json.getString("action");
	
			if ("send".equalsIgnoreCase(action)) {
				// 收到消息
				Chat chat = new Chat();
				chat.qid = json.getInt("qid");
				
				// 发送方id， 来自
				chat.from_uid = json.getInt("uid");
				// 接收者id，自己
				chat.to_uid = uid;
				
				if (json.has("username")) {
					chat.from_username = json.getString("username");
				}
				chat.to_username = app.getCurrentUser().username;
				
				chat.from_type = json.getInt("type");
				// 接收方类型
				chat.to_type = 1;
				// The server dateline is stored as received; the division by 10 happens after the
				// insert and the acknowledgement.
				chat.date = json.getLong("dateline");
				
				chat.message = json.getString("message");
				chat.pic = json.getString("pic");
				chat.voice = json.getString("voice");
				String voicelength = json.getString("voicelength");
				// An empty value or the text "null" gives 0; "12" gives 12.
				if (!TextUtils.isEmpty(voicelength) && !voicelength.equals("null")) {
					chat.voicelength = Integer.parseInt(voicelength);
				} else {
					chat.voicelength = 0;
				}
				chat.method = method;
	
				chat.onwer = uid;
				// 消息insert
				chat.id = dbOperator.insertChat(chat);
				// Set before the acknowledgement, so both the receive frame and the next login
				// carry this message's dateline.
				lastReceivedDateline = chat.date;
				
				// 发送消息确认
				sendReceivedConfirmAction(uid);
				chat.date /= 10;
				
				if (chat.qid == 0 || chat.qid == -2) {
					updateChat(false, chat);
				} else {
					updateCounsel(false, chat);
				}
				
				// 消息保存到json文件中
				jsonOperator.updateJson(chat, true);
				
				// 回调
				synchronized (callbacks) {
					for(ChatMessageCallback callback : callbacks)
						callback.onMessage(chat);
				}
	
				// Messages whose sender uid is this user neither ring nor vibrate.
				if (chat.from_uid != uid) {
					if (isPlaySound) {
						pool.play(sounds.get(ringId + ""), 1, 1, 0, 0, 1);
					}
					if (isVibrate) {
						SysUtils.vibrate(context, pattern, false);
					}
				}
			} else if ("error".equalsIgnoreCase(action)) {
				// 获得错误代码
				int code = json.getInt("code");
				switch (code) {
				case 101:
					// Only code 101 reaches the callbacks through onError, but every error frame,
					// whatever its code, marks its row failed.
					onError(new AnhaoException(context, ExceptionType.UNKNOWN_ERROR, json.getString("msg")));
					break;
				}
				// mid is the database id that sendMessage placed in the outgoing frame.
				int mid = json.getInt("mid");
				dbOperator.updateFailStatus(mid);
			}
		}
	}
	
	private void showOffLineDialog(final long dateline) {
		// Frames arrive on the socket's thread, so the dialog is built on the top activity's UI
		// thread.
		final Activity activity = AnhaoApplication.getApp().getTopActivity();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final MessageDialog messageDialog = new MessageDialog(activity);
				messageDialog.setTitle(R.string.offline_tips_title);
				messageDialog.setMessage(String.format(context.getString(R.string.offline_tips_msg), SysUtils.getOffLineDate(dateline/10)));
				messageDialog.setConfirmButton(R.string.ok, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Confirm returns to login, then clears the activity stack and logs out.
						activity.startActivity(new Intent(activity, LoginActivity.class));
						AnhaoApplication.getApp().clearActivities();
						AnhaoApplication.getApp().loginOut();
						messageDialog.dismiss();
					}
					
				});
				messageDialog.setCancelButton(R.string.change_password, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The second button opens password reset, flagged as a forced logout.
						Intent intent = new Intent(activity, ForgetPasswordActivity.class);
						intent.putExtra("force_offline", true);
						activity.startActivity(intent);
						AnhaoApplication.getApp().clearActivities();
						AnhaoApplication.getApp().loginOut();
						messageDialog.dismiss();
					}
					
				});
				messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog without pressing a button exits the app.
						AnhaoApplication.getApp().exitApp();
					}
					
				});
				messageDialog.show();
			}
		});
	}

	/**
	 * Acknowledges receipt up to lastReceivedDateline for this uid, with type "2" as in the login.
	 */
	private void sendReceivedConfirmAction(int uid) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "receive");
			json.put("uid", uid + ""); // 接收消息的用户id
			json.put("dateline", lastReceivedDateline + "");
			json.put("type", "2");
			this.send(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private AnhaoApplication app;

	/**
	 * Keeps one counsel snapshot per qid, holding the latest chat. Example: a stored missCount of
	 * 2 becomes 3 on an incoming message and stays 2 on a reply; a new qid starts at 1 or 0
	 * respectively.
	 */
	private synchronized void updateCounsel(boolean replied, Chat chat) {
		CounselWrapper wrapper = consultSnapshotDbOperator
				.queryCounselWrapperByQId(chat.qid);
		CounselWrapper newCounselWrapper = new CounselWrapper();
		newCounselWrapper.chat = chat;

		if (replied) {
			if (wrapper == null) {
				newCounselWrapper.missCount = 0;
				consultSnapshotDbOperator.insertChat(newCounselWrapper);
			} else {
				newCounselWrapper.missCount = wrapper.missCount;
				consultSnapshotDbOperator.updateCounselWrapper(newCounselWrapper, chat.qid);
			}
		} else {
			if (wrapper == null) {
				newCounselWrapper.missCount = 1;
				consultSnapshotDbOperator.insertChat(newCounselWrapper);
			} else {
				newCounselWrapper.missCount = wrapper.missCount + 1;
				consultSnapshotDbOperator.updateCounselWrapper(newCounselWrapper, chat.qid);
			}
		}
	}

	/**
	 * Keeps one snapshot per peer: a reply looks up the recipient and resets missCount to 0, while
	 * an incoming message looks up the sender and adds 1. The preview is the text, else the image
	 * label, else the voice label; if all are empty, a new snapshot gets no preview and an
	 * existing one keeps its old text.
	 */
	private synchronized void updateChat(boolean replied, Chat chat) {
		if (replied) {
			ChatSnapshot snapshot = chatSnapshotDbOperator
					.queryChatBySendId(chat.to_uid);
			if (snapshot == null) {
				snapshot = new ChatSnapshot();
				snapshot.username = chat.to_username;
				snapshot.uid = chat.to_uid;
				if (!TextUtils.isEmpty(chat.message)) {
					snapshot.message = chat.message;
				} else if (!TextUtils.isEmpty(chat.pic)) {
					snapshot.message = context.getString(R.string.message_image);
				} else if (!TextUtils.isEmpty(chat.voice)) {
					snapshot.message = context.getString(R.string.message_voice);
				}
				snapshot.date = chat.date;
				snapshot.isfail = chat.isfail;
				snapshot.owner = chat.onwer;
				snapshot.missCount = 0;

				chatSnapshotDbOperator.insertChat(snapshot);
			} else {
				if (!TextUtils.isEmpty(chat.message)) {
					snapshot.message = chat.message;
				} else if (!TextUtils.isEmpty(chat.pic)) {
					snapshot.message = context.getString(R.string.message_image);
				} else if (!TextUtils.isEmpty(chat.voice)) {
					snapshot.message = context.getString(R.string.message_voice);
				}
				snapshot.date = chat.date;
				snapshot.missCount = 0;

				chatSnapshotDbOperator.updateChat(snapshot);
			}
		} else {
			ChatSnapshot snapshot = chatSnapshotDbOperator
					.queryChatBySendId(chat.from_uid);
			if (snapshot == null) {
				snapshot = new ChatSnapshot();
				snapshot.username = chat.from_username;
				snapshot.uid = chat.from_uid;
				if (!TextUtils.isEmpty(chat.message)) {
					snapshot.message = chat.message;
				} else if (!TextUtils.isEmpty(chat.pic)) {
					snapshot.message = context.getString(R.string.message_image);
				} else if (!TextUtils.isEmpty(chat.voice)) {
					snapshot.message = context.getString(R.string.message_voice);
				}
				snapshot.date = chat.date;
				snapshot.isfail = chat.isfail;
				snapshot.owner = chat.onwer;
				snapshot.missCount = 1;

				chatSnapshotDbOperator.insertChat(snapshot);
			} else {
				if (!TextUtils.isEmpty(chat.message)) {
					snapshot.message = chat.message;
				} else if (!TextUtils.isEmpty(chat.pic)) {
					snapshot.message = context.getString(R.string.message_image);
				} else if (!TextUtils.isEmpty(chat.voice)) {
					snapshot.message = context.getString(R.string.message_voice);
				}
				snapshot.missCount += 1;
				snapshot.date = chat.date;

				chatSnapshotDbOperator.updateChat(snapshot);
			}
		}
	}

	/**
	 * 会话对象封装成json
	 * 
	 * @param chat
	 * @return
	 */
	private String chat2String(Chat chat) {
		// Builds the outgoing frame. from_type is always "2", and mid carries the row id that
		// error frames refer back to.
		Map<String, String> params = new HashMap<String, String>();
		params.put("platform", "android");
		params.put("action", "send");
		params.put("qid", chat.qid + "");
		params.put("from_uid", chat.from_uid + "");
		params.put("to_uid", chat.to_uid + "");
		params.put("from_type", "2");
		params.put("to_type", chat.to_type + "");
		params.put("message", chat.message);
		params.put("pic", chat.pic);
		params.put("voice", chat.voice);
		params.put("voicelength", chat.voicelength + "");
		params.put("mid", chat.id + "");
		params.put("method", chat.method + "");
		return map2String(params);
	}

	/**
	 * Key order in the JSON follows HashMap iteration, so it is unspecified; returns null if any
	 * put fails.
	 */
	private String map2String(Map<String, String> params) {
		JSONObject json = new JSONObject();
		Set<String> keySet = params.keySet();
		try {
			for (String key : keySet) {
				json.put(key, params.get(key));
			}
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 注册消息回调
	 * 
	 * @param callback
	 */
	public void addChatMessageCallback(ChatMessageCallback callback) {
		callbacks.add(callback);
	}


	/**
	 * 移除消息回调
	 * 
	 * @param callback
	 */
	public void removeChatMessageCallback(ChatMessageCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Releases the sounds, cancels any pending reconnect, closes the socket and drops all
	 * callbacks.
	 */
	public void stop() {
		pool.release();
		handler.removeCallbacks(reconnectAction);
		close();
		callbacks.clear();
	}


	public static void setPlaySound(boolean isChecked) {
		isPlaySound = isChecked;
	}

	public static void setVibration(boolean isChecked) {
		isVibrate = isChecked;
	}

	/**
	 * Stores the value directly as the sound key index, without the one-based adjustment the
	 * constructor applies.
	 */
	public static void setRingId(int myRingId) {
		ringId = myRingId;
	}

}

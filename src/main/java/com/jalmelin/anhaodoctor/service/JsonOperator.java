package com.jalmelin.anhaodoctor.service;

import android.content.Context;
import android.text.TextUtils;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.dao.impl.ChatDbOperator;
import com.jalmelin.anhaodoctor.dao.impl.ConsultSnapshotDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.domain.ChatWrapper;
import com.jalmelin.anhaodoctor.domain.CounselWrapper;
import com.jalmelin.anhaodoctor.domain.News;
import com.jalmelin.anhaodoctor.domain.NewsWrapper;
import com.jalmelin.anhaodoctor.domain.RegisterWrapper;
import com.jalmelin.anhaodoctor.domain.System;
import com.jalmelin.anhaodoctor.domain.SystemWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地消息json文件操作类
 * <p>
 * Keeps the summary of the message tab in one JSON file per user,
 * files/notification_&lt;uid&gt;.json in the app's private storage:
 * 
 * <pre>
 * {
 *   "subscription": {"missCount": 1, "news": {"nid", "title", "dateline", "date"}},
 *   "chat":         {"missCount": 2, "chat": {the last peer chat, date in ms}},
 *   "system":       {"missCount": 3, "messages": [{"id", "message", "dateline", "date",
 *                                                  "type", "title", "url", "pic"}, ...]},
 *   "registration": {"missCount": 0, "chat": {...}}
 * }
 * </pre>
 * 
 * A missing "news" or "chat" is an empty entry. Consultations are not in the file: they are the
 * rows of consult_snapshot, which ChatConnector keeps. Every method is synchronized, because the
 * socket thread, the HTTP threads, async tasks and the UI thread all use the one instance.
 */
public class JsonOperator {

	private static JsonOperator instance;

	private static final String SUBSCRIPTION = "subscription";
	private static final String CHAT = "chat";
	private static final String SYSTEM = "system";
	private static final String REGISTRATION = "registration";
	private static final String MISS_COUNT = "missCount";

	private Context context;
	private ConsultSnapshotDbOperator consultSnapshotDbOperator;
	private ChatDbOperator chatDbOperator;

	private JsonOperator(Context context) {
		this.context = context;
		consultSnapshotDbOperator = new ConsultSnapshotDbOperator(context);
		chatDbOperator = new ChatDbOperator(context);
	}

	public static synchronized JsonOperator getInstance(Context context) {
		if (instance == null) {
			// The application context, so no activity is kept alive by the singleton.
			instance = new JsonOperator(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the four fixed entries (subscription, peer chat, system, registration), each with a
	 * non-null inner object, followed by one CounselWrapper per consultation, unsorted.
	 */
	public synchronized List<Object> getNotfications() throws JSONException,
			IOException {
		JSONObject root = read(currentUid());
		List<Object> list = new ArrayList<Object>();

		JSONObject subscription = getEntry(root, SUBSCRIPTION);
		NewsWrapper newsWrapper = new NewsWrapper();
		newsWrapper.missCount = subscription.optInt(MISS_COUNT);
		newsWrapper.news = new News();
		if (subscription.has("news")) {
			JSONObject news = subscription.getJSONObject("news");
			newsWrapper.news.nid = news.optInt("nid");
			newsWrapper.news.title = getString(news, "title");
			newsWrapper.news.dateline = getString(news, "dateline");
			newsWrapper.news.date = getString(news, "date");
		}
		list.add(newsWrapper);

		JSONObject chat = getEntry(root, CHAT);
		ChatWrapper chatWrapper = new ChatWrapper();
		chatWrapper.missCount = chat.optInt(MISS_COUNT);
		chatWrapper.chat = json2Chat(chat.optJSONObject("chat"));
		list.add(chatWrapper);

		JSONObject system = getEntry(root, SYSTEM);
		SystemWrapper systemWrapper = new SystemWrapper();
		systemWrapper.missCount = system.optInt(MISS_COUNT);
		List<System> systems = json2Systems(system.optJSONArray("messages"));
		systemWrapper.system = systems.isEmpty() ? new System() : systems.get(0);
		list.add(systemWrapper);

		JSONObject registration = getEntry(root, REGISTRATION);
		RegisterWrapper registerWrapper = new RegisterWrapper();
		registerWrapper.missCount = registration.optInt(MISS_COUNT);
		registerWrapper.chat = json2Chat(registration.optJSONObject("chat"));
		list.add(registerWrapper);

		list.addAll(consultSnapshotDbOperator.queryAllCounselWrapper());
		return list;
	}

	/**
	 * Records a peer chat (qid 0 or -2) as the last one of the chat entry, and a registration form
	 * (method 6) as the last one of the registration entry; one received from someone else adds an
	 * unread mark. Other consultation chats are already in consult_snapshot.
	 */
	public synchronized void updateJson(Chat chat, boolean received) {
		if (chat.method != 6 && chat.qid != 0 && chat.qid != -2) {
			return;
		}
		String key = chat.method == 6 ? REGISTRATION : CHAT;
		try {
			int uid = currentUid();
			JSONObject root = read(uid);
			JSONObject entry = getEntry(root, key);
			Chat last = new Chat();
			last.copyOf(chat);
			// The same summary text as the chat snapshots.
			if (TextUtils.isEmpty(chat.message)) {
				if (!TextUtils.isEmpty(chat.pic)) {
					last.message = context.getString(R.string.message_image);
				} else if (!TextUtils.isEmpty(chat.voice)) {
					last.message = context.getString(R.string.message_voice);
				}
			}
			entry.put("chat", chat2Json(last));
			if (received && chat.from_uid != uid) {
				entry.put(MISS_COUNT, entry.optInt(MISS_COUNT) + 1);
			}
			root.put(key, entry);
			write(uid, root);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes what MessagePoller fetched: {"system": [messages]} appends the new system messages
	 * and counts them as unread; {"subscription": news} makes it the subscription entry, unread
	 * when its nid is new.
	 */
	public synchronized void updateJson(JSONObject json) throws JSONException {
		try {
			int uid = currentUid();
			JSONObject root = read(uid);
			if (json.has(SYSTEM)) {
				JSONArray received = json.getJSONArray(SYSTEM);
				JSONObject entry = getEntry(root, SYSTEM);
				JSONArray messages = entry.optJSONArray("messages");
				if (messages == null) {
					messages = new JSONArray();
				}
				for (int i = 0; i < received.length(); i++) {
					messages.put(received.getJSONObject(i));
				}
				entry.put("messages", messages);
				entry.put(MISS_COUNT, entry.optInt(MISS_COUNT) + received.length());
				root.put(SYSTEM, entry);
			}
			if (json.has(SUBSCRIPTION)) {
				JSONObject news = json.getJSONObject(SUBSCRIPTION);
				JSONObject entry = getEntry(root, SUBSCRIPTION);
				JSONObject old = entry.optJSONObject("news");
				// The poller hands on the newest article every minute; only a new one is unread.
				if (old == null || old.optInt("nid") != news.optInt("nid")) {
					entry.put(MISS_COUNT, entry.optInt(MISS_COUNT) + 1);
				}
				entry.put("news", news);
				root.put(SUBSCRIPTION, entry);
			}
			write(uid, root);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the unread marks of one entry, named by its wrapper class. For a consultation (a
	 * CounselWrapper) qid names the consult_snapshot row.
	 */
	public synchronized void clearUnreadSign(String className, int qid) {
		if (CounselWrapper.class.getName().equals(className)) {
			consultSnapshotDbOperator.clearUnreadChatSignByQid(qid);
			return;
		}
		String key;
		if (NewsWrapper.class.getName().equals(className)) {
			key = SUBSCRIPTION;
		} else if (SystemWrapper.class.getName().equals(className)) {
			key = SYSTEM;
		} else if (RegisterWrapper.class.getName().equals(className)) {
			key = REGISTRATION;
		} else if (ChatWrapper.class.getName().equals(className)
				|| com.jalmelin.anhaodoctor.activity.model.ChatWrapper.class
						.getName().equals(className)) {
			key = CHAT;
		} else {
			return;
		}
		try {
			int uid = currentUid();
			JSONObject root = read(uid);
			JSONObject entry = getEntry(root, key);
			entry.put(MISS_COUNT, 0);
			root.put(key, entry);
			write(uid, root);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ChatActivity names the peer chat entry by its own ChatWrapper.
	 */
	public synchronized void clearUnreadSign(String className) {
		clearUnreadSign(className, 0);
	}

	/**
	 * Removes one consultation: its snapshot row and its stored chats.
	 */
	public synchronized void deleteCounsel(CounselWrapper counselWrapper) {
		consultSnapshotDbOperator.deleteCounselSnapshotByQid(counselWrapper.chat.qid);
		chatDbOperator.deleteOtherCounsel(counselWrapper.chat.qid);
	}

	/**
	 * Empties the peer chat entry, once the last peer conversation is deleted.
	 */
	public synchronized void deleteChat() {
		try {
			int uid = currentUid();
			JSONObject root = read(uid);
			root.remove(CHAT);
			write(uid, root);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored system messages of uid, newest (highest id) first; empty if there are
	 * none or the file cannot be read.
	 */
	public synchronized List<System> getSystemMessage(int uid) {
		try {
			JSONObject root = read(uid);
			return json2Systems(getEntry(root, SYSTEM).optJSONArray("messages"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ArrayList<System>();
	}

	private int currentUid() {
		return AnhaoApplication.getApp().getCurrentUser().uid;
	}

	private File getFile(int uid) {
		return new File(context.getFilesDir(), "notification_" + uid + ".json");
	}

	/**
	 * A user without a file yet has an empty store.
	 */
	private JSONObject read(int uid) throws IOException, JSONException {
		File file = getFile(uid);
		if (!file.exists()) {
			return new JSONObject();
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			String text = out.toString("UTF-8");
			return TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	private void write(int uid, JSONObject root) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(getFile(uid));
			out.write(root.toString().getBytes("UTF-8"));
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private JSONObject getEntry(JSONObject root, String key) {
		JSONObject entry = root.optJSONObject(key);
		return entry == null ? new JSONObject() : entry;
	}

	/**
	 * Null for a missing key or a JSON null, as the empty entries expect.
	 */
	private String getString(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	private List<System> json2Systems(JSONArray array) throws JSONException {
		List<System> systems = new ArrayList<System>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				System system = new System();
				system.id = json.optInt("id");
				system.message = getString(json, "message");
				system.dateline = getString(json, "dateline");
				system.date = getString(json, "date");
				system.type = json.optInt("type");
				system.title = getString(json, "title");
				system.url = getString(json, "url");
				system.pic = getString(json, "pic");
				systems.add(system);
			}
		}
		Collections.sort(systems, new Comparator<System>() {

			@Override
			public int compare(System s0, System s1) {
				return s1.id > s0.id ? 1 : (s1.id < s0.id ? -1 : 0);
			}
		});
		return systems;
	}

	private JSONObject chat2Json(Chat chat) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", chat.id);
		json.put("qid", chat.qid);
		json.put("from_uid", chat.from_uid);
		json.put("from_username", chat.from_username);
		json.put("from_type", chat.from_type);
		json.put("to_uid", chat.to_uid);
		json.put("to_username", chat.to_username);
		json.put("to_type", chat.to_type);
		json.put("message", chat.message);
		json.put("pic", chat.pic);
		json.put("voice", chat.voice);
		json.put("voicelength", chat.voicelength);
		json.put("method", chat.method);
		json.put("date", chat.date);
		json.put("owner", chat.onwer);
		return json;
	}

	/**
	 * A missing chat gives the empty entry: no message and date 0.
	 */
	private Chat json2Chat(JSONObject json) throws JSONException {
		Chat chat = new Chat();
		if (json == null) {
			chat.message = null;
			return chat;
		}
		chat.id = json.optLong("id");
		chat.qid = json.optInt("qid");
		chat.from_uid = json.optInt("from_uid");
		chat.from_username = getString(json, "from_username");
		chat.from_type = json.optInt("from_type");
		chat.to_uid = json.optInt("to_uid");
		chat.to_username = getString(json, "to_username");
		chat.to_type = json.optInt("to_type");
		chat.message = getString(json, "message");
		chat.pic = getString(json, "pic");
		chat.voice = getString(json, "voice");
		chat.voicelength = json.optInt("voicelength");
		chat.method = json.optInt("method");
		chat.date = json.optLong("date");
		chat.onwer = json.optInt("owner");
		return chat;
	}
}

/*
 * Stores chat messages in a local SQLite table named chat and reads them back, using the database
 * handle that AbstractDbOperator provides. Every method that touches the table gets the database
 * from getDatabase, runs one statement or one transaction, and calls closeDatabase in finally, so
 * no cursor or handle outlives a call. Rows map to and from Chat through the same sixteen columns,
 * and the row readers divide the stored date by ten. Several queries and deletes limit rows to the
 * current user through the owner column, which is read from AnhaoApplication at call time, so a
 * current user must be set. Errors are printed and turned into defaults: -1, 0, false, null, or an
 * empty or partial list.
 */
package com.jalmelin.anhaodoctor.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.dao.AbstractDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Chat;

import java.util.ArrayList;
import java.util.List;

public class ChatDbOperator extends AbstractDbOperator {

	public ChatDbOperator(Context context) {
		super(context);
	}

	/**
	 * Builds ContentValues from each persisted Chat field except id, and returns the row id from
	 * SQLiteDatabase.insert. That call yields -1 when SQLite rejects the row, and -1 is also
	 * returned when anything in the try throws. The method is synchronized on this operator, as is
	 * insertChats.
	 */
	public synchronized long insertChat(Chat chat) {
		long insertId = -1;
		try {
			SQLiteDatabase db = this.getDatabase();
			ContentValues values = new ContentValues();
			values.put("isfail", chat.isfail);
			values.put("qid", chat.qid);
			values.put("from_username", chat.from_username);
			values.put("from_uid", chat.from_uid);
			values.put("from_type", chat.from_type);
			values.put("to_uid", chat.to_uid);
			values.put("to_type", chat.to_type);
			values.put("message", chat.message);
			values.put("pic", chat.pic);
			values.put("voice", chat.voice);
			values.put("voicelength", chat.voicelength);
			// The date is stored as its decimal string, so 12345 becomes "12345". The row readers
			// parse it back with Long.parseLong and divide by ten, which turns that value into
			// 1234.
			values.put("date", chat.date + "");
			values.put("isread", chat.isread);
			values.put("owner", chat.onwer);
			values.put("method", chat.method);
			insertId = db.insert("chat", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		return insertId;
	}

	/**
	 * Inserts a whole list in one transaction and returns the new row ids in list order, or null
	 * when the batch was rolled back.
	 */
	public synchronized long[] insertChats(List<Chat> chatList) {
		SQLiteDatabase db = null;
		List<Long> resultList = new ArrayList<Long>();
		try {
			db = this.getDatabase();
			// One transaction covers every row, so the inserts either commit together or, after an
			// exception, are all undone.
			db.beginTransaction();
			for (Chat chat : chatList) {
				ContentValues values = new ContentValues();
				values.put("isfail", chat.isfail);
				values.put("qid", chat.qid);
				values.put("from_username", chat.from_username);
				values.put("from_uid", chat.from_uid);
				values.put("from_type", chat.from_type);
				values.put("to_uid", chat.to_uid);
				values.put("to_type", chat.to_type);
				values.put("message", chat.message);
				values.put("pic", chat.pic);
				values.put("voice", chat.voice);
				values.put("voicelength", chat.voicelength);
				values.put("date", chat.date + "");
				values.put("isread", chat.isread);
				values.put("owner", chat.onwer);
				values.put("method", chat.method);
				// A row that SQLite rejects without throwing gives -1 here; that -1 stays in the
				// result and the transaction still commits the other rows.
				long result = db.insert("chat", null, values);
				resultList.add(result);
			}
			// This runs only after the whole loop has finished. endTransaction in finally commits
			// only when this call was reached, and otherwise rolls back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// Returning null tells the caller the batch rolled back, which differs from the empty
			// array an empty chatList produces. A null chatList throws in the for loop and also
			// ends here.
			resultList = null;
		} finally {
			// db is still null when getDatabase threw, and in that case no transaction was begun
			// that would need ending.
			if (db != null) {
				db.endTransaction();
			}
			closeDatabase();
		}
		if (resultList == null) {
			return null;
		}
		// Copies the ids into a primitive array, so index i holds the row id for chatList element
		// i.
		long[] longResultArray = new long[resultList.size()];
		int index = 0;
		for (Long result : resultList) {
			longResultArray[index++] = result;
		}
		return longResultArray;
	}

	/**
	 * Deletes the rows whose id column matches. It returns how many were removed, which is 0 when
	 * none match or when an exception occurs.
	 */
	public int deleteChatById(long id) {
		int deletedCount = 0;
		try {
			SQLiteDatabase db = this.getDatabase();
			deletedCount = db.delete("chat", "id= ?", new String[] { id + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		return deletedCount;
	}

	/**
	 * Example: with user_uid 5 and doctor_uid 9, every row owned by 5 in which 9 is the sender or
	 * the receiver is removed. That covers from_uid 9 to to_uid 5 and from_uid 5 to to_uid 9. Rows
	 * owned by any other uid are kept.
	 */
	public int deleteOtherChat(int user_uid, int doctor_uid) {
		int resultDeleteCount = 0;
		try {
			SQLiteDatabase db = this.getDatabase();
			resultDeleteCount = db.delete("chat", "(from_uid= ? OR to_uid=?) AND owner=?", new String[] { doctor_uid + "", doctor_uid + "", user_uid + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		return resultDeleteCount;
	}

	/**
	 * Returns the delete count. It returns 0 on any exception, including a failure while looking
	 * up the current user.
	 */
	public int deleteOtherCounsel(int qid) {
		int resultDeleteCount = 0;
		try {
			SQLiteDatabase db = this.getDatabase();
			// Only the current owner's rows for this qid, like queryChatByQId.
			resultDeleteCount = db.delete("chat", "qid=? AND owner=?", new String[] { qid + "", AnhaoApplication.getApp().getCurrentUser().uid + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		return resultDeleteCount;
	}

	/**
	 * Passing no where clause removes every row of every owner. The delete count is discarded, and
	 * failures are only printed.
	 */
	public void deleteAll() {
		try {
			SQLiteDatabase db = this.getDatabase();
			db.delete("chat", null, null);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Looks up one row by id and returns null when nothing matches. If several rows matched, the
	 * loop would overwrite chat each time and keep the last one.
	 */
	public Chat queryChatById(int id) {	
		Chat chat = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getDatabase();
			cursor = db.query("chat", new String[] { "id", "isfail", "qid", "from_username", "from_uid", "from_type", "to_uid", "to_type", "message", "pic", "voice", "voicelength", "date", "isread", "owner", "method" }, "id = ?", new String[] { id + "" }, null, null, null);
			int idIndex = cursor.getColumnIndex("id");
			int isfailIndex = cursor.getColumnIndex("isfail");
			int qidIndex = cursor.getColumnIndex("qid");
			int from_usernameIndex = cursor.getColumnIndex("from_username");
			int from_uidIndex = cursor.getColumnIndex("from_uid");
			int from_typeIndex = cursor.getColumnIndex("from_type");
			int to_uidIndex = cursor.getColumnIndex("to_uid");
			int to_typeIndex = cursor.getColumnIndex("to_type");
			int messageIndex = cursor.getColumnIndex("message");
			int picIndex = cursor.getColumnIndex("pic");
			int voiceIndex = cursor.getColumnIndex("voice");
			int voicelengthIndex = cursor.getColumnIndex("voicelength");
			int dateIndex = cursor.getColumnIndex("date");
			int isreadIndex = cursor.getColumnIndex("isread");
			int onwerIndex = cursor.getColumnIndex("owner");
			int methodIndex = cursor.getColumnIndex("method");
			while (cursor.moveToNext()) {
				chat = new Chat();
				chat.id = cursor.getInt(idIndex);
				chat.isfail = cursor.getInt(isfailIndex);
				chat.qid = cursor.getInt(qidIndex);
				chat.from_username = cursor.getString(from_usernameIndex);
				chat.from_uid = cursor.getInt(from_uidIndex);
				chat.from_type = cursor.getInt(from_typeIndex);
				chat.to_uid = cursor.getInt(to_uidIndex);
				chat.to_type = cursor.getInt(to_typeIndex);
				chat.message = cursor.getString(messageIndex);
				chat.pic = cursor.getString(picIndex);
				chat.voice = cursor.getString(voiceIndex);
				chat.voicelength = cursor.getInt(voicelengthIndex);
				// A stored "12345" becomes 1234. A null or non-numeric date makes parseLong throw;
				// the catch then leaves chat holding only the fields set before this line.
				chat.date = Long.parseLong(cursor.getString(dateIndex)) / 10;
				chat.isread = cursor.getInt(isreadIndex);
				chat.onwer = cursor.getInt(onwerIndex);
				chat.method = cursor.getInt(methodIndex);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return chat;
	}

	/**
	 * Pages backwards through a one-to-one thread. pageindex is an exclusive upper bound on id,
	 * not a page number. Rows must be owned by the current user and have qid 0 or -2, and either
	 * the current user sent them to uid or uid sent them.
	 */
	public List<Chat> queryPageChatByUid(int uid, long pageindex, int pagesize) {
		List<Chat> resultList = new ArrayList<Chat>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getDatabase();
			int user_uid = AnhaoApplication.getApp().getCurrentUser().uid;
			String selection = "owner = ? AND (qid = 0 OR qid = -2) AND ((from_uid = ? and to_uid = ?) or from_uid = ?) AND id < ?";
			// The placeholders bind in the order they appear in selection: owner, from_uid,
			// to_uid, from_uid, then the id bound.
			String[] selectionArgs = new String[] { user_uid + "", user_uid + "", uid + "", uid + "", pageindex+"" };		
			cursor = db.query("chat", new String[] { "id", "isfail", "qid", "from_username", "from_uid", "from_type", "to_uid", "to_type", "message", "pic", "voice", "voicelength", "date", "isread", "owner", "method" }, selection, selectionArgs, null, null, "id DESC");
			int idIndex = cursor.getColumnIndex("id");
			int isfailIndex = cursor.getColumnIndex("isfail");
			int qidIndex = cursor.getColumnIndex("qid");
			int from_usernameIndex = cursor.getColumnIndex("from_username");
			int from_uidIndex = cursor.getColumnIndex("from_uid");
			int from_typeIndex = cursor.getColumnIndex("from_type");
			int to_uidIndex = cursor.getColumnIndex("to_uid");
			int to_typeIndex = cursor.getColumnIndex("to_type");
			int messageIndex = cursor.getColumnIndex("message");
			int picIndex = cursor.getColumnIndex("pic");
			int voiceIndex = cursor.getColumnIndex("voice");
			int voicelengthIndex = cursor.getColumnIndex("voicelength");
			int dateIndex = cursor.getColumnIndex("date");
			int isreadIndex = cursor.getColumnIndex("isread");
			int onwerIndex = cursor.getColumnIndex("owner");
			int methodIndex = cursor.getColumnIndex("method");
			int count = 0;
			// moveToNext runs before the count check, so a full page moves the cursor one row
			// further, and a pagesize of 0 or less returns an empty list. Example: with matching
			// ids 1 to 10, pageindex 8 and pagesize 3, the loop reads 7, 6 and 5 and returns [5,
			// 6, 7]. Passing 5 as pageindex then fetches the next older page.
			while (cursor.moveToNext() && count < pagesize) {
				Chat chat = new Chat();
				chat.id = cursor.getInt(idIndex);
				chat.isfail = cursor.getInt(isfailIndex);
				chat.qid = cursor.getInt(qidIndex);
				chat.from_username = cursor.getString(from_usernameIndex);
				chat.from_uid = cursor.getInt(from_uidIndex);
				chat.from_type = cursor.getInt(from_typeIndex);
				chat.to_uid = cursor.getInt(to_uidIndex);
				chat.to_type = cursor.getInt(to_typeIndex);
				chat.message = cursor.getString(messageIndex);
				chat.pic = cursor.getString(picIndex);
				chat.voice = cursor.getString(voiceIndex);
				chat.voicelength = cursor.getInt(voicelengthIndex);
				chat.date = Long.parseLong(cursor.getString(dateIndex)) / 10;
				chat.isread = cursor.getInt(isreadIndex);
				chat.onwer = cursor.getInt(onwerIndex);
				chat.method = cursor.getInt(methodIndex);
				// rows arrive newest first; prepend to keep the page in ascending order
				resultList.add(0, chat);
				count++;
			}
		} catch (Exception e) {
			// Rows mapped before an exception stay in the returned list, so a failure can yield a
			// short page instead of an empty one.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return resultList;
	}

	/**
	 * Uses the same selection as queryPageChatByUid but without the id bound or page limit. Rows
	 * are ordered by ascending id, so they are appended as read with no reversal.
	 */
	public List<Chat> queryChatByUid(int uid) {
		List<Chat> resultList = new ArrayList<Chat>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getDatabase();
			int user_uid = AnhaoApplication.getApp().getCurrentUser().uid;
			String selection = "owner = ? AND (qid = 0 OR qid = -2) AND ((from_uid = ? and to_uid = ?) or from_uid = ?)";
			String[] selectionArgs = new String[] { user_uid + "", user_uid + "", uid + "", uid + "" };		
			cursor = db.query("chat", new String[] { "id", "isfail", "qid", "from_username", "from_uid", "from_type", "to_uid", "to_type", "message", "pic", "voice", "voicelength", "date", "isread", "owner", "method" }, selection, selectionArgs, null, null, "id ASC");
			int idIndex = cursor.getColumnIndex("id");
			int isfailIndex = cursor.getColumnIndex("isfail");
			int qidIndex = cursor.getColumnIndex("qid");
			int from_usernameIndex = cursor.getColumnIndex("from_username");
			int from_uidIndex = cursor.getColumnIndex("from_uid");
			int from_typeIndex = cursor.getColumnIndex("from_type");
			int to_uidIndex = cursor.getColumnIndex("to_uid");
			int to_typeIndex = cursor.getColumnIndex("to_type");
			int messageIndex = cursor.getColumnIndex("message");
			int picIndex = cursor.getColumnIndex("pic");
			int voiceIndex = cursor.getColumnIndex("voice");
			int voicelengthIndex = cursor.getColumnIndex("voicelength");
			int dateIndex = cursor.getColumnIndex("date");
			int isreadIndex = cursor.getColumnIndex("isread");
			int onwerIndex = cursor.getColumnIndex("owner");
			int methodIndex = cursor.getColumnIndex("method");
			while (cursor.moveToNext()) {
				Chat chat = new Chat();
				chat.id = cursor.getInt(idIndex);
				chat.isfail = cursor.getInt(isfailIndex);
				chat.qid = cursor.getInt(qidIndex);
				chat.from_username = cursor.getString(from_usernameIndex);
				chat.from_uid = cursor.getInt(from_uidIndex);
				chat.from_type = cursor.getInt(from_typeIndex);
				chat.to_uid = cursor.getInt(to_uidIndex);
				chat.to_type = cursor.getInt(to_typeIndex);
				chat.message = cursor.getString(messageIndex);
				chat.pic = cursor.getString(picIndex);
				chat.voice = cursor.getString(voiceIndex);
				chat.voicelength = cursor.getInt(voicelengthIndex);
				chat.date = Long.parseLong(cursor.getString(dateIndex)) / 10;
				chat.isread = cursor.getInt(isreadIndex);
				chat.onwer = cursor.getInt(onwerIndex);
				chat.method = cursor.getInt(methodIndex);
				resultList.add(chat);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return resultList;
	}

	/**
	 * Pages through one qid with the same id-bound scheme as queryPageChatByUid. This query has no
	 * owner filter, so rows with that qid from any owner appear.
	 */
	public List<Chat> queryPageChatByQid(int qid, long pageindex, int pagesize) {
		List<Chat> resultList = new ArrayList<Chat>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getDatabase();
			String selection = "qid = ?  AND id < ?";
			String[] selectionArgs = new String[] { qid + "", pageindex + "" };		
			cursor = db.query("chat", new String[] { "id", "isfail", "qid", "from_username", "from_uid", "from_type", "to_uid", "to_type", "message", "pic", "voice", "voicelength", "date", "isread", "owner", "method" }, selection, selectionArgs, null, null, "id DESC");
			int idIndex = cursor.getColumnIndex("id");
			int isfailIndex = cursor.getColumnIndex("isfail");
			int qidIndex = cursor.getColumnIndex("qid");
			int from_usernameIndex = cursor.getColumnIndex("from_username");
			int from_uidIndex = cursor.getColumnIndex("from_uid");
			int from_typeIndex = cursor.getColumnIndex("from_type");
			int to_uidIndex = cursor.getColumnIndex("to_uid");
			int to_typeIndex = cursor.getColumnIndex("to_type");
			int messageIndex = cursor.getColumnIndex("message");
			int picIndex = cursor.getColumnIndex("pic");
			int voiceIndex = cursor.getColumnIndex("voice");
			int voicelengthIndex = cursor.getColumnIndex("voicelength");
			int dateIndex = cursor.getColumnIndex("date");
			int isreadIndex = cursor.getColumnIndex("isread");
			int onwerIndex = cursor.getColumnIndex("owner");
			int methodIndex = cursor.getColumnIndex("method");
			int count = 0;
			while (cursor.moveToNext() && count < pagesize) {
				Chat chat = new Chat();
				chat.id = cursor.getInt(idIndex);
				chat.isfail = cursor.getInt(isfailIndex);
				chat.qid = cursor.getInt(qidIndex);
				chat.from_username = cursor.getString(from_usernameIndex);
				chat.from_uid = cursor.getInt(from_uidIndex);
				chat.from_type = cursor.getInt(from_typeIndex);
				chat.to_uid = cursor.getInt(to_uidIndex);
				chat.to_type = cursor.getInt(to_typeIndex);
				chat.message = cursor.getString(messageIndex);
				chat.pic = cursor.getString(picIndex);
				chat.voice = cursor.getString(voiceIndex);
				chat.voicelength = cursor.getInt(voicelengthIndex);
				chat.date = Long.parseLong(cursor.getString(dateIndex)) / 10;
				chat.isread = cursor.getInt(isreadIndex);
				chat.onwer = cursor.getInt(onwerIndex);
				chat.method = cursor.getInt(methodIndex);
				// rows arrive newest first; prepend to keep the page in ascending order
				resultList.add(0, chat);
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return resultList;
	}

	/**
	 * Returns every row with this qid owned by the current user, in ascending id order. It is the
	 * read counterpart of the delete in deleteOtherCounsel.
	 */
	public List<Chat> queryChatByQId(int qid) {
		List<Chat> resultList = new ArrayList<Chat>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getDatabase();
			String selection = "qid = ? AND owner = ?";
			String[] selectionArgs = new String[] {qid+"", AnhaoApplication.getApp().getCurrentUser().uid+""};	
			cursor = db.query("chat", new String[] { "id", "isfail", "qid", "from_username", "from_uid", "from_type", "to_uid", "to_type", "message", "pic", "voice", "voicelength", "date", "isread", "owner", "method" }, selection, selectionArgs, null, null, "id ASC");
			int idIndex = cursor.getColumnIndex("id");
			int isfailIndex = cursor.getColumnIndex("isfail");
			int qidIndex = cursor.getColumnIndex("qid");
			int from_usernameIndex = cursor.getColumnIndex("from_username");
			int from_uidIndex = cursor.getColumnIndex("from_uid");
			int from_typeIndex = cursor.getColumnIndex("from_type");
			int to_uidIndex = cursor.getColumnIndex("to_uid");
			int to_typeIndex = cursor.getColumnIndex("to_type");
			int messageIndex = cursor.getColumnIndex("message");
			int picIndex = cursor.getColumnIndex("pic");
			int voiceIndex = cursor.getColumnIndex("voice");
			int voicelengthIndex = cursor.getColumnIndex("voicelength");
			int dateIndex = cursor.getColumnIndex("date");
			int isreadIndex = cursor.getColumnIndex("isread");
			int onwerIndex = cursor.getColumnIndex("owner");
			int methodIndex = cursor.getColumnIndex("method");
			while (cursor.moveToNext()) {
				Chat chat = new Chat();
				chat.id = cursor.getInt(idIndex);
				chat.isfail = cursor.getInt(isfailIndex);
				chat.qid = cursor.getInt(qidIndex);
				chat.from_username = cursor.getString(from_usernameIndex);
				chat.from_uid = cursor.getInt(from_uidIndex);
				chat.from_type = cursor.getInt(from_typeIndex);
				chat.to_uid = cursor.getInt(to_uidIndex);
				chat.to_type = cursor.getInt(to_typeIndex);
				chat.message = cursor.getString(messageIndex);
				chat.pic = cursor.getString(picIndex);
				chat.voice = cursor.getString(voiceIndex);
				chat.voicelength = cursor.getInt(voicelengthIndex);
				chat.date = Long.parseLong(cursor.getString(dateIndex)) / 10;
				chat.isread = cursor.getInt(isreadIndex);
				chat.onwer = cursor.getInt(onwerIndex);
				chat.method = cursor.getInt(methodIndex);
				resultList.add(chat);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return resultList;
	}
	
	public void getGroupList() {
	}

	/**
	 * Sets isfail to 1 on the row with this id and returns the number of rows changed, which is 0
	 * when the id is absent or on an exception. No method here sets isfail back.
	 */
	public int updateFailStatus(long id) {
		int resultNum = 0;
		try {
			SQLiteDatabase db = this.getDatabase();
			ContentValues cv = new ContentValues();
			cv.put("isfail", 1);
			String[] whereValues = new String[] { id + "" };
			resultNum = db.update("chat", cv, "id = ?", whereValues);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		return resultNum;
	}
	
	/**
	 * Returns the raw max(date) over rows addressed to the current user. Unlike the row readers,
	 * it does not divide by ten, and it does not filter by owner.
	 */
	public long getLastReceivedChat() {
		long date = 0;
		Cursor cursor = null;
		try {
			int user_uid = AnhaoApplication.getApp().getCurrentUser().uid;
			SQLiteDatabase db = this.getDatabase();
			String selection = "to_uid = ?";
			String[] selectionArgs = new String[] {user_uid+""};		
			cursor = db.query("chat", new String[] {"max(date)"}, selection, selectionArgs, null, null, null);
			// An aggregate query always returns one row. With no matching rows, its value is NULL,
			// so getString gives null and Long.parseLong throws NumberFormatException; the catch
			// then leaves date at 0.
			if(cursor != null && cursor.getCount()>0 && cursor.moveToFirst()) {
				date = Long.parseLong(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return date;
	}
	
	/**
	 * Returns true when the current user owns at least one row for this qid whose method column is
	 * 9. Only id is fetched, because only the existence of a row matters.
	 */
	public boolean queryChatHasTransfer(int qid) {
		boolean exist = false;
		Cursor cursor = null;
		try {
			int user_uid = AnhaoApplication.getApp().getCurrentUser().uid;
			SQLiteDatabase db = this.getDatabase();
			String selection = "owner = ? and qid = ? and method = ?";
			String[] selectionArgs = new String[] {user_uid+"", qid+"", "9"};		
			cursor = db.query("chat", new String[] {"id"}, selection, selectionArgs, null, null, null);
			if(cursor != null && cursor.getCount()>0 && cursor.moveToNext()) {
				exist = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return exist;
	}
	
	/**
	 * Runs the same existence test as queryChatHasTransfer, but matches on from_type 2 instead of
	 * the method column.
	 */
	public boolean queryDoctorHasReply(int qid) {
		boolean exist = false;
		Cursor cursor = null;
		try {
			int user_uid = AnhaoApplication.getApp().getCurrentUser().uid;
			SQLiteDatabase db = this.getDatabase();
			String selection = "owner = ? and qid = ? and from_type = ?";
			String[] selectionArgs = new String[] {user_uid+"", qid+"", "2"};		
			cursor = db.query("chat", new String[] {"id"}, selection, selectionArgs, null, null, null);
			if(cursor != null && cursor.getCount()>0 && cursor.moveToNext()) {
				exist = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return exist;
	}

}

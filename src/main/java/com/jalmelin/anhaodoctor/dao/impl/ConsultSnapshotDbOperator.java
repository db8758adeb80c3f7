/*
 * Keeps one snapshot of the latest chat per consultation (qid) in the "consult_snapshot" SQLite
 * table, together with a miss_count. Each method opens the database with getDatabase and calls
 * closeDatabase in a finally block, so a call does not leave the database open. Exceptions are
 * printed and become default results: -1, an empty list, null or 0. Dates are written as the chat
 * date times ten in a string and are read back by parsing and dividing by ten, so the writers and
 * readers must keep that scale in step. Reads, the qid delete and the miss_count reset filter by
 * the current user's uid, while insert and update take the owner from the chat's onwer field.
 */
package com.jalmelin.anhaodoctor.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.dao.AbstractDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.domain.CounselWrapper;

import java.util.ArrayList;
import java.util.List;

public class ConsultSnapshotDbOperator extends AbstractDbOperator {

	public ConsultSnapshotDbOperator(Context context) {
		super(context);
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; the
	 * initial -1 also covers an exception. The owner column comes from chat.onwer, not from the
	 * current user, and nothing here checks for an existing row with the same qid.
	 */
	public synchronized long insertChat(CounselWrapper counselWrapper) {
		long rowId = -1;
		try {
			SQLiteDatabase db = getDatabase();

			ContentValues values = new ContentValues();
			values.put("isfail", counselWrapper.chat.isfail);
			// When from_type is 2, to_username is stored in the from_username column instead.
			// updateCounselWrapper applies the same rule, so both writers store the same name for
			// a given chat.
			if (counselWrapper.chat.from_type == 2) {
				values.put("from_username", counselWrapper.chat.to_username);
			} else {
				values.put("from_username", counselWrapper.chat.from_username);
			}
			values.put("qid", counselWrapper.chat.qid);
			values.put("from_uid", counselWrapper.chat.from_uid);
			values.put("from_type", counselWrapper.chat.from_type);
			values.put("to_uid", counselWrapper.chat.to_uid);
			values.put("to_type", counselWrapper.chat.to_type);
			values.put("message", counselWrapper.chat.message);
			values.put("pic", counselWrapper.chat.pic);
			values.put("voice", counselWrapper.chat.voice);
			values.put("voicelength", counselWrapper.chat.voicelength);
			// For example, date 1500 is stored as the string "15000", and both query methods parse
			// it and divide by 10 to get 1500 back.
			values.put("date", "" + counselWrapper.chat.date * 10);
			values.put("owner", counselWrapper.chat.onwer);
			values.put("method", counselWrapper.chat.method);
			values.put("miss_count", counselWrapper.missCount);
			rowId = db.insert("consult_snapshot", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		return rowId;
	}

	/**
	 * Returns the current user's snapshots as CounselWrapper objects in a List<Object>. Order is
	 * whatever the query yields, because no ORDER BY is given. Rows read before an exception stay
	 * in the returned list, because the list is returned after the catch.
	 */
	public List<Object> queryAllCounselWrapper() {
		List<Object> list = new ArrayList<Object>();
		Cursor cursor = null;
		try {
			// If reading the current user throws, the catch returns the list while it is still
			// empty.
			int owner = AnhaoApplication.getApp().getCurrentUser().uid;

			SQLiteDatabase db = getDatabase();

			String[] columns = { "id", "isfail", "qid", "from_username",
					"from_uid", "from_type", "to_uid", "to_type", "message",
					"pic", "voice", "voicelength", "date", "owner", "method",
					"miss_count" };

			cursor = db.query("consult_snapshot", columns, "owner = ?",
					new String[] { owner + "" }, null, null, null);

			// Indexes are looked up once before the loop, so each row is read by position.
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
			int onwerIndex = cursor.getColumnIndex("owner");
			int methodIndex = cursor.getColumnIndex("method");
			int missCountFieldIndex = cursor.getColumnIndex("miss_count");
			while (cursor.moveToNext()) {
				CounselWrapper counselWrapper = new CounselWrapper();
				counselWrapper.chat = new Chat();
				counselWrapper.chat.id = cursor.getInt(idIndex);
				counselWrapper.chat.isfail = cursor.getInt(isfailIndex);
				counselWrapper.chat.qid = cursor.getInt(qidIndex);
				counselWrapper.chat.from_username = cursor
						.getString(from_usernameIndex);
				counselWrapper.chat.from_uid = cursor.getInt(from_uidIndex);
				counselWrapper.chat.from_type = cursor.getInt(from_typeIndex);
				counselWrapper.chat.to_uid = cursor.getInt(to_uidIndex);
				counselWrapper.chat.to_type = cursor.getInt(to_typeIndex);
				counselWrapper.chat.message = cursor.getString(messageIndex);
				counselWrapper.chat.pic = cursor.getString(picIndex);
				counselWrapper.chat.voice = cursor.getString(voiceIndex);
				counselWrapper.chat.voicelength = cursor
						.getInt(voicelengthIndex);
				// A null or non-numeric date string makes parseLong throw, which ends the loop at
				// that row.
				counselWrapper.chat.date = Long.parseLong(cursor
						.getString(dateIndex)) / 10;
				counselWrapper.chat.onwer = cursor.getInt(onwerIndex);
				counselWrapper.chat.method = cursor.getInt(methodIndex);
				counselWrapper.missCount = cursor.getInt(missCountFieldIndex);
				list.add(counselWrapper);
			}
			// Returning here still runs the finally block, so the cursor and database are closed
			// on this path too.
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return list;
	}

	/**
	 * Returns null when no row matches the qid for the current user, or when an exception occurs.
	 * If several rows match, each pass of the loop replaces counselWrapper, so the last row read
	 * is returned.
	 */
	public CounselWrapper queryCounselWrapperByQId(int qId) {
		CounselWrapper counselWrapper = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getDatabase();

			String[] columns = { "id", "isfail", "qid", "from_username",
					"from_uid", "from_type", "to_uid", "to_type", "message",
					"pic", "voice", "voicelength", "date", "owner", "method",
					"miss_count" };

			cursor = db.query("consult_snapshot", columns, "qid = ? AND owner = ?",
					new String[] { qId + "", AnhaoApplication.getApp().getCurrentUser().uid + "" }, null,
					null, null);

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
			int onwerIndex = cursor.getColumnIndex("owner");
			int methodIndex = cursor.getColumnIndex("method");
			int missCountFieldIndex = cursor.getColumnIndex("miss_count");
			while (cursor.moveToNext()) {
				counselWrapper = new CounselWrapper();
				counselWrapper.chat = new Chat();
				counselWrapper.chat.id = cursor.getInt(idIndex);
				counselWrapper.chat.isfail = cursor.getInt(isfailIndex);
				counselWrapper.chat.qid = cursor.getInt(qidIndex);
				counselWrapper.chat.from_username = cursor
						.getString(from_usernameIndex);
				counselWrapper.chat.from_uid = cursor.getInt(from_uidIndex);
				counselWrapper.chat.from_type = cursor.getInt(from_typeIndex);
				counselWrapper.chat.to_uid = cursor.getInt(to_uidIndex);
				counselWrapper.chat.to_type = cursor.getInt(to_typeIndex);
				counselWrapper.chat.message = cursor.getString(messageIndex);
				counselWrapper.chat.pic = cursor.getString(picIndex);
				counselWrapper.chat.voice = cursor.getString(voiceIndex);
				counselWrapper.chat.voicelength = cursor
						.getInt(voicelengthIndex);
				counselWrapper.chat.date = Long.parseLong(cursor
						.getString(dateIndex)) / 10;
				counselWrapper.chat.onwer = cursor.getInt(onwerIndex);
				counselWrapper.chat.method = cursor.getInt(methodIndex);
				counselWrapper.missCount = cursor.getInt(missCountFieldIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return counselWrapper;
	}

	/**
	 * Returns the number of rows changed, or 0 on an exception.
	 */
	public int updateCounselWrapper(CounselWrapper counselWrapper,
			int whereQId) {
		int affectednum = 0;
		try {
			SQLiteDatabase db = getDatabase();
			ContentValues values = new ContentValues();
			values.put("isfail", counselWrapper.chat.isfail);
			// The qid column is set from chat.qid, while the row is matched by whereQId. Different
			// values therefore move the row: whereQId 7 with chat.qid 9 turns row 7 into row 9.
			values.put("qid", counselWrapper.chat.qid);
			if (counselWrapper.chat.from_type == 2) {
				values.put("from_username", counselWrapper.chat.to_username);
			} else {
				values.put("from_username", counselWrapper.chat.from_username);
			}
			values.put("from_uid", counselWrapper.chat.from_uid);
			values.put("from_type", counselWrapper.chat.from_type);
			values.put("to_uid", counselWrapper.chat.to_uid);
			values.put("to_type", counselWrapper.chat.to_type);
			values.put("message", counselWrapper.chat.message);
			values.put("pic", counselWrapper.chat.pic);
			values.put("voice", counselWrapper.chat.voice);
			values.put("voicelength", counselWrapper.chat.voicelength);
			// This uses the same times-ten scaling as insertChat, so a wrapper read by a query
			// method and passed back here keeps its stored date value.
			values.put("date", "" + counselWrapper.chat.date * 10);
			values.put("owner", counselWrapper.chat.onwer);
			values.put("method", counselWrapper.chat.method);
			values.put("miss_count", counselWrapper.missCount);
			// The match is by qid and the snapshot's owner, so other owners' rows are left alone.
			String whereClause = "qid = ? AND owner = ?";
			String[] whereArgs = { whereQId + "", counselWrapper.chat.onwer + "" };

			affectednum = db.update("consult_snapshot", values, whereClause,
					whereArgs);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		return affectednum;
	}

	/**
	 * Returns how many snapshots the current user has left after the delete, not how many were
	 * deleted, and 0 on an exception. For example, an owner with 3 rows who deletes one gets 2.
	 */
	public int deleteCounselSnapshotByQid(int qid) {
		int size = 0;
		try {
			int owner = AnhaoApplication.getApp().getCurrentUser().uid;
			SQLiteDatabase db = getDatabase();
			// The delete filters by qid and the current owner, so other owners' rows are kept.
			db.delete("consult_snapshot", "qid=? AND owner=?",
					new String[] { qid + "", owner + "" });
			// count(*) gives a single row with a single column, so moveToFirst and getInt(0) read
			// the total.
			Cursor cursor = db.query("consult_snapshot", new String[] { "count(*)" }, "owner=?",
					new String[] { owner + "" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				size = cursor.getInt(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}

		return size;
	}

	/**
	 * Sets miss_count to 0 for the current owner's row with this qid.
	 */
	public void clearUnreadChatSignByQid(int qid) {
		try {
			SQLiteDatabase db = getDatabase();
			ContentValues values = new ContentValues();
			values.put("miss_count", 0);
			String whereClause = "qid = ? AND owner = ?";
			String[] whereArgs = { qid + "", AnhaoApplication.getApp().getCurrentUser().uid + "" };

			// The number of rows changed is not returned, so when no row matches, nothing changes
			// and the caller is not told.
			db.update("consult_snapshot", values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}
}

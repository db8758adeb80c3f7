/*
 * Stores and reads patient rows in the local "patient" table, scoped to the user that
 * AnhaoApplication reports as current, whose uid goes in the owner column. A row is identified by
 * owner together with the patient's uid and fid: isExist, updatePatient and deletePatient all
 * match on that triple, and insertPatients uses isExist to turn repeats into updates. Every method
 * is synchronized, gets its handle from getDatabase and calls closeDatabase in its finally block.
 * Failures are caught and printed, and the method then returns a default (0, false, null or the
 * list built so far) instead of throwing.
 */
package com.jalmelin.anhaodoctor.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.dao.AbstractDbOperator;
import com.jalmelin.anhaodoctor.domain.Patient;

import java.util.ArrayList;
import java.util.List;

public class PatientDbOperator extends AbstractDbOperator {

    /**
     * Assigned only by insert; the other methods work through a local handle of the same name.
     */
    private SQLiteDatabase db;

    public PatientDbOperator(Context context) {
        super(context);
    }

    /**
     * Writes one patient for the current user without checking for an existing owner/uid/fid row.
     * Returns SQLiteDatabase.insert's row id, which is -1 when SQLite rejects the row, or 0 when
     * an exception is thrown first.
     */
    public synchronized long insert(Patient patient) {
        long ret = 0;
        try {
            db = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("uid", patient.uid);
            cv.put("fid", patient.fid);
            cv.put("realname", patient.realname);
            cv.put("age", patient.age);
            cv.put("gender", patient.gender);
            cv.put("message", patient.message);
            cv.put("dateline", patient.dateline);
            cv.put("date", patient.date);
            cv.put("avatar", patient.avatar);
            cv.put("iscase", patient.iscase);
            // Owner comes from the current user, not from patient.owner, so the row belongs to
            // whoever is logged in at insert time.
            cv.put("owner", AnhaoApplication.getApp().getCurrentUser().uid);

            ret = db.insert("patient", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return ret;
    }

    /**
     * Upserts a batch in one transaction: elements already present are updated in place and only
     * new ones are inserted. The returned array therefore holds one row id per inserted patient,
     * in list order; for three patients of which one exists, it has two ids. Returns null if
     * anything throws, including a non-Patient element failing the cast.
     */
    public synchronized long[] insertPatients(List<Object> list) {
        List<Long> retList = null;
        SQLiteDatabase db = null;
        try {
            // Read once before the loop so every row inserted in the batch gets the same owner.
            int owner_uid = AnhaoApplication.getApp().getCurrentUser().uid;
            db = getDatabase();
            retList = new ArrayList<Long>();
            db.beginTransaction();
            for (Object o : list) {
                Patient patient = (Patient) o;
                if (isExist(patient)) {
                    updatePatient(patient);
                    continue;
                }

                ContentValues cv = new ContentValues();
                cv.put("uid", patient.uid);
                cv.put("fid", patient.fid);
                cv.put("realname", patient.realname);
                cv.put("age", patient.age);
                cv.put("gender", patient.gender);
                cv.put("message", patient.message);
                cv.put("dateline", patient.dateline);
                cv.put("date", patient.date);
                cv.put("avatar", patient.avatar);
                cv.put("iscase", patient.iscase);
                cv.put("owner", owner_uid);

                retList.add(db.insert("patient", null, cv));
            }
            // Without this mark, endTransaction in the finally block rolls the whole batch back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Null is the failure signal the caller gets instead of a partial array.
            retList = null;
            e.printStackTrace();
        } finally {
            // db is still null if the owner lookup or getDatabase threw, in which case no
            // transaction was begun.
            if (db != null) {
                db.endTransaction();
            }
            closeDatabase();
        }
        if (retList == null) {
            return null;
        }
        long[] rowIds = new long[retList.size()];
        int index = 0;
        for (Long l : retList) {
            rowIds[index++] = l.longValue();
        }
        return rowIds;
    }

    /**
     * True when the current user already has a row with this patient's uid and fid. A query error
     * also yields false, which sends insertPatients down the insert path.
     */
    private synchronized boolean isExist(Patient patient) {
        Cursor cursor = null;
        try {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;
            SQLiteDatabase db = getDatabase();
            cursor = db.query("patient", new String[] { "id", "uid", "fid",
                            "realname", "age", "gender", "message", "dateline", "date", "avatar", "iscase", "owner" },
                    "owner = ? AND uid = ? AND fid = ? ",
                    new String[] { owner + "", patient.uid + "", patient.fid + "" },
                    null, null, null);

            // Only whether a first row exists matters; the selected columns are never read.
            if (cursor.moveToNext()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null)
                cursor.close();
            closeDatabase();
        }
        return false;
    }

    /**
     * True when the current user owns at least one patient row; false when none exist or the query
     * fails.
     */
    public synchronized boolean ifHasData() {
        Cursor cursor = null;
        try {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;
            SQLiteDatabase db = getDatabase();
            cursor = db.query("patient", new String[] { "id", "uid", "fid",
                            "realname", "age", "gender", "message", "dateline", "date", "avatar", "iscase", "owner" },
                    "owner = ?", new String[] { owner+"" }, null, null, null);

            if (cursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null)
                cursor.close();
            closeDatabase();
        }
        return false;
    }

    /**
     * Builds one Patient per row owned by the current user. The list is never null: it is empty
     * when there are no rows or the query fails, and it holds the rows read so far if a read fails
     * midway.
     */
    public synchronized List<Object> queryAllPatient() {
        List<Object> ret = new ArrayList<Object>();
        Patient patient;
        Cursor cursor = null;
        try {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;
            SQLiteDatabase db = getDatabase();
            cursor = db.query("patient", new String[] { "id", "uid", "fid",
                            "realname", "age", "gender", "message", "dateline", "date", "avatar", "iscase", "owner" },
                    "owner = ?", new String[] { owner + "" }, null, null, null);

            // Column indexes are resolved once before the loop rather than for each row.
            int idIndex = cursor.getColumnIndex("id");
            int uidIndex = cursor.getColumnIndex("uid");
            int fidIndex = cursor.getColumnIndex("fid");
            int realnameIndex = cursor.getColumnIndex("realname");
            int ageIndex = cursor.getColumnIndex("age");
            int genderIndex = cursor.getColumnIndex("gender");
            int messageIndex = cursor.getColumnIndex("message");
            int datelineIndex = cursor.getColumnIndex("dateline");
            int dateIndex = cursor.getColumnIndex("date");
            int avatarIndex = cursor.getColumnIndex("avatar");
            int iscaseIndex = cursor.getColumnIndex("iscase");
            int ownerIndex = cursor.getColumnIndex("owner");

            while (cursor.moveToNext()) {
                patient = new Patient();
                patient.uid = cursor.getInt(uidIndex);
                patient.fid = cursor.getInt(fidIndex);
                patient.realname = cursor.getString(realnameIndex);
                patient.age = cursor.getInt(ageIndex);
                patient.gender = cursor.getInt(genderIndex);
                patient.message = cursor.getString(messageIndex);
                patient.dateline = cursor.getString(datelineIndex);
                patient.date = cursor.getString(dateIndex);
                patient.avatar = cursor.getString(avatarIndex);
                patient.iscase = cursor.getInt(iscaseIndex);
                patient.id = cursor.getInt(idIndex);
                patient.owner = cursor.getInt(ownerIndex);
                ret.add(patient);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return ret;
    }

    /**
     * Overwrites every column of the row matching owner, uid and fid and returns the number of
     * rows changed, which is 0 when no such row exists or an exception occurs.
     */
    public synchronized int updatePatient(Patient patient) {
        int ret = 0;
        try {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;
            SQLiteDatabase db = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("uid", patient.uid);
            cv.put("fid", patient.fid);
            cv.put("realname", patient.realname);
            cv.put("age", patient.age);
            cv.put("gender", patient.gender);
            cv.put("message", patient.message);
            cv.put("dateline", patient.dateline);
            cv.put("date", patient.date);
            cv.put("avatar", patient.avatar);
            cv.put("iscase", patient.iscase);
            // Same value as owner above, so the written owner agrees with the match condition.
            cv.put("owner", AnhaoApplication.getApp().getCurrentUser().uid);

            ret = db.update("patient", cv, "owner = ? AND uid = ? AND fid = ? ",
                    new String[]{owner + "", patient.uid + "", patient.fid + ""});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return ret;
    }


    /**
     * Deletes the current user's row for this patient, then returns the count of consult_snapshot
     * rows owned by the same user rather than a patient count. Returns 0 on failure.
     */
    public synchronized int deletePatient(Patient patient) {
        int remainCount = 0;
        try {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;
            SQLiteDatabase db = getDatabase();
            db.delete("patient", "owner = ? AND uid = ? AND fid = ? ",
                    new String[]{owner + "", patient.uid + "", patient.fid + ""});
            // count(*) yields a single row, read from column 0.
            Cursor cursor = db.query("consult_snapshot", new String[]{"count(*)"}, "owner=?", new String[]{owner + ""}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                remainCount = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return remainCount;
    }
}

/*
 * Keeps a per-user read flag for items identified by nid in the local "subscription" table. Owner
 * is set to the current user's uid on insert and is part of every lookup and delete. Each
 * synchronized method opens the database into the shared db field and closes it in finally,
 * swallowing exceptions and returning a default.
 */
package com.jalmelin.anhaodoctor.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.dao.AbstractDbOperator;
import com.jalmelin.anhaodoctor.domain.Subscription;

public class SubscriptionDbOperator extends AbstractDbOperator {

    private SQLiteDatabase db;

    public SubscriptionDbOperator(Context context) {
        super(context);
    }

    /**
     * Returns the new row id, -1 if SQLite rejects the insert, or 0 if an exception is thrown
     * first. An existing row for the same nid is not checked.
     */
    public synchronized long insert(Subscription subscription) {
        long ret = 0;
        try {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;

            db = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("nid", subscription.nid);
            cv.put("isread", subscription.isread);
            cv.put("owner", owner);
            ret = db.insert("subscription", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return ret;
    }
    
    /**
     * Copies isread from the matching row into the given object and returns that same object. With
     * no match or on failure, isread is left as passed in; with several matches, the last row read
     * wins.
     */
    public synchronized Subscription queryIsRead(Subscription subscription){
        Cursor cursor = null;
        try {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;
            db = getDatabase();
            cursor = db.query("subscription", new String[] { "id", "nid",
                            "isread" }, "nid = ? and owner = ? ",
                    new String[] { subscription.nid + "", owner+""}, 
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                int isreadIdx = cursor.getColumnIndex("isread");
                while (cursor.moveToNext()) {
                    subscription.isread = cursor.getInt(isreadIdx);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return subscription;
    }

    /**
     * Returns the number of rows removed for this nid and owner, which is 0 when none match or on
     * failure.
     */
    public synchronized int delete(long nid) {
        int ret = 0;
        try {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;
            db = getDatabase();
            ret = db.delete("subscription", "nid = ? and owner = ?",
                    new String[] { nid + "", owner+""});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return ret;
    }
}

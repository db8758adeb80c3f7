/*
 * Stores the current user's contacts in the "contact" SQLite table, writing the current user's uid
 * as the owner of each row. Reads and the uid delete are limited to that owner. Each method
 * assigns the shared db field from getDatabase and calls closeDatabase in a finally block;
 * exceptions are printed and give default results. Both query methods return null rather than an
 * empty list when the owner has no rows, while deleteAllContacts clears the table for every owner.
 */
package com.jalmelin.anhaodoctor.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.dao.AbstractDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Contact;
import com.jalmelin.anhaodoctor.dao.model.ContactSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ContactDbOperator extends AbstractDbOperator {

    /**
     * Every method reassigns this from getDatabase before use, so its value from an earlier call
     * is never read.
     */
    private SQLiteDatabase db;

    public ContactDbOperator(Context context) {
        super(context);
    }

    /**
     * 
     * 添加一条联系人记录
     * 
     * @param contact
     * @return 记录id
     */
    public synchronized long insert(Contact contact) {
        // An exception returns 0, while a failed SQLiteDatabase.insert returns -1, so callers can
        // see either value for a failed insert.
        long id = 0;
        try {
            db = getDatabase();

            // The owner is the current user's uid, not a field of the contact, and contact.id is
            // not written.
            int uid = AnhaoApplication.getApp().getCurrentUser().uid;

            ContentValues values = new ContentValues();
            values.put("uid", contact.uid);
            values.put("username", contact.username);
            values.put("departmentname", contact.departmentname);
            values.put("departmentid", contact.departmentid);
            values.put("hoslevel", contact.hoslevel);
            values.put("doclevel", contact.doclevel);
            values.put("mobile", contact.mobile);
            values.put("avatar", contact.avatar);
            values.put("owner", uid);

            id = (db.insert("contact", null, values));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return id;
    }

    /**
     * 
     * 添加contact集合记录
     * 
     * @param contacts
     */
    public synchronized void insert(List<Contact> contacts) {
        // Each insert opens and closes the database on its own, without a shared transaction, so a
        // failure partway leaves earlier contacts stored. The returned ids are discarded. A null
        // list throws here, outside any try block.
        for (Contact contact : contacts) {
            insert(contact);
        }
    }

    public List<Contact> queryAllContact() {
        List<Contact> contacts = null;

        Cursor cursor = null;
        try {
            db = getDatabase();

            int uid = AnhaoApplication.getApp().getCurrentUser().uid;

            String[] columns = new String[] { "id", "uid", "username",
                    "departmentname", "departmentid", "hoslevel", "doclevel",
                    "mobile", "avatar" };
            String selection = "owner=?";
            String[] selectionArgs = new String[] { uid + "" };
            cursor = db.query("contact", columns, selection, selectionArgs,
                    null, null, null);

            // The list is created only when rows exist, so no matches or an early exception return
            // null and callers must check for it.
            if (cursor != null && cursor.getCount() > 0) {
                contacts = new ArrayList<Contact>();

                int id_ = cursor.getColumnIndex("id");
                int uid_ = cursor.getColumnIndex("uid");
                int username_ = cursor.getColumnIndex("username");
                int departmentname_ = cursor.getColumnIndex("departmentname");
                int departmentid_ = cursor.getColumnIndex("departmentid");
                int hoslevel_ = cursor.getColumnIndex("hoslevel");
                int doclevel_ = cursor.getColumnIndex("doclevel");
                int mobile_ = cursor.getColumnIndex("mobile");
                int avatar_ = cursor.getColumnIndex("avatar");
                while (cursor.moveToNext()) {
                    Contact contact = new Contact();
                    contact.id = cursor.getInt(id_);
                    contact.uid = cursor.getInt(uid_);
                    contact.username = cursor.getString(username_);
                    contact.departmentname = cursor.getString(departmentname_);
                    contact.departmentid = cursor.getInt(departmentid_);
                    contact.hoslevel = cursor.getString(hoslevel_);
                    contact.doclevel = cursor.getString(doclevel_);
                    contact.mobile = cursor.getString(mobile_);
                    contact.avatar = cursor.getString(avatar_);
                    contacts.add(contact);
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

        return contacts;
    }

    /**
     * Uses the same owner filter and null-on-empty rule as queryAllContact, but reads only id,
     * username and mobile.
     */
    public List<ContactSnapshot> queryContactSnapshot() {
        List<ContactSnapshot> contacts = null;

        Cursor cursor = null;
        try {
            db = getDatabase();

            int uid = AnhaoApplication.getApp().getCurrentUser().uid;

            String[] columns = new String[] { "id", "username", "mobile" };
            String selection = "owner=?";
            String[] selectionArgs = new String[] { uid + "" };
            cursor = db.query("contact", columns, selection, selectionArgs,
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                contacts = new ArrayList<ContactSnapshot>();

                int id_ = cursor.getColumnIndex("id");
                int username_ = cursor.getColumnIndex("username");
                int mobile_ = cursor.getColumnIndex("mobile");
                while (cursor.moveToNext()) {
                    ContactSnapshot contact = new ContactSnapshot();
                    contact.id = cursor.getInt(id_);
                    contact.username = cursor.getString(username_);
                    contact.mobile = cursor.getString(mobile_);
                    contacts.add(contact);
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

        return contacts;
    }

    /**
     * Returns the number of rows deleted, or 0 on an exception. Only the current owner's row for
     * that uid is removed, and the long uid is passed as a string argument.
     */
    public synchronized int deleteByUid(long uid) {
        int row = 0;
        try {
            db = getDatabase();
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;
            row = db.delete("contact", "owner=? AND uid=?", new String[] {
                    owner + "", uid + "" });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return row;
    }

    public int deleteAllContacts() {
        int row = 0;
        try {
            db = getDatabase();
            // A null where clause has no owner filter, so every owner's contacts are deleted.
            row = db.delete("contact", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return row;
    }
}

/*
 * Reads and writes the chat_snapshot table, one row per partner uid, scoped by owner to the
 * logged-in user's uid from AnhaoApplication. Each method opens the database through the base
 * class and prints any exception. It also calls closeDatabase in finally, so failures show up only
 * as an empty list, null, -1 or 0, or as nothing for the void methods. The date column holds the
 * decimal text of a long and is parsed back on reads. insertChat adds rows, while updateChat and
 * clearUnreadChatSignByUid modify one found by uid.
 */
package com.jalmelin.anhaodoctor.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.dao.AbstractDbOperator;
import com.jalmelin.anhaodoctor.dao.model.ChatSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ChatSnapshotDbOperator extends AbstractDbOperator
{

    public ChatSnapshotDbOperator(Context context)
    {
        super(context);
    }

    /**
     * Returns the current user's snapshots, most recently inserted first by id. If a row fails
     * mid-loop, such as a non-numeric date, the rows read before it are returned; a failure before
     * the query yields an empty list.
     */
    public List<ChatSnapshot> queryAllChats()
    {

        List<ChatSnapshot> list = new ArrayList<ChatSnapshot>();

        Cursor cursor = null;

        try
        {
            int uid = AnhaoApplication.getApp().getCurrentUser().uid;

            SQLiteDatabase database = getDatabase();

            cursor = database.query("chat_snapshot", new String[]
            { "id", "username", "uid", "message", "date", "miss_count", "isfail", "owner" }, "owner = ?", new String[]
            { uid + "" }, null, null, "id DESC");

            int idIndex = cursor.getColumnIndex("id");
            int usernameIndex = cursor.getColumnIndex("username");
            int uidIndex = cursor.getColumnIndex("uid");
            int messageIndex = cursor.getColumnIndex("message");
            int dateIndex = cursor.getColumnIndex("date");
            int missCountIndex = cursor.getColumnIndex("miss_count");
            int isfailIndex = cursor.getColumnIndex("isfail");
            int ownerIndex = cursor.getColumnIndex("owner");

            ChatSnapshot chat;

            while (cursor.moveToNext())
            {
                chat = new ChatSnapshot();

                chat.id = cursor.getInt(idIndex);
                chat.username = cursor.getString(usernameIndex);
                chat.uid = cursor.getInt(uidIndex);
                chat.message = cursor.getString(messageIndex);
                // Text back to long, e.g. "1400000000000" becomes 1400000000000L; non-numeric text
                // throws NumberFormatException and ends the loop.
                chat.date = Long.parseLong(cursor.getString(dateIndex));
                chat.missCount = cursor.getInt(missCountIndex);
                chat.isfail = cursor.getInt(isfailIndex);
                chat.owner = cursor.getInt(ownerIndex);

                list.add(chat);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            closeDatabase();
        }

        return list;
    }

    /**
     * Returns the current user's snapshot for the partner uid passed as from_uid, or null when
     * none exists or any step throws. Because uid is UNIQUE, at most one row matches, so the date
     * ordering chooses among zero or one rows; date is text and would sort lexically.
     */
    public ChatSnapshot queryChatBySendId(int from_uid)
    {
        ChatSnapshot chat = null;
        Cursor cursor = null;

        try
        {
            int uid = AnhaoApplication.getApp().getCurrentUser().uid;

            SQLiteDatabase database = getDatabase();

            cursor = database.query("chat_snapshot", new String[]
            { "id", "username", "uid", "message", "date", "miss_count", "isfail", "owner" }, "owner = ? AND uid = ?",
                    new String[]
                    { uid + "", from_uid + "" }, null, null, "date DESC");

            int idIndex = cursor.getColumnIndex("id");
            int usernameIndex = cursor.getColumnIndex("username");
            int uidIndex = cursor.getColumnIndex("uid");
            int messageIndex = cursor.getColumnIndex("message");
            int dateIndex = cursor.getColumnIndex("date");
            int missCountIndex = cursor.getColumnIndex("miss_count");
            int isfailIndex = cursor.getColumnIndex("isfail");
            int ownerIndex = cursor.getColumnIndex("owner");

            if (cursor.moveToFirst())
            {
                chat = new ChatSnapshot();

                chat.id = cursor.getInt(idIndex);
                chat.username = cursor.getString(usernameIndex);
                chat.uid = cursor.getInt(uidIndex);
                chat.message = cursor.getString(messageIndex);
                chat.date = Long.parseLong(cursor.getString(dateIndex));
                chat.missCount = cursor.getInt(missCountIndex);
                chat.isfail = cursor.getInt(isfailIndex);
                chat.owner = cursor.getInt(ownerIndex);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            closeDatabase();
        }
        return chat;
    }

    /**
     * 添加一条会话记录
     * 
     * @param chat
     * @return 新记录的 id，失败时为 -1
     */
    public synchronized long insertChat(ChatSnapshot chat)
    {
        long id = -1;
        try
        {
            SQLiteDatabase database = getDatabase();
            ContentValues values = new ContentValues();
            values.put("username", chat.username);
            values.put("uid", chat.uid);
            values.put("message", chat.message);
            // e.g. 1400000000000L is written as "1400000000000".
            values.put("date", chat.date + "");
            values.put("miss_count", chat.missCount);
            values.put("isfail", chat.isfail);
            values.put("owner", chat.owner);

            id = database.insert("chat_snapshot", null, values);
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        finally
        {
            closeDatabase();
        }

        return id;
    }

    /**
     * 按 uid 更新会话记录
     * 
     * @param chat
     */
    public void updateChat(ChatSnapshot chat)
    {
        try
        {
            SQLiteDatabase database = getDatabase();
            ContentValues values = new ContentValues();
            values.put("username", chat.username);
            values.put("uid", chat.uid);
            values.put("message", chat.message);
            values.put("date", chat.date + "");
            values.put("miss_count", chat.missCount);
            values.put("isfail", chat.isfail);
            values.put("owner", chat.owner);

            database.update("chat_snapshot", values, "uid = ?", new String[]
            { chat.uid + "" });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeDatabase();
        }
    }

    /**
     * Deletes the current user's snapshot for uid, then returns how many snapshots that user still
     * has, not how many were removed: with three rows, deleting one returns 2. Any exception
     * yields 0, which is also the result when nothing remains.
     */
    public int deleteChatSnapshotByUid(int uid)
    {
        int result = 0;

        try
        {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;

            SQLiteDatabase database = getDatabase();

            database.delete("chat_snapshot", "uid=? and owner=?", new String[]
            { uid + "", owner + "" });

            // count(*) returns exactly one row, so moveToFirst succeeds and column 0 holds the
            // total.
            Cursor cursor = database.query("chat_snapshot", new String[]
            { "count(*)" }, "owner=?", new String[]
            { owner + "" }, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    result = cursor.getInt(0);
                }
                cursor.close();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeDatabase();
        }

        return result;
    }

    /**
     * Filters on owner as well as uid, unlike updateChat; the other columns keep their values and
     * nothing is returned.
     */
    public void clearUnreadChatSignByUid(int uid)
    {
        try
        {
            int owner = AnhaoApplication.getApp().getCurrentUser().uid;

            SQLiteDatabase database = getDatabase();

            // 更新某条会话的未读记录数量为0，
            ContentValues values = new ContentValues();
            values.put("miss_count", 0); // 设置为未读消息个数为0
            database.update("chat_snapshot", values, "owner= ? AND uid = ?", new String[]
            { owner + "", uid + "" });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeDatabase();
        }
    }

}

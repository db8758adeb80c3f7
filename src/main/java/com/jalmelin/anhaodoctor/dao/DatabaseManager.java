package com.jalmelin.anhaodoctor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one DatabaseOpenHelper among all operators. Every openDatabase counts one user, every
 * closeDatabase releases one, and the database is closed only when no user is left, so operators
 * on the UI, socket and background threads never close it under each other.
 */
public class DatabaseManager
{
    private static DatabaseManager instance;

    private DatabaseOpenHelper helper;
    private SQLiteDatabase database;
    private int openCounter = 0;
    // The opens of each thread, so a close that its own thread never opened releases nothing.
    private final ThreadLocal<int[]> threadOpens = new ThreadLocal<int[]>()
    {
        @Override
        protected int[] initialValue()
        {
            return new int[1];
        }
    };

    private DatabaseManager(Context context)
    {
        // The application context, so no activity is kept alive by the singleton.
        helper = new DatabaseOpenHelper(context.getApplicationContext());
    }

    public static synchronized DatabaseManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase()
    {
        openCounter++;
        threadOpens.get()[0]++;
        if (openCounter == 1)
        {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase()
    {
        // An operator that fails before getDatabase still closes in its finally block. That close
        // is ignored, so it can't release another thread's open.
        if (threadOpens.get()[0] > 0)
        {
            threadOpens.get()[0]--;
            openCounter--;
            if (openCounter == 0)
            {
                database.close();
                database = null;
            }
        }
    }

}

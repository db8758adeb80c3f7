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
        if (openCounter == 1)
        {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase()
    {
        // An operator that fails before getDatabase still closes in its finally block, so the
        // count never drops below zero.
        if (openCounter > 0)
        {
            openCounter--;
            if (openCounter == 0)
            {
                database.close();
                database = null;
            }
        }
    }

}

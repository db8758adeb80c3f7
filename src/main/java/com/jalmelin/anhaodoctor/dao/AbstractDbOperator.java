/*
 * Base for table operators: holds the DatabaseManager for a context; subclasses pair each
 * getDatabase call with closeDatabase in a finally block.
 */
package com.jalmelin.anhaodoctor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractDbOperator
{
    private DatabaseManager databaseManager;

    public AbstractDbOperator(Context context)
    {
        databaseManager = DatabaseManager.getInstance(context);
    }

    public SQLiteDatabase getDatabase()
    {
        return databaseManager.openDatabase();
    }

    public void closeDatabase()
    {
        databaseManager.closeDatabase();
    }

}

/*
 * Creates the SQLite schema for the database named anhao at version 1. onCreate builds six tables
 * inside one transaction so they are committed together, and onUpgrade does nothing. The six
 * tables carry an owner column; the chat_snapshot operator fills it with the current user's uid so
 * its rows stay per user.
 */
package com.jalmelin.anhaodoctor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper
{
    private static final String name = "anhao";
    /**
     * Raising this number makes SQLiteOpenHelper call the empty onUpgrade on existing installs, so
     * table changes written only in onCreate would not reach them.
     */
    private static final int version = 1;

    public DatabaseOpenHelper(Context context)
    {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.beginTransaction();
		// mobile is UNIQUE across the whole table, not per owner.
		String sqlContact = "CREATE TABLE IF NOT EXISTS contact(id  INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER NOT NULL,username VARCHAR(20),departmentname VARCHAR(50),departmentid INTEGER,hoslevel VARCHAR(20),doclevel VARCHAR(20),mobile CHAR(11) UNIQUE,avatar TEXT,owner INTEGER NOT NULL);";
		db.execSQL(sqlContact);
        String sqlChat = "CREATE TABLE IF NOT EXISTS chat(id INTEGER PRIMARY KEY AUTOINCREMENT,isfail INTEGER NOT NULL,qid INTEGER NOT NULL,from_username VARCHAR(20) NOT NULL,from_uid INTEGER NOT NULL,from_type INTEGER NOT NULL,to_uid INTEGER NOT NULL,to_type INTEGER NOT NULL,message TEXT,pic TEXT,voice TEXT,voicelength INTEGER NOT NULL,isread INTEGER NOT NULL,owner INTEGER NOT NULL,method INTEGER NOT NULL,date VARCHAR(64) NOT NULL);";
        db.execSQL(sqlChat);
        // uid is UNIQUE without owner, so the table holds at most one snapshot per uid across all
        // owners; date is text that ChatSnapshotDbOperator writes and parses as a decimal long.
        String sqlSnapshot = "CREATE TABLE IF NOT EXISTS chat_snapshot(id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR(20) NOT NULL,uid INTEGER NOT NULL UNIQUE,message TEXT,date VARCHAR(64) NOT NULL,miss_count INTEGER NOT NULL,isfail INTEGER NOT NULL,owner INTEGER NOT NULL);";
        db.execSQL(sqlSnapshot);

        String sqlConsult = "CREATE TABLE IF NOT EXISTS consult_snapshot(id INTEGER PRIMARY KEY AUTOINCREMENT,isfail INTEGER NOT NULL,qid INTEGER NOT NULL,from_username VARCHAR(20),from_uid INTEGER NOT NULL,from_type INTEGER NOT NULL,to_uid INTEGER NOT NULL,to_type INTEGER NOT NULL,message TEXT,pic TEXT,voice TEXT,voicelength INTEGER NOT NULL,miss_count INTEGER NOT NULL,owner INTEGER NOT NULL,method INTEGER NOT NULL,date VARCHAR(64) NOT NULL);";
        db.execSQL(sqlConsult);

       String sql_subscription = "CREATE TABLE IF NOT EXISTS subscription(id  INTEGER PRIMARY KEY AUTOINCREMENT,nid INTEGER NOT NULL,owner INTEGER NOT NULL,isread INTEGER NOT NULL);";
        db.execSQL(sql_subscription);

        String sql_patient = "CREATE TABLE IF NOT EXISTS patient(id  INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER NOT NULL,fid INTEGER NOT NULL,realname VARCHAR(10),age INTEGER NOT NULL,gender INTEGER NOT NULL,message TEXT,dateline VARCHAR(20),date VARCHAR(20),avatar VARCHAR(120),owner INTEGER NOT NULL,iscase INTEGER NOT NULL);";
        db.execSQL(sql_patient);

		db.setTransactionSuccessful();
		db.endTransaction();
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

}

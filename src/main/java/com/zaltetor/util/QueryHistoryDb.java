/*
 * Stores and reads search history in one SQLite table, through a SQLiteOpenHelper held once per
 * application context. saveEntry writes a CardInfo's queryType into type and its query into
 * holder. findLatestByType and listRecent read them back newest first by _id and rebuild CardInfo
 * objects through toCardInfo. Every read closes its cursor in finally.
 */
package com.zaltetor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltetor.model.CardInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Search history in SQLite: each entry is a type (CardInfo queryType, e.g. "book") and its text
 * (CardInfo query, "from:to:date"), newest last in the table.
 */
public class QueryHistoryDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "query_history.db";
    private static final String TABLE = "history";
    /** How many entries listRecent returns at most. */
    private static final int RECENT_LIMIT = 10;

    private static QueryHistoryDb instance;

    private final Context appContext;

    private QueryHistoryDb(Context appContext) {
        super(appContext, DB_NAME, null, 1);
        this.appContext = appContext;
    }

    /**
     * One helper per application context (a new application, as in each test, gets a new one).
     */
    public static synchronized QueryHistoryDb getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity: when a different application context comes in, a new helper
        // replaces the old one for all later callers.
        if (instance == null || instance.appContext != appContext) {
            instance = new QueryHistoryDb(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id growing with each insert, so ordering by _id DESC puts the
        // newest first.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " type TEXT NOT NULL, holder TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The newest entry of the type, or null when there is none.
     */
    public CardInfo findLatestByType(String type) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "type", "holder" },
                "type = ?", new String[] { type }, null, null, "_id DESC", "1");
        try {
            return cursor.moveToFirst() ? toCardInfo(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The last entries of every type, newest first.
     */
    public List<CardInfo> listRecent() {
        List<CardInfo> entries = new ArrayList<CardInfo>();
        // Mixes all types: with fifteen saved entries, only the ten with the highest _id come
        // back, newest first.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "type", "holder" },
                null, null, null, null, "_id DESC", String.valueOf(RECENT_LIMIT));
        try {
            while (cursor.moveToNext()) {
                entries.add(toCardInfo(cursor));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    public void saveEntry(CardInfo entry) {
        ContentValues values = new ContentValues();
        values.put("type", entry.getQueryType());
        values.put("holder", entry.getQuery());
        // Each save adds a row, so the same search saved twice appears twice. Both columns are NOT
        // NULL, so a null type or query makes the insert fail; SQLiteDatabase.insert reports that
        // by returning -1, not by throwing.
        getWritableDatabase().insert(TABLE, null, values);
    }

    private static CardInfo toCardInfo(Cursor cursor) {
        CardInfo entry = new CardInfo();
        // Indexes 0 and 1 follow the projection order type, holder that both queries use.
        entry.setQueryType(cursor.getString(0));
        entry.setQuery(cursor.getString(1));
        return entry;
    }
}

/*
 * Keeps the saved events in an SQLite database until EventLogDispatcher has sent them. Events
 * saved before initialize are dropped.
 */
package com.facebook.biddingkit.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

class EventLogDatabaseAdapter extends SQLiteOpenHelper {

  private static final String TAG = "EventLogDatabaseAdapter";
  private static final String DATABASE_NAME = "biddingkit_events.db";
  private static final int DATABASE_VERSION = 1;
  private static final String TABLE = "events";
  private static final String COLUMN_ID = "id";
  private static final String COLUMN_EVENT = "event";

  /**
   * Set once by initialize and read without the lock; volatile makes the instance visible to the
   * threads that insert, read and delete.
   */
  private static volatile EventLogDatabaseAdapter sInstance;

  private EventLogDatabaseAdapter(Context context) {
    // Keeps only the application context, so the helper does not hold on to an Activity passed in.
    super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Synchronized so two first calls cannot build two helpers; later calls keep the first instance
   * and ignore their context.
   */
  static synchronized void initialize(Context context) {
    if (sInstance == null) {
      sInstance = new EventLogDatabaseAdapter(context);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // AUTOINCREMENT keeps ids rising and never reuses a deleted one. deleteEventsUpTo relies on
    // this to spare events saved after a batch was read.
    db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + COLUMN_EVENT + " TEXT NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // A version change drops the stored events instead of converting them.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    onCreate(db);
  }

  static void insert(String event) {
    EventLogDatabaseAdapter adapter = sInstance;
    if (adapter == null) {
      BkLog.d(TAG, "Event log is not initialized, dropping event");
      return;
    }
    ContentValues values = new ContentValues();
    values.put(COLUMN_EVENT, event);
    adapter.getWritableDatabase().insert(TABLE, null, values);
  }

  /**
   * @return the oldest events, at most limit of them, by id.
   */
  static Map<Long, String> readEvents(int limit) {
    Map<Long, String> events = new LinkedHashMap<>();
    EventLogDatabaseAdapter adapter = sInstance;
    if (adapter == null) {
      return events;
    }
    // Ordered by id ascending, with limit as the SQL LIMIT, so a limit of 50 gives the 50 lowest
    // ids, oldest first. The LinkedHashMap keeps that order for the caller.
    try (Cursor cursor = adapter.getReadableDatabase().query(TABLE,
        new String[] {COLUMN_ID, COLUMN_EVENT}, null, null, null, null, COLUMN_ID,
        String.valueOf(limit))) {
      while (cursor.moveToNext()) {
        events.put(cursor.getLong(0), cursor.getString(1));
      }
    }
    return events;
  }

  /**
   * Deletes every event up to and including lastId.
   */
  static void deleteEventsUpTo(long lastId) {
    // For example, if a batch read ids 7 to 12 while event 13 was being saved, deleting up to 12
    // leaves 13 for the next batch.
    EventLogDatabaseAdapter adapter = sInstance;
    if (adapter != null) {
      adapter.getWritableDatabase().delete(TABLE, COLUMN_ID + " <= ?",
          new String[] {String.valueOf(lastId)});
    }
  }
}

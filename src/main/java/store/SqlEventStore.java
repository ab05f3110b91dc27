/*
 * Stores each event as a row holding its target URL and the time it was queued; reads go by URL
 * and deletes go by id or age. As a SectionGuard it runs a section in one SQLite transaction on
 * the same database, so the store calls inside that section commit or roll back together. A SQLite
 * error inside a section leaves as GuardException.
 */
package store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import sync.GuardException;
import sync.SectionGuard;

import transport.UploadTarget;

/**
 * The event queue in one SQLite table; a guarded section runs as one transaction.
 */
public class SqlEventStore extends SQLiteOpenHelper implements EventStore, SectionGuard {
    /**
     * 7 × 24 × 3,600,000 = 604,800,000 ms.
     */
    public static final long MAX_AGE_MS = 7 * 24 * 3600_000L;

    public SqlEventStore(Context context) {
        super(context, "events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, so ordering by id gives queue order.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, "
                + "payload TEXT NOT NULL, queued_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void persist(UploadTarget target, String event) {
        getWritableDatabase().execSQL("INSERT INTO events (url, payload, queued_at) VALUES (?, ?, ?)",
                new Object[]{target.url, event, System.currentTimeMillis()});
    }

    @Override
    public Map<Long, String> loadBatch(UploadTarget target) {
        // The LinkedHashMap keeps the query's id order; a target with no rows gives an empty map.
        Map<Long, String> batch = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, payload FROM events WHERE url = ? ORDER BY id", new String[]{target.url})) {
            while (cursor.moveToNext()) {
                batch.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        return batch;
    }

    @Override
    public void recordSuccess(Collection<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        // One delete per id, with no transaction of its own; an id that is not in the table
        // deletes nothing.
        for (Long id : ids) {
            db.delete("events", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    @Override
    public int cleanUp() {
        long oldest = System.currentTimeMillis() - MAX_AGE_MS;
        // The comparison is strict, so an event queued exactly MAX_AGE_MS ago stays. The return
        // value is the number of rows deleted.
        return getWritableDatabase().delete("events", "queued_at < ?", new String[]{String.valueOf(oldest)});
    }

    @Override
    public <T> T runCriticalSection(CriticalSection<T> section) throws GuardException {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // If execute throws, setTransactionSuccessful is skipped and endTransaction rolls
                // back every change the section made.
                T result = section.execute();
                db.setTransactionSuccessful();
                return result;
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            // Only SQLiteException is wrapped, including one raised inside the section, such as a
            // query on a missing table. Other runtime exceptions pass through unchanged after the
            // rollback.
            throw new GuardException(e);
        }
    }
}

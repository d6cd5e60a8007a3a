package com.zalletro.sensitivusgauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The schema check at start: types and string defaults, as SQLite reports them, in the check and in a rebuild. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaUpdaterTest {
    @Test
    public void typesAndStringDefaultsMatchTheirSchemaAndSurviveARebuild() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Notes (_id INTEGER PRIMARY KEY, kind string DEFAULT 'plain', extra string DEFAULT 'x', size int)");
        db.execSQL("INSERT INTO Notes (size) VALUES (3)");
        DatabaseSchemaUpdater updater = new DatabaseSchemaUpdater();
        updater.setDatabase(db);
        updater.setSchema(new String[] {"Notes;_id-INTEGER-n-K-,kind-string-n-v-plain,extra-string-n-v-x,size-int-n-v-"});
        updater.migrateColumns();
        assertTrue(updater.getChanges().isEmpty());

        // The schema changes a type and no longer names extra: the rebuilt table keeps extra's default.
        updater.setSchema(new String[] {"Notes;_id-INTEGER-n-K-,kind-string-n-v-plain,size-INT8-n-v-"});
        updater.migrateColumns();
        db.execSQL("INSERT INTO Notes (size) VALUES (4)");
        try (Cursor rows = db.rawQuery("SELECT kind, extra FROM Notes ORDER BY size", null)) {
            while (rows.moveToNext()) {
                assertEquals("plain", rows.getString(0));
                assertEquals("x", rows.getString(1));
            }
            assertEquals(2, rows.getCount());
        }
    }
}

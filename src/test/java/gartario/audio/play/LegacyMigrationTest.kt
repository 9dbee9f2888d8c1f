/*
 * Exercises LegacyMigration against a hand-built SQLite file under the old database name. FileInfo
 * holds position and completion; PlayConfig holds speed, key, custom flags and two loop ranges per
 * path. runOnce reads the database into the store, and applyLegacy then matches records to items
 * by path and returns how many it applied. Both tests also show that a second runOnce reads
 * nothing, even when the first read failed.
 */
package gartario.audio.play

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The old "AudioReplay" database is read once into the store. */
@RunWith(AndroidJUnit4::class)
class LegacyMigrationTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val db = app.getDatabasePath("AudioReplay")

    // App.onCreate has run the migration on an empty device; these tests start as before it.
    @Before fun forgetTheFirstRun() {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * The path fills several fields and forms the key media:<path>, so the legacy records, keyed
     * by path, can match these items.
     */
    private fun item(path: String) = AudioItem("media:$path", "content://x", path, path, "", "", 60_000, 0, path)

    private fun writeLegacy() {
        db.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(db, null).use {
            it.execSQL("CREATE TABLE FileInfo (_path TEXT, seek INTEGER, isComplete INTEGER)")
            it.execSQL("CREATE TABLE PlayConfig (_path TEXT, speed INTEGER, key INTEGER, customspeed INTEGER, customkey INTEGER, start1 INTEGER, end1 INTEGER, start2 INTEGER, end2 INTEGER)")
            // a.mp3 is in both tables, b.mp3 only in FileInfo and c.mp3 only in PlayConfig, so
            // merging the tables yields three records.
            it.execSQL("INSERT INTO FileInfo VALUES ('/m/a.mp3', 12000, 0), ('/m/b.mp3', 5000, 1)")
            // For a.mp3, speed 75 becomes 0.75f. Key 2 with customkey 0 is not kept, and only the
            // first range, 1000 to 4000, survives as a loop. c.mp3 has a NULL key and speed 200.
            it.execSQL("INSERT INTO PlayConfig VALUES ('/m/a.mp3', 75, 2, 1, 0, 1000, 4000, 3000, 0), ('/m/c.mp3', 200, NULL, 1, 1, NULL, NULL, NULL, NULL)")
        }
    }

    @Test
    fun readsMergedRecordsOnce() {
        writeLegacy()
        val store = StateStore(app)
        LegacyMigration.runOnce(app, store)
        assertEquals(3, store.applyLegacy(listOf(item("/m/a.mp3"), item("/m/b.mp3"), item("/m/c.mp3"))))
        assertEquals(ItemState(positionMs = 12000, speed = 0.75f, loops = listOf(Loop(1000, 4000))), store.get("media:/m/a.mp3"))
        // b.mp3 was complete, so its seek of 5000 gives way to position 0 with played set.
        assertEquals(ItemState(positionMs = 0, played = true), store.get("media:/m/b.mp3"))
        assertEquals(ItemState(speed = 2.0f), store.get("media:/m/c.mp3"))

        // Removing a's state and running again shows the database is not re-read: with nothing
        // loaded, applyLegacy applies 0.
        val again = StateStore(app).apply { remove("media:/m/a.mp3") }
        LegacyMigration.runOnce(app, again)
        assertEquals(0, again.applyLegacy(listOf(item("/m/a.mp3"))))
    }

    @Test
    fun aCorruptDatabaseStillEndsTheMigration() {
        db.parentFile!!.mkdirs()
        // A file that is not SQLite makes the first read fail. The valid database written
        // afterwards must still be ignored, which the 0 below shows.
        db.writeText("not a database")
        LegacyMigration.runOnce(app, StateStore(app))
        db.delete()
        writeLegacy()
        val store = StateStore(app)
        LegacyMigration.runOnce(app, store)
        assertEquals(0, store.applyLegacy(listOf(item("/m/a.mp3"))))
    }
}

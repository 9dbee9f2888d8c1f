/*
 * Copies playback state from an older SQLite database into the given StateStore once, guarded by a
 * flag in the "settings" preferences. runOnce checks the flag, calls read only when the database
 * file exists, and passes a non-empty result to setLegacy. read builds a map keyed by path:
 * PlayConfig rows are read first, then FileInfo rows are merged onto them.
 */
package gartario.audio.play

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * One-time migration of the legacy SQLite database `AudioReplay` into the
 * state store. Reads the `FileInfo` (seek position, completion flag) and
 * `PlayConfig` (speed, key, custom flags, start1..5/end1..5 ranges) tables.
 */
object LegacyMigration {

    /**
     * Changing this key makes every install run the migration again.
     */
    private const val DONE_KEY = "legacyMigrationDone_v2"

    fun runOnce(context: Context, store: StateStore) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        if (prefs.getBoolean(DONE_KEY, false)) return

        runCatching {
            val dbFile = context.getDatabasePath("AudioReplay")
            if (dbFile.exists()) {
                val migrated = read(dbFile.path)
                if (migrated.isNotEmpty()) store.setLegacy(migrated)
            }
        } // a missing/corrupt legacy db must never break startup

        // This runs after runCatching, so an exception from opening or reading still marks the
        // migration done and it is never retried.
        prefs.edit().putBoolean(DONE_KEY, true).apply()
    }

    /** Read the legacy DB at [path]; PlayConfig settings are merged into the
     *  FileInfo row with the same path. */
    fun read(path: String): Map<String, StateStore.LegacyJson> {
        val result = mutableMapOf<String, StateStore.LegacyJson>()
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val configs = mutableMapOf<String, StateStore.LegacyJson>()
            if (tableExists(db, "PlayConfig")) {
                val cols = columns(db, "PlayConfig")
                db.rawQuery("SELECT * FROM PlayConfig", null).use { c ->
                    while (c.moveToNext()) {
                        // getColumnIndexOrThrow throws if the _path column is missing, which ends
                        // the whole read; inside runOnce, nothing is stored in that case.
                        val p = c.getString(c.getColumnIndexOrThrow("_path")) ?: continue
                        val ranges = mutableListOf<List<Long>>()
                        for (i in 1..5) {
                            // A range is kept only when both ends are non-NULL and the end is
                            // positive. For example, start2=3000 with end2=0 is dropped, and the
                            // later slots shift down in the list.
                            val s = readInt(cols, c, "start$i") ?: continue
                            val e = readInt(cols, c, "end$i") ?: continue
                            if (e > 0) ranges.add(listOf(s.toLong(), e.toLong()))
                        }
                        configs[p] = StateStore.LegacyJson(
                            0L,
                            false,
                            readInt(cols, c, "speed"),
                            readInt(cols, c, "key"),
                            (readInt(cols, c, "customspeed") ?: 1) != 0,
                            (readInt(cols, c, "customkey") ?: 1) != 0,
                            ranges,
                        )
                    }
                }
            }
            if (tableExists(db, "FileInfo")) {
                db.rawQuery("SELECT _path, seek, isComplete FROM FileInfo", null).use { c ->
                    while (c.moveToNext()) {
                        val p = c.getString(0) ?: continue
                        val seek = if (c.isNull(1)) 0L else c.getLong(1)
                        val complete = !c.isNull(2) && c.getInt(2) != 0
                        // The matched config is removed here so that the final putAll adds only
                        // configs that have no FileInfo row.
                        val base = configs.remove(p) ?: StateStore.LegacyJson(0L, false)
                        // The positional copy replaces only the first two fields, seek and
                        // completion, and keeps the speed, key, flags and ranges from PlayConfig.
                        result[p] = base.copy(seek, complete)
                    }
                }
            }
            result.putAll(configs) // PlayConfig rows without a FileInfo row
        }
        return result
    }

    /**
     * Returns null when the table schema lacks the column or the value is NULL, so older schemas
     * read as unset rather than failing.
     */
    private fun readInt(cols: Set<String>, c: android.database.Cursor, name: String): Int? {
        if (name !in cols) return null
        val idx = c.getColumnIndex(name)
        return if (idx < 0 || c.isNull(idx)) null else c.getInt(idx)
    }

    private fun tableExists(db: SQLiteDatabase, name: String): Boolean =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(name))
            .use { it.moveToFirst() }

    /**
     * Column 1 of SQLite's table_info result is the column name.
     */
    private fun columns(db: SQLiteDatabase, table: String): Set<String> =
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
}

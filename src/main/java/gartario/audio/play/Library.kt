/*
 * Keeps two observable audio lists: files copied into app-private storage, and audio rows from the
 * device MediaStore. import copies content URIs into importDir, then rescans that folder. Each
 * rescan reuses cached metadata for files whose name and modification time are unchanged.
 * deleteImported removes the file and its store entry, and drops the item from the list without a
 * rescan. refreshDevice rebuilds the device list from a single query and hands it to
 * store.applyLegacy before publishing it.
 */
package gartario.audio.play

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** Lists device (MediaStore) and imported (internal-storage) audio with cached metadata. */
class Library(private val context: Context, private val store: StateStore) {

    /**
     * mkdirs runs once, when the Library is constructed, so import can write into this folder
     * straight away.
     */
    val importDir: File = File(context.filesDir, "ImportedAudio").apply { mkdirs() }

    private val _imported = MutableStateFlow<List<AudioItem>>(emptyList())
    val imported: StateFlow<List<AudioItem>> = _imported

    private val _device = MutableStateFlow<List<AudioItem>>(emptyList())
    val device: StateFlow<List<AudioItem>> = _device

    // Cache keyed by "name:lastModified" → parsed metadata.
    private val metaCache = LinkedHashMap<String, AudioItem>()

    suspend fun refreshImported() = withContext(Dispatchers.IO) {
        val files = importDir.listFiles()?.filter { it.isFile } ?: emptyList()
        _imported.value = files.map { f ->
            val k = "${f.name}:${f.lastModified()}"
            // A file that is rewritten gets a new lastModified and so a new key, which makes it be
            // parsed again; an unchanged file reuses its earlier AudioItem.
            metaCache.getOrPut(k) { readFile(f) }
        }
    }

    private fun readFile(f: File): AudioItem {
        var title = ""; var artist = ""; var album = ""; var duration = 0L
        // Any failure while reading metadata leaves the blanks and zero duration in place, so an
        // unreadable file is still listed, titled by its file name.
        runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(f.absolutePath)
                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: ""
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
                album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: ""
                // A missing or non-numeric duration becomes 0.
                duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally {
                mmr.release()
            }
        }
        // deleteImported strips the "file:" prefix from this key to find the file on disk again.
        return AudioItem(
            key = "file:${f.name}",
            uri = Uri.fromFile(f).toString(),
            fileName = f.name,
            title = title.ifBlank { FileNames.stripExtension(f.name) },
            artist = artist, album = album, durationMs = duration,
            addedAt = f.lastModified(),
        )
    }

    suspend fun import(uris: List<Uri>): Int = withContext(Dispatchers.IO) {
        var count = 0
        for (uri in uris) {
            runCatching {
                // Only the last path segment is kept, so "a/b/song.mp3" becomes "song.mp3"; a
                // blank name, ".", ".." or a missing name falls back to "audio".
                val name = displayName(uri)
                    ?.substringAfterLast('/')
                    ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
                    ?: "audio"
                // FileNames.unique is given a check for whether a candidate name already exists in
                // importDir.
                val dest = File(importDir, FileNames.unique(name) { File(importDir, it).exists() })
                val input = context.contentResolver.openInputStream(uri) ?: error("no stream")
                input.use {
                    runCatching { FileOutputStream(dest).use { out -> input.copyTo(out) } }
                        .onFailure { dest.delete() }.getOrThrow()
                }
                // The count rises only after a full copy; a failing URI leaves no partial file, is
                // skipped, and the loop goes on with the rest.
                count++
            }
        }
        // Rescans so the imported list picks up the new files.
        refreshImported()
        count
    }

    fun deleteImported(item: AudioItem) {
        val fname = item.key.removePrefix("file:")
        File(importDir, fname).delete()
        store.remove(item.key)
        _imported.value = _imported.value.filterNot { it.key == item.key }
    }

    /**
     * Returns the first row's name, or null when the query returns no cursor or no rows.
     */
    private fun displayName(uri: Uri): String? {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { return if (it.moveToFirst()) it.getString(0) else null }
        return null
    }

    suspend fun refreshDevice() = withContext(Dispatchers.IO) {
        val out = mutableListOf<AudioItem>()
        val cols = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATA,
        )
        // If the query throws, whatever rows were collected before the error are still published.
        runCatching {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                "${MediaStore.Audio.Media.DURATION} > 0", null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val display = c.getString(1) ?: ""
                    // MediaStore's unknown-artist placeholder is shown as a blank artist.
                    val artist = (c.getString(3) ?: "").takeIf { it != MediaStore.UNKNOWN_STRING } ?: ""
                    // DATE_ADDED is in seconds, so it is multiplied by 1000 to match
                    // File.lastModified milliseconds; for example, 5 becomes 5000.
                    out += AudioItem(
                        key = "media:$id",
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(),
                        fileName = display,
                        title = (c.getString(2) ?: "").ifBlank { FileNames.stripExtension(display) },
                        artist = artist,
                        album = c.getString(4) ?: "",
                        durationMs = c.getLong(5),
                        addedAt = c.getLong(6) * 1000,
                        path = c.getString(7),
                    )
                }
            }
        }
        // Runs on the complete list before it is published to device.
        store.applyLegacy(out)
        _device.value = out
    }
}

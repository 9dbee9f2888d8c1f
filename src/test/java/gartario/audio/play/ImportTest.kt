/*
 * Drives the import flow through the document picker. A fake provider serves files from the cache
 * folder, and pick() answers the ACTION_OPEN_DOCUMENT request with a clip holding the given uris.
 * The tests then wait for the toast that reports the result. One test imports two documents with
 * the same display name and checks that they get distinct file names and that the list returns to
 * tab 0. The other checks that an unreadable document leaves the import folder empty. AppHost.stop
 * runs after each test because this class has no shared test base.
 */
package gartario.audio.play

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Picked documents are copied into files/ImportedAudio and listed on tab 0. */
// Without a compose rule: the rule's unconfined effect dispatcher would resume the import after its
// IO work on the IO thread, where no toast can be shown. Here, as on a device, it is the main thread.
@RunWith(AndroidJUnit4::class)
class ImportTest {
    /**
     * A getter rather than a stored value, so each access reads AppHost.app anew.
     */
    private val app get() = AppHost.app

    @After fun stopApp() = AppHost.stop()

    /** Serves content://docs/<folder>/<name> from the cache folder; a missing file can't be read. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // uri.path is /a/talk.wav, which File resolves under cacheDir as a/talk.wav. These are
            // exactly the paths the tests write their files to.
            val file = File(context!!.cacheDir, uri.path!!)
            // Throwing FileNotFoundException is how a provider reports a document it cannot open;
            // anUnreadableFileImportsNothing relies on it.
            if (!file.exists()) throw FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri): String = "audio/wav"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun pick(scenario: ActivityScenario<MainActivity>, vararg uris: Uri) {
        AppHost.tap(scenario, "音声を取り込む")
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            // newRawUri carries the first uri and addItem appends the rest, so the result holds
            // one clip item per uri, in order. uris must not be empty.
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            // Hands the result straight to the activity, standing in for the picker that
            // Robolectric does not run.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
    }

    @Test
    fun importsPickedFilesUnderUniqueNames() {
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        AppHost.wav(File(app.cacheDir, "a"), "talk.wav", 1)
        AppHost.wav(File(app.cacheDir, "b"), "talk.wav", 1)
        // Starts on tab 1 so that the assertion below shows the import switched back to tab 0.
        app.settings.update { it.copy(tab = 1) }
        val scenario = AppHost.launch()
        // Both documents report talk.wav. The second copy collides with the first and gets " (2)"
        // inserted before the extension.
        pick(scenario, Uri.parse("content://docs/a/talk.wav"), Uri.parse("content://docs/b/talk.wav"))
        AppHost.until("the toast") { ShadowToast.getTextOfLatestToast() == "2件取り込みました" }
        assertEquals(setOf("talk.wav", "talk (2).wav"), app.library.importDir.list()!!.toSet())
        assertEquals(0, app.settings.values.value.tab)
        AppHost.until("both rows") { AppHost.texts(scenario).containsAll(listOf("talk", "talk (2)")) }
    }

    @Test
    fun anUnreadableFileImportsNothing() {
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        val scenario = AppHost.launch()
        pick(scenario, Uri.parse("content://docs/gone/lost.wav"))
        AppHost.until("the toast") { ShadowToast.getTextOfLatestToast() == "取り込めませんでした" }
        // Counts files rather than rows, so any copy left in the folder would fail this check.
        assertEquals(0, app.library.importDir.list()!!.size)
    }
}

/*
 * Checks the device-audio tab from start to finish. A fake MediaStore provider, registered under
 * the "media" authority, answers the query. The test then walks through the permission request and
 * grants it by hand, and waits until the library's device list holds both rows. It also checks
 * that a legacy record keyed by file path, set before launch, ends up as item state under the
 * row's id-based key.
 */
package gartario.audio.play

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The device tab asks for the permission, lists MediaStore audio and applies legacy records. */
class DeviceTabTest : AppTest() {

    /** Answers the audio query with two rows, in the order of the projection Library asks for. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * p!! throws if the caller passes no projection. The caller's projection names the
         * columns, but the values below come in a fixed order, so a reordered projection would
         * label them wrongly without any error.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(p!!).apply {
                addRow(arrayOf<Any?>(7L, "lesson.mp3", "Lesson 1", "<unknown>", "Course", 90_000L, 5L, "/sdcard/Music/lesson.mp3"))
                // This row has an empty title and an empty fifth column. The test expects "song",
                // the display name without its extension, to be shown in place of the missing
                // title.
                addRow(arrayOf<Any?>(8L, "song.mp3", "", "Band", "", 60_000L, 6L, "/sdcard/Music/song.mp3"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun listsDeviceAudioOnceAllowed() {
        Robolectric.setupContentProvider(Media::class.java, "media")
        // The legacy record is keyed by absolute path, which matches row 7's last column. So once
        // the device list loads, its state appears under media:7: speedPercent 150 becomes speed
        // 1.5f and key -2 becomes pitch -2.
        app.store.setLegacy(mapOf("/sdcard/Music/lesson.mp3" to
            StateStore.LegacyJson(seekMs = 42_000, isComplete = false, speedPercent = 150, key = -2, customSpeed = true, customKey = true)))
        val scenario = AppHost.launch()
        rule.onNodeWithText("端末の音声").performClick()
        rule.onNodeWithText("許可する").performClick()
        scenario.onActivity { a ->
            val request = shadowOf(a).lastRequestedPermission
            assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions.single())
            // The grant is recorded on the application shadow before the callback is delivered, so
            // any permission check made from the callback sees it as granted.
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Waits for both provider rows instead of asserting at once, because the list fills after
        // the grant rather than inside the callback.
        rule.waitUntil(5000) { app.library.device.value.size == 2 }
        rule.onNodeWithText("Lesson 1").assertExists()
        rule.onNodeWithText("song").assertExists()
        rule.onNodeWithText("Band", useUnmergedTree = true).assertExists()
        val state = app.store.get("media:7")!!
        assertEquals(42_000L, state.positionMs)
        assertEquals(1.5f, state.speed)
        assertEquals(-2, state.pitch)
    }
}

/*
 * Imports the picked URIs into the library and reports the result to the user.
 */
package gartario.audio.play.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import gartario.audio.play.Analytics
import gartario.audio.play.App

internal suspend fun listScreenPicker(app: App, uris: List<Uri>, context: Context) {
    val n = app.library.`import`(uris)
    // A count of zero skips analytics and leaves the tab unchanged.
    if (n > 0) {
        Analytics.fileImported(n)
        // Switches to the first tab, where the imported items are listed.
        app.settings.update { it.copy(tab = 0) }
    }
    // The toast is shown whether or not anything was imported.
    Toast.makeText(context, if (n > 0) "${n}件取り込みました" else "取り込めませんでした", Toast.LENGTH_SHORT).show()
}

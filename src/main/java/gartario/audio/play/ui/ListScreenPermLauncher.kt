/*
 * Must run in a coroutine, since the library refresh suspends.
 */
package gartario.audio.play.ui

import gartario.audio.play.App

// Rescans the device library once the permission has been handled.
private suspend fun listScreenPermLauncher(app: App) {
    app.library.refreshDevice()
}

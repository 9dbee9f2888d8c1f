/*
 * Theme choices for the app, each with a label shown to the user.
 */
package gartario.audio.play

enum class ThemeMode(val label: String) {
    SYSTEM("端末の設定に合わせる"),
    LIGHT("ライト"),
    DARK("ダーク"),
}

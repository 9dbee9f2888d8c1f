/*
 * Sort orders for the audio list, each with its display label.
 */
package gartario.audio.play

enum class SortType(val label: String) {
    NAME("ファイル名"),
    ADDED("新しい順"),
    RECENT("最近再生した順"),
    TITLE("タイトル"),
    ARTIST("アーティスト"),
    ALBUM("アルバム"),
    STATUS("再生状態"),
}

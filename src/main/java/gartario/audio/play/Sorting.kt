/*
 * Turns the item list into display order by optionally dropping played items, then sorting by the
 * chosen key with ties broken by case-insensitive file name. Per-item state is looked up by key,
 * and an item without state counts as unplayed.
 */
package gartario.audio.play

/** 一覧を絞り込み/ソート済みの表示順に変換する純粋ロジック。 */
object Sorting {

    fun apply(
        items: List<AudioItem>,
        states: Map<String, ItemState>,
        sort: SortType,
        hidePlayed: Boolean,
    ): List<AudioItem> {
        var result = items
        // Items with no state entry are kept, since missing state counts as not played.
        if (hidePlayed) result = result.filter { !(states[it.key]?.played ?: false) }

        val comparator: Comparator<AudioItem> = when (sort) {
            SortType.NAME -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }
            SortType.ADDED -> compareByDescending<AudioItem> { it.addedAt }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }
            // Never-played items use 0, so they sort after every played one.
            SortType.RECENT -> compareByDescending<AudioItem> { states[it.key]?.lastPlayedAt ?: 0L }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }
            SortType.TITLE -> compareBy<AudioItem, String>(String.CASE_INSENSITIVE_ORDER) { it.title }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }
            SortType.ARTIST -> compareBy<AudioItem, String>(String.CASE_INSENSITIVE_ORDER) { it.artist }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }
            SortType.ALBUM -> compareBy<AudioItem, String>(String.CASE_INSENSITIVE_ORDER) { it.album }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }
            SortType.STATUS -> compareBy<AudioItem> { statusRank(states[it.key]) }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }
        }
        return result.sortedWith(comparator)
    }

    // 0: 再生途中, 1: 未再生, 2: 再生済み
    fun statusRank(s: ItemState?): Int = when {
        // Rank 0 needs progress past zero: positionMs 5000 with played false gives 0, while
        // positionMs 0 falls through to 1.
        s != null && s.positionMs > 0 && !s.played -> 0
        s == null || !s.played -> 1
        else -> 2
    }
}

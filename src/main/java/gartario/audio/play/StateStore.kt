/*
 * Holds per-item playback state in a StateFlow map keyed by item key and persists it, together
 * with path-keyed legacy records, to one JSON file in the app's files directory. Every mutator
 * replaces the whole map and then calls save, so observers always see a fresh map instance. Legacy
 * records stay pending until applyLegacy matches scanned items to them by path and converts them.
 */
package gartario.audio.play

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class StateStore(context: Context) {
    private val json = Json {
        // Lets a stored file that carries fields this class doesn't declare still decode.
        ignoreUnknownKeys = true
        encodeDefaults = false
    }
    private val file = File(context.filesDir, "audioreplay_store_v2.json")

    private val _items = MutableStateFlow<Map<String, ItemState>>(emptyMap())
    val items: StateFlow<Map<String, ItemState>> = _items

    // 旧记录（按路径）；扫描到同路径 item 时转换
    private var legacy: Map<String, LegacyJson> = emptyMap()

    init {
        // Any read or decode failure is swallowed, so a missing or unreadable file starts the
        // store empty.
        runCatching {
            if (file.exists()) {
                val saved = json.decodeFromString<Saved>(file.readText())
                _items.value = saved.items
                legacy = saved.legacy
            }
        }
    }

    fun get(key: String): ItemState? = _items.value[key]

    fun update(key: String, f: (ItemState) -> ItemState) {
        val cur = _items.value
        // A missing key gets a default ItemState() passed to f, so update also creates entries.
        _items.value = cur + (key to f(cur[key] ?: ItemState()))
        save()
    }

    fun updateAll(f: (ItemState) -> ItemState) {
        _items.value = _items.value.mapValues { (_, s) -> f(s) }
        save()
    }

    fun remove(key: String) {
        _items.value = _items.value - key
        save()
    }

    fun setLegacy(records: Map<String, LegacyJson>) {
        legacy = records
        save()
    }

    // 返回本次转换的旧记录数
    fun applyLegacy(items: List<AudioItem>): Int {
        if (legacy.isEmpty()) return 0
        val cur = _items.value.toMutableMap()
        val remaining = legacy.toMutableMap()
        var count = 0
        for (item in items) {
            val path = item.path ?: continue
            // The record leaves remaining even when the next check skips it, so it is dropped from
            // legacy on save.
            val rec = remaining.remove(path) ?: continue
            if (cur[item.key] != null) continue // 不覆盖用户已有在听记录
            cur[item.key] = LegacyConvert.toState(rec.toRecord(), item.durationMs)
            count++
        }
        // Saves only if some path matched; e.g. with 3 legacy records and 1 match, legacy shrinks
        // to 2 even if count is 0.
        if (remaining.size != legacy.size) {
            legacy = remaining
            _items.value = cur
            save()
        }
        return count
    }

    // 先写临时文件再重命名覆盖
    @Synchronized
    private fun save() {
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(Saved(_items.value, legacy)))
            tmp.renameTo(file)
        }
    }

    @Serializable
    private data class Saved(
        val items: Map<String, ItemState> = emptyMap(),
        val legacy: Map<String, LegacyJson> = emptyMap(),
    )

    // 旧记录的 JSON 形状
    @Serializable
    data class LegacyJson(
        val seekMs: Long,
        val isComplete: Boolean,
        val speedPercent: Int? = null,
        val key: Int? = null,
        val customSpeed: Boolean = false,
        val customKey: Boolean = false,
        val ranges: List<List<Long>> = emptyList(),
    ) {
        /**
         * Range entries without exactly two values are dropped; e.g. [[0,500],[7]] becomes
         * [(0,500)].
         */
        fun toRecord() = LegacyRecord(
            seekMs, isComplete, speedPercent, key, customSpeed, customKey,
            ranges.filter { it.size == 2 }.map { it[0] to it[1] }
        )
    }
}

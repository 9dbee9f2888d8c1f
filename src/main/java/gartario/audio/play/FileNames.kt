/*
 * String helpers for making file names valid and non-colliding.
 */
package gartario.audio.play

object FileNames {
    /** Append " (2)", " (3)", ... before the extension until the name is unused.
     *  `exists` returns true if a file with that name already exists in the target folder. */
    fun unique(wanted: String, exists: (String) -> Boolean): String {
        val clean = sanitize(wanted)
        if (!exists(clean)) return clean
        // Requiring dot > 0 makes a name like ".mp3" count as a base with no extension.
        val dot = clean.lastIndexOf('.')
        val base = if (dot > 0) clean.substring(0, dot) else clean
        val ext = if (dot > 0) clean.substring(dot) else ""
        var n = 2
        // Example: if "song.mp3" and "song (2).mp3" both exist, this gives "song (3).mp3". The
        // loop has no upper bound.
        while (exists("$base ($n)$ext")) n++
        return "$base ($n)$ext"
    }

    /**
     * Each reserved character becomes "_" before trimming, so " a:b " becomes "a_b", and a blank
     * result becomes "audio".
     */
    fun sanitize(name: String): String =
        name.replace(Regex("""[/\\:*?"<>|\u0000]"""), "_").trim().ifEmpty { "audio" }

    /** Filename without extension. */
    fun stripExtension(name: String): String {
        // Uses the same dot > 0 rule as unique.
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(0, dot) else name
    }
}

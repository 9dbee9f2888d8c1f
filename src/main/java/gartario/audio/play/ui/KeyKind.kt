package gartario.audio.play.ui

/** 操作キーの種類。 */
internal enum class KeyKind { PLAIN, SELECTED, PRIMARY, LOOP, DANGER }

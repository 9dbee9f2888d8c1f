package gartario.audio.play.ui

/** 操作キーの種類。 */
enum class KeyKind { PLAIN, SELECTED, PRIMARY, LOOP, DANGER }

package com.intellij.database.scripting

/**
 * A text made of fragments, each of a kind, so that a script keeps apart generated code, text
 * copied from the server and error comments.
 */
interface CompositeText {
  enum class Kind {
    CODE,
    ORIGINAL_TEXT,
    ERROR_COMMENT,
    SQL_DELIMITER
  }

  class Fragment(val text: String, val kind: Kind) {
    override fun toString() = text
  }

  val fragments: List<Fragment>

  val text: CharSequence get() = fragments.joinToString("") { it.text }
}

@file:JvmName("CodeTextBuilderKt")

package com.intellij.database.scripting

/**
 * Joins the non-null words with single spaces; null when every word is null.
 */
fun phrase(vararg words: String?): String? {
  val present = words.filterNotNull()
  return if (present.isEmpty()) null else present.joinToString(" ")
}

/**
 * Builds the text of one statement. append adds text as it is; words and phrase put a space
 * between what is there and what comes unless either side already has one. After indent or
 * unindent the next text starts on a new line at the new depth, and inside an indented block
 * each text written takes a line.
 */
class CodeTextBuilder : CompositeText {
  private val myFragments = mutableListOf<CompositeText.Fragment>()
  private val myText = StringBuilder()
  private var myIndent = 0
  private var myNewLinePending = false

  override val fragments: List<CompositeText.Fragment> get() = myFragments

  override val text: CharSequence get() = myText

  fun isEmpty(): Boolean = myText.isEmpty()

  /** True when the statement holds more than comments. */
  fun hasCode(): Boolean = myFragments.any { it.kind != CompositeText.Kind.ERROR_COMMENT && it.text.isNotBlank() }

  fun append(text: CharSequence?) {
    if (text != null) append(text, CompositeText.Kind.CODE)
  }

  fun append(fragment: CompositeText.Fragment) = append(fragment.text, fragment.kind)

  /**
   * Text copied from the server starts on a line of its own.
   */
  fun append(text: CharSequence, kind: CompositeText.Kind) {
    if (text.isEmpty()) return
    if (kind == CompositeText.Kind.ORIGINAL_TEXT && myText.isNotEmpty() && !myText.endsWith('\n')) myNewLinePending = true
    if (myNewLinePending && myText.isNotEmpty()) {
      add("\n" + "    ".repeat(myIndent), CompositeText.Kind.CODE)
    }
    myNewLinePending = false
    if (kind == CompositeText.Kind.CODE && myText.isNotEmpty() && isWordEnd(myText.last()) && isWordEnd(text[0])) add(" ", kind)
    add(text.toString(), kind)
    // Inside an indented block each text written is a line of its own.
    if (myIndent > 0) myNewLinePending = true
  }

  /** Two names or keywords written one after another need a space between them. */
  private fun isWordEnd(c: Char) = c.isLetterOrDigit() || c == '_' || c == '"' || c == '`' || c == '\''

  /**
   * Appends the text, followed by the comment (a note on a placeholder, e.g. "unknown column
   * name") when there is one; eoln ends the line after it.
   */
  fun append(text: CharSequence, kind: CompositeText.Kind? = null, eoln: Boolean = false, comment: String? = null) {
    append(text, kind ?: CompositeText.Kind.CODE)
    if (comment != null) add(" /* $comment */", CompositeText.Kind.ERROR_COMMENT)
    if (eoln) myNewLinePending = true
  }

  /** Appends the text unless it is null; a given error marks it as a comment after it. */
  fun append(text: CharSequence?, eoln: Boolean = false, error: String? = null) {
    if (text != null) append(text, null, eoln, error)
  }

  fun words(vararg words: CharSequence?) {
    val text = com.intellij.database.scripting.phrase(*Array(words.size) { words[it]?.toString() }) ?: return
    if (text.isEmpty()) return
    if (needsSpaceBefore(text)) append(" ")
    append(text)
  }

  fun phrase(vararg words: CharSequence?) = words(*words)

  /** An error comment takes a line of its own. */
  fun appendErrorComment(message: String) {
    if (myText.isNotEmpty() && !myText.endsWith('\n')) myNewLinePending = true
    append("-- $message", CompositeText.Kind.ERROR_COMMENT)
    myNewLinePending = true
  }

  fun indent() {
    myIndent++
    myNewLinePending = true
  }

  fun unindent() {
    if (myIndent > 0) myIndent--
    myNewLinePending = true
  }

  fun indent(block: () -> Unit) = indented(block)

  fun indented(block: () -> Unit) {
    indent()
    try {
      block()
    }
    finally {
      unindent()
    }
  }

  private fun needsSpaceBefore(text: String): Boolean {
    if (myText.isEmpty() || myNewLinePending) return false
    return !myText.last().isWhitespace() && !text.first().isWhitespace()
  }

  private fun add(text: String, kind: CompositeText.Kind) {
    myFragments.add(CompositeText.Fragment(text, kind))
    myText.append(text)
  }

  override fun toString() = myText.toString()
}

package com.intellij.database.dialects.base.generator

import com.intellij.database.model.basic.BasicNamespace
import com.intellij.database.util.Version

/**
 * One run of the script generator: how names are written, the server version, the namespace names
 * are written relative to, the user's choices, and the statements written so far.
 */
class ScriptingContext(
  val namingService: AbstractNamingService,
  val version: Version? = null,
  val currentNamespace: BasicNamespace? = null,
) {
  /** Write "if not exists" into CREATE statements. */
  var ifNotExists: Boolean = false

  /** Write "or replace" into CREATE statements of objects that can be replaced. */
  var orReplace: Boolean = false

  val statements: MutableList<String> = mutableListOf()

  /** Every statement, each ended with a semicolon. */
  fun script(): String = statements.joinToString("\n\n") { "$it;" }

  /**
   * Builds the text of one statement: `+"create table" + name + ...` writes the words with one space
   * between them (a null or empty word is skipped); after [newLine] the next word starts the line.
   */
  inner class NewCodingAdapter {
    private val text = StringBuilder()

    val context: ScriptingContext get() = this@ScriptingContext

    operator fun String?.unaryPlus(): NewCodingAdapter = word(this)

    operator fun plus(word: String?): NewCodingAdapter = word(word)

    fun word(word: String?): NewCodingAdapter {
      if (word.isNullOrEmpty()) return this
      if (text.isNotEmpty() && !text.last().isWhitespace() && !word.first().isWhitespace()) text.append(' ')
      text.append(word)
      return this
    }

    /** Writes the text right after what is there, without a space. */
    fun append(text: String) {
      this.text.append(text)
    }

    fun newLine() {
      text.append('\n')
    }

    override fun toString(): String = text.toString()
  }

  /** Builds a statement and adds it to the script, unless it came out empty. */
  fun newCoding(block: NewCodingAdapter.() -> Unit) {
    val adapter = NewCodingAdapter()
    adapter.block()
    val text = adapter.toString().trim()
    if (text.isNotEmpty()) statements += text
  }
}

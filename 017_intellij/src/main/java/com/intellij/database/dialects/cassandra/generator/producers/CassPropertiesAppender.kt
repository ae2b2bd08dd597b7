package com.intellij.database.dialects.cassandra.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext

/**
 * Writes the WITH clause of a Cassandra statement: the first option after "with", each later one on
 * a line of its own after "and".
 */
internal class CassPropertiesAppender(private val adapter: ScriptingContext.NewCodingAdapter) {
  private var hasOption = false

  fun option(text: String) {
    if (hasOption) {
      adapter.newLine()
      adapter.word("   and").word(text)
    }
    else {
      hasOption = true
      adapter.word("with").word(text)
    }
  }
}

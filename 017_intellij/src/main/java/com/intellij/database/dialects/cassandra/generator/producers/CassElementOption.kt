package com.intellij.database.dialects.cassandra.generator.producers

import com.intellij.database.dialects.base.generator.producers.stringLiteral

/**
 * One option of a Cassandra table or keyspace: its name, the server's default, how to read its value
 * from the element, and whether a text value is written as a string literal. A map value is written
 * as a CQL map, its keys in order: {'class': 'SimpleStrategy', 'replication_factor': '1'}.
 */
internal class CassElementOption<T>(
  val name: String,
  val defaultValue: Any?,
  val realValueGetter: (T) -> Any?,
  val quoted: Boolean = false,
) {
  /** The CQL text of the element's value, or of the default when the element has none. */
  val literalGetter: (T) -> String = { literal(realValueGetter(it) ?: defaultValue) }

  private fun literal(value: Any?): String = when (value) {
    is String -> if (quoted) stringLiteral(value) else value
    is Map<*, *> -> value.entries.sortedBy { it.key.toString() }
      .joinToString(", ", "{", "}") { stringLiteral(it.key.toString()) + ": " + stringLiteral(it.value.toString()) }
    else -> value.toString()
  }
}

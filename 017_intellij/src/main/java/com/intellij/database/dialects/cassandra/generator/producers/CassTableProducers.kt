/*
 * Lists the table options that Cassandra scripts may emit and turns them into script text.
 * makeLikeTableFooter builds a with clause from the non-default options. getChangedOptions lists
 * the options whose values differ between two tables. The two cassOptions functions write options
 * through a CassPropertiesAppender that wraps the current adapter.
 */
package com.intellij.database.dialects.cassandra.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.cassandra.model.CassKey
import com.intellij.database.dialects.cassandra.model.CassLikeTable
import com.intellij.database.dialects.cassandra.model.defaults.CassTableDefaults
import com.intellij.database.model.basic.BasicElement

/**
 * The order of this list sets the order of the footer lines. Each entry pairs an option name with
 * a default value, and makeLikeTableFooter skips the option when the table's value equals that
 * default.
 */
internal val tableOptions = listOf<CassElementOption<CassLikeTable>>(
  CassElementOption("comment", CassTableDefaults.comment, { it.comment }, true),
  CassElementOption("bloom_filter_fp_chance", 0.01, { it.bloomFilterFpChance }),
  CassElementOption("caching", CassTableDefaults.caching, { it.caching }),
  CassElementOption("cdc", false, { it.cdc }),
  CassElementOption("compaction", CassTableDefaults.compaction, { it.compaction }),
  CassElementOption("compression", CassTableDefaults.compression, { it.compression }),
  CassElementOption("crc_check_chance", 1.0, { it.crcCheckChance }),
  CassElementOption("dclocal_read_repair_chance", 0.1, { it.dclocalReadRepairChance }),
  CassElementOption("default_time_to_live", 0, { it.defaultTimeToLive }),
  CassElementOption("gc_grace_seconds", 864000, { it.gcGraceSeconds }),
  CassElementOption("max_index_interval", 2048, { it.maxIndexInterval }),
  CassElementOption("memtable_flush_period_in_ms", 0, { it.memtableFlushPeriodInMs }),
  CassElementOption("min_index_interval", 128, { it.minIndexInterval }),
  CassElementOption("read_repair_chance", 0.0, { it.readRepairChance }),
)

internal fun makeLikeTableFooter(element: CassLikeTable, key: CassKey?): String {
  val footer = buildString {
    var hasLine = false
    // The first entry stands alone and each later one starts a new indented and-line. For example,
    // two changed options a and b produce a = 1, then a newline, then and b = 2.
    fun nextLine(s: String?) {
      if (hasLine) append("\n   and $s") else {
        hasLine = true
        append(s)
      }
    }
    if (key != null && !key.isDefaultClusteringOrder) {
      nextLine("clustering order by (${key.getClusteringOrderBy { it }})")
    }
    for (tableOption in tableOptions) {
      val value = tableOption.realValueGetter(element)
      // An option is skipped when its real value is null or equals the default. For example,
      // gc_grace_seconds of 864000 writes nothing.
      if (value != null && tableOption.defaultValue != value) {
        nextLine("${tableOption.name} = ${tableOption.literalGetter(element)}")
      }
    }
  }
  // When no line was written, the result is an empty string rather than a bare with.
  return if (footer.isEmpty()) "" else "with $footer"
}

@Suppress("unused")
internal fun getChangedOptions(element: CassLikeTable, to: CassLikeTable): List<CassElementOption<CassLikeTable>> {
  val destination = mutableListOf<CassElementOption<CassLikeTable>>()
  for (option in tableOptions) {
    // The comment option is never counted as a change.
    if (option.name != "comment" && option.realValueGetter(element) != option.realValueGetter(to))
      destination += option
  }
  return destination
}


internal fun <T : BasicElement> ScriptingContext.NewCodingAdapter.cassOptions(options: List<CassElementOption<T>>, likeTable: T) {
  cassOptions {
    for (elementOption in options) {
      option("${elementOption.name} = ${elementOption.literalGetter(likeTable)}")
    }
  }
}

/**
 * Runs the block on a new CassPropertiesAppender that wraps this adapter.
 */
internal fun ScriptingContext.NewCodingAdapter.cassOptions(block: CassPropertiesAppender.() -> Unit) {
  CassPropertiesAppender(this).block()
}

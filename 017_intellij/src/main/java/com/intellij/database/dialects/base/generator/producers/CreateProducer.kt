package com.intellij.database.dialects.base.generator.producers

import com.intellij.database.dialects.base.generator.SUPPORTED
import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicNamespace
import com.intellij.database.model.basic.BasicRoot
import com.intellij.database.script.generator.ScriptingCapabilities

/**
 * Writes the statements that create one model element: its CREATE statement, then, where the
 * server takes comments, the statement that sets its comment.
 */
abstract class CreateProducer<T : BasicElement>(val context: ScriptingContext, val element: T) {
  abstract fun produceCreate()

  open fun canComment(): ScriptingCapabilities.VersionedCapability<Boolean> = SUPPORTED

  /**
   * "comment on <kind> <name> is '<text>'"; for an object that already exists a null comment is
   * written as "is null", for a new one it writes nothing.
   */
  open fun produceComment(exists: Boolean, comment: String?) {
    if (comment == null && !exists) return
    newCoding {
      +"comment on" + element.kind.code().replace('-', ' ') + fqName() + "is" + (comment?.let { stringLiteral(it) } ?: "null")
    }
  }

  fun produce() {
    produceCreate()
    val comment = element.comment
    if (comment != null && canComment().get(context.version) == true) produceComment(false, comment)
  }

  fun newCoding(block: ScriptingContext.NewCodingAdapter.() -> Unit) = context.newCoding(block)

  /** The element's name, qualified by the names of the databases and schemas it lies in. */
  fun fqName(): String = name(scopeName(element, null))

  /** The element's names from the first namespace that is not the context's current one. */
  fun currentScopeName(e: BasicElement): List<String> = scopeName(e, context.currentNamespace)

  /** The names, each quoted where needed, joined with dots; "???" when there are none. */
  fun name(names: List<String>?): String =
    if (names.isNullOrEmpty()) "???" else names.joinToString(".") { context.namingService.quoteIfNeeded(it) }

  private fun scopeName(e: BasicElement, stopAt: BasicNamespace?): List<String> {
    val names = mutableListOf(e.name)
    var p = e.parent
    while (p is BasicNamespace && p !is BasicRoot && p != stopAt) {
      names.add(0, p.name)
      p = p.parent
    }
    return names
  }
}

/** A string literal: the text in single quotes, each quote in it doubled. */
fun stringLiteral(text: String): String = "'" + text.replace("'", "''") + "'"

/** "if not exists" when the run asks for it. */
fun CreateProducer<*>.ifNotExists(): String? = if (context.ifNotExists) "if not exists" else null

/** "or replace" when the run asks for it. */
fun CreateProducer<*>.orReplace(): String? = if (context.orReplace) "or replace" else null

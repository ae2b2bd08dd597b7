/*
 * Turns the elements in the deck into a script made of their native definitions. When the option
 * is set, generate first widens the deck depth-first with the nested children that pass
 * shouldNestedElementBeIncluded, then takes a snapshot and passes it to the task's retriever. It
 * then empties the deck and writes a heading, a commented block per element and a footing.
 * Subclasses change which children are included by overriding the open predicates.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicTableOrView
import com.intellij.database.model.families.NamingFamily
import com.intellij.database.model.oracle.OraCluster

open class BaseNativeDefinitionsGenerator(context: ScriptingContext, task: ScriptingNativeDefinitionTask) : AbstractTransitionCodeGenerator(context, task) {
  override val task: ScriptingNativeDefinitionTask
    get() = super.task as ScriptingNativeDefinitionTask

  override fun prepareScenario() = TODO("not implemented yet")

  override fun generate() {
    // The expansion must happen before the snapshot below, or nested elements never reach the
    // retriever.
    if (context.options.get(ScriptingOptionStatic.INCLUDE_NESTED_ELEMENTS)) extendDeckIncludingNestedElements()
    val elementsToRetrieve = deck.toList()
    val retriever = task.nativeDefinitionsRetriever
    // With no retriever attached, only a placeholder comment is written: there is no heading or
    // footing, and the deck stays as it was.
    if (retriever == null) {
      coding { builder.phrase("-- The native definitions retriever is not attached :(") }; return
    }
    val nativeDefinitions = retriever(elementsToRetrieve)
    deck.clear()
    generateHeading()
    for ((element, statements) in nativeDefinitions) {
      val n = statements.size
      // An element whose statement list is empty gets a marker comment instead of code.
      if (n == 0) {
        coding { builder.phrase("-- No native definition for element: ", element.toString()) }; continue
      }
      // The first statement shares a coding block with the element's header comment, and each
      // later statement gets its own block, so three statements give three blocks.
      coding {
        builder.phrase("--", element.toString())
        builder.append(statements.first(), CompositeText.Kind.ORIGINAL_TEXT)
      }
      for (i in 1 until n) coding { builder.append(statements[i], CompositeText.Kind.ORIGINAL_TEXT) }
    }
    generateFooting()
  }

  protected fun extendDeckIncludingNestedElements() {
    val originalList = deck.toList()
    deck.clear()
    for (element in originalList) includeElement(element)
  }

  protected fun includeElement(element: BasicElement) {
    deck.offer(element)
    // Only children that pass the filter are descended into, so a rejected child's whole subtree
    // is skipped.
    for (e in element.children.filter(::shouldNestedElementBeIncluded)) {
      includeElement(e)
    }
  }

  /**
   * The rules are checked in order. Auto-created elements are rejected first, and tables or views
   * are tested before the schema rule. Indexes under table-like parents are delegated, other table
   * children pass only as triggers or MAT_LOG, cluster children pass only as indexes, and anything
   * else passes only as BODY.
   */
  protected open fun shouldNestedElementBeIncluded(element: BasicElement): Boolean {
    if (element.isAutoCreated) return false
    val parent = element.parent
    return when {
      element is BasicTableOrView -> shouldTableOrViewBeIncluded(element)
      parent is BasicSchema -> true
      parent is BasicLikeTable && element is BasicIndex -> shouldNestedIndexBeIncluded(parent, element)
      parent is BasicLikeTable -> element.kind == ObjectKind.TRIGGER || element.kind == ObjectKind.MAT_LOG
      parent is OraCluster -> element.kind == ObjectKind.INDEX
      else -> element.kind == ObjectKind.BODY
    }
  }

  protected open fun shouldTableOrViewBeIncluded(tableOrView: BasicTableOrView) = true

  /**
   * If the table has no key family, or that family is not a NamingFamily, the safe-call chain
   * yields null, which is not true, so the index is included.
   */
  protected open fun shouldNestedIndexBeIncluded(table: BasicLikeTable, index: BasicIndex): Boolean {
    // an index named like one of the table's keys is skipped
    return (table.familyOf(ObjectKind.KEY) as? NamingFamily)?.names?.contains(index.name) != true
  }

  override fun generateElement(element: BasicElement) {
  }
}

/*
 * Emits drop statements by dispatching on the element's model type. Tables and other major objects
 * go through the base class's unspecified-object path. Constraints and triggers get their own
 * phrases, written inside coding blocks. Anything else is handed to unknownHowToDrop. A companion
 * set of object kinds decides whether complete drop scripts are offered at all.
 */
package com.intellij.database.scripting.generic

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicConstraint
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicMajorObject
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext

class GenericDropGenerator(
  context: ScriptingContext,
  category: ScriptCategory
) : BaseDropGenerator(context, category) {

  /**
   * Kotlin's when takes the first matching branch, so the table, constraint and trigger branches
   * win over BasicMajorObject for any element that matches more than one of them.
   */
  override fun generateElement(element: BasicElement) = when (element) {
    is BasicTable -> generateTable(element)
    is BasicConstraint -> generateConstraint(element)
    is BasicTrigger -> generateTrigger(element)
    is BasicMajorObject -> generateUnspecifiedMajorObject(element)
    else -> unknownHowToDrop(element)
  }

  private fun generateTable(table: BasicTable) {
    generateUnspecifiedMajorObject(table)
  }

  private fun generateConstraint(constraint: BasicConstraint) {
    // A constraint whose likeTable is null produces no statement, because the return skips the
    // coding block.
    val table = constraint.likeTable ?: return
    val tableName = currentScopeName(table)
    val constraintName = naming.nameToScript(constraint.name)

    coding {
      // For constraint ck1 on table t, the phrase parts are alter table, t's current-scope name,
      // drop constraint, and ck1 as passed through nameToScript.
      builder.phrase("alter table", tableName, "drop constraint", constraintName)
    }
  }

  private fun generateTrigger(trigger: BasicTrigger) {
    coding {
      builder.phrase("drop trigger", currentScopeName(trigger))
    }
  }

  companion object {
    private val SUPPORTED = setOf(
      ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.MAT_VIEW,
      ObjectKind.CHECK,
      ObjectKind.TRIGGER,
      ObjectKind.SEQUENCE,
      ObjectKind.KEY, ObjectKind.FOREIGN_KEY,
      ObjectKind.OBJECT_TYPE,
      ObjectKind.ROUTINE
    )

    /**
     * Decides purely by membership of kind in SUPPORTED; for example, TRIGGER yields true and any
     * kind not listed yields false.
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>) = kind in SUPPORTED
  }
}

/*
 * Extends the base create generator for Sybase. A procedure group is scripted as its member
 * procedures, and auto-increment table columns get an identity suffix on their specification. All
 * other elements and columns go through the base generator unchanged.
 */
package com.intellij.database.scripting.sybase

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.sybase.SybaseProcedureGroup
import com.intellij.database.model.sybase.SybaseTableColumn
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class SybaseCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {
  override fun createProducer(element: BasicElement): CreateProducer<*> {
    if (element is SybaseProcedureGroup) {
      return SybaseCreateProcedureGroup(element)
    }
    else {
      return super.createProducer(element)
    }
  }

  override fun generalColumnSpecification(column: BasicLikeColumn): String {
    var specification = super.generalColumnSpecification(column)

    // " identity" is appended after the whole base specification, so "int not null" becomes "int
    // not null identity".
    if (column is SybaseTableColumn && column.isAutoInc) {
      specification += " identity"
    }
    return specification
  }

  private inner class SybaseCreateProcedureGroup(element: SybaseProcedureGroup) : CreateProducer<SybaseProcedureGroup>(element) {
    override fun register(root: Operation): Operation {
      var last: Operation? = null
      // Each procedure is prepared under the same root, and the last one's operation is returned.
      // An empty group leaves last null, so the !! throws.
      element.procedures.forEach { last = prepareElement(it, root) }
      return last!!
    }
  }
}

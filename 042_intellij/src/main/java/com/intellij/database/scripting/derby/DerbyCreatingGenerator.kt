/*
 * Builds Derby CREATE script text, using its own producers for table columns, routines and roles
 * and passing every other element to the base generator. Routine producers turn the filtered
 * arguments into a comma-separated parameter string and hand it to the function or procedure
 * script helper. Procedure parameters also carry a direction word.
 */
package com.intellij.database.scripting.derby

import com.intellij.database.model.DasArgument
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.derby.DerbyRole
import com.intellij.database.model.derby.DerbyRoutine
import com.intellij.database.model.derby.DerbyTableColumn
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.phrase

class DerbyCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {

  override fun createProducer(element: BasicElement) = when (element) {
    is DerbyTableColumn -> DerbyCreateTableColumn(element)
    is DerbyRoutine -> DerbyCreateRoutine(element)
    is DerbyRole -> DerbyCreateRole(element)
    else -> super.createProducer(element)
  }

  private inner class DerbyCreateTableColumn(element: BasicLikeColumn) : CreateLikeColumn(element) {
    /**
     * Returning true tells the base column producer to include the column word in the generated
     * text.
     */
    override fun appendColumnWord() = true
  }

  inner class DerbyCreateRole(element: DerbyRole) : CreateProducer<DerbyRole>(element) {
    override fun produce() {
      coding { createRoleScript() }
    }
  }

  inner class DerbyCreateRoutine(element: DerbyRoutine) : CreateProducer<DerbyRoutine>(element) {
    override fun produce() {
      // Any kind other than FUNCTION, including a missing kind, is scripted as a procedure.
      if (element.routineKind == DasRoutine.Kind.FUNCTION) {
        produceFunction()
      }
      else {
        produceProcedure()
      }
    }

    private fun produceFunction() {
      // Each argument becomes its name and type joined by phrase, and the pieces are separated
      // with ", ". The !! asserts that phrase returns text for every argument.
      val params = args().joinToString { phrase(it.realName?.scr, it.dataType.script())!! }
      coding { functionScript(params) }
    }

    private fun produceProcedure() {
      // The direction word comes first, so an OUT argument named x gives "out x" followed by its
      // type.
      val params = args().joinToString { phrase(it.argumentDirection.script(), it.realName?.scr, it.dataType.script())!! }
      coding { procedureScript(params) }
    }

    /**
     * Only INOUT and OUT produce a word; IN and a null direction map to null.
     */
    fun DasArgument.Direction?.script() = when (this) {
      DasArgument.Direction.INOUT -> "inout"
      DasArgument.Direction.OUT -> "out"
      else -> null
    }

    /**
     * Only arguments that pass argumentFilter appear in the parameter list.
     */
    private fun args() = element.arguments.jbi().filter(argumentFilter)
  }
}

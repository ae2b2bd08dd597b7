/*
 * Makes one operation under the scenario root for each routine; any other element gets none. When
 * produced, the operation writes a single statement that invokes the routine, with a "?" marker
 * for each input argument.
 */
package com.intellij.database.scripting

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicRoutine

/**
 * Calls the routines, each input argument given as a parameter marker.
 */
open class BaseExecuteGenerator(context: ScriptingContext, task: ScriptingTask) : AbstractCodeGenerator(context, task) {
  override fun makeOperation(element: BasicElement): Operation? = prepareElement(element, scenario.root)

  open fun prepareElement(element: BasicElement, root: Operation): Operation? = makeExecuteOperation(element, root)

  open fun makeExecuteOperation(element: BasicElement, root: Operation): Operation? = when (element) {
    is BasicRoutine -> Operation(ElementProducer<BasicRoutine>(EXECUTE, element) { generateRoutine(it) }).apply { parent = root }
    else -> null
  }

  open fun generateRoutine(producer: ElementProducer<BasicRoutine>) {
    val routine = producer.element
    // Only arguments whose direction is in get a marker, so arguments (in, out, in) give "?, ?"
    // and a routine with none gives "()".
    val markers = routine.arguments.filter { it.argumentDirection.isIn }.joinToString(", ") { "?" }
    // Functions are invoked through select; procedures and other kinds use call.
    val verb = if (routine.routineKind == DasRoutine.Kind.FUNCTION) "select" else "call"
    coding { builder.phrase(verb, currentScopeName(routine) + "(" + markers + ")") }
  }

  companion object {
    val EXECUTE = OperationType("execute")
  }
}

/*
 * Generates Oracle scripts that run routines as anonymous PL/SQL blocks. Packages are expanded
 * into their routines. For each standalone or package routine, generateRoutine works out a call
 * name and scans the arguments, then GenerateRoutineAction writes a declare section (only when out
 * values or a result must be held), then begin, GenerateRoutinePassing's call, and end.
 * guessDefaultValue supplies placeholder literals for IN arguments and INOUT initialisers.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.DasArgument
import com.intellij.database.model.DataType
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.oracle.OraArgument
import com.intellij.database.model.oracle.OraPackage
import com.intellij.database.model.oracle.OraPackageRoutine
import com.intellij.database.model.oracle.OraRoutine
import com.intellij.database.model.oracle.OraSingleRoutine
import com.intellij.database.scripting.BaseExecuteGenerator
import com.intellij.database.scripting.ElementProducer
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class OraExecuteGenerator(context: ScriptingContext, task: ScriptingTask)
  : BaseExecuteGenerator(context, task) {
  override fun makeExecuteOperation(element: BasicElement, root: Operation): Operation? {
    return when (element) {
      is OraPackage -> makeExecutePackage(element, root)
      else -> super.makeExecuteOperation(element, root)
    }
  }

  /**
   * Each routine is prepared as its own element under root; returning null means the package
   * itself adds no operation.
   */
  private fun makeExecutePackage(element: OraPackage, root: Operation): Operation? {
    for (it in element.routines) {
      prepareElement(it, root)
    }

    return null
  }

  override fun generateRoutine(producer: ElementProducer<BasicRoutine>) {
    val routine = producer.element as OraRoutine
    // Package routines are called as package.routine, e.g. routine f in package P yields P.f in
    // scripted form; other routine kinds produce nothing.
    val callName = when (routine) {
      is OraSingleRoutine -> currentScopeName(routine)
      is OraPackageRoutine -> "${currentScopeName(routine.`package`!!)}.${naming.nameToScript(routine.name)}"
      else -> return
    }
    val arguments = routine.arguments.toList()
    val n = arguments.size
    var hasOut = false
    var ret: OraArgument? = null
    // One pass finds the RETURN argument, if any, and whether any OUT or INOUT argument needs a
    // variable.
    for (argument in arguments) {
      when (argument.argumentDirection) {
        DasArgument.Direction.RETURN -> ret = argument
        DasArgument.Direction.OUT, DasArgument.Direction.INOUT -> hasOut = true
        else -> {}
      }
    }

    coding {
      GenerateRoutineAction(this@OraExecuteGenerator, hasOut, ret, arguments, n, callName).invoke()
    }
  }

  /**
   * Matching is a case-insensitive prefix test in this order, so VARCHAR2 gives '' and
   * NUMBER(10,2) gives 0.0 because its scale is 2; unmatched types give null.
   */
  internal fun guessDefaultValue(dt: DataType): String {
    val typeName = dt.typeName
    return when {
      typeName.startsWith("binary_integer", true) -> "0"
      typeName.startsWith("number", true) -> if (dt.scale > 0) "0.0" else "0"
      typeName.startsWith("float", true) -> "0.0"
      typeName.startsWith("char", true) -> "''"
      typeName.startsWith("varchar", true) -> "''"
      typeName.startsWith("nchar", true) -> "''"
      typeName.startsWith("nvarchar", true) -> "''"
      typeName.startsWith("date", true) -> "sysdate"
      else -> "null"
    }
  }

}

/**
 * Holds the routine facts gathered by generateRoutine and shares them with
 * GenerateRoutineArguments and GenerateRoutinePassing, which read them through o.
 */
internal class GenerateRoutineAction(val generator: OraExecuteGenerator,
                                     val hasOut: Boolean,
                                     val ret: OraArgument?,
                                     val arguments: List<OraArgument>,
                                     val n: Int,
                                     val callName: String) : () -> Unit {
  override fun invoke() {
    // variables are only needed for out arguments and the return value
    if (hasOut || ret != null) {
      generator.builder.append("declare")
      generator.builder.indented { GenerateRoutineArguments(this@GenerateRoutineAction).invoke() }
    }
    generator.builder.append("begin")
    generator.builder.indented { GenerateRoutinePassing(this@GenerateRoutineAction).invoke() }
    generator.builder.append("end;")
  }
}

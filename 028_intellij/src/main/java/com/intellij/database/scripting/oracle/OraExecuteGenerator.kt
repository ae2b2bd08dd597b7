/*
 * Generates Oracle call scripts for packages and routines. A package is expanded into its
 * routines, each passed back through process; a standalone or package routine gets a call name and
 * a scan of its arguments, and code is then emitted inside a coding block. Package routines are
 * qualified with their package's scoped name. guessDefaultValue maps a data type to a literal
 * placeholder by the prefix of its type name.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.DasArgument
import com.intellij.database.model.DataType
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.oracle.OraArgument
import com.intellij.database.model.oracle.OraPackage
import com.intellij.database.model.oracle.OraPackageRoutine
import com.intellij.database.model.oracle.OraRoutine
import com.intellij.database.model.oracle.OraSingleRoutine
import com.intellij.database.scripting.BaseExecuteGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext

internal class OraExecuteGenerator(context: ScriptingContext, category: ScriptCategory) : BaseExecuteGenerator(context, category) {
  override fun generateElement(element: BasicElement) {
    when (element) {
      is OraPackage -> generatePackage(element)
      is OraRoutine -> generateRoutine(element)
    }
  }

  private fun generatePackage(pack: OraPackage) {
    pack.routines.forEach { process(it) }
  }

  private fun generateRoutine(routine: OraRoutine) {
    // A standalone routine uses its own scoped name, and a package routine becomes
    // package.routine, for example PKG.DO_WORK. Any other routine kind returns here and emits
    // nothing.
    val callName = when (routine) {
      is OraSingleRoutine -> currentScopeName(routine)
      is OraPackageRoutine -> currentScopeName(routine.`package`!!) + "." + naming.nameToScript(routine.name)
      else -> return
    }
    val arguments = routine.arguments.toList()
    val n = arguments.size
    var hasOut = false
    var ret: OraArgument? = null
    // One pass sets hasOut if any argument is OUT or INOUT and keeps the RETURN argument. If more
    // than one RETURN argument appears, the last one is kept; IN arguments change nothing.
    for (argument in arguments) {
      val d = argument.argumentDirection
      when (d) {
        DasArgument.Direction.INOUT,
        DasArgument.Direction.OUT -> hasOut = true
        DasArgument.Direction.RETURN -> ret = argument
      }
    }
    coding { generateRoutineCoding(this, hasOut, ret, arguments, n, callName)() }
  }

  /**
   * Matching is by case-insensitive prefix, so VARCHAR2 falls under varchar. NUMBER(10,2) has
   * scale 2 and yields 0.0, while NUMBER(10) yields 0. A type that matches none of the prefixes,
   * such as timestamp, yields null.
   */
  internal fun guessDefaultValue(dt: DataType): String {
    val typeName = dt.typeName
    return when {
      // Numeric
      typeName.startsWith("binary_integer", ignoreCase = true) -> "0"
      typeName.startsWith("number", ignoreCase = true) -> if (dt.scale > 0) "0.0" else "0"
      typeName.startsWith("float", ignoreCase = true) -> "0.0"
      // Character
      typeName.startsWith("char", ignoreCase = true) -> "''"
      typeName.startsWith("varchar", ignoreCase = true) -> "''"
      typeName.startsWith("nchar", ignoreCase = true) -> "''"
      typeName.startsWith("nvarchar", ignoreCase = true) -> "''"
      // Datetime
      typeName.startsWith("date", ignoreCase = true) -> "sysdate"

      else -> "null"
    }
  }
}

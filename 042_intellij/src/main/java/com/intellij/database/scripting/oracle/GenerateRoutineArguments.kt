/*
 * Emits the declare-section variables for a routine call: INOUT and OUT arguments each become a
 * variable named after the argument, with INOUT ones set to a guessed default, and a RETURN
 * argument becomes Result.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.DasArgument

internal class GenerateRoutineArguments(val o: GenerateRoutineAction) : () -> Unit {
  override fun invoke() {
    for (a in o.arguments) {
      val dir = a.argumentDirection
      val dt = a.dataType
      val dtStr = o.generator.script(dt)

      if (dir == DasArgument.Direction.INOUT) {
        val defaultValue = o.generator.guessDefaultValue(dt)
        o.generator.builder.append(""
                                   + o.generator.getScr(a.name) + " " + dtStr + " := " + defaultValue + ';')
      }
      if (dir == DasArgument.Direction.OUT) o.generator.builder.append(""
                                                                       + o.generator.getScr(a.name) + " " + dtStr + ';')
      // The fixed name Result is what GenerateRoutinePassing assigns and prints.
      if (dir == DasArgument.Direction.RETURN) o.generator.builder.append("Result $dtStr;")
    }
  }
}

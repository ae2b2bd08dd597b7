/*
 * Emits the body of the call block: the routine call with named arguments, then a dbms_output line
 * per out-direction argument and for Result. IN arguments pass a guessed default literal; INOUT
 * and OUT pass their same-named variable; RETURN is skipped.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.DasArgument

internal class GenerateRoutinePassing(val o: GenerateRoutineAction) : () -> Unit {
  override fun invoke() {
    val passing = ArrayList<String>(o.n)
    for (a in o.arguments) {
      when (a.argumentDirection) {
        DasArgument.Direction.IN -> passing.add("" + o.generator.getScr(a.name) + " => " + o.generator.guessDefaultValue(a.dataType))
        DasArgument.Direction.INOUT, DasArgument.Direction.OUT -> passing.add("" + o.generator.getScr(a.name) + " => " + o.generator.getScr(a.name))
        else -> {
        }
      }
    }


    val retClause = if (o.ret != null) "result :=" else null
    // Total text length picks the layout: zero means no argument text, so no parentheses; up to 60
    // characters stays on one line; longer lists go one per indented line.
    val n = passing.sumOf { it.length }

    if (n == 0) o.generator.builder.phrase(retClause, "${o.callName};")
    else if (n <= 60) o.generator.builder.phrase(retClause, "${o.callName}(${passing.joinToString()});")
    else {
      o.generator.builder.phrase(retClause, "${o.callName}(")
      o.generator.builder.indented {
        for ((i, p) in passing.withIndex()) o.generator.builder.append(if (i + 1 < passing.size) "$p," else p)
      }

      o.generator.builder.append(");")
    }

    for (a in o.arguments) if (a.argumentDirection.isOut) {
      o.generator.builder.append(
        "dbms_output.put_line('${a.name} = '||" + o.generator.getScr(a.name) + ");"
      )
    }

    if (o.ret != null) o.generator.builder.append("dbms_output.put_line('Result = '||Result);")
  }
}

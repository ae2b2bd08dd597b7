package com.intellij.database.dialects.base.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicRoutine

abstract class CreateRoutine<T : BasicRoutine>(context: ScriptingContext, element: T) : CreateProducer<T>(context, element) {
  /** "aggregate", "procedure" or "function". */
  fun routineKindName(routine: BasicRoutine): String = when {
    routine.kind == ObjectKind.AGGREGATE -> "aggregate"
    routine.routineKind == DasRoutine.Kind.PROCEDURE -> "procedure"
    else -> "function"
  }

  /**
   * The parameter list, e.g. "(a int, b text)": each argument but the return and result ones, by position, as
   * its type, after its name when outputNames is set.
   */
  fun ScriptingContext.NewCodingAdapter.appendSig(routine: BasicRoutine, outputNames: Boolean) {
    val args = routine.arguments.filter { !it.argumentDirection.isReturnOrResult }.sortedBy { it.position }
    val text = args.joinToString(", ", "(", ")") {
      if (outputNames) name(listOf(it.name)) + " " + it.dataType.specification else it.dataType.specification
    }
    append(text)
  }
}

/*
 * Builds create statements for routines and views in the generic dialect. createProducer picks an
 * inner producer by element type and falls back to the base generator for anything else. Each
 * producer's produce renders its text inside a coding block. Routine creation assembles a kind
 * keyword, an argument list and an optional returns clause, then passes them to createRoutineBody.
 */
package com.intellij.database.scripting.generic

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicView
import com.intellij.database.model.generic.GenericRoutine
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.phrase

class GenericCreatingGenerator(context: ScriptingContext, task: ScriptingTask) :
  BaseCreatingGenerator(context, task) {

  override fun createProducer(element: BasicElement) =
    when (element) {
      is GenericRoutine -> GenericCreateRoutine(element)
      is BasicView -> GenericCreateView(element)
      else -> super.createProducer(element)
    }

  inner class GenericCreateRoutine(element: GenericRoutine): CreateProducer<GenericRoutine>(element) {
    override fun produce() {
      // Only FUNCTION routines count as functions; every other routine kind, including an unknown
      // one, is written as procedure.
      val tp = if (element.routineKind == DasRoutine.Kind.FUNCTION) "function" else "procedure"
      // return/result arguments are rendered separately in the "returns" clause
      val args = element.arguments.jbi().filter { !it.argumentDirection.isReturnOrResult }.joinToString {
        // Arguments that are not out get no direction keyword, so a plain in argument renders as
        // just name and type; an argument that is both in and out gets inout.
        val d = if (it.argumentDirection.isOut) if (it.argumentDirection.isIn) "inout" else if (it.argumentDirection.isOut) "out" else null else null
        val n = it.realName?.getScr()
        val t = it.dataType.script()
        // The non-null assertion throws if phrase yields null for the direction, name and type of
        // an argument.
        phrase(d, n, t)!!
      }
      // If a function has no return argument or no data type, the literal ??? is written after
      // returns.
      val ret = if (element.routineKind == DasRoutine.Kind.FUNCTION) "returns " + (element.returnArgument?.dataType?.script() ?: "???") else null
      coding {
         createRoutineBody(this, tp, args, ret)
       }
     }
  }

  inner class GenericCreateView(element: BasicView): CreateProducer<BasicView>(element) {
    override fun produce() {
      coding {
        createViewBody(this)
      }
    }
  }
}

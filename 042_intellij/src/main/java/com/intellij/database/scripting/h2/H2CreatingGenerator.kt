/*
 * Writes creation scripts for H2 elements. Routines get a "create alias" statement built from
 * their scripted name, and every other element kind falls back to the base creating generator.
 */
package com.intellij.database.scripting.h2

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.h2.H2Routine
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class H2CreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {
  override fun createProducer(element: BasicElement): CreateProducer<*> {
    return if (element is H2Routine) {
      H2CreateRoutine(element)
    }
    else super.createProducer(element)
  }

  private inner class H2CreateRoutine(element: H2Routine) : CreateProducer<H2Routine>(element) {
    override fun produce() {
      coding {
        // Only the scripted name follows the keywords, and no routine body or other clause is
        // added here.
        builder.phrase("create alias", getScr(element.name))
      }
    }
  }
}

package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicElement

/**
 * Writes the task's elements one after another as they come off the deck, between a heading and a
 * footing, without planning a scenario.
 */
abstract class AbstractTransitionCodeGenerator(context: ScriptingContext, task: ScriptingTask) : AbstractCodeGenerator(context, task) {
  protected val deck: java.util.ArrayDeque<BasicElement> = java.util.ArrayDeque(
    when (task) {
      is ScriptingSingleModelTask -> task.elements
      is ScriptingNativeDefinitionTask -> task.elements
      is ScriptingAlterTask -> emptyList()
    })

  override fun generate() {
    generateHeading()
    while (deck.isNotEmpty()) generateElement(deck.poll())
    generateFooting()
  }

  protected open fun generateHeading() {}

  protected open fun generateFooting() {}

  protected abstract fun generateElement(element: BasicElement)
}

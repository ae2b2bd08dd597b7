/*
 * Makes one operation for each trigger or constraint it is given, and for a schema or table it
 * does the same for each of its children, recursing until it reaches triggers and constraints.
 * Each operation is attached under the scenario root and, when produced, writes one "alter table …
 * enable|disable trigger|constraint …" statement. The enable or disable verb is chosen from the
 * task's category.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicConstraint
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicTrigger

/**
 * Enables or disables (by the task's category) the triggers and constraints of the elements; a
 * schema or table stands for those of its own.
 */
open class BaseEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask) : AbstractCodeGenerator(context, task) {
  /**
   * Only ENABLE_CONSTRAINTS gives "enable"; every other category, DISABLE_CONSTRAINTS included,
   * gives "disable".
   */
  val actionWord: String get() = if (category == ScriptCategory.ENABLE_CONSTRAINTS) "enable" else "disable"

  override fun makeOperation(element: BasicElement): Operation? = makeEnableDisableOperation(element, scenario.root)

  open fun makeEnableDisableOperation(element: BasicElement, root: Operation): Operation? = when (element) {
    is BasicSchema, is BasicLikeTable -> {
      // The return values are dropped because makeEnableDisableNode already parents each child
      // operation to root. The null that follows keeps the schema or table itself from getting an
      // operation.
      element.children.forEach { makeEnableDisableOperation(it, root) }
      null
    }
    is BasicTrigger -> makeEnableDisableNode(element, root) { generateTrigger(it) }
    is BasicKey -> makeEnableDisableKey(element, root)
    is BasicConstraint -> makeEnableDisableNode(element, root) { generateConstraint(it) }
    else -> null
  }

  /**
   * Keys are matched before the general constraint branch, so a subclass can treat keys
   * differently by overriding only this method.
   */
  open fun makeEnableDisableKey(element: BasicKey, root: Operation): Operation? =
    makeEnableDisableNode(element, root) { generateConstraint(it) }

  /**
   * Setting the parent adds the operation to root's children, and that is what gets it generated.
   */
  fun <T : BasicElement> makeEnableDisableNode(element: T, root: Operation, generate: (ElementProducer<T>) -> Unit): Operation =
    Operation(ElementProducer(ENABLE_DISABLE, element, generate)).apply { parent = root }

  fun generateTrigger(producer: ElementProducer<out BasicTrigger>) = generateEnableDisableForTrigger(producer.element)

  fun generateConstraint(producer: ElementProducer<out BasicConstraint>) = generateEnableDisableForConstraint(producer.element)

  open fun generateEnableDisableForTrigger(trigger: BasicTrigger) {
    // A trigger with no table yields no statement. Otherwise, a trigger tr under
    // DISABLE_CONSTRAINTS is written as "alter table", then the table's scoped name, then "disable
    // trigger" and the scripted name of tr.
    val table = trigger.likeTable ?: return
    coding { builder.phrase("alter table", currentScopeName(table), actionWord, "trigger", naming.nameToScript(trigger.name)) }
  }

  open fun generateEnableDisableForConstraint(constraint: BasicConstraint) {
    val table = constraint.likeTable ?: return
    coding { builder.phrase("alter table", currentScopeName(table), actionWord, "constraint", naming.nameToScript(constraint.name)) }
  }

  companion object {
    /**
     * All operations made here share this type.
     */
    val ENABLE_DISABLE = OperationType("enable/disable")
  }
}

/*
 * Plans refresh operations for materialized views. prepareScenario hands the task's elements to
 * prepareElement, which dispatches on type. A schema is expanded into each of its mat views, and
 * each mat view becomes an Operation parented to the scenario root that declares a Refreshed
 * effect. That operation's ElementProducer calls generateRefreshMatView to write code, and
 * elements of other kinds produce nothing.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicMatView
import com.intellij.database.model.basic.BasicSchema

open class BaseRefreshMatViewGenerator(context: ScriptingContext, task: ScriptingTask)
  : AbstractCodeGenerator(context, task) {
  companion object {
    val REFRESH = OperationType("refresh")
  }

  override fun makeOperation(element: BasicElement) = makeRefreshOperation(element, scenario.root)

  /**
   * The task must be a ScriptingSingleModelTask, or the cast throws ClassCastException.
   */
  override fun prepareScenario() = prepareElements((task as ScriptingSingleModelTask).elements, scenario.root)

  protected open fun prepareElements(elements: Collection<BasicElement>, root: Operation) {
    for (it in elements) prepareElement(it, root)
  }

  protected open fun prepareElement(element: BasicElement, root: Operation, forceRoot: Boolean = false) = makeRefreshOperation(element, root)

  open fun makeRefreshOperation(element: BasicElement, root: Operation): Operation? {
    return when (element) {
      is BasicSchema -> makeRefreshAllMatViews(element, root)
      is BasicMatView -> makeRefreshMatView(element, root)
      else -> null
    }
  }

  /**
   * Each mat view goes back through the overridable prepareElement. The views' operations are
   * parented to root, so the schema itself returns null.
   */
  private fun makeRefreshAllMatViews(element: BasicSchema, root: Operation): Operation? {
    element.familyOf(ObjectKind.MAT_VIEW)?.let {
      for (it in it) prepareElement(it, root)
    }
    return null
  }

  protected open fun makeRefreshMatView(element: BasicMatView, root: Operation): Operation? {
    return Operation(ElementProducer(REFRESH, element) { generateRefreshMatView(it) }).defaultRefreshNode(element, root)
  }

  /**
   * Sets the parent before declaring the effect, and returns the same operation so it can be used
   * in a chain.
   */
  protected fun Operation.defaultRefreshNode(element: BasicElement, root: Operation): Operation = apply {
    parent = root

    provides(EffectType.Refreshed(element))
  }

  /**
   * The default output is only a comment naming the view.
   */
  protected open fun generateRefreshMatView(producer: ElementProducer<BasicMatView>) {
    coding { builder.append("-- refresh " + producer.element.name) }
  }
}

/*
 * Builds Oracle scripts that refresh materialized views, either with one ALTER statement per view
 * or with a single dbms_mview.refresh block. The USE_SYSTEM_PROCEDURES option picks the path in
 * prepareElements. On the system-procedure path, all elements go under one REFRESH operation, and
 * its producer later reads its nested element producers back to build the call.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicMatView
import com.intellij.database.model.oracle.OraMatView
import com.intellij.database.model.properties.OraMatViewRefreshMethod
import com.intellij.database.scripting.BaseRefreshMatViewGenerator
import com.intellij.database.scripting.ElementProducer
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.Producer
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingOptionStatic
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.SimpleProducer

class OraRefreshMatViewGenerator(context: ScriptingContext, task: ScriptingTask) :
  BaseRefreshMatViewGenerator(context, task) {

  override fun prepareElements(elements: Collection<BasicElement>, root: Operation) {
    if (context.options[ScriptingOptionStatic.USE_SYSTEM_PROCEDURES]) {
      makeRefreshMatViewsUsingSystemProcedure(elements, root)
    }
    else {
      super.prepareElements(elements, scenario.root)
    }
  }

  private fun makeRefreshMatViewsUsingSystemProcedure(elements: Collection<BasicElement>, root: Operation): Operation? {
    val matViews = elements.filterIsInstance<OraMatView>()
    // Only OraMatView elements decide whether a refresh is built, but once one exists, every
    // element of any type is prepared as a child.
    if (matViews.isEmpty()) {
      // nothing to refresh
      return null
    }
    val refreshOperation = Operation(SimpleProducer(REFRESH) { generateRefreshMatViewsUsingSystemProcedure(this) })
    // The children prepared below become the nestedOperations that
    // generateRefreshMatViewsUsingSystemProcedure reads.
    refreshOperation.parent = root
    for (element in elements) {
      prepareElement(element, refreshOperation)
    }
    return refreshOperation
  }

  private fun generateRefreshMatViewsUsingSystemProcedure(producer: Producer) {
    // Nested operations that do not hold an OraMatView are skipped, and the rest are joined with
    // the default ", " separator, so views A and B give dbms_mview.refresh('A, B').
    val mvsString = producer.nestedOperations.asSequence()
      .mapNotNull { (it.producer as? ElementProducer<*>)?.element as? OraMatView }
      .joinToString { currentScopeName(it) }

    // refresh all collected views with a single system procedure call
    coding {
      builder.phrase("begin", "dbms_mview.refresh('$mvsString');", "end;")
    }
  }

  override fun generateRefreshMatView(producer: ElementProducer<BasicMatView>) {
    val view = producer.element as OraMatView

    // FAST and FORCE both map to "force", and every other method value falls to "complete".
    val methodString = when (view.refreshMethod) {
      OraMatViewRefreshMethod.REFRESH_FAST, OraMatViewRefreshMethod.REFRESH_FORCE -> "force"
      else -> "complete"
    }

    coding {
      builder.phrase("alter materialized view", currentScopeName(view), "refresh", methodString)
    }
  }
}

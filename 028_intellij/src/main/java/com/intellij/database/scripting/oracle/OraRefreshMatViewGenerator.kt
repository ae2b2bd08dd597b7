/*
 * Builds refresh scripts for Oracle materialized views. When the system-procedures option is on,
 * the heading emits one combined refresh for every Oracle materialized view in the deck, then
 * removes those views from the deck and adds them to context.generated. Otherwise each view gets
 * its own alter materialized view statement.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.basic.BasicMatView
import com.intellij.database.model.oracle.OraMatView
import com.intellij.database.model.properties.OraMatViewRefreshMethod
import com.intellij.database.scripting.BaseRefreshMatViewGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingOptionStatic

class OraRefreshMatViewGenerator(context: ScriptingContext, category: ScriptCategory) : BaseRefreshMatViewGenerator(context, category) {
  override fun generateHeading() {
    super.generateHeading()
    if (context.options[ScriptingOptionStatic.USE_SYSTEM_PROCEDURES]) {
      generateRefreshMatViewsUsingSystemProcedure()
    }
  }

  private fun generateRefreshMatViewsUsingSystemProcedure() {
    val mvs = deck.filterIsInstance<OraMatView>()
    if (mvs.isEmpty()) return

    // joinToString uses its default comma-and-space separator, so two views give a string such as
    // S.MV1, S.MV2.
    val mvsString = mvs.joinToString { currentScopeName(it) }
    coding { generateRefreshMatViewsUsingSystemProcedureCoding(this, mvsString)() }
    // Removal happens only after the code is emitted, and the same list is then recorded as
    // generated.
    deck.removeAll(mvs)
    context.generated.addAll(mvs)
  }

  override fun generateRefreshMatView(view: BasicMatView) {
    view as OraMatView
    val refreshMethod = view.refreshMethod
    // The fast and force refresh methods both map to force, and any other value maps to complete.
    val methodString = when (refreshMethod) {
      OraMatViewRefreshMethod.REFRESH_FAST, OraMatViewRefreshMethod.REFRESH_FORCE -> "force"
      else -> "complete"
    }
    coding {
      builder.phrase("alter materialized view", currentScopeName(view), "refresh", methodString)
    }
  }
}

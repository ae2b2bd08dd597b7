/*
 * Plugs RBS symbols into find usages by delegating to the package-level searchTarget function.
 */
package com.intellij.lang.ruby.rbs.model.usages

import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.symbol.SymbolSearchTargetFactory
import com.intellij.lang.ruby.rbs.model.RbsSymbol
import com.intellij.openapi.project.Project

class RbsSymbolSearchTargetFactory : SymbolSearchTargetFactory<RbsSymbol> {
  
  /**
   * Fully qualified so the call reaches the top-level function instead of recursing into this
   * override.
   */
  override fun searchTarget(project: Project, symbol: RbsSymbol): SearchTarget? = 
    com.intellij.lang.ruby.rbs.model.usages.searchTarget(project, symbol)
  
}

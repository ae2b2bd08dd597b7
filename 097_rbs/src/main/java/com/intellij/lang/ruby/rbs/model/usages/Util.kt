/*
 * Maps a resolved RBS symbol to the search target used to find its usages, choosing the target
 * class by the symbol's concrete type. Declaration and use scopes are computed lazily, so only a
 * branch that passes them pays for them; global variables, parameters, type variables and
 * use-clause aliases take only the use scope. Instance variables and methods that carry an
 * original declaration are redirected to that declaration by recursion. Any other symbol yields
 * null, so no target is offered.
 */
package com.intellij.lang.ruby.rbs.model.usages

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsClassVariableSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsParameterSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsUseClauseAliasSymbol
import com.intellij.model.Symbol
import com.intellij.openapi.project.Project

/**
 * Returns null for unsupported symbols, and the factory hands that null straight back to the
 * platform.
 */
internal fun searchTarget(
  project: Project,
  symbol: Symbol,
): RbsSearchTarget? {
  // Lazy delegation defers each scope computation until a branch reads it, so a redirected symbol
  // never computes scopes for itself.
  val declarationsScope by lazy { RbsSearchTarget.getSymbolDeclarationsScope(project, symbol) }
  val useScope by lazy { RbsSearchTarget.getSymbolUseScope(project, symbol) }
  return when(symbol){
    is RbsAttributeSymbol -> RbsAttributeSearchTarget(project, declarationsScope, useScope, symbol)
    is RbsClassSymbol, is RbsInterfaceSymbol, is RbsModuleSymbol -> {
      // The explicit cast is needed because a branch with several conditions gives no smart cast;
      // it relies on all three types being RbsContainerSymbol.
      RbsContainerSearchTarget(project, declarationsScope, useScope, symbol as RbsContainerSymbol)
    }
    is RbsClassVariableSymbol -> RbsContainerVariableSearchTarget(project, declarationsScope, useScope, symbol)
    is RbsConstantSymbol -> RbsConstantSearchTarget(project, declarationsScope, useScope, symbol)
    is RbsGlobalVariableSymbol -> RbsGlobalVariableSearchTarget(project, useScope, symbol)
    is RbsInstanceVariableSymbol -> {
      // symbols produced by syntactic sugar are searched via their original declaration
      symbol.originalDeclaration?.let { return searchTarget(project, it) }
      RbsContainerVariableSearchTarget(project, declarationsScope, useScope, symbol)
    }
    is RbsMethodAliasSymbol -> RbsMethodAliasSearchTarget(project, declarationsScope, useScope, symbol)
    is RbsMethodSymbol -> {
      // This is the same redirect as for instance variables: the returned target belongs to the
      // original declaration, whatever its type.
      symbol.originalDeclaration?.let { return searchTarget(project, it) }
      RbsMethodSearchTarget(project, declarationsScope, useScope, symbol)
    }
    is RbsModuleMethodSymbol -> RbsModuleMethodSearchTarget(project, declarationsScope, useScope, symbol)
    is RbsParameterSymbol -> RbsParameterSearchTarget(project, useScope, symbol)
    is RbsTypeAliasSymbol -> RbsTypeAliasSearchTarget(project, declarationsScope, useScope, symbol)
    is RbsTypeVariableSymbol -> RbsTypeVariableSearchTarget(project, useScope, symbol)
    is RbsUseClauseAliasSymbol -> RbsUseClauseAliasSearchTarget(project, useScope, symbol)
    else -> null
  }
}

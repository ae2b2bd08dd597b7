/*
 * Turns every RBS class alias into exactly one declaration of a class symbol named by the alias's
 * fully qualified name. Navigation and the declared range both point at the alias class name
 * inside the element, and the link is highlighted as a constant.
 */
package com.intellij.lang.ruby.rbs.model.psi.declaration

import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol
import com.intellij.model.psi.PsiSymbolDeclaration
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.ruby.rbs.common.psi.impl.RbsClassAliasImpl
import java.util.function.Function
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget
import org.jetbrains.plugins.ruby.model.navigation.PsiElementNavigationTarget
import org.jetbrains.plugins.ruby.model.navigation.TargetPresentationUtil
import org.jetbrains.plugins.ruby.model.psi.declaration.PsiOwnSymbolDeclarationProvider
import org.jetbrains.plugins.ruby.ruby.lang.highlighter.RubyHighlighter

class RbsClassAliasOwnSymbolDeclarationProvider : PsiOwnSymbolDeclarationProvider<RbsClassAliasImpl> {
  override fun getDeclarations(element: RbsClassAliasImpl): Collection<PsiSymbolDeclaration> {
    // No precondition is checked here, so even an alias without a resolvable name yields a
    // declaration.
    return listOf(MyPsiSymbolDeclaration(element))
  }

  private class MyPsiSymbolDeclaration(private val element: RbsClassAliasImpl) : RbsCommonPsiSymbolDeclaration {
    override val declaringElement: PsiElement get() = element
    override val rangeInDeclaringElement: TextRange get() = RANGE_IN_ELEMENT_SUPPLIER.apply(element)

    /**
     * The symbol is keyed only by the fully qualified name, read afresh on every access.
     */
    override val symbol: RbsClassSymbol get() = RbsClassSymbol(element.fqn)

    override val navigationTarget: NavigationTarget
      get() {
        val target = PsiElementNavigationTarget(element, RANGE_IN_ELEMENT_SUPPLIER, TargetPresentationUtil.createTargetPresentation(symbol, element))
        target.setLinkTextAttributes(RubyHighlighter.CONSTANT)
        return target
      }

    companion object {
      /**
       * The range is the alias class name relative to the element's start. For example, an element
       * at 40 with the name at 46..49 gives 6..9. A missing name gives an empty range.
       */
      private val RANGE_IN_ELEMENT_SUPPLIER = Function { element: RbsClassAliasImpl ->
        element.aliasClassNameIdentifier?.textRange?.shiftLeft(element.textRange.startOffset) ?: TextRange.EMPTY_RANGE
      }
    }
  }
}

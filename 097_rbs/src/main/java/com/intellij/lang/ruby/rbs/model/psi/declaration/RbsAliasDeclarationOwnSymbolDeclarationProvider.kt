/*
 * Turns an RBS method alias member into one symbol declaration, so the alias name can be resolved
 * and navigated to. getDeclarations returns a declaration only when the enclosing container
 * resolves to a container symbol and both the alias and target names exist. In every other case it
 * returns an empty list. The declaration rebuilds its alias symbol and navigation target on each
 * access, and both point at the alias name's range inside the element.
 */
package com.intellij.lang.ruby.rbs.model.psi.declaration

import com.intellij.lang.ruby.rbs.model.api.RbsContainerSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol
import com.intellij.model.psi.PsiSymbolDeclaration
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.ruby.rbs.common.psi.impl.RbsAliasMemberImpl
import java.util.function.Function
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget
import org.jetbrains.plugins.ruby.model.navigation.PsiElementNavigationTarget
import org.jetbrains.plugins.ruby.model.navigation.TargetPresentationUtil
import org.jetbrains.plugins.ruby.model.psi.getSymbol
import org.jetbrains.plugins.ruby.model.psi.declaration.PsiOwnSymbolDeclarationProvider
import org.jetbrains.plugins.ruby.ruby.lang.highlighter.RubyHighlighter

class RbsAliasDeclarationOwnSymbolDeclarationProvider : PsiOwnSymbolDeclarationProvider<RbsAliasMemberImpl> {
  override fun getDeclarations(element: RbsAliasMemberImpl): Collection<PsiSymbolDeclaration> {
    // If there is no container declaration, or it has no container symbol, the method skips this
    // block and returns an empty list.
    element.containerDeclaration?.getSymbol(RbsContainerSymbol::class.java)?.let { container ->
      val name = element.aliasMethodName ?: return emptyList()
      val targetName = element.targetMethodName ?: return emptyList()
      return listOf(MyPsiSymbolDeclaration(element, container, name, targetName))
    }

    return emptyList()
  }

  private class MyPsiSymbolDeclaration(
    private val element: RbsAliasMemberImpl,
    private val containerSymbol: RbsContainerSymbol,
    private val name: String,
    private val targetName: String,
  ) : RbsCommonPsiSymbolDeclaration {
    override val declaringElement: PsiElement get() = element
    override val rangeInDeclaringElement: TextRange get() = RANGE_IN_ELEMENT_SUPPLIER.apply(element)

    /**
     * This creates a new symbol on every read, carrying the declaration type, the owning container
     * and both method names.
     */
    override val symbol: RbsMethodAliasSymbol get() = RbsMethodAliasSymbol(element.declarationType, containerSymbol, name, targetName)

    override val navigationTarget: NavigationTarget
      get() {
        val target = PsiElementNavigationTarget(element, RANGE_IN_ELEMENT_SUPPLIER, TargetPresentationUtil.createTargetPresentation(symbol, element))
        target.setLinkTextAttributes(RubyHighlighter.IDENTIFIER)
        return target
      }

    companion object {
      /**
       * The range is relative to the element. For example, an element starting at 100 with its
       * alias identifier at 110..113 yields 10..13. A missing identifier yields an empty range.
       */
      private val RANGE_IN_ELEMENT_SUPPLIER = Function { element: RbsAliasMemberImpl ->
        element.aliasMethodNameIdentifier?.textRange?.shiftLeft(element.textRange.startOffset) ?: TextRange.EMPTY_RANGE
      }
    }
  }
}

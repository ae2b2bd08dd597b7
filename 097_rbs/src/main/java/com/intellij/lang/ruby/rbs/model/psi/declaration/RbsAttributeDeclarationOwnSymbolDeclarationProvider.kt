/*
 * Turns an RBS attribute member into up to two symbol declarations: the attribute itself and the
 * instance variable behind it. Each one is built only when the enclosing container resolves to a
 * container symbol and the matching name is present. As a result, the returned list holds zero,
 * one or two entries. Each declaration class computes its range relative to the member element. It
 * builds a navigation target over that range, highlighted as an identifier for the attribute and
 * as an instance variable for the variable.
 */
package com.intellij.lang.ruby.rbs.model.psi.declaration

import com.intellij.lang.ruby.rbs.model.api.RbsContainerSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol
import com.intellij.model.psi.PsiSymbolDeclaration
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.ruby.rbs.common.psi.impl.RbsAttributeMemberImpl
import java.util.function.Function
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget
import org.jetbrains.plugins.ruby.model.navigation.PsiElementNavigationTarget
import org.jetbrains.plugins.ruby.model.navigation.TargetPresentationUtil
import org.jetbrains.plugins.ruby.model.psi.getSymbol
import org.jetbrains.plugins.ruby.model.psi.declaration.PsiOwnSymbolDeclarationProvider
import org.jetbrains.plugins.ruby.ruby.lang.highlighter.RubyHighlighter

class RbsAttributeDeclarationOwnSymbolDeclarationProvider : PsiOwnSymbolDeclarationProvider<RbsAttributeMemberImpl> {
  override fun getDeclarations(element: RbsAttributeMemberImpl): Collection<PsiSymbolDeclaration> {
    // listOfNotNull drops whichever declaration could not be built. The attribute comes first when
    // both are present.
    return listOfNotNull(getAttributeSymbolDeclaration(element), getInstanceVariableSymbolDeclaration(element))
  }

  private fun getAttributeSymbolDeclaration(element: RbsAttributeMemberImpl): PsiSymbolDeclaration? {
    element.containerDeclaration?.getSymbol(RbsContainerSymbol::class.java)?.let { container ->
      val name = element.name ?: return null
      return MyAttributeSymbolDeclaration(element, container, name)
    }

    return null
  }

  private fun getInstanceVariableSymbolDeclaration(element: RbsAttributeMemberImpl): PsiSymbolDeclaration? {
    element.containerDeclaration?.getSymbol(RbsContainerSymbol::class.java)?.let { container ->
      val name = element.attributeVariableName ?: return null
      return MyInstanceVariableSymbolDeclaration(element, container, name)
    }

    return null
  }

  private class MyAttributeSymbolDeclaration(
    private val element: RbsAttributeMemberImpl,
    private val containerSymbol: RbsContainerSymbol,
    private val name: String,
  ) : RbsCommonPsiSymbolDeclaration {
    override val declaringElement: PsiElement get() = element
    override val rangeInDeclaringElement: TextRange get() = RANGE_IN_ELEMENT_SUPPLIER.apply(element)

    /**
     * The symbol is rebuilt on each read from the element's current visibility, attribute kind and
     * declaration type. It also records whether the attribute overrides its variable name, and
     * that variable name.
     */
    override val symbol: RbsAttributeSymbol
      get() = RbsAttributeSymbol(element.visibility,
                                 element.attributeType,
                                 element.declarationType,
                                 containerSymbol,
                                 name,
                                 element.isOverridesAttributeVariable,
                                 element.attributeVariableName
      )

    override val navigationTarget: NavigationTarget
      get() {
        val target = PsiElementNavigationTarget(element, RANGE_IN_ELEMENT_SUPPLIER, TargetPresentationUtil.createTargetPresentation(symbol, element))
        target.setLinkTextAttributes(RubyHighlighter.IDENTIFIER)
        return target
      }

    companion object {
      /**
       * The range covers the attribute's name identifier, shifted to be relative to the member.
       * Without an identifier, it is an empty range.
       */
      private val RANGE_IN_ELEMENT_SUPPLIER = Function { element: RbsAttributeMemberImpl ->
        element.nameIdentifier?.textRange?.shiftLeft(element.textRange.startOffset) ?: TextRange.EMPTY_RANGE
      }
    }
  }

  private class MyInstanceVariableSymbolDeclaration(
    private val element: RbsAttributeMemberImpl,
    private val containerSymbol: RbsContainerSymbol,
    private val name: String,
  ) : RbsCommonPsiSymbolDeclaration {
    override val declaringElement: PsiElement get() = element
    override val rangeInDeclaringElement: TextRange get() = RANGE_IN_ELEMENT_SUPPLIER.apply(element)

    override val symbol: RbsInstanceVariableSymbol get() = RbsInstanceVariableSymbol(element.declarationType, containerSymbol, name)

    override val navigationTarget: NavigationTarget
      get() {
        val target = PsiElementNavigationTarget(element, RANGE_IN_ELEMENT_SUPPLIER, TargetPresentationUtil.createTargetPresentation(symbol, element))
        // Instance variable highlighting is used here so the link looks like the variable rather
        // than the attribute.
        target.setLinkTextAttributes(RubyHighlighter.IVAR)
        return target
      }

    companion object {
      private val RANGE_IN_ELEMENT_SUPPLIER = Function { element: RbsAttributeMemberImpl ->
        element.attributeVariableIdentifier?.textRange?.shiftLeft(element.textRange.startOffset)?.grown(-1)?.shiftRight(1) // @
        ?: TextRange.EMPTY_RANGE
      }
    }
  }
}

/*
 * Gives a literal one qualifier reference over its injection host, unless the nearest declaration
 * enclosing the literal is a class. Non-literals and literals without a host get an empty array.
 */
package com.intellij.spring.references

import com.intellij.psi.PsiReference
import com.intellij.psi.UastReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UDeclaration
import org.jetbrains.uast.UElement
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.UastLiteralUtils
import org.jetbrains.uast.UastUtils

class SpringUastQualifierNameReferenceProvider : UastReferenceProvider() {
    override fun getReferencesByElement(element: UElement, context: ProcessingContext): Array<PsiReference> {
        if (element is ULiteralExpression) {
            // literals whose nearest enclosing declaration is a class get no qualifier reference
            val declaration = UastUtils.getParentOfType(element, UDeclaration::class.java, true)
            if (declaration is UClass) return PsiReference.EMPTY_ARRAY
            val host = UastLiteralUtils.getPsiLanguageInjectionHost(element)
            if (host != null) return arrayOf(SpringUastQualifierReference(element, host))
        }
        return PsiReference.EMPTY_ARRAY
    }
}

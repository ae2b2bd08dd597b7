/*
 * Gives each literal expression with an injection host a single bean-scope reference, built from
 * both the UAST literal and its host. The literal's value is not inspected here, and a literal
 * without a host gets an empty array.
 */
package com.intellij.spring.references

import com.intellij.psi.PsiReference
import com.intellij.psi.UastReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UElement
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.UastLiteralUtils

class SpringUastBeanScopeReferenceProvider internal constructor() : UastReferenceProvider() {
    override fun getReferencesByElement(element: UElement, context: ProcessingContext): Array<PsiReference> {
        if (element is ULiteralExpression) {
            val host = UastLiteralUtils.getPsiLanguageInjectionHost(element)
            if (host != null) return arrayOf(SpringBeanScopeReference(element, host))
        }
        return PsiReference.EMPTY_ARRAY
    }
}

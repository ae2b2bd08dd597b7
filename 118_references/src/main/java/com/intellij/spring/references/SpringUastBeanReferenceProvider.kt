/*
 * Gives any literal expression that has an injection host one bean reference, covering the host's
 * value range as its manipulator reports it. The required bean class comes from the host through
 * SpringBeanNamesReferenceProvider.determineRequiredClass. Unlike the bean-name provider, this
 * provider neither checks the literal's value nor strips a leading '&'.
 */
package com.intellij.spring.references

import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiReference
import com.intellij.psi.UastReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UElement
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.UastLiteralUtils

class SpringUastBeanReferenceProvider internal constructor() : UastReferenceProvider() {

    override fun getReferencesByElement(element: UElement, context: ProcessingContext): Array<PsiReference> {
        if (element is ULiteralExpression) {
            val host = UastLiteralUtils.getPsiLanguageInjectionHost(element)
            if (host != null) {
                return arrayOf(SpringBeanReference(
                    host,
                    ElementManipulators.getManipulator(host).getRangeInElement(host),
                    SpringBeanNamesReferenceProvider.determineRequiredClass(host),
                    false
                ))
            }
        }
        return PsiReference.EMPTY_ARRAY
    }

}

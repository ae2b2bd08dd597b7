/*
 * Turns a non-blank string literal into one bean-name reference over its injection host. A leading
 * '&' is stripped and kept as a flag. The rest of the name is located in the host text to form the
 * range. The class type of the nearest enclosing variable is attached when there is one.
 */
package com.intellij.spring.references

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiReference
import com.intellij.psi.UastReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UElement
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.UVariable
import org.jetbrains.uast.UastLiteralUtils
import org.jetbrains.uast.UastUtils

class SpringUastBeanNameReferenceProvider internal constructor() : UastReferenceProvider() {

    override fun getReferencesByElement(element: UElement, context: ProcessingContext): Array<PsiReference> {
        if (element is ULiteralExpression) {
            val text: String? = UastLiteralUtils.getValueIfStringLiteral(element)
            // A null value (a non-string literal), an empty value or a whitespace-only value
            // returns no references at once.
            var beanName: String = text?.takeIf { !StringUtil.isEmptyOrSpaces(it) } ?: return PsiReference.EMPTY_ARRAY
            // a leading '&' refers to the factory bean itself
            val isFactoryBeanRef = beanName.startsWith("&")
            if (isFactoryBeanRef) {
                beanName = beanName.substring(1)
            }
            val host = UastLiteralUtils.getPsiLanguageInjectionHost(element)
            if (host != null) {
                // The range starts where the stripped name first appears in the host text: for
                // host text "&myFactory" with its quotes, beanName is myFactory, indexOf gives 2,
                // and the range is [2, 11).
                val range = TextRange.from(host.text.indexOf(beanName, 0), beanName.length)
                var type = UastUtils.getParentOfType(
                    element,
                    UVariable::class.java, true
                )?.type
                // Only class types are kept; a primitive or array variable type, or no enclosing
                // variable at all, leaves type null, so resolve() is also skipped.
                if (type !is PsiClassType) type = null
                return arrayOf(
                    SpringBeanNameReferenceRequired(
                        host, range, type as PsiClassType?, isFactoryBeanRef,
                        host, range, type?.resolve(), isFactoryBeanRef
                    )
                )
            }
        }
        return PsiReference.EMPTY_ARRAY
    }
}

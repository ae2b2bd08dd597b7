/*
 * Turns CSS class names written in JavaScript inside markup attributes into style references.
 * register installs one provider twice: once for quoted string literals placed directly in the
 * embedded content or in an array there, and once for properties of an object literal there. Both
 * are further gated by a caller-supplied attribute filter. For each match, getReferencesByElement
 * extracts the text, has CssResolveUtil split it into class names, and shifts each name's range
 * into element-relative offsets before creating a reference. getClassesFromEmbeddedContent
 * collects the same kinds of names into one space-separated string.
 */
package com.intellij.javascript.web.css

import com.intellij.lang.Language
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor
import com.intellij.openapi.util.text.StringUtil
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil
import com.intellij.psi.css.util.CssResolveUtil
import com.intellij.psi.filters.ElementFilter
import com.intellij.psi.filters.position.FilterPattern
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.intellij.util.SmartList
import com.intellij.psi.xml.XmlAttribute
import java.util.function.Function

class CssClassInJSLiteralOrIdentifierReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    var unquoted: String?
    var offset: Int
    // The literal's value starts after its opening quote, so offset 1 maps ranges in the unquoted
    // value back onto the element's text.
    if (element is JSLiteralExpression) {
      unquoted = element.stringValue
      offset = 1
    }
    else {
      var nameElement = element
      offset = 0
      // For a property, the name may not be the first child, so its start offset within the
      // property is used so that ranges point at the name.
      if (element is JSProperty) {
        element.nameIdentifier?.let {
          nameElement = it
          offset = it.startOffsetInParent
        }
      }
      val elementType = nameElement.node.elementType
      if (elementType === JSTokenTypes.STRING_LITERAL) {
        unquoted = StringUtil.unquoteString(nameElement.text)
        // The extra 1 skips the opening quote of a quoted property name; for example, a name at
        // offset 0 with text 'foo' gives offset 1.
        offset++
      }
      else if (elementType === JSTokenTypes.IDENTIFIER || elementType === JSElementTypes.REFERENCE_EXPRESSION) {
        unquoted = nameElement.text
      }
      else {
        // Names that are not string literals, identifiers or reference expressions yield no
        // references.
        return PsiReference.EMPTY_ARRAY
      }
    }
    if (unquoted == null) return PsiReference.EMPTY_ARRAY
    val references = SmartList<PsiReference>()
    val fromOffset = offset
    // Each range is relative to the unquoted text; for example, the literal "a b" gives ranges
    // 0..1 and 2..3, which are shifted to 1..2 and 3..4 in the element.
    CssResolveUtil.consumeClassNames(unquoted, element) { _, range ->
      val descriptorProvider = CssDescriptorsUtil.findDescriptorProvider(element)!!
      val shiftedRange = range.shiftRight(fromOffset)
      references.add(descriptorProvider.getStyleReference(element, shiftedRange.startOffset, shiftedRange.endOffset, true))
    }
    return references.toTypedArray()
  }

  companion object {
    @JvmStatic
    fun register(registrar: PsiReferenceRegistrar,
                 language: Language, embeddedContentClass: Class<out JSEmbeddedContent>,
                 attributeFilter: Function<XmlAttribute, Boolean>) {
      registrar.registerReferenceProvider(
        PlatformPatterns.psiElement(JSLiteralExpression::class.java).withLanguage(language).and(
          FilterPattern(object : ElementFilter {
            override fun isAcceptable(element: Any?, context: PsiElement?): Boolean =
              element is PsiElement && acceptJSLiteral(element, embeddedContentClass)
              && acceptAttribute(element, attributeFilter)

            override fun isClassAcceptable(hintClass: Class<*>?): Boolean = true
          })),
        CssClassInJSLiteralOrIdentifierReferenceProvider())
      registrar.registerReferenceProvider(
        PlatformPatterns.psiElement(JSProperty::class.java).withLanguage(language).and(
          FilterPattern(object : ElementFilter {
            override fun isAcceptable(element: Any?, context: PsiElement?): Boolean =
              element is PsiElement && acceptJSProperty(element, embeddedContentClass)
              && acceptAttribute(element, attributeFilter)

            override fun isClassAcceptable(hintClass: Class<*>?): Boolean = true
          })),
        CssClassInJSLiteralOrIdentifierReferenceProvider())
    }

    @JvmStatic
    fun getClassesFromEmbeddedContent(binding: JSEmbeddedContent?): String {
      val result = StringBuilder()
      // Only the first JSElement child is walked. Each name is appended after a space, so a
      // non-empty result starts with a space, and null content gives an empty string.
      binding?.children
        ?.asSequence()
        ?.filter { it is JSElement }
        ?.firstOrNull()
        ?.accept(object : JSRecursiveWalkingElementVisitor() {
          override fun visitJSLiteralExpression(node: JSLiteralExpression) {
            if (node.isQuotedLiteral) {
              node.stringValue?.let { result.append(' ').append(it) }
            }
          }

          // only the property names are class names, the values are conditions
          override fun visitJSProperty(node: JSProperty) {
            node.name?.let { result.append(' ').append(it) }
          }
        })

      return result.toString()
    }

    /**
     * Follows the context chain instead of plain parents, so it can reach the XmlAttribute that
     * hosts the JS; if there is no such attribute, the result is false.
     */
    private fun acceptAttribute(element: PsiElement, attributeFilter: Function<XmlAttribute, Boolean>): Boolean =
      PsiTreeUtil.getContextOfType(element, XmlAttribute::class.java)?.let { attributeFilter.apply(it) } == true

    internal fun acceptJSLiteral(literal: PsiElement, embeddedContentClass: Class<out JSEmbeddedContent>): Boolean {
      if (literal is JSLiteralExpression && literal.isQuotedLiteral) {
        // Accepts a literal whose parent is the embedded content itself, or whose parent is an
        // array literal sitting directly in the embedded content.
        if (embeddedContentClass.isInstance(literal.parent) || checkHierarchy(literal, JSArrayLiteralExpression::class.java, embeddedContentClass)) {
          return true
        }
        return false
      }
      return false
    }

    internal fun acceptJSProperty(property: PsiElement, embeddedContentClass: Class<out JSEmbeddedContent>): Boolean {
      // The property's object literal must sit directly in the embedded content, so properties of
      // nested objects are not matched.
      if (property is JSProperty && checkHierarchy(property, JSObjectLiteralExpression::class.java, embeddedContentClass)) {
        return true
      }
      return false
    }

    // walks up one parent per given class and checks each ancestor against it
    private fun checkHierarchy(element: PsiElement, vararg classes: Class<out PsiElement>): Boolean {
      // For example, with (JSArrayLiteralExpression, content class), the element's parent must be
      // an array and that array's parent must be the content; running out of parents gives false.
      var e = element
      for (aClass in classes) {
        e = e.parent ?: return false
        if (!aClass.isInstance(e)) return false
      }
      return true
    }
  }
}

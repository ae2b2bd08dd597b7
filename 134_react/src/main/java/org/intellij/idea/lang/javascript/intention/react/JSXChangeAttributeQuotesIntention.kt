/*
 * Turns a JSX attribute value written as a plain or quoted string into a braced expression,
 * keeping the original quote character inside the braces. The base class finds the attribute value
 * element and calls isAcceptableAttributeValueElement to decide availability, and that call also
 * sets the displayed text. On invoke it calls getNewAttributeValue to build the replacement text.
 */
package org.intellij.idea.lang.javascript.intention.react

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTokenType
import org.intellij.idea.lang.javascript.intention.JSIntentionBundle

class JSXChangeAttributeQuotesIntention : JSXChangeAttributeValueIntention() {

    override fun getFamilyName(): String {
        return JSIntentionBundle.message("jsx.attribute.value.wrap.with.braces.family-name")
    }

    override fun isAcceptableAttributeValueElement(element: PsiElement?): Boolean {
        val firstChild = element?.firstChild
        // Values that already hold embedded JS (a braced expression) and values with no children
        // are rejected, so the intention is not offered.
        if (firstChild == null || firstChild is JSEmbeddedContent) {
            return false
        }
        // Quoted values get the family name, unquoted ones the "replace" wording
        val actionName = if (element.node.findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) != null)
            familyName
        else
            JSIntentionBundle.message("jsx.attribute.value.wrap.with.braces.replace.display-name")
        // The label is set as a side effect of the availability check, so it reflects the element
        // that was checked most recently.
        text = actionName
        return true
    }

    override fun getNewAttributeValue(oldAttribute: PsiElement): String {
        val node: ASTNode = oldAttribute.node
        val literalNode = node.findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN)
        val quotesNode = node.findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER)
        val quotes = quotesNode?.text
        // For attr="abc" the literal token is abc and the start delimiter is ", giving {"abc"}. An
        // empty value such as "" has no non-empty literal, so the result is {}.
        val literalText = if (literalNode != null && literalNode.text.isNotEmpty())
            "{$quotes${literalNode.text}$quotes}"
        else
            "{}"
        return literalText
    }
}

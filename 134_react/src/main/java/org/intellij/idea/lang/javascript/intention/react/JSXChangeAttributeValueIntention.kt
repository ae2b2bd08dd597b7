/*
 * Base class for intentions that rewrite a JSX attribute value in place. The caret element is
 * resolved to its enclosing JSXmlAttributeValueImpl, but only inside a JS file in the JSX dialect.
 * The subclass's acceptance test decides availability. On invoke, the value's AST node is replaced
 * with one parsed from the subclass's new text. Availability and invocation each resolve the
 * element again on their own.
 */
package org.intellij.idea.lang.javascript.intention.react

import com.intellij.codeInsight.intention.HighPriorityAction
import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.intentions.JavaScriptIntention
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeValueImpl
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlElementType

abstract class JSXChangeAttributeValueIntention : JavaScriptIntention(), HighPriorityAction {

    override fun invoke(project: Project, editor: Editor?, element: PsiElement) {
        // If no enclosing attribute value is found, invoke does nothing.
        getAttributeValueElement(element)?.apply { updateAttributeValue(this) }
    }

    /**
     * Both the inherited checks and the subclass acceptance must pass.
     */
    override fun isAvailable(project: Project, editor: Editor?, element: PsiElement) =
            super.isAvailable(project, editor, element) && isAttributeValuePlace(element)

    abstract protected fun isAcceptableAttributeValueElement(element: PsiElement?): Boolean

    abstract protected fun getNewAttributeValue(oldAttribute: PsiElement): String

    private fun isAttributeValuePlace(element: PsiElement): Boolean {
        return isAcceptableAttributeValueElement(getAttributeValueElement(element))
    }

    private fun getAttributeValueElement(element: PsiElement): PsiElement? {
        // Outside JS files or the JSX dialect this returns null, so subclasses must accept a null
        // argument.
        return if (element.containingFile is JSFile && DialectDetector.isJSX(element))
            PsiTreeUtil.getParentOfType(element, JSXmlAttributeValueImpl::class.java)
        else
            null
    }

    private fun updateAttributeValue(oldAttribute: PsiElement) {
        val newAttributeValueText = getNewAttributeValue(oldAttribute)
        // Parse a dummy tag to obtain an attribute value node for the new text
        val statementNode = JSChangeUtil.createStatementFromTextWithContext("<div attr=$newAttributeValueText />", oldAttribute)
        val newAttributeValue = statementNode?.findAttributeValueInStatement()
        newAttributeValue?.apply {
            val oldAttributeNode = oldAttribute.node
            // The swap happens at AST level in the old node's parent, so the new node takes the
            // old value's exact position.
            oldAttributeNode.treeParent.replaceChild(oldAttributeNode, this)
        }
    }

    private fun ASTNode.findAttributeValueInStatement(): ASTNode? {
        // Walks the parsed tag, then its XML_ATTRIBUTE, then its XML_ATTRIBUTE_VALUE. Any missing
        // step yields null.
        return firstChildNode.findChildByType(XmlElementType.XML_ATTRIBUTE)?.findChildByType(XmlElementType.XML_ATTRIBUTE_VALUE)
    }
}

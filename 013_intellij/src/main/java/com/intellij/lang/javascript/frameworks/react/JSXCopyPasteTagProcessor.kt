/*
 * Rewrites attribute names in text pasted into JSX so that they match the names JSX expects. A
 * paste is processed only in JS or HTML files with the conversion option on, in a JSX context
 * outside string literals, and when the text looks like it starts with a lowercase tag. The text
 * is parsed wrapped in an empty fragment, and attributes of lowercase tags are matched against the
 * tag's descriptors or the project's custom mapping. Each rename records its offsets in the
 * original text, and the renames are spliced in by offset order. Copying is never changed.
 */
package com.intellij.lang.javascript.frameworks.react

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.editor.JSEditorOptions
import com.intellij.lang.javascript.frameworks.jsx.JSXAttributeCustomMapping
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RawText
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.impl.source.html.HtmlFileImpl
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.xml.XmlAttributeDescriptor

class JSXCopyPasteTagProcessor : CopyPastePreProcessor {
  override fun preprocessOnCopy(file: PsiFile,
                                startOffsets: IntArray,
                                endOffsets: IntArray,
                                text: String): String? {
    return null
  }

  override fun preprocessOnPaste(project: Project?,
                                 file: PsiFile?,
                                 editor: Editor?,
                                 text: String,
                                 rawText: RawText?): String {
    if (project == null || file == null || !isFileAcceptable(file) || !JSEditorOptions.getInstance().CONVERT_HTML_TO_JSX ||
        editor == null) return text
    val offset = editor.caretModel.offset
    // The element at the caret decides whether the paste lands in JSX and whether it lands inside
    // a string.
    val context = getContextElement(file, offset)
    if (!DialectDetector.isJSX(context) || isStringLiteralContext(context) || !isPossibleContentWithTag(text)) return text
    // The "<>…</>" wrapper lets several sibling tags parse as one fragment, and it is why
    // attribute offsets later subtract two.
    val parentStatement = JSChangeUtil.createStatementFromTextWithContext("<>$text</>", context)?.psi ?: return text
    val fragmentCandidate = parentStatement.firstChild
    if (fragmentCandidate !is JSXmlLiteralExpressionImpl) return text
    // Only direct error children are checked, and any such error keeps the pasted text as is.
    if (PsiTreeUtil.getChildOfType(fragmentCandidate, PsiErrorElement::class.java) != null) return text
    val attributes = collectAttributes(fragmentCandidate)
    if (attributes.isEmpty()) return text
    return buildNewTextWithReplacedAttributes(text, attributes)
  }

  /**
   * A leaf token is swapped for its parent so the dialect and literal checks see the enclosing
   * construct; with no element at the offset, the file itself is used.
   */
  private fun getContextElement(file: PsiFile, offset: Int): PsiElement =
    file.findElementAt(offset)?.let { element -> (element as? LeafPsiElement)?.parent ?: element } ?: file

  private fun isFileAcceptable(file: PsiFile): Boolean =
    file is JSFile || file is HtmlFileImpl

  private fun isStringLiteralContext(context: PsiElement): Boolean =
    PsiTreeUtil.getNonStrictParentOfType(context,
                                         JSLiteralExpressionImpl::class.java,
                                         JSStringTemplateExpression::class.java) != null

  private fun buildNewTextWithReplacedAttributes(originalText: String,
                                                 attributes: List<AttributeToReplace>): String =
    buildString {
      // Text between renames is copied unchanged, which relies on renames being ordered by offset
      // and not overlapping. For example, if "<div class="a">" has an attribute spanning 5..10
      // that is renamed to N, the result is "<div " + N + "="a">".
      var prevOffset = 0
      for (attributeToReplace in attributes) {
        val startOffsetInOriginalText = attributeToReplace.startOffsetInOriginalText
        append(originalText, prevOffset, startOffsetInOriginalText)
        append(attributeToReplace.newName)
        prevOffset = attributeToReplace.endOffsetInOriginalText
      }
      append(originalText, prevOffset, originalText.length)
    }

  // Offsets are shifted back by the length of the "<>" prefix added around the pasted text.
  class AttributeToReplace(attribute: XmlAttribute,
                           val newName: String) {
    /**
     * For example, in "<><div class="a"></>" the name starts at 7, so it maps to 5..10 in the
     * pasted text.
     */
    val startOffsetInOriginalText = attribute.textOffset - "<>".length
    val endOffsetInOriginalText = attribute.textOffset + attribute.name.length - "<>".length
  }

  private fun collectAttributes(tag: XmlTag): List<AttributeToReplace> {
    // Every nested tag is visited, but only names starting with a lowercase letter are kept.
    // Sorting by offset yields renames in text order, which the splicing needs.
    val tags = SyntaxTraverser.psiTraverser(tag)
      .traverse()
      .filter(XmlTag::class.java)
      .filter { it.name.isNotEmpty() && it.name[0].isLowerCase() }
      .sorted(compareBy { it.textOffset })
      .toList()
    if (tags.isEmpty()) return emptyList()

    val result = mutableListOf<AttributeToReplace>()
    val mapping = JSXAttributeCustomMapping.getMapping(tag.project)
    for (xmlTag in tags) {
      val tagDescriptor = xmlTag.descriptor
      if (tagDescriptor != null) {
        val attributesDescriptors = tagDescriptor.getAttributesDescriptors(xmlTag)
        // Keys are lowercased so the lookup ignores case; if two descriptors share a lowercased
        // name, the later one wins.
        val namesFromTag = LinkedHashMap<String, XmlAttributeDescriptor>(maxOf(attributesDescriptors.size, 16))
        for (attributeDescriptor in attributesDescriptors) {
          namesFromTag[attributeDescriptor.name.lowercase()] = attributeDescriptor
        }
        for (attribute in xmlTag.attributes) {
          val realAttrName = attribute.name
          val lowerName = realAttrName.lowercase()
          val nameDescriptor = namesFromTag[lowerName]
          // An attribute unknown to the tag falls back to the project mapping. A known attribute
          // is renamed only when its case differs from the descriptor, for example pasted
          // "tabindex" against a descriptor named "tabIndex".
          if (nameDescriptor == null) {
            val mappedName = mapping.getMappedAttribute(realAttrName)
            if (mappedName != null) {
              result.add(AttributeToReplace(attribute, mappedName))
            }
          }
          else if (nameDescriptor.name != realAttrName) {
            val expectedName = nameDescriptor.name
            result.add(AttributeToReplace(attribute, expectedName))
          }
        }
      }
    }
    return result
  }

  private fun isPossibleContentWithTag(text: String): Boolean {
    val trimmedText = text.trim()
    // The text "<>" fails the letter check, and a one-character text can't both start with "<" and
    // end with ">", so the index is only read when at least two characters exist.
    return trimmedText.startsWith("<") && trimmedText.endsWith(">") &&
           trimmedText[1].let { it.isLetter() && it.isLowerCase() }
  }
}

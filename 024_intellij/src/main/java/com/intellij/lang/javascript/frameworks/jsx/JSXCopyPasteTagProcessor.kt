/*
 * When HTML-like text is pasted into a JSX context, the paste returns the text unchanged and a
 * coroutine later renames attributes in the inserted JSX. preprocessOnPaste checks the settings
 * and the caret context. replaceAttributesAsync then parses the pasted text inside a fragment
 * under a read action, and collectAttributes works out which renames apply. The inserted range is
 * then searched for JSX literals, and matching attributes are renamed in one undo-transparent
 * write action. Renames are matched by attribute name and tag name, because the parsed copy and
 * the document hold different PSI trees.
 */
package com.intellij.lang.javascript.frameworks.jsx

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.lang.ASTNode
import com.intellij.lang.ecmascript6.editor.ES6CopyPasteProcessor
import com.intellij.lang.ecmascript6.psi.impl.findAllExpressionsInRange
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.editor.JSEditorOptions
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RawText
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.DocumentUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

class JSXCopyPasteTagProcessor : CopyPastePreProcessor {

  /**
   * Old and tag names are copied out here so they can be matched against attributes of a different
   * tree after the read action ends; a parent that is not an XmlTag makes the cast throw.
   */
  class AttributeToReplace(attribute: XmlAttribute, val newName: String) {
    val oldName: String
    val tagName: String

    init {
      oldName = attribute.name
      tagName = (attribute.parent as XmlTag).name
    }
  }

  /**
   * Returning null leaves copied text unchanged.
   */
  override fun preprocessOnCopy(file: PsiFile,
                                startOffsets: IntArray,
                                endOffsets: IntArray,
                                text: String): String? {
    // do nothing
    return null
  }

  private fun isFileAcceptable(file: PsiFile): Boolean {
    return (
      file is JSFile
      || file is XmlFile
    )
  }

  /**
   * The text is always returned as written; any renaming happens afterwards in the launched
   * coroutine.
   */
  override fun preprocessOnPaste(project: Project?, file: PsiFile?, editor: Editor?, text: String, rawText: RawText?): String {
    if (project == null || file == null || !isFileAcceptable(file) || !JSEditorOptions.getInstance().CONVERT_HTML_TO_JSX || editor == null) {
      // check prerequisites
      return text
    }

    val offset = editor.caretModel.offset
    val context = ES6CopyPasteProcessor.getContextElementOrFile(file, offset) ?: file

    if (!DialectDetector.isJSX(context) || ES6CopyPasteProcessor.isStringLiteralOrCommentContext(context) ||
        !isPossibleContentWithTag(text)) {
      // finish on the main thread, if no suitable context is found
      return text
    }

    replaceAttributesAsync(project, text, file, offset)

    return text
  }

  private fun replaceAttributesAsync(project: Project, text: String, file: PsiFile, offset: Int) {
    JSCopyCoroutineScope.get().launch(Dispatchers.EDT) {
      // calculate on read thread
      val attributesToReplace = readAction {
        // A disposed project yields no renames, so the coroutine stops before touching the
        // document.
        if (project.isDisposed) {
          return@readAction emptyList()
        }

        // calculation requires up to date context
        val newContext = ES6CopyPasteProcessor.getContextElementOrFile(file, offset) ?: file

        val node: ASTNode?
        node = JSChangeUtil.createStatementFromTextWithContext("<>$text</>", newContext)

        val parentStatement: PsiElement? = node?.psi
        if (parentStatement == null) {
          return@readAction emptyList()
        }

        val fragmentCandidate = parentStatement.firstChild
        if (fragmentCandidate !is JSXmlLiteralExpression) {
          return@readAction emptyList()
        }

        // A parse error among the fragment's direct children aborts all renaming, so broken markup
        // is never edited.
        if (PsiTreeUtil.getChildOfType(fragmentCandidate, PsiErrorElement::class.java) != null) {
          return@readAction emptyList()
        }

        return@readAction collectAttributes(fragmentCandidate as XmlTag)
      }

      if (attributesToReplace.isEmpty()) {
        // finish on the main thread, if no attributes to replace found
        return@launch
      }

      // The search covers the range where the text was inserted; for example, 20 characters pasted
      // at offset 100 give the range 100 to 120.
      val expressions = findAllExpressionsInRange(file, TextRange(offset, offset + text.length))
        .mapNotNull {
          it as? JSXXmlLiteralExpressionImpl
        }
      if (expressions.isEmpty()) {
        // finish on the main thread, if no JSX expressions found
        return@launch
      }

      DocumentUtil.writeInRunUndoTransparentAction {
        for (expression in expressions) {
          for (attribute in expression.attributes) {
            for (attributeReplacement in attributesToReplace) {
              // Every attribute in the range with the same name on a tag with the same name is
              // renamed, not just the attribute that was parsed.
              if (attributeReplacement.oldName == attribute.name && attributeReplacement.tagName == attribute.parent?.name) {
                attribute.name = attributeReplacement.newName
              }
            }
          }
        }
      }
    }
  }

  fun collectAttributes(tag: XmlTag): List<AttributeToReplace> {
    // Only tags whose names start with a lowercase letter are kept, so component tags like Foo are
    // skipped; the tags are ordered by position.
    val tagList = SyntaxTraverser.psiTraverser(tag).traverse()
      .filter(XmlTag::class.java)
      .filter { it.name.firstOrNull()?.isLowerCase() == true }
      .sort(compareBy<XmlTag> { it.textOffset })
      .toList()
    if (tagList.isEmpty()) {
      return emptyList()
    }
    val result = ArrayList<AttributeToReplace>()
    for (nestedTag in tagList) {
      val descriptor = nestedTag.descriptor
      if (descriptor == null) {
        continue
      }
      // Descriptors are keyed by lowercase name so that matching ignores case.
      val namesFromTag = descriptor.getAttributesDescriptors(nestedTag).associateBy {
        it.name.lowercase(Locale.ENGLISH)
      }
      for (attribute in nestedTag.attributes) {
        val realAttrName = attribute.name
        val descriptor1 = namesFromTag[realAttrName.lowercase(Locale.ENGLISH)]
        if (descriptor1 == null) {
          // get replacement or do nothing
          val mappedName = JSXAttributeCustomMapping.getMapping(tag.project).getMappedAttribute(realAttrName)
          if (mappedName != null) {
            result.add(AttributeToReplace(attribute, mappedName))
          }
        } else if (descriptor1.name != realAttrName && descriptor1.name != descriptor1.name.lowercase(Locale.ENGLISH)) {
          result.add(AttributeToReplace(attribute, descriptor1.name))
        }
      }
    }
    return result
  }

  private fun isPossibleContentWithTag(text: String): Boolean {
    val trimmedText = text.trim()
    if (trimmedText.startsWith("<") && trimmedText.endsWith(">")) {
      // Index 1 always exists because the trimmed text starts with "<" and ends with ">"; "<>"
      // yields '>' and is rejected, "<div>" is accepted, and "<Foo/>" is rejected.
      val firstLetter = trimmedText[1]
      if (firstLetter.isLetter() && firstLetter.isLowerCase()) {
        return true
      }
    }
    return false
  }

  override fun requiresAllDocumentsToBeCommitted(editor: Editor, project: Project): Boolean {
    return false
  }

}

/*
 * Adds an inlay hint after a Ruby method's parameter list that shows the return type from a
 * matching RBS signature. For each method element it picks an anchor, looks up the signature
 * within the method's resolve scope, and emits one presentation into the sink. The hint text is an
 * arrow followed by the rendered signature, which carries a pointer to the signature's symbol so a
 * click can navigate to it.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types

import com.intellij.codeInsight.hints.declarative.EndOfLinePosition
import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.SymbolPointerInlayActionPayload
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignaturePresenter
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignatureUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature
import com.intellij.util.DocumentUtil
import com.intellij.util.indexing.DumbModeAccessType
import com.intellij.util.ui.UIUtil
import org.jetbrains.plugins.ruby.ruby.lang.lexer.RubyTokenTypes
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RFunctionArgumentList
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod

internal class RbsRubyMethodReturnTypeHintsProviderCollector(private val project: Project) : RbsRubySharedBypassCollector {
  override fun collectFromElement(element: PsiElement, sink: InlayTreeSink) {
    if (element !is RMethod) return
    val searchScope = element.resolveScope
    // The anchor is the closing parenthesis of an RFunctionArgumentList, else the argument list
    // itself, else the method name; with none of these, no hint is added.
    val anchor = (element.argumentList as? RFunctionArgumentList)
                   ?.let { PsiTreeUtil.findSiblingForward(it, RubyTokenTypes.tRPAREN, null) }
                 ?: element.argumentList
                 ?: element.methodName
                 ?: return
    // Index lookups may run while indexing is in progress, restricted to data the platform marks
    // as reliable during that time.
    DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode {
      RbsRubyTypeSignatureUtil.findMethodReturnTypeSignature(project, searchScope, element).ifPresent { context: RbsRubyTypeSignatureUtil.MethodContext, signature: RbsTypeSignature ->
        val document = element.containingFile?.let { PsiDocumentManager.getInstance(project).getDocument(it) }
        val offset = anchor.textRange.endOffset
        // When the anchor ends its line, as after def foo(a) with nothing following, the hint goes
        // at that line's end; otherwise it is placed inline at the anchor's end offset.
        val position = if (document != null && DocumentUtil.isAtLineEnd(offset, document))
          EndOfLinePosition(document.getLineNumber(offset))
        else
          InlineInlayPosition(offset, true)
        sink.addPresentation(position, hintFormat = RbsRubyHintFormat.default) {
          val text = RbsRubyTypeSignaturePresenter.getPresentableText(signature)
          // The handler id selects the action handler that receives this symbol pointer when the
          // hint is clicked.
          val payload = InlayActionData(
            payload = SymbolPointerInlayActionPayload(context.symbol.createPointer()),
            handlerId = "rbs.ruby.navigation.handler"
          )
          text(UIUtil.rightArrow() + " ")
          text(text, payload)
        }
      }
    }
  }
}

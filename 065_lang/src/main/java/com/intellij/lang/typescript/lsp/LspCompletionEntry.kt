package com.intellij.lang.typescript.lsp

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.javascript.completion.JSInsertHandler
import com.intellij.lang.typescript.compiler.TypeScriptService
import org.eclipse.lsp4j.CompletionItem

/**
 * Adapts one LSP CompletionItem to the TypeScript service's completion entry shape.
 */
class LspCompletionEntry(val item: CompletionItem) : TypeScriptService.CompletionEntry {
  override val name: String
    get() = item.label

  /**
   * Inserts insertText when present, otherwise the label, but always displays the label, with
   * detail shown as greyed type text and the default JavaScript insert handler applied.
   */
  override fun intoLookupElement(): LookupElementBuilder {
    return LookupElementBuilder.create(item.insertText ?: item.label)
      .withPresentableText(item.label)
      .withTypeText(item.detail, true)
      .withInsertHandler(JSInsertHandler.DEFAULT)
  }
}

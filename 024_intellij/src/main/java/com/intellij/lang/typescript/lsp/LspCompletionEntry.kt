/*
 * Wraps an LSP CompletionItem as a TypeScript completion entry, using its label as both the entry
 * name and the lookup string.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.javascript.completion.JSInsertHandler
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.util.NlsSafe
import org.eclipse.lsp4j.CompletionItem

/** Completion entry backed by an LSP [CompletionItem]. */
class LspCompletionEntry (val item: CompletionItem) : TypeScriptService.CompletionEntry {
  override fun getName(): @NlsSafe String = item.label

  /**
   * The item's detail is shown as grayed type text, and the default JS insert handler runs on
   * insertion.
   */
  override fun intoLookupElement(): LookupElementBuilder = LookupElementBuilder.create(item.label)
    .withTypeText(item.detail, true)
    .withInsertHandler(JSInsertHandler.DEFAULT)
}

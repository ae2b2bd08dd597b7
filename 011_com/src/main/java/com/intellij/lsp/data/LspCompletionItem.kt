/*
 * Wraps an lsp4j completion item, exposing its label, detail, kind and documentation text, and
 * turns it into a completion lookup element.
 */
package com.intellij.lsp.data

import com.intellij.codeInsight.lookup.LookupElementBuilder
import org.eclipse.lsp4j.CompletionItem

class LspCompletionItem(val completionItem: CompletionItem) {

  val label: String = completionItem.label

  val detail = completionItem.detail

  val kind = completionItem.kind?.completionItemKind()

  /**
   * Documentation is either plain text or markup; for markup its raw value is used, and it is null
   * when neither is set.
   */
  val documentation = completionItem.documentation?.left ?: completionItem.documentation?.right?.value

  fun intoLookupElement(): LookupElementBuilder = LookupElementBuilder.create(label).withTypeText(detail, true)
}

package com.intellij.javascript.testing.vitest

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.util.textCompletion.TextCompletionProvider

/**
 * Completes Vitest's command-line options in the options field of the run configuration editor: the word before the
 * caret, once it starts with a dash, is matched against the options.
 */
class VitestCliOptionsCompletionProvider : TextCompletionProvider {
  override fun getPrefix(text: String, offset: Int): String? {
    val start = text.lastIndexOfAny(charArrayOf(' ', '\t'), (offset - 1).coerceAtLeast(0)) + 1
    val word = text.substring(start.coerceAtMost(offset), offset)
    return if (word.startsWith("-")) word else null
  }

  override fun fillCompletionVariants(parameters: CompletionParameters, prefix: String, result: CompletionResultSet) {
    OPTIONS.filter { it.startsWith(prefix) }.forEach { result.addElement(LookupElementBuilder.create(it)) }
  }

  companion object {
    private val OPTIONS = listOf(
      "--run", "--watch", "--update", "--coverage", "--config", "--root", "--dir", "--reporter", "--outputFile",
      "--testNamePattern", "--threads", "--silent", "--globals", "--dom", "--environment", "--passWithNoTests",
      "--allowOnly", "--changed", "--shard", "--sequence.shuffle", "--bail", "--retry", "--typecheck", "--browser",
      "--project", "--mode", "--inspect", "--inspect-brk", "--no-color", "--clearScreen", "--hideSkippedTests",
    )
  }
}

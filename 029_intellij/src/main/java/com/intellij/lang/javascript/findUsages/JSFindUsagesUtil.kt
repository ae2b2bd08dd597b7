/*
 * Finds the longest identifier-like word in the text of an ES6 export specifier or its alias. It
 * splits the text with the ID-table word scanner, using the JavaScript word-character rule. A
 * separate check tells whether such an export uses a string name.
 */
package com.intellij.lang.javascript.findUsages

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias
import com.intellij.lang.javascript.index.JSIdAndTodoScanner
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.cache.impl.id.IdTableBuilding

fun PsiElement.longestWordPartInExportString(): String? {
  // For an alias, only its name identifier's text is scanned. Any other element type throws
  // through error, so callers must pass one of these two kinds. A null text returns null early.
  val text: String? = when (this) {
                        is ES6ExportSpecifierAlias -> nameIdentifier?.text
                        is ES6ExportSpecifier -> this.text
                        else -> error("ES6ExportSpecifierAlias or ES6ExportSpecifier expected, got ${this::class.java.simpleName}")
                      } ?: return null
  // When the scan yields no words, maxByOrNull returns null.
  return getWordsFromIdTable(text!!).maxByOrNull { it.length }
}

fun PsiElement.isExportWithString(): Boolean =
    this is ES6ExportSpecifierAlias && isStringName ||
    this is ES6ExportSpecifier && isExportedNameString

fun getWordsFromIdTable(text: String): List<String> {
  val words = ArrayList<String>()
  IdTableBuilding.scanWords({ chars, _, start, end ->
                              words.add(chars.subSequence(start, end).toString())
                            }, text, null, 0, text.length, false, JSIdAndTodoScanner::isJsWordCodePoint)
  return words
}

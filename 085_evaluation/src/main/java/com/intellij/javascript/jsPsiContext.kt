@file:JvmName("JSPsiContextUtil")

package com.intellij.javascript

import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolService
import com.intellij.psi.PsiElement

/** The JavaScript element the symbol stands for; null when it stands for none. */
fun Symbol.jsPsiContext(): PsiElement? =
  PsiSymbolService.getInstance().extractElementFromSymbol(this)?.takeIf { it.language.isKindOf(JavascriptLanguage.INSTANCE) }

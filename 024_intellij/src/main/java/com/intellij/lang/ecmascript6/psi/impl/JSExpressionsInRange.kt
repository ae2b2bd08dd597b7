package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser

/**
 * Every expression of the file that lies wholly inside the range, outer ones before the ones nested in them.
 */
fun findAllExpressionsInRange(file: PsiFile, range: TextRange): List<JSExpression> =
  SyntaxTraverser.psiTraverser(file).traverse()
    .filter(JSExpression::class.java)
    .filter { range.contains(it.textRange) }
    .toList()

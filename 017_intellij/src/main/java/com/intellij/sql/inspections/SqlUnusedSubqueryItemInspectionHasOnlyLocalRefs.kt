/*
 * Predicate that tells whether the PSI element given at construction lies strictly inside the
 * tested expression; it is applied to the collected n-ary operands.
 */
package com.intellij.sql.inspections

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.sql.psi.SqlExpression
import java.util.function.Predicate

internal class SqlUnusedSubqueryItemInspectionHasOnlyLocalRefs(private val e: PsiElement) : Predicate<SqlExpression> {
  override fun test(b: SqlExpression): Boolean {
    return PsiTreeUtil.isAncestor(b, e, true)
  }

}

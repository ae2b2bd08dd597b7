/*
 * Offers an intention that turns a forEach call into an indexed loop. It reuses the parent's
 * for-of conversion flow and overrides only which receiver types qualify, which loop statement is
 * built and the displayed text.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReplaceForEachWithIndexedIntention extends JSReplaceForEachWithForOfIntention {

  @Override
  protected boolean isExpressionAcceptable(@NotNull JSFunction function, @NotNull JSCallExpression callExpression, @NotNull JSType expressionType) {
    // Only offered for types that are not built-in iterables
    return !JSConvertLoopsUtils.isTypeWithNames(expressionType, JSCommonTypeNames.BUILTIN_ITERABLES);
  }

  @Override
  @Nullable
  protected JSStatement getStatement(@NotNull JSCallExpression callExpression, @NotNull JSFunction function) {
    // The INDEXED loop type makes the shared helper build a counter-based loop; the result may be
    // null, as the annotation allows.
    return JSConvertLoopsUtils.getForInStatementFromForEachCall(callExpression, function, JSConvertLoopsUtils.LoopType.INDEXED);
  }

  @NotNull
  @Override
  public String getText() {
    // Wording lives in the message bundle under this key.
    return JavaScriptBundle.message("js.convert.for.each.to.indexed.intention.family");
  }
}

/*
 * Narrows the inherited forEach conversion to calls on arrays and makes it emit an indexed loop
 * instead of a for-of loop, keeping the parent's other availability checks.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStatement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReplaceForEachWithIndexedIntention extends JSReplaceForEachWithForOfIntention {

  @Override
  protected boolean isAvailableForIterable(@NotNull JSCallExpression callExpression) {
    // Both checks must pass and short-circuit: the inherited conditions first, then the array
    // check, so the indexed form is offered only when the call's receiver is typed as an array.
    return super.isAvailableForIterable(callExpression) && JSConvertLoopsUtils.isArrayType(callExpression);
  }

  @Override
  protected @Nullable JSStatement getStatement(@NotNull JSCallExpression callExpression, @NotNull JSFunction function) {
    // LoopType.INDEXED selects the counter-based loop shape from the shared builder; the result
    // may be null, as the annotation allows.
    return JSConvertLoopsUtils.getForInStatementFromCall(callExpression, function, JSConvertLoopsUtils.LoopType.INDEXED);
  }

  @Override
  public @NotNull String getText() {
    return JavaScriptBundle.message("js.convert.for.each.to.indexed.intention.family");
  }
}

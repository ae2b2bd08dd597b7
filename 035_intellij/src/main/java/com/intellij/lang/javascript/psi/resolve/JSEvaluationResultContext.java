/*
 * Defines the read-only view of evaluation state that type evaluation passes around: the
 * apply-element stack, strictness, source and processed expression. JSEvaluationResultContextImpl
 * is an immutable snapshot. copyFrom captures any context, but returns the shared EMPTY instance
 * for null or for a context equivalent to it. Two contexts are equivalent when strictness, element
 * collections, processed expression and source all match.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSEvaluationResultContext {
  /**
   * Strict, with no elements, source or processed expression; copyFrom reuses this for every
   * context equivalent to it.
   */
  JSEvaluationResultContext EMPTY = new JSEvaluationResultContextImpl(Collections.emptyList(), true, null, null);

  @Nullable
  JSApplyContextElement peekJSElementToApply();

  boolean isJSElementsToApplyEmpty();

  boolean isStrict();

  Collection<JSApplyContextElement> getJSElementsToApply();

  boolean isEquivalentTo(JSEvaluationResultContext otherContext);

  @Nullable
  PsiElement getSource();

  @Nullable
  JSReferenceExpression getProcessedExpression();

  class JSEvaluationResultContextImpl implements JSEvaluationResultContext {
    private final List<JSApplyContextElement> myJSElementsToApply;
    private final boolean myStrict;
    private final PsiElement mySource;
    private final JSReferenceExpression myProcessedExpression;

    private JSEvaluationResultContextImpl(Collection<JSApplyContextElement> jsElementsToApply,
                                          boolean isStrict,
                                          @Nullable PsiElement source,
                                          @Nullable JSReferenceExpression processedExpression) {
      // The elements are copied into a new array, so later pushes or pops on the source collection
      // do not change this snapshot.
      myJSElementsToApply = ContainerUtil.immutableList(jsElementsToApply.toArray(new JSApplyContextElement[0]));
      myStrict = isStrict;
      mySource = source;
      myProcessedExpression = processedExpression;
    }

    @NotNull
    public static JSEvaluationResultContext copyFrom(@Nullable JSEvaluationResultContext context) {
      // A null context and any context equivalent to EMPTY both map to EMPTY, so no snapshot is
      // allocated.
      if (context != null && !context.isEquivalentTo(EMPTY)) {
        return new JSEvaluationResultContextImpl(context.getJSElementsToApply(),
                                             context.isStrict(),
                                             context.getSource(),
                                             context .getProcessedExpression());
      }
      return EMPTY;
    }

    @Override
    public @Nullable JSApplyContextElement peekJSElementToApply() {
      // The last list element is treated as the top, and null is returned when the list is empty.
      return myJSElementsToApply.isEmpty() ?  null : myJSElementsToApply.get(myJSElementsToApply.size() - 1);
    }

    @Override
    public boolean isJSElementsToApplyEmpty() {
      return myJSElementsToApply.isEmpty();
    }

    @Override
    public boolean isStrict() {
      return myStrict;
    }

    @Override
    public Collection<JSApplyContextElement> getJSElementsToApply() {
      return myJSElementsToApply;
    }

    @Override
    public @Nullable PsiElement getSource() {
      return mySource;
    }

    @Override
    public @Nullable JSReferenceExpression getProcessedExpression() {
      return myProcessedExpression;
    }

    @Override
    public boolean isEquivalentTo(@NotNull JSEvaluationResultContext otherContext) {
      return areEvaluationContextsEquivalent(this, otherContext);
    }

    public static boolean areEvaluationContextsEquivalent(@NotNull JSEvaluationResultContext obj1,
                                                          @NotNull JSEvaluationResultContext obj2) {
      // All four parts must match, with element order counting. Source and expression may both be
      // null and still be equal.
      return obj1.isStrict() == obj2.isStrict() &&
             obj1.getJSElementsToApply().equals(obj2.getJSElementsToApply()) &&
             Objects.equals(obj1.getProcessedExpression(), obj2.getProcessedExpression()) &&
             Objects.equals(obj1.getSource(), obj2.getSource());
    }
  }
}

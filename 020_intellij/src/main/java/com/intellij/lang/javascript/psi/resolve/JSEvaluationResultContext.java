/*
 * Defines a read-only view of evaluation state: a collection of elements to apply with a top
 * element, plus flags for a guessed type and a referenced prototype. The nested implementation is
 * an immutable snapshot built through copyFrom or the shared EMPTY constant, so a mutable context
 * such as JSEvaluateContext can be captured and kept after its stack changes. Equivalence between
 * any two implementations compares both flags and the elements in order.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSEvaluationResultContext {

  @Nullable
  JSElement peekJSElementToApply();

  boolean isJSElementsToApplyEmpty();

  boolean isTypeGuessed();

  boolean wasPrototypeReferenced();

  Collection<JSElement> getJSElementsToApply();

  boolean isEquivalentTo(JSEvaluationResultContext context);

  /**
   * Shared stateless instance with no elements and both flags false; copyFrom returns it for any
   * context carrying no state.
   */
  public static final JSEvaluationResultContext EMPTY = new JSEvaluationResultContextImpl(Collections.<JSElement>emptyList(),
                                                                        false, false);

  class JSEvaluationResultContextImpl implements JSEvaluationResultContext {

    private final List<JSElement> myJSElementsToApply;
    private final boolean myPrototypeWasReferenced;
    private final boolean myTypeIsGuessed;

    private JSEvaluationResultContextImpl(Collection<JSElement> elementsToApply, boolean prototypeWasReferenced, boolean typeIsGuessed) {
      // Copying through an array freezes the elements, so later pushes or pops on a source deque
      // leave the snapshot unchanged; an ArrayDeque yields its head first, so index 0 is the
      // element its peek returned.
      myJSElementsToApply = ContainerUtil.immutableList(elementsToApply.toArray(new JSElement[elementsToApply.size()]));
      myPrototypeWasReferenced = prototypeWasReferenced;
      myTypeIsGuessed = typeIsGuessed;
    }

    /**
     * Returns an immutable snapshot of the given context, or {@link #EMPTY} if it carries no state.
     */
    @NotNull
    public static JSEvaluationResultContext copyFrom(@Nullable JSEvaluationResultContext context) {
      // A null context, or one with no elements and both flags false, maps to EMPTY; a context
      // with one pushed element or either flag set gets a new snapshot.
      if (context != null && (!context.isJSElementsToApplyEmpty() || context.wasPrototypeReferenced() || context.isTypeGuessed())) {
        JSEvaluationResultContextImpl contextCopy = new JSEvaluationResultContextImpl(context.getJSElementsToApply(),
                                                                                     context.wasPrototypeReferenced(), context.isTypeGuessed());
        return contextCopy;
      }
      JSEvaluationResultContext empty = EMPTY;
      return empty;
    }

    @Nullable
    @Override
    public JSElement peekJSElementToApply() {
      if (myJSElementsToApply.isEmpty()) {
        return null;
      }
      // The first list element is treated as the top; an empty list yields null rather than
      // throwing.
      return myJSElementsToApply.get(0);
    }

    @Override
    public boolean isJSElementsToApplyEmpty() {
      return myJSElementsToApply.isEmpty();
    }

    @Override
    public boolean isTypeGuessed() {
      return myTypeIsGuessed;
    }

    @Override
    public boolean wasPrototypeReferenced() {
      return myPrototypeWasReferenced;
    }

    @Override
    public Collection<JSElement> getJSElementsToApply() {
      return myJSElementsToApply;
    }

    @Override
    public boolean isEquivalentTo(@NotNull JSEvaluationResultContext context) {
      return areEvaluationContextsEquivalent(this, context);
    }

    /**
     * Also used by JSEvaluateContext, so a live context and a snapshot taken from it compare
     * equivalent until the live one changes; elements are compared with equals, so [a, b] and [b,
     * a] differ.
     */
    public static boolean areEvaluationContextsEquivalent(@NotNull JSEvaluationResultContext context1, @NotNull JSEvaluationResultContext context2) {
      // Both flags must match and the element collections must hold equal elements in the same
      // iteration order.
      return context1.wasPrototypeReferenced() == context2.wasPrototypeReferenced() &&
             context1.isTypeGuessed() == context2.isTypeGuessed() &&
             Arrays.equals(context1.getJSElementsToApply().toArray(), context2.getJSElementsToApply().toArray());
    }
  }
}

/*
 * Describes the read-only view of an evaluation context that results carry: apply-context
 * elements, whether the type was guessed, and the module file. The nested implementation is an
 * immutable snapshot taken by copyFrom, which returns the shared EMPTY instance when there is
 * nothing to keep. Equivalence compares the flag, the element collections by equals, and the
 * module by identity.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSEvaluationResultContext {

  /**
   * A shared instance with no elements, not guessed, and no module; copyFrom returns it for any
   * context in that state and for null.
   */
  JSEvaluationResultContext EMPTY = new JSEvaluationResultContextImpl(Collections.emptyList(), false, null);

  @Nullable JSApplyContextElement peekJSElementToApply();

  boolean isJSElementsToApplyEmpty();

  boolean isTypeGuessed();

  Collection<JSApplyContextElement> getJSElementsToApply();

  boolean isEquivalentTo(JSEvaluationResultContext o);

  @Nullable
  PsiFile getJSModule();

  class JSEvaluationResultContextImpl implements JSEvaluationResultContext {

    private final List<JSApplyContextElement> myJSElementsToApply;
    private final boolean myTypeIsGuessed;
    @Nullable
    private final PsiFile myJSModule;

    private JSEvaluationResultContextImpl(Collection<JSApplyContextElement> elements, boolean typeIsGuessed, @Nullable PsiFile jsModule) {
      // Copies the elements into an immutable list, so later changes to the source collection do
      // not affect this snapshot.
      myJSElementsToApply = ContainerUtil.immutableList(elements.toArray(new JSApplyContextElement[elements.size()]));
      myTypeIsGuessed = typeIsGuessed;
      myJSModule = jsModule;
    }

    @NotNull
    public static JSEvaluationResultContext copyFrom(@Nullable JSEvaluationResultContext context) {
      // The && terms bind tighter than ||, so EMPTY is returned only for null or for a context
      // that has no elements, no guess, and no module.
      if (context == null || context.isJSElementsToApplyEmpty() && !context.isTypeGuessed() && context.getJSModule() == null) return EMPTY;
      return new JSEvaluationResultContextImpl(context.getJSElementsToApply(), context.isTypeGuessed(), context.getJSModule());
    }

    @Nullable
    @Override
    public JSApplyContextElement peekJSElementToApply() {
      if (myJSElementsToApply.isEmpty()) return null;
      // The last list element is treated as the top of the stack, so a list [a, b] peeks b.
      return myJSElementsToApply.get(myJSElementsToApply.size() - 1);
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
    public Collection<JSApplyContextElement> getJSElementsToApply() {
      return myJSElementsToApply;
    }

    @Nullable
    @Override
    public PsiFile getJSModule() {
      return myJSModule;
    }

    @Override
    public boolean isEquivalentTo(@NotNull JSEvaluationResultContext o) {
      return areEvaluationContextsEquivalent(this, o);
    }

    /**
     * Modules are compared with == and so must be the same PsiFile object, while the element
     * collections are compared with their own equals.
     */
    public static boolean areEvaluationContextsEquivalent(@NotNull JSEvaluationResultContext c1, @NotNull JSEvaluationResultContext c2) {
      return c1.isTypeGuessed() == c2.isTypeGuessed() &&
             c1.getJSElementsToApply().equals(c2.getJSElementsToApply()) &&
             c1.getJSModule() == c2.getJSModule();
    }
  }
}

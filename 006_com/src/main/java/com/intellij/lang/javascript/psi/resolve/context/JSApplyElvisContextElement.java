/*
 * Classifies where a qualifier expression sits in an optional (elvis) chain and returns one of
 * three shared singleton markers, or null when the chain does not apply. getElvisContext first
 * filters with canBeElvis, then looks at the expression's context: if that context is itself an
 * elvis owner in an optional chain, the result is the parent or tail marker; otherwise it is the
 * final marker. The three constants differ only in what isTail and isFinal report. The private
 * constructor means no class outside this one can create or extend these markers.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSElvisOwner;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * applies:  x?.y?.z
 *           ^ parent
 *               ^ tail
 *
 * test is performed for tail if final = tail.getContext()
 * null |  y | null   + |   null = null
 * type |  U | type    + |    U     = type|null
 *
 */
public class JSApplyElvisContextElement implements JSApplyContextElement {
  /**
   * Marker for a context that is itself an elvis access; both isTail and isFinal report false.
   */
  public static final JSApplyElvisContextElement INSTANCE_FOR_PARENT = new JSApplyElvisContextElement();
  /**
   * Marker for a context that is in an optional chain without being an elvis access itself; isTail
   * is true and isFinal is false.
   */
  public static final JSApplyElvisContextElement INSTANCE_FOR_TAIL = new JSApplyElvisContextElement() {
    @Override
    public boolean isTail() {
      return true;
    }
  };
  /**
   * Marker for the case where only the expression itself is in the chain; both isTail and isFinal
   * report true.
   */
  public static final JSApplyElvisContextElement INSTANCE_FOR_FINAL = new JSApplyElvisContextElement() {
    @Override
    public boolean isTail() {
      return true;
    }

    @Override
    public boolean isFinal() {
      return true;
    }
  };

  private JSApplyElvisContextElement() {

  }

  public boolean isTail() {
    return false;
  }

  public boolean isFinal() {
    return false;
  }

  /**
   * True when either the expression or its context is an elvis owner for which isElvisOrInOptChain
   * holds.
   */
  private static boolean canBeElvis(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSElvisOwner && JSPsiImplUtils.isElvisOrInOptChain((JSElvisOwner)rawqualifier)) {
      return true;
    }
    PsiElement parent = rawqualifier.getContext();
    return parent instanceof JSElvisOwner && JSPsiImplUtils.isElvisOrInOptChain((JSElvisOwner)parent);
  }

  @Nullable
  public static JSApplyElvisContextElement getElvisContext(@NotNull final JSExpression rawqualifier) {
    if (!canBeElvis(rawqualifier)) {
      return null;
    }
    final PsiElement parent = rawqualifier.getContext();
    // The same context test as in canBeElvis; when it fails here, canBeElvis passed only because
    // of the expression itself, so the final marker is returned.
    if (parent instanceof JSElvisOwner && JSPsiImplUtils.isElvisOrInOptChain((JSElvisOwner)parent)) {
      return ((JSElvisOwner)parent).isElvis() ? JSApplyElvisContextElement.INSTANCE_FOR_PARENT : JSApplyElvisContextElement.INSTANCE_FOR_TAIL;
    }
    else {
      return JSApplyElvisContextElement.INSTANCE_FOR_FINAL;
    }
  }
}

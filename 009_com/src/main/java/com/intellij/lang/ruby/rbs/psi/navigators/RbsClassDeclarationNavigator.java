/*
 * Static helper that walks from a superclass clause up to the class declaration owning it, looking
 * only at the direct parent.
 */
package com.intellij.lang.ruby.rbs.psi.navigators;

import com.intellij.lang.ruby.rbs.psi.RbsClassDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsSuperClassElement;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RbsClassDeclarationNavigator {
  /**
   * Private constructor, so the class holds static helpers only and is never instantiated.
   */
  private RbsClassDeclarationNavigator() {}

  /**
   * The class declaration whose superclass clause is the given element, or null.
   */
  public static @Nullable RbsClassDeclarationElement getBySuperclass(@NotNull RbsSuperClassElement superclass) {
    // `tryCast` returns null when the parent is not a class declaration, so a stray clause yields
    // null instead of an exception.
    return ObjectUtils.tryCast(superclass.getParent(), RbsClassDeclarationElement.class);
  }
}

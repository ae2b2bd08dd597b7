package com.intellij.lang.ruby.rbs.psi.navigators;

import com.intellij.lang.ruby.rbs.psi.RbsMethodMember;
import com.intellij.lang.ruby.rbs.psi.RbsVisibilityModifier;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RbsMethodDeclarationNavigator {
  private RbsMethodDeclarationNavigator() {}

  /**
   * The method member that the given visibility modifier ({@code private def ...}) belongs to, or
   * null.
   */
  public static @Nullable RbsMethodMember getByVisibilityModifier(@NotNull RbsVisibilityModifier modifier) {
    return ObjectUtils.tryCast(modifier.getParent(), RbsMethodMember.class);
  }
}

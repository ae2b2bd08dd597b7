package com.intellij.lang.ruby.rbs.psi.navigators;

import com.intellij.lang.ruby.rbs.psi.RbsModuleDecl;
import com.intellij.lang.ruby.rbs.psi.RbsModuleSelfType;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RbsModuleDeclarationNavigator {
  private RbsModuleDeclarationNavigator() {}

  /**
   * The module declaration that lists the given self type ({@code module Foo : Bar}), or null.
   */
  public static @Nullable RbsModuleDecl getBySelfType(@NotNull RbsModuleSelfType selfType) {
    return ObjectUtils.tryCast(selfType.getParent(), RbsModuleDecl.class);
  }
}

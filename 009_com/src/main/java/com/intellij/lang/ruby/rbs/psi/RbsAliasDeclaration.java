/*
 * Names of an alias member, new and aliased, each nullable, plus whether it is an instance or
 * singleton alias.
 */
package com.intellij.lang.ruby.rbs.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsAliasDeclaration extends RbsClassStatement {
  @Nullable String getAliasMethodName();

  @Nullable String getTargetMethodName();

  @NotNull RbsDeclarationType getDeclarationType();
}

/*
 * Read-only view of a variable declaration in a class statement: an optional name, its declaration
 * and variable kinds, and an optional type signature.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsVariableDeclaration extends RbsClassStatement {
  @Nullable String getName();

  @NotNull RbsDeclarationType getDeclarationType();

  @NotNull RbsVariableType getVariableType();

  @Nullable RbsTypeSignature getTypeSignature();
}

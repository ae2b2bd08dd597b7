/*
 * Interface declaration data: a qualified name plus type parameters, whose entries may be null.
 */
package com.intellij.lang.ruby.rbs.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsInterfaceDeclaration extends RbsQualifiedNameDeclaration {
  @NotNull List<@Nullable RbsTypeParameter> getTypeParameters();
}

/*
 * Type alias declaration PSI with its module type parameters, nullable aliased type and nullable
 * alias name.
 */
package com.intellij.lang.ruby.rbs.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsTypeDecl extends RbsTypeDeclarationElement {
  @NotNull List<RbsModuleTypeParam> getModuleTypeParamList();

  @Nullable RbsType getType();

  @Nullable RbsTypeAliasName getTypeAliasName();
}

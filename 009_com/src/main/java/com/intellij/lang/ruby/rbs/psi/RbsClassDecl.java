/*
 * Class declaration PSI with its include members, module type parameters and optional superclass;
 * both lists are non-null.
 */
package com.intellij.lang.ruby.rbs.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsClassDecl extends RbsClassDeclarationElement {
  @NotNull List<RbsIncludeMember> getIncludeMemberList();

  @NotNull List<RbsModuleTypeParam> getModuleTypeParamList();

  @Nullable RbsSuperClass getSuperClass();
}

/*
 * Module declaration PSI listing its include members, self-type constraints and module type
 * parameters.
 */
package com.intellij.lang.ruby.rbs.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RbsModuleDecl extends RbsModuleDeclarationElement {
  @NotNull List<RbsIncludeMember> getIncludeMemberList();

  @NotNull List<RbsModuleSelfType> getModuleSelfTypeList();

  @NotNull List<RbsModuleTypeParam> getModuleTypeParamList();
}

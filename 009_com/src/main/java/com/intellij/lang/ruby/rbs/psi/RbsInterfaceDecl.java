/*
 * Interface declaration PSI with a nullable interface name and its list of module type parameters.
 */
package com.intellij.lang.ruby.rbs.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsInterfaceDecl extends RbsInterfaceDeclarationElement {
  @Nullable RbsInterfaceName getInterfaceName();

  @NotNull List<RbsModuleTypeParam> getModuleTypeParamList();
}

/*
 * Global variable declaration PSI that also exposes its written type.
 */
package com.intellij.lang.ruby.rbs.psi;

import org.jetbrains.annotations.Nullable;

public interface RbsGlobalDecl extends RbsGlobalDeclarationElement {
  @Nullable RbsType getType();
}

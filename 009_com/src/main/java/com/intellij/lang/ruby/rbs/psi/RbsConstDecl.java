/*
 * Constant declaration PSI giving its name, namespace and written type, each nullable.
 */
package com.intellij.lang.ruby.rbs.psi;

import org.jetbrains.annotations.Nullable;

public interface RbsConstDecl extends RbsConstantDeclarationElement {
  @Nullable RbsClassName getClassName();

  @Nullable RbsNamespace getNamespace();

  @Nullable RbsType getType();
}

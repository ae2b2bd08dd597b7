/*
 * Variable declaration element that exposes its declared type, which may be null.
 */
package com.intellij.lang.ruby.rbs.psi;

import org.jetbrains.annotations.Nullable;

public interface RbsVarTypeMember extends RbsVariableDeclarationElement {
  @Nullable RbsType getType();
}

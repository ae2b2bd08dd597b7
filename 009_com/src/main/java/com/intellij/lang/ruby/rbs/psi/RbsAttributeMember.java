/*
 * Attribute member PSI that also exposes its written type, if any.
 */
package com.intellij.lang.ruby.rbs.psi;

import org.jetbrains.annotations.Nullable;

public interface RbsAttributeMember extends RbsAttributeDeclarationElement {
  @Nullable RbsType getType();
}

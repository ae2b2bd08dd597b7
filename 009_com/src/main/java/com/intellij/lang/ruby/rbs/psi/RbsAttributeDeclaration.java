/*
 * Attribute member data: a nullable name and type signature, plus its accessor kind, instance or
 * singleton kind and visibility, all non-null.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsAttributeDeclaration extends RbsClassStatement {
  @Nullable String getName();

  @NotNull RbsAttributeType getAttributeType();

  @NotNull RbsDeclarationType getDeclarationType();

  @NotNull RbsVisibility getVisibility();

  @Nullable RbsTypeSignature getTypeSignature();
}

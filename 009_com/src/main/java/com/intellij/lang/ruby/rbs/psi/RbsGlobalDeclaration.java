/*
 * Global variable declaration data: a nullable name and a nullable type signature.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;

import org.jetbrains.annotations.Nullable;

public interface RbsGlobalDeclaration extends RbsClassStatement {
  @Nullable String getName();

  @Nullable RbsTypeSignature getTypeSignature();
}

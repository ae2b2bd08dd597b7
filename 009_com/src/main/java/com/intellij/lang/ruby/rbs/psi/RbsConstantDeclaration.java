/*
 * Constant declaration data: a qualified name plus a nullable type signature.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;

import org.jetbrains.annotations.Nullable;

public interface RbsConstantDeclaration extends RbsQualifiedNameDeclaration {
  @Nullable RbsTypeSignature getTypeSignature();
}

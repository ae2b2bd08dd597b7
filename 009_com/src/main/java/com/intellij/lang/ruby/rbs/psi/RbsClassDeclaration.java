/*
 * Class declaration data beyond its qualified name: type parameters, which may hold null entries,
 * and a nullable superclass name with its type argument signatures.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsClassDeclaration extends RbsQualifiedNameDeclaration {
  @NotNull List<@Nullable RbsTypeParameter> getTypeParameters();

  @Nullable String getSuperclassName();

  @NotNull List<RbsTypeSignature> getSuperclassTypeArgumentSignatures();
}

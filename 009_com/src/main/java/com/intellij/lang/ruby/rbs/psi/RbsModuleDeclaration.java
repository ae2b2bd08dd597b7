/*
 * Module declaration data: type parameters, which may hold null entries, and self types as a map
 * from String keys to lists of type signatures.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsModuleDeclaration extends RbsQualifiedNameDeclaration {
  @NotNull List<@Nullable RbsTypeParameter> getTypeParameters();

  @NotNull Map<String, List<RbsTypeSignature>> getModuleSelfTypes();
}

/*
 * Method declaration data: a nullable name, the set of instance and singleton kinds it declares,
 * its visibility, its list of method type signatures and an overload flag.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsMethodDeclaration extends RbsClassStatement {
  @Nullable String getName();

  @NotNull Set<RbsDeclarationType> getDeclarationTypes();

  @NotNull RbsVisibility getVisibility();

  @NotNull List<RbsMethodTypeSignature> getMethodTypeSignatures();

  boolean isOverloaded();
}

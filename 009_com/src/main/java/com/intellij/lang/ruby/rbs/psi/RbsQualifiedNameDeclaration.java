package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.util.Fqn;

import org.jetbrains.annotations.NotNull;

/**
 * A declaration named by a qualified name: class, module, interface, type alias or constant.
 */
public interface RbsQualifiedNameDeclaration extends RbsClassStatement {
  @NotNull Fqn getFqn();
}

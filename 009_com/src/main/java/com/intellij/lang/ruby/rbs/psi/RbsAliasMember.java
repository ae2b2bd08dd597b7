/*
 * PSI of an alias member, exposing its method-name children as a list.
 */
package com.intellij.lang.ruby.rbs.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RbsAliasMember extends RbsAliasDeclarationElement {
  @NotNull List<RbsMethodName> getMethodNameList();
}

/*
 * Prepend member PSI naming the prepended module and hosting a symbol reference to it; the name
 * and the reference may both be null.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolReferenceHost;

import org.jetbrains.annotations.Nullable;

public interface RbsPrependMember extends RbsPrependCall, RbsClassStatementElement, PsiSymbolReferenceHost {
  @Nullable RbsQualifiedName getQualifiedName();

  @Nullable RbsQualifiedNameSymbolReference getSymbolReference();
}

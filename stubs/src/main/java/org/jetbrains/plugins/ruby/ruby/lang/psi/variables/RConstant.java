// Stand-in for the host: a Ruby constant.
package org.jetbrains.plugins.ruby.ruby.lang.psi.variables;

import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;

public interface RConstant extends RPossibleCall, PsiNamedElement, PsiNameIdentifierOwner {
  @Override
  @org.jetbrains.annotations.Nullable String getName();

  /** The constant's name inside the classes and modules around it. */
  @NotNull FQN getFQNWithNesting();
}

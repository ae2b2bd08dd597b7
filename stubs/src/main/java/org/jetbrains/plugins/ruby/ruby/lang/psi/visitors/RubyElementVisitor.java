// Stand-in for the host: the visitor of Ruby PSI elements.
package org.jetbrains.plugins.ruby.ruby.lang.psi.visitors;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;

public class RubyElementVisitor extends PsiElementVisitor {
  public void visitRSymbol(@NotNull RSymbol symbol) {
    visitElement(symbol);
  }
}

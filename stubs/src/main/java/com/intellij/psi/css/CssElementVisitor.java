// Stand-in for the host: a visitor of CSS elements.
package com.intellij.psi.css;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class CssElementVisitor extends PsiElementVisitor {
  public void visitCssSelector(@NotNull CssSelector selector) {
    visitElement(selector);
  }
}

// Stand-in for the host: the Ruby engine's base of Ruby PSI elements.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public class RPsiElementBaseImpl extends ASTWrapperPsiElement implements RPsiElement {
  public RPsiElementBaseImpl(@NotNull ASTNode node) {
    super(node);
  }
}

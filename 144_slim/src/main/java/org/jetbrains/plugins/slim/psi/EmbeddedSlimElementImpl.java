/*
 * A PSI element for embedded Slim content that exposes the Ruby statements found beneath it.
 * findStatements walks the subtree with an explicit stack and collects the statements of each
 * RCompoundStatement it reaches; the instance method applies this walk to the element itself.
 */
package org.jetbrains.plugins.slim.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks.RCompoundStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.controlStructures.blocks.RStatementsProvider;

public class EmbeddedSlimElementImpl extends ASTWrapperPsiElement implements RStatementsProvider {
  public EmbeddedSlimElementImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public static List<RPsiElement> findStatements(final PsiElement element) {
    final ArrayList<RPsiElement> result = new ArrayList<RPsiElement>();

    final Stack<PsiElement> stack = new Stack<PsiElement>();
    stack.push(element);
    while (!stack.empty()) {
      final PsiElement current = stack.pop();
      // The walk never descends below an RPsiElement, so the search on each branch stops at the
      // first Ruby element. Because children are pushed in order and popped last first, statements
      // from sibling subtrees are collected in reverse child order.
      if (!(current instanceof RPsiElement)) {
        for (PsiElement child : current.getChildren()) {
          stack.push(child);
        }
      }

      if (current instanceof RCompoundStatement) {
        result.addAll(((RCompoundStatement) current).getStatements());
      }
    }

    return result;
  }

  public List<RPsiElement> findStatements() {
    return findStatements(this);
  }
}

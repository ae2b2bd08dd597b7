/*
 * Wraps a Slim AST node as a Ruby compound statement whose statements are the direct PSI children
 * that are Ruby elements.
 */
package org.jetbrains.plugins.slim;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks.RCompoundStatement;

/**
 * The Ruby statements of a Slim file that stand between its markup: its Ruby children, in order.
 */
public class SlimCompoundStatementImpl extends ASTWrapperPsiElement implements RCompoundStatement {
  public SlimCompoundStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<RPsiElement> getStatements() {
    // Builds a new list on each call, kept in child order; children that are not RPsiElement are
    // skipped, and the list is empty when none qualify.
    final List<RPsiElement> statements = new ArrayList<RPsiElement>();
    for (PsiElement child : getChildren()) {
      if (child instanceof RPsiElement) {
        statements.add((RPsiElement)child);
      }
    }
    return statements;
  }
}

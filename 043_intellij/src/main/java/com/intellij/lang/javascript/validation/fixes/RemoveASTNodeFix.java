/*
 * A quick fix that deletes a set of syntax-tree nodes fixed at construction, through their PSI
 * elements. Its name is the bundle message for a key given by the caller.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Removes the given nodes; its name is the bundle message of the key.
 */
public class RemoveASTNodeFix implements LocalQuickFix {
  private final String myMessageKey;
  private final ASTNode[] myNodes;

  public RemoveASTNodeFix(@NotNull @PropertyKey(resourceBundle = JavaScriptBundle.BUNDLE) String messageKey, ASTNode @NotNull ... nodes) {
    myMessageKey = messageKey;
    // The varargs array is stored as passed; the nodes are captured when the fix is built and
    // deleted only when it is applied.
    myNodes = nodes;
  }

  @Override
  public @NotNull String getName() {
    return JavaScriptBundle.message(myMessageKey);
  }

  @Override
  public @NotNull String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    for (ASTNode node : myNodes) {
      PsiElement element = node.getPsi();
      // Nodes with no PSI element, or whose element is no longer valid, for instance because it
      // was removed together with an earlier node, are skipped.
      if (element != null && element.isValid()) element.delete();
    }
  }
}

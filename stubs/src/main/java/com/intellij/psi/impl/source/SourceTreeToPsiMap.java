// Stand-in for the host: maps PSI elements to their tree nodes.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

public class SourceTreeToPsiMap {
  public static ASTNode psiElementToTree(PsiElement element) {
    return element == null ? null : element.getNode();
  }
}

/*
 * Models the name introduced by an ES6 import declaration, stored as its first ES6 identifier
 * child token, which the name accessors read and setName replaces. findReferencedElement walks
 * from the parent import declaration through its from-clause to the imported JS file. A star
 * import yields the file itself; otherwise the first default-export assignment found in that file
 * is returned.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportedBindingImpl extends JSElementImpl implements ES6ImportedBinding {
  public ES6ImportedBindingImpl(ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  @Override
  public ASTNode findNameIdentifier() {
    // Null when no identifier token exists; getNameIdentifier and getName then return null and
    // setName changes nothing.
    return getNode().findChildByType(JSKeywordSets.ES6_IDENTIFIER_TOKENS_SET);
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    final ASTNode id = findNameIdentifier();
    return id != null ? id.getPsi() : null;
  }

  @Override
  public String getName() {
    final ASTNode id = findNameIdentifier();
    return id != null ? id.getText() : null;
  }

  @Override
  public PsiElement setName(@NotNull @NonNls String name) throws IncorrectOperationException {
    final ASTNode id = findNameIdentifier();
    if (id != null) {
      // The replacement is done in the token's own parent, which need not be this node.
      id.getTreeParent().replaceChild(id, JSChangeUtil.createNameIdentifier(getProject(), name));
    }
    return this;
  }

  @Nullable
  @Override
  public JSElement findReferencedElement() {
    final PsiElement pe = getParent();
    // Only a binding whose direct parent is an import declaration can resolve; any other placement
    // yields null.
    if (pe instanceof ES6ImportDeclaration) {
      final ES6FromClause fc = ((ES6ImportDeclaration)pe).getFromClause();
      if (fc != null) {
        final PsiFile ref = fc.resolveReferencedFile();
        if (ref instanceof JSFile) {
          // A MULT token among the declaration's direct children marks a namespace import, so the
          // whole file is the target, checked before any default export.
          if (pe.getNode().findChildByType(JSTokenTypes.MULT) != null) {
            return (JSFile)ref;
          }
          final Collection<ES6ExportDefaultAssignment> exp =
            JSStubBasedPsiTreeUtil.findDescendants(ref, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
          if (!exp.isEmpty()) {
            // If the file holds several default-export assignments, the first in the collection's
            // iteration order is used.
            return exp.iterator().next();
          }
        }
      }
    }
    // Reached for a missing from-clause, an unresolved or non-JS file, or a file without a default
    // export.
    return null;
  }
}

/*
 * PSI element for a name bound by an ES6 import declaration. The name is read from and written to
 * its identifier token child. To find the imported target, findReferencedElement walks from the
 * parent import declaration to its from clause and takes the first resolved element. If that
 * element is a JSFile, a star import binds the whole file, and any other import binds the file's
 * default export.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportedBindingImpl extends JSElementImpl implements ES6ImportedBinding {
  public ES6ImportedBindingImpl(final ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // Takes the first child whose token type is in ES6_IDENTIFIER_TOKENS_SET. When there is none,
    // getName returns null and setName does nothing.
    return getNode().findChildByType(JSKeywordSets.ES6_IDENTIFIER_TOKENS_SET);
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    final ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  @Override
  public String getName() {
    ASTNode node = findNameIdentifier();
    return node != null ? node.getText() : null;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    ASTNode node = findNameIdentifier();

    if (node != null) {
      ASTNode newNode = JSChangeUtil.createNameIdentifier(getProject(), name, getLanguage());
      // The replacement is made through the identifier's own tree parent.
      node.getTreeParent().replaceChild(node, newNode);
    }
    // Returns this element whether or not a name was replaced.
    return this;
  }

  @Override
  @Nullable
  public JSElement findReferencedElement() {
    PsiElement importDeclaration = getParent();

    if (importDeclaration instanceof ES6ImportDeclaration) {
      ES6FromClause from = ((ES6ImportDeclaration) importDeclaration).getFromClause();
      if (from != null) {
        // Only the first element that the from clause resolves to is considered.
        PsiElement file = com.intellij.util.containers.ContainerUtil.getFirstItem(from.resolveReferencedElements());

        if (file instanceof JSFile) {
          // A '*' token directly in the declaration marks a namespace import, which binds the
          // whole file.
          boolean matchStarImport = importDeclaration.getNode().findChildByType(JSTokenTypes.MULT) != null;
          if (matchStarImport) return (JSFile) file;

          // Otherwise the binding stands for the file's default export, which may be missing.
          JSElement result = ES6PsiUtil.findDefaultExport((PsiFile) file);
          if (result != null) return result;
        }
      }
    }
    // Reached when the parent is not an import declaration, there is no from clause, the target is
    // not a JSFile, or no default export was found.
    return null;
  }
}

/*
 * PSI element for `export * ...` and `export { ... }` declarations, built either from an AST node
 * or from a stub. It finds its from clause, its specifiers and whether it exports everything by
 * searching the direct children of the node the parser built.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDeclarationStub;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class ES6ExportDeclarationImpl extends JSStubElementImpl<ES6ExportDeclarationStub> implements ES6ExportDeclaration, StubBasedPsiElement<ES6ExportDeclarationStub> {
  /**
   * Used to filter the node's children down to specifier elements.
   */
  private static final TokenSet EXPORT_SPECIFIER_TOKEN_SET = TokenSet.create(ES6ElementTypes.EXPORT_SPECIFIER);

  public ES6ExportDeclarationImpl(ASTNode node) {
    super(node);
  }

  public ES6ExportDeclarationImpl(ES6ExportDeclarationStub stub) {
    super(stub, ES6ElementTypes.EXPORT_DECLARATION);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get their dedicated callback, while other visitors fall back to the
    // generic handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ExportDeclaration(this);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  public ES6FromClause getFromClause() {
    // This is null for a declaration without `from`, such as `export { a };`.
    final ASTNode fromNode = getNode().findChildByType(ES6ElementTypes.FROM_CLAUSE);
    return fromNode != null ? (ES6FromClause)fromNode.getPsi() : null;
  }

  @Override
  @NotNull
  public ES6ExportSpecifier[] getExportSpecifiers() {
    // Only direct children are collected, so `export *` gives an empty array.
    ASTNode[] propsNodes = getNode().getChildren(EXPORT_SPECIFIER_TOKEN_SET);
    final ES6ExportSpecifier[] properties = ES6ExportSpecifier.ARRAY_FACTORY.create(propsNodes.length);
    for(int i = 0; i < propsNodes.length; ++i) {
      properties[i] = (ES6ExportSpecifier) propsNodes[i].getPsi();
    }
    return properties;
  }

  /** export * from "module": the star stands directly in the declaration. */
  @Override
  public boolean isExportAll() {
    // The parser leaves a bare `*` directly in the declaration but wraps `* as ns` in
    // NAMESPACE_EXPORT, so `export * as ns from "m"` gives false.
    return findChildByType(JSTokenTypes.MULT) != null;
  }
}

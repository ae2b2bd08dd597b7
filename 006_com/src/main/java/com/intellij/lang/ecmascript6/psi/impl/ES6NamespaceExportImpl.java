/*
 * Implements a namespace export name. The name is the identifier-name token after the as keyword,
 * and renaming swaps that token for a newly built one. The referenced elements are whatever the
 * from clause of the parent export declaration resolves to.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6NamespaceExport;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSNamedElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

/** The element of a namespace export (export * as name), built over its syntax-tree node. */
public class ES6NamespaceExportImpl extends JSNamedElementImpl<StubElement> implements ES6NamespaceExport {
  public ES6NamespaceExportImpl(ASTNode node) {
    super(node);
  }

  /** The name after "as", which is an identifier name itself. */
  @Nullable
  @Override
  public ASTNode findNameIdentifier() {
    ASTNode as = getNode().findChildByType(JSTokenTypes.AS_KEYWORD);
    // TreeUtil.findSibling walks forward from the node after as to the first identifier-name node;
    // without an as token there is no name.
    return as != null ? TreeUtil.findSibling(as.getTreeNext(), JSKeywordSets.IDENTIFIER_NAMES) : null;
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    ASTNode id = findNameIdentifier();
    // Without a name token the rename changes nothing and the element is returned as it was.
    if (id != null) {
      id.getTreeParent().replaceChild(id, JSChangeUtil.createNameIdentifier(getProject(), name, getLanguage()));
    }
    return this;
  }

  /** The module that the export names, from its declaration's from clause. */
  @NotNull
  @Override
  public Collection<PsiElement> findReferencedElements() {
    // Only a direct export declaration parent is consulted; with any other parent, or with no from
    // clause, the result is an empty list.
    ES6FromClause from = getParent() instanceof ES6ExportDeclaration ? ((ES6ExportDeclaration)getParent()).getFromClause() : null;
    return from != null ? from.resolveReferencedElements() : Collections.emptyList();
  }
}

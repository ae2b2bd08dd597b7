package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The base of the aliases of import and export specifiers: the `as name` part. */
public abstract class ES6ImportExportSpecifierAliasBase<T extends StubElement> extends JSStubElementImpl<T> {
  protected ES6ImportExportSpecifierAliasBase(@NotNull ASTNode node) {
    super(node);
  }

  protected ES6ImportExportSpecifierAliasBase(@NotNull T stub, @NotNull IElementType type) {
    super(stub, type);
  }

  /** The name the alias declares: its last name token, the one after `as`. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode aliasNode) {
    ASTNode last = aliasNode.getLastChildNode();
    while (last != null && !JSKeywordSets.IDENTIFIER_NAMES.contains(last.getElementType())) {
      last = last.getTreePrev();
    }
    return last;
  }
}

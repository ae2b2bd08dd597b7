package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A property signature of a TypeScript object type or interface: `name?: T`. */
public class TypeScriptPropertySignatureImpl extends JSStubElementImpl<StubElement> {
  private static final TokenSet NAME_TOKENS =
    TokenSet.orSet(JSKeywordSets.IDENTIFIER_NAMES, TokenSet.create(JSTokenTypes.STRING_LITERAL, JSTokenTypes.NUMERIC_LITERAL));

  public TypeScriptPropertySignatureImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The name token of the signature: an identifier, a keyword used as a name, a string or a number. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode signatureNode) {
    return signatureNode.findChildByType(NAME_TOKENS);
  }
}

package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.lang.javascript.psi.stubs.JSVariableStubBase;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of variables, fields and parameters.
 */
public abstract class JSVariableBaseImpl<T extends JSVariableStubBase<?>> extends JSStubElementImpl<T> implements JSVariable {
  /** A variable's name: an identifier or a word that TypeScript or ES6 reads as one (type, out, from, of, async, ...). */
  private static final TokenSet NAME_TOKENS = TokenSet.orSet(JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET, JSKeywordSets.ES6_IDENTIFIER_TOKENS_SET,
    TokenSet.create(JSElementTypes.REFERENCE_EXPRESSION));
  private static final TokenSet BLOCK_SCOPE_KEYWORDS = TokenSet.create(JSTokenTypes.LET_KEYWORD, JSTokenTypes.CONST_KEYWORD);

  protected JSVariableBaseImpl(@NotNull ASTNode node) {
    super(node);
  }

  protected JSVariableBaseImpl(@NotNull T stub, @NotNull IStubElementType elementType) {
    super(stub, elementType);
  }

  protected JSVariableBaseImpl(@NotNull T stub, @NotNull com.intellij.psi.tree.IElementType elementType) {
    super(stub, elementType);
  }

  /** The type written in the variable's type annotation, null without one. */
  @Nullable
  public JSType doGetExplicitlyDeclaredType() {
    PsiElement typeElement = getTypeElement();
    return typeElement instanceof JSTypeDeclaration ? ((JSTypeDeclaration)typeElement).getJSType() : null;
  }

  @Override
  public PsiElement setName(@NotNull String name) {
    return JSPsiImplUtils.setName(this, name);
  }

  /** The name token of a variable node. */
  @Nullable
  public static ASTNode findVariableNameIdentifier(@NotNull ASTNode variable) {
    return variable.findChildByType(NAME_TOKENS);
  }

  /** A variable declared by {@code let} or {@code const}: visible in its block only. */
  public static boolean hasBlockScope(@NotNull ASTNode variable) {
    return declarationKeyword(variable, BLOCK_SCOPE_KEYWORDS) != null;
  }

  /** A {@code const} variable: its initializer is its only value, so the initializer's type is the variable's. */
  public static boolean isStrictVariableInitializer(@NotNull JSVariable variable) {
    ASTNode node = variable.getNode();
    return node != null && declarationKeyword(node, TokenSet.create(JSTokenTypes.CONST_KEYWORD)) != null;
  }

  @Nullable
  private static ASTNode declarationKeyword(@NotNull ASTNode variable, @NotNull TokenSet keywords) {
    ASTNode statement = variable.getTreeParent();
    return statement == null ? null : statement.findChildByType(keywords);
  }
}

/*
 * PSI for a property signature that mostly delegates to shared helpers. The name comes from the
 * first child token in NAME_TOKENS, the type and JSType come through TypeScriptPsiUtil, and the
 * namespace, context and deprecation come from JS utilities. Some answers are fixed: the signature
 * is never a class or interface, its namespace is never explicitly declared, and its access type
 * is always public. Whether it is optional depends only on a `?` child token.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A property signature of a TypeScript object type or interface: `name?: T`. */
public class TypeScriptPropertySignatureImpl extends JSStubElementImpl<TypeScriptPropertySignatureStub>
  implements TypeScriptPropertySignature {
  /**
   * Built once and shared by the static lookup and every instance method that needs the name
   * token.
   */
  private static final TokenSet NAME_TOKENS =
    TokenSet.orSet(JSKeywordSets.IDENTIFIER_NAMES, TokenSet.create(JSTokenTypes.STRING_LITERAL, JSTokenTypes.NUMERIC_LITERAL));

  public TypeScriptPropertySignatureImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The name token of the signature: an identifier, a keyword used as a name, a string or a number. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode signatureNode) {
    // findChildByType returns the first direct child whose type is in the set, so the name must be
    // the first such token under the node. It returns null when the node has none.
    return signatureNode.findChildByType(NAME_TOKENS);
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    // Null when no name token is found; otherwise the token's PSI element.
    ASTNode identifier = findNameIdentifier(getNode());
    return identifier == null ? null : identifier.getPsi();
  }

  @Override
  @Nullable
  public String getName() {
    // Passes the token itself, possibly null, to the helper, which decides how a quoted or numeric
    // name becomes text.
    return TypeScriptPsiUtil.getNameFromIdentifier(findNameIdentifier(getNode()));
  }

  @Override
  public PsiElement setName(@NotNull String name) {
    // Renaming goes through the shared JS helper rather than editing the name token here.
    return JSPsiImplUtils.setName(this, name);
  }

  /** Optional when a `?` follows the name. */
  @Override
  public boolean isOptional() {
    // Any QUEST token directly under the node counts, wherever it sits among the children.
    return findChildByType(JSTokenTypes.QUEST) != null;
  }

  @Override
  @Nullable
  public JSTypeDeclaration getType() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Override
  @Nullable
  public JSTypeDeclaration getTypeDeclaration() {
    // Returns the same value as getType, so callers of either method see one declaration.
    return getType();
  }

  @Override
  @Nullable
  public JSType getJSType() {
    return TypeScriptPsiUtil.getTypeFromDeclaration(this);
  }

  /** The interface or module the signature is declared in; none in an object type outside them. */
  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return JSPsiImplUtils.getNamespace(this);
  }

  @Override
  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // Always false: the namespace comes from where the signature sits, never from text in the
    // signature itself.
    return false;
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.buildJSNamespace(this);
  }

  @Override
  @Nullable
  public JSContext getJSContext() {
    return JSSymbolUtil.getContext(this);
  }

  /** A signature carries no access modifier. */
  @Override
  public JSAttributeList.AccessType getAccessType() {
    // Fixed at PUBLIC, whatever the text of the signature.
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public boolean isDeprecated() {
    // Decided by JSDocumentationUtils from this element; no deprecation flag is stored in this
    // class.
    return JSDocumentationUtils.calculateDeprecated(this);
  }

  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    // A signature is a member, never a class or interface, even when its type is an object type.
    return JSElementBase.ClassOrInterface.NONE;
  }
}

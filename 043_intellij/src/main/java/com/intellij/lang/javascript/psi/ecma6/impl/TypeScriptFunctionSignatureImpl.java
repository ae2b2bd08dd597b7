/*
 * PSI element for a named function signature inside a TypeScript type body, built from a node or a
 * stub. Its name comes from the first child token in the TypeScript property-name token set, and
 * name lookup is shared with the property-signature implementation. Renaming builds a fresh name
 * node through JSChangeUtil. The qualified name is just the simple name, the icon is the method
 * icon, and a `?` token marks the signature optional.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionSignatureImpl extends TypeScriptFunctionBaseImpl<TypeScriptFunctionSignatureStub, TypeScriptFunctionSignature> implements TypeScriptFunctionSignature {
  public TypeScriptFunctionSignatureImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptFunctionSignatureImpl(final TypeScriptFunctionSignatureStub stub, IStubElementType signature) {
    super(stub, signature);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptFunctionSignature(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    // Any token in the property-name set qualifies, so names written as identifiers or in the
    // other listed token forms are all found; the first matching child wins.
    return getNode().findChildByType(JSTokenTypes.TS_PROPERTY_NAME_TOKENS_SET);
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    // Wraps the name node as a PSI element, or null when the signature has no name token.
    final ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  /**
   * Name extraction is delegated so that function and property signatures read names the same way.
   */
  public String getName() {
    return TypeScriptPropertySignatureImpl.getNameFromIdentifier(this);
  }

  /**
   * Supplies a new name node built from newName in this project, for use when the signature is
   * renamed.
   */
  @Override
  protected ASTNode createNameIdentifier(String newName) {
    return JSChangeUtil.createNameIdentifier(getProject(), newName);
  }

  /**
   * Function signatures take no modifiers here, so no attribute list is reported.
   */
  @Nullable
  public JSAttributeList getAttributeList() {
    return null;
  }

  /**
   * No enclosing namespace is prefixed; the qualified name equals the simple name.
   */
  @Override
  public String getQualifiedName() {
    return getName();
  }

  @Nullable
  public Icon getIcon(int flags) {
    return PlatformIcons.METHOD_ICON;
  }

  /**
   * A `?` child makes the member optional, as in `foo?(): void`, which yields true.
   */
  public boolean isOptional() {
    return findChildByType(JSTokenTypes.QUEST) != null;
  }
}

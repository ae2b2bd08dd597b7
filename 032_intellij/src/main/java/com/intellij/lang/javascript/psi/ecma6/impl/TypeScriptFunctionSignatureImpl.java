/*
 * PSI element for a TypeScript function signature. Its name, optional flag and namespace come from
 * the stub when present, otherwise from the node. It is never a constructor, never reports an
 * explicitly declared namespace, and always shows the method icon. Without a stub, the namespace
 * is built from the enclosing qualified named element, after stepping over one
 * TypeScriptObjectType wrapper. A computed name is exposed as an ES6ComputedName child.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionSignatureImpl
  extends TypeScriptFunctionBaseImpl<TypeScriptFunctionSignatureStub, TypeScriptFunctionSignature>
  implements TypeScriptFunctionSignature, JSOptionalOwner, JSComputedPropertyNameOwner {

  public TypeScriptFunctionSignatureImpl(ASTNode astNode) {
    super(astNode);
  }

  public TypeScriptFunctionSignatureImpl(TypeScriptFunctionSignatureStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptFunctionSignature(this);
    }
    else {
      // Unlike function declarations, non-JS visitors go through the inherited accept rather than
      // visitElement directly.
      super.accept(visitor);
    }
  }

  @Nullable
  @Override
  public ASTNode findNameIdentifier() {
    // The name is the first child whose token type is in PROPERTY_NAMES; the result is null when
    // there is none, for example with a computed name.
    return getNode().findChildByType(JSKeywordSets.PROPERTY_NAMES);
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  @Override
  public String getName() {
    TypeScriptFunctionSignatureStub stub = getStub();
    if (stub != null) {
      return stub.getName();
    }
    return TypeScriptPsiUtil.getNameFromIdentifier(findNameIdentifier());
  }

  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  @Override
  public @Nullable JSQualifiedName getNamespace() {
    final TypeScriptFunctionSignatureStub stub = getStub();
    if (stub != null) return stub.getNamespace();

    // One TypeScriptObjectType level is skipped so that the namespace comes from the element that
    // contains the object type.
    PsiElement parent = getParent();
    if (parent instanceof TypeScriptObjectType) {
      parent = parent.getParent();
    }
    // Parents that are not qualified named elements give no namespace.
    return parent instanceof JSQualifiedNamedElement ?
           JSQualifiedNameImpl.buildProvidedNamespace(((JSQualifiedNamedElement)parent)) : null;
  }

  @Override
  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Override
  public boolean isConstructor() {
    return false;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return false;
  }

  @Nullable
  @Override
  public Icon getIcon(int flags) {
    return PlatformIcons.METHOD_ICON;
  }

  @Override
  public boolean isOptional() {
    TypeScriptFunctionSignatureStub stub = getStub();
    if (stub != null) {
      return stub.isOptional();
    }
    // A direct `?` child, as in `m?(): void`, makes the signature optional.
    return findChildByType(JSTokenTypes.QUEST) != null;
  }

  @Nullable
  @Override
  public ES6ComputedName getComputedPropertyName() {
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }
}

/*
 * Implements the named type parameter of a mapped type, the `K in T` part, backed by a stub or an
 * AST node. Its type children are read by position: the first is the constraint used by the owning
 * mapped type's calculateType, and the second is returned by getNameType when present. getOwner
 * walks the context chain up to the enclosing mapped type. getGenericId builds a fresh id from
 * this element and its current name, and the mapped type uses it to identify the key variable.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSNamedElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeParameterStub;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMappedTypeParameterImpl extends JSNamedElementImpl<TypeScriptMappedTypeParameterStub> implements TypeScriptMappedTypeParameter, StubBasedPsiElement<TypeScriptMappedTypeParameterStub> {
  public TypeScriptMappedTypeParameterImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptMappedTypeParameterImpl(final TypeScriptMappedTypeParameterStub stub, final IStubElementType type) {
    super(stub, type);
  }

  @Override
  @Nullable
  public TypeScriptType getTypeElement() {
    // Returns the first type child, e.g. `T` in `K in T`, which the mapped type reads as the
    // constraint.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Nullable
  public TypeScriptType getNameType() {
    // Index 1 selects the second type child, so this is null unless the parameter has a second
    // type after its constraint.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, 1);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptMappedTypeParameter(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  @Override
  public JSElement getOwner() {
    // Uses the context chain rather than plain parents, so an owner is still found for elements
    // whose context is set apart from their tree position.
    return PsiTreeUtil.getContextOfType(this, TypeScriptMappedType.class);
  }

  @NotNull
  @Override
  public JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    // A new id object is built on each call, and a null name is passed as is, since getName may
    // return null for incomplete code.
    return new TypeScriptTypeParser.TypeParameterGenericId(this, getName());
  }
}

/*
 * PSI element for a TypeScript call signature inside a type body, built either from a parse-tree
 * node or from a stub. JS-aware visitors get a dedicated callback and other visitors fall back to
 * the base class. A signature counts as a constructor when it carries a `new` keyword, and it
 * exposes neither an attribute list nor a qualified name.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.TypeScriptCallSignatureStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCallSignatureImpl extends TypeScriptFunctionBaseImpl<TypeScriptCallSignatureStub, TypeScriptCallSignature> implements TypeScriptCallSignature {

  public TypeScriptCallSignatureImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptCallSignatureImpl(final TypeScriptCallSignatureStub stub, IStubElementType signature) {
    super(stub, signature);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptCallSignature(this);
    }
    else {
      // Non-JS visitors get the generic handling from the base class.
      super.accept(visitor);
    }
  }

  /**
   * A `new` keyword child marks a construct signature, for example `new (x: number): Foo`, which
   * yields true; a plain `(x: number): Foo` yields false.
   */
  public boolean isConstructor() {
    return findChildByType(JSTokenTypes.NEW_KEYWORD) != null;
  }

  /**
   * Call signatures carry no modifiers, so there is never an attribute list to return.
   */
  @Nullable
  public JSAttributeList getAttributeList() {
    return null;
  }

  /**
   * The signature has no name, so there is no qualified name to build.
   */
  @Override
  public String getQualifiedName() {
    return null;
  }
}

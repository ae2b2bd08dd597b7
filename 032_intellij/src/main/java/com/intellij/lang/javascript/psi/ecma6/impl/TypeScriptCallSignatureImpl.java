/*
 * Represents a TypeScript call or construct signature, built either from a parsed AST node or from
 * a stub. isConstructor reads the stub flag when a stub exists and otherwise looks for a `new`
 * keyword child. The signature reports no attribute list, namespace or name identifier.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.TypeScriptCallSignatureStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCallSignatureImpl extends TypeScriptFunctionBaseImpl<TypeScriptCallSignatureStub, TypeScriptCallSignature>
  implements TypeScriptCallSignature {
  public TypeScriptCallSignatureImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptCallSignatureImpl(TypeScriptCallSignatureStub stub, IStubElementType signature) {
    super(stub, signature);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptCallSignature(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public boolean isConstructor() {
    // Reading the stub avoids loading the AST, and both paths must agree, so the stub's
    // constructor flag has to mirror the presence of the `new` keyword.
    TypeScriptCallSignatureStub stub = (TypeScriptCallSignatureStub)getStub();
    if (stub != null) return stub.isConstructor();
    return findChildByType(JSTokenTypes.NEW_KEYWORD) != null;
  }

  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    // Null here, and from getNamespace and findNameIdentifier below, because these signatures
    // carry none of these parts.
    return null;
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    return null;
  }

  @Override
  public ASTNode findNameIdentifier() {
    return null;
  }
}

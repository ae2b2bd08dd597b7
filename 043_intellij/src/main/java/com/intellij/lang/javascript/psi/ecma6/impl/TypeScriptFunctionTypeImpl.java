/*
 * PSI element for a TypeScript function type such as `(x: number) => void`, built from a node or a
 * stub. Its JSType is produced by the TypeScript type parser from this syntax. Having no name of
 * its own, it borrows the name identifier of its direct parent when that parent is a property, a
 * property signature or a variable. It never has an attribute list.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionTypeImpl extends TypeScriptFunctionBaseImpl<JSFunctionStubBase<TypeScriptFunctionType>, TypeScriptFunctionType> implements TypeScriptFunctionType {
  public TypeScriptFunctionTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptFunctionTypeImpl(final JSFunctionStubBase<TypeScriptFunctionType> stub, IStubElementType type) {
    super(stub, type);
  }

  @Nullable
  public JSAttributeList getAttributeList() {
    return null;
  }

  /**
   * The type is rebuilt from the TypeScript syntax on each call by TypeScriptTypeParser.
   */
  @Override
  public JSType getJSType() {
    return TypeScriptTypeParser.buildTypeFromTypeScript(this);
  }

  /**
   * The qualified name is the plain name, which comes from the borrowed identifier.
   */
  @Override
  public String getQualifiedName() {
    return getName();
  }

  public ASTNode findNameIdentifier() {
    // Only the direct tree parent is looked at.
    final ASTNode treeParent = getNode().getTreeParent();
    final PsiElement parent = treeParent != null ? treeParent.getPsi() : null;
    // For `var f: (x: number) => void` the parent is a variable, so the function type reports `f`
    // as its name identifier; any other parent kind, or a missing parent, gives null.
    if (parent instanceof JSProperty || parent instanceof TypeScriptPropertySignature || parent instanceof JSVariable) {
      return ((JSNamedElement)parent).findNameIdentifier();
    }
    return null;
  }
}

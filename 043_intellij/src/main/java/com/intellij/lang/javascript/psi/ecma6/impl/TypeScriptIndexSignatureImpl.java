/*
 * PSI element for a TypeScript index signature such as `[key: string]: T`, created from a
 * parse-tree node only, with no stub constructor. The type, parameter-type, parameter-name and
 * name-identifier queries all return null, and setName returns null. getMemberType turns whatever
 * getType reports into a JSType.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptIndexSignatureImpl extends JSElementImpl implements TypeScriptIndexSignature {
  public TypeScriptIndexSignatureImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public TypeScriptType getType() {
    return null;
  }

  @Override
  public TypeScriptType getParameterType() {
    return null;
  }

  @Override
  @Nullable
  public PsiElement getParameterNameElement() {
    return null;
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    return null;
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    return null;
  }

  /**
   * Returns null rather than this, and the tree is left unchanged.
   */
  public PsiElement setName(@NonNls @NotNull final String newName) throws IncorrectOperationException {
    return null;
  }

  @Override
  public JSType getMemberType() {
    // A missing type gives a null member type instead of an exception.
    TypeScriptType type = getType();
    return type != null ? type.getJSType() : null;
  }
}

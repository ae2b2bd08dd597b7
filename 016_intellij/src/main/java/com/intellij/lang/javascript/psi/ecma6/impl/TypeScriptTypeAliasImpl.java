/*
 * Type-alias PSI built on the class-like base, so that it can stand where class-like declarations
 * are looked up, while every member query (functions, fields, field by name, members) answers
 * empty or null. The aliased type is the first type-declaration child, and its parsed type is read
 * through that child. The type parameters come from the parameter-list child, which is fetched
 * through the stub when one backs the element and through the tree otherwise. JavaScript visitors
 * get the alias callback; any other visitor falls back to the base class's accept.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for a TypeScript type alias ({@code type A<T> = ...}). An alias declares no members of its
 * own: the class-style lookups answer empty or null, and the aliased type is the type declaration
 * after the name.
 */
public class TypeScriptTypeAliasImpl extends JSClassBase<TypeScriptTypeAliasStub> implements TypeScriptTypeAlias {
  public TypeScriptTypeAliasImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Used when the element is created from its stub, with the alias's stub element type.
   */
  public TypeScriptTypeAliasImpl(final TypeScriptTypeAliasStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors are sent to the alias callback rather than to a class visit.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTypeAlias(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /** The aliased type: the first type declaration child (the type parameter list is not one). */
  @Nullable
  @Override
  public JSTypeDeclaration getTypeDeclaration() {
    return PsiTreeUtil.getChildOfType(this, JSTypeDeclaration.class);
  }

  @Nullable
  @Override
  public JSType getParsedTypeDeclaration() {
    JSTypeDeclaration declaration = getTypeDeclaration();
    // Null when the alias has no type-declaration child.
    return declaration != null ? declaration.getJSType() : null;
  }

  @Nullable
  @Override
  public TypeScriptTypeParameterList getTypeParameterList() {
    return (TypeScriptTypeParameterList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }

  @Override
  public TypeScriptTypeParameter[] getTypeParameters() {
    TypeScriptTypeParameterList list = getTypeParameterList();
    // With no parameter list, as in "type A = string", the result is an empty array, never null.
    return list != null ? list.getTypeParameters() : new TypeScriptTypeParameter[0];
  }

  @Override
  public JSFunction[] getFunctions() {
    return new JSFunction[0];
  }

  @Override
  public JSField[] getFields() {
    return new JSField[0];
  }

  @Override
  public boolean isInterface() {
    return false;
  }

  @Override
  public JSVariable findFieldByName(String varName) {
    return null;
  }

  /** An alias is neither a class nor an interface, whatever type it names. */
  @NotNull
  @Override
  public ClassOrInterface isClassOrInterface() {
    return ClassOrInterface.NONE;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @NotNull
  @Override
  public Iterable<? extends JSElement> getMembers() {
    return Collections.<JSElement>emptyList();
  }
}

/*
 * Represents the TypeScript this type and also acts as its own soft reference, which resolves to
 * the nearest enclosing class. Rename and bind leave the element unchanged, because the keyword
 * text never takes a new name. getJSType delegates to calculateType, which walks up to the same
 * enclosing class through stubs or PSI. It wraps that class in a generic this type, carrying a
 * named type for the class's qualified name. Outside any class it falls back to an any type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptThisTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.SharedPsiElementImplUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptThisTypeImpl extends JSStubElementImpl<TypeScriptThisTypeStub>
  implements TypeScriptThisType, StubBasedPsiElement<TypeScriptThisTypeStub> {

  public TypeScriptThisTypeImpl(ASTNode astNode) {
    super(astNode);
  }

  public TypeScriptThisTypeImpl(TypeScriptThisTypeStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public PsiReference getReference() {
    // The element serves as its own single reference, so the reference methods below answer for
    // the element itself.
    return this;
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    PsiReference[] res = SharedPsiElementImplUtil.getReferences(this);
    return res;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return this;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    // The reference spans the element's whole text, from offset zero to its length.
    return new TextRange(0, getTextLength());
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return getText();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // Renaming a class does not alter the this keyword, so the element is returned unchanged.
    return this;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // Binding also returns the element untouched; its target always comes from its position,
    // through resolve.
    return this;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // Identity comparison against the enclosing class that resolve finds.
    return resolve() == element;
  }

  @Override
  public boolean isSoft() {
    // As a soft reference, it is not reported as an error when it fails to resolve, for example
    // when it is used outside any class.
    return true;
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    // Uses stub parents when available, and returns null when no class encloses the element.
    return PsiTreeUtil.getStubOrPsiParentOfType(this, JSClass.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptThisType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public JSType getJSType() {
    return calculateType();
  }

  @NotNull
  public JSType calculateType() {
    JSClass jsClass = PsiTreeUtil.getStubOrPsiParentOfType(this, JSClass.class);
    JSType superClassType = null;

    if (jsClass != null) {
      String qualifiedName = jsClass.getQualifiedName();
      // A class without a qualified name leaves superClassType null, and the generic this type is
      // still built with that null.
      superClassType = qualifiedName == null ? null :
                       JSNamedTypeFactory.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(this, true),
                                                     JSContext.INSTANCE);
      // For example, a this type inside class Foo yields a generic this type whose source is Foo's
      // declaration, paired with a named type for Foo's qualified name.
      return new TypeScriptGenericThisTypeImpl(JSTypeSourceFactory.createTypeSource(jsClass, true), superClassType);
    }
    // With no enclosing class, any type sourced at this element is returned instead of null.
    return JSAnyType.get(this, true);
  }
}

/*
 * Stands for one member of a TypeScript merged type as an implicit element. It wraps a name, a
 * type and the providing element, with readonly, optional, documentation and source-kind flags
 * fixed at construction. The provider also serves as the explicit element and supplies the
 * presentation when it can.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMergedTypeImplicitElementImpl extends JSLocalImplicitElementImpl implements TypeScriptMergedTypeImplicitElement {
  private final boolean myIsReadonly;
  private final boolean myIsOptional;
  private final boolean myHasSingleDocumentation;

  @NotNull
  private final JSRecordType.MemberSourceKind mySourceKind;

  public TypeScriptMergedTypeImplicitElementImpl(@NotNull String name,
                                                 @Nullable JSType jsType,
                                                 @NotNull PsiElement provider,
                                                 boolean isReadonly,
                                                 boolean isOptional,
                                                 boolean hasSingleDocumentation,
                                                 @NotNull JSRecordType.MemberSourceKind sourceKind) {
    // The element kind is Function only when the type has at least one function type; a null or
    // non-callable type passes a null kind.
    super(name, jsType, provider, jsType != null && jsType.getFunctionTypes(new ProcessingContext(), false).findAny().isPresent() ? JSImplicitElement.Type.Function : null);
    myIsReadonly = isReadonly;
    myIsOptional = isOptional;
    myHasSingleDocumentation = hasSingleDocumentation;
    mySourceKind = sourceKind;
  }

  /** A merged element of one declaration of a merged member. */
  public TypeScriptMergedTypeImplicitElementImpl(@NotNull String name,
                                                 @Nullable JSType jsType,
                                                 @NotNull PsiElement provider,
                                                 boolean isReadonly,
                                                 boolean isOptional) {
    // Defaults hasSingleDocumentation to false and the source kind to MergedAccessor.
    this(name, jsType, provider, isReadonly, isOptional, false, JSRecordType.MemberSourceKind.MergedAccessor);
  }

  @Override
  @Nullable
  public PsiElement getExplicitElement() {
    return myProvider;
  }

  @Override
  public boolean isEquivalentTo(PsiElement another) {
    if (!(another instanceof TypeScriptMergedTypeImplicitElementImpl)) return false;
    // Equivalence needs the same class, equal names, and providers that are both null or
    // equivalent. Types must also be both null or equivalent; the readonly, optional and
    // documentation flags are not compared.
    if (!myName.equals(((TypeScriptMergedTypeImplicitElementImpl)another).myName)) return false;
    PsiElement anotherProvider = ((TypeScriptMergedTypeImplicitElementImpl)another).myProvider;
    if (myProvider == null && anotherProvider != null
        || myProvider != null && anotherProvider == null) return false;
    if (myProvider != null) {
      if (!myProvider.isEquivalentTo(anotherProvider)) return false;
    }
    JSType anotherType = ((TypeScriptMergedTypeImplicitElementImpl)another).myType;
    return (myType == null && anotherType == null) ||
           (myType != null && myType.isEquivalentTo(anotherType, null, false));
  }

  @Override
  public boolean isConst() {
    // A readonly member is reported as const.
    return myIsReadonly;
  }

  @Override
  public boolean isOptional() {
    return myIsOptional;
  }

  @Override
  public boolean hasSingleDocumentation() {
    // Besides the stored flag, a mapped member counts as singly documented when its provider is a
    // property signature whose type is equivalent to this element's type. That check passes true
    // as the third argument, unlike the false used in isEquivalentTo.
    return myHasSingleDocumentation ||
           mySourceKind.isMapped() && myType != null &&
           myProvider instanceof JSRecordType.PropertySignature &&
           myType.isEquivalentTo(((JSRecordType.PropertySignature)myProvider).getJSType(), null, true);
  }

  @Override
  @NotNull
  public JSRecordType.MemberSourceKind getSourceKind() {
    return mySourceKind;
  }

  @Nullable
  @Override
  public ItemPresentation getPresentation() {
    PsiElement explicitElement = getExplicitElement();
    // The provider's presentation is used when it is a NavigationItem; otherwise the inherited
    // presentation applies.
    if (explicitElement instanceof NavigationItem) return ((NavigationItem)explicitElement).getPresentation();
    return super.getPresentation();
  }
}

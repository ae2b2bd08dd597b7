/*
 * Models the TypeScript `this` type as a JS type that may carry an owner type it stands for. When
 * an owner is present, substitution, full substitution and assignability defer to it. When the
 * owner is null, they fall back to this type itself. Hierarchy copying rebuilds the type only when
 * transforming the owner yields a different object. Equality and hashing compare owners first,
 * then source elements for ownerless instances.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGenericThisTypeImpl extends JSTypeBaseImpl {
  public static final JSTypeSubstitutor.StringGenericId THIS_TYPE_GENERIC_ID = new JSTypeSubstitutor.StringGenericId("this");

  /**
   * The qualifier argument is not read, so every caller gets the one shared id.
   */
  public static @NotNull JSTypeSubstitutor.JSTypeGenericId createThisTypeGenericId(@NotNull JSType qualifierType) {
    return THIS_TYPE_GENERIC_ID;
  }

  private final @Nullable JSType myOwnerType;

  public TypeScriptGenericThisTypeImpl(@NotNull JSTypeSource source, @Nullable JSType ownerType) {
    super(source);
    myOwnerType = ownerType;
  }

  /** The type whose this the type stands for, or null. */
  public @Nullable JSType getOwnerType() {
    return myOwnerType;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitTypeScriptThisGenericType(this);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The owner may be null here, so the null-tolerant transform is used. The identity check keeps
    // this instance when the transform returned the owner unchanged.
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(myOwnerType, childTransform);
    if (myOwnerType == newType) {
      return this;
    }
    return new TypeScriptGenericThisTypeImpl(getSource(), newType);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    return "this";
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Without an owner, the hash falls back to the source hash, which fits the source-element
    // comparison used for ownerless types in isEquivalentToWithSameClass.
    int contextHashCode = myOwnerType == null ? getSourceHashCode() : myOwnerType.resolvedHashCode();
    return Objects.hash(getClass(), contextHashCode);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // substitute returns this only when the owner is null, so any owner gets the assignability
    // check and the base check runs only for ownerless types.
    JSType substitute = substitute();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                             @Nullable ProcessingContext processingContext,
                                             boolean allowResolve) {
    // The cast relies on the caller passing an instance of this same class. Identical owners,
    // including both null, count as equivalent.
    JSType typeOwnerType = ((TypeScriptGenericThisTypeImpl)type).myOwnerType;
    if (myOwnerType == typeOwnerType) return true;

    if (myOwnerType != null) {
      return myOwnerType.isEquivalentTo(typeOwnerType, processingContext, allowResolve);
    }
    // This owner is null here, so only an ownerless peer can match, by its source element. Two
    // missing elements count as equal.
    if (typeOwnerType != null) return false;
    PsiElement sourceElement = getSource().getSourceElement();
    PsiElement typeSourceElement = type.getSource().getSourceElement();
    return sourceElement == null ? typeSourceElement == null : sourceElement.isEquivalentTo(typeSourceElement);
  }

  @Override
  public @NotNull JSType substitute() {
    return myOwnerType != null ? myOwnerType : this;
  }

  /** The owner type substituted all the way (see {@link com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution}); this type without an owner. */
  public @NotNull JSType substituteCompletely() {
    return myOwnerType != null ? com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution.substituteCompletely(myOwnerType) : this;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptGenericThisTypeImpl(source, myOwnerType);
  }

  /**
   * Returns the same shared id as createThisTypeGenericId.
   */
  public JSTypeSubstitutor.StringGenericId getGenericId() {
    return THIS_TYPE_GENERIC_ID;
  }
}

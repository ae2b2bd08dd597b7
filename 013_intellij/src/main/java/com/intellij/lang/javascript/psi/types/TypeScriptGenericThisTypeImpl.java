/*
 * Models a TypeScript polymorphic "this" type that may carry an owner type. substitute() yields
 * the owner when one is set, and assignability checks delegate to that substitute. Equivalence
 * compares owners first, then falls back to the PSI elements the types came from. Hierarchy
 * transforms and source changes produce new instances and keep the owner unless the transform
 * replaces it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGenericThisTypeImpl extends JSTypeBaseImpl {

  /**
   * Null means the type has no owner, so substitute() returns this object itself.
   */
  private final @Nullable JSType myOwnerType;

  public TypeScriptGenericThisTypeImpl(@NotNull JSTypeSource source, @Nullable JSType ownerType) {
    super(source);
    myOwnerType = ownerType;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor recursiveVisitor) {
    recursiveVisitor.visitTypeScriptThisGenericType(this);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transform) {
    JSType ownerType = JSTypeUtils.transformTypeHierarchySafe(myOwnerType, transform);
    // Reference comparison lets an unchanged owner reuse this instance instead of allocating a
    // copy.
    return myOwnerType == ownerType ? this : new TypeScriptGenericThisTypeImpl(getSource(), ownerType);
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) {
      // With no owner the serialized text is "#this()".
      String name = myOwnerType == null ? "" : myOwnerType.getTypeText(format);
      return "#this(" + name + ")";
    }
    return "this";
  }

  @Override
  public @NotNull String getTypeId() {
    // The id embeds this object's hashCode() after a fixed prefix.
    return "#this#" + hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @Nullable ProcessingContext context) {
    JSType substitute = substitute();
    // If there is an owner, the owner alone decides assignability.
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(type, context);
    }
    return super.isDirectlyAssignableTypeImpl(type, context);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType targetType, @Nullable ProcessingContext context, boolean strictCheck) {
    if (!(targetType instanceof TypeScriptGenericThisTypeImpl)) {
      return false;
    }
    JSType targetOwnerType = ((TypeScriptGenericThisTypeImpl)targetType).myOwnerType;
    if (myOwnerType != null) {
      return myOwnerType.isEquivalentTo(targetOwnerType, context, strictCheck);
    }
    // Only owner-less types can match at this point.
    if (targetOwnerType != null) {
      return false;
    }
    PsiElement thisSource = getSource().getSourceElement();
    PsiElement targetSource = targetType.getSource().getSourceElement();
    // Neither side has an owner, so the PSI source elements decide; two null elements count as
    // equivalent.
    return thisSource == null ? targetSource == null : thisSource.isEquivalentTo(targetSource);
  }

  @Override
  public @NotNull JSType substitute() {
    return myOwnerType != null ? myOwnerType : this;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptGenericThisTypeImpl(source, myOwnerType);
  }
}

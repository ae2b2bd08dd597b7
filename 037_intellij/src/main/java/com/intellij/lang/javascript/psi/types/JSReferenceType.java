/*
 * A type that stands for a reference by name. It serializes as "#ref" followed by the name, and in
 * every other format it shows as the any type. Any type can be assigned to it, and it is
 * equivalent only to objects that are equal to it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceType extends JSSimpleTypeBaseImpl implements JSCodeBasedType {
  @NotNull private final String myReferencedName;

  public JSReferenceType(@NotNull String referencedName, @NotNull JSTypeSource source) {
    super(source);
    myReferencedName = referencedName;
  }

  @NotNull
  public String getReferencedName() {
    return myReferencedName;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) {
      return "#ref" + myReferencedName;
    }
    // Every non-serialized format returns the any type's text for this type's scope.
    return JSAnyType.get(getScope(), false).getTypeText(format);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Uses the object's own hashCode, which matches equivalence being decided by equals.
    return hashCode();
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSReferenceType(myReferencedName, source);
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    return equals(type);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable ProcessingContext processingContext) {
    // Accepts any element type, so assignment to this type never fails.
    return true;
  }
}

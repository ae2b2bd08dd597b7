/*
 * A type for a module loaded by name. It serializes as "#req" + module name + '^'; for the module
 * "fs" that gives "#reqfs^". Other formats show it as the any type. Two such types are equivalent
 * when their classes are identical and their serialized texts match, which amounts to the same
 * module name.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRequireCallExpressionType extends JSSimpleTypeBaseImpl {
  @NotNull private final String myReferencedModule;

  public JSRequireCallExpressionType(@NotNull String referencedModule, @NotNull JSTypeSource source) {
    super(source);
    myReferencedModule = referencedModule;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) {
      return "#req" + myReferencedModule + '^';
    }
    // Outside serialization the type shows as the any type in this type's scope.
    return JSAnyType.get(getScope(), false).getTypeText(format);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable ProcessingContext processingContext) {
    // Any element type is accepted as assignable.
    return true;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type,
                                    @Nullable ProcessingContext processingContext,
                                    final boolean allowResolve) {
    // An exact class match is required, so a subclass instance is never equivalent.
    if (type.getClass() != getClass()) return false;
    return  getTypeText(TypeTextFormat.SERIALIZED).equals(type.getTypeText(TypeTextFormat.SERIALIZED));
  }

  @NotNull
  public String getReferencedModule() {
    return myReferencedModule;
  }

  @NotNull
  @Override
  protected JSRequireCallExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    // Only the source changes; the module name is kept.
    return new JSRequireCallExpressionType(getReferencedModule(), source);
  }
}

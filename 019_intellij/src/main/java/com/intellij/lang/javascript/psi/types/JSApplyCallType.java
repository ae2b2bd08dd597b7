/*
 * Wraps a base type: in SERIALIZED format it writes as a #call marker around the base's text,
 * while in any other format it reads as the any type for its scope.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class JSApplyCallType extends JSSimpleTypeBaseImpl {

  @NotNull private final JSType myType;

  public JSApplyCallType(@NotNull final JSType baseType, @NotNull JSTypeSource source) {
    super(source);
    myType = baseType;
  }

  @NotNull
  public JSType getBaseType() {
    return myType;
  }

  @NotNull
  @Override
  public String getTypeText(JSType.TypeTextFormat format) {
    if (format == JSType.TypeTextFormat.SERIALIZED) {
      // For example, a base whose serialized text is Foo gives #call(Foo).
      return "#call(" + myType.getTypeText(format) + ')';
    }
    else {
      // Follows the scope's dialect, so this prints any under TypeScript and * otherwise.
      return JSAnyType.get(getScope(), false).getTypeText(format);
    }
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    return new JSApplyCallType(myType, source);
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull final JSType type, final ProcessingContext context, final boolean allowResolve) {
    if (type instanceof JSApplyCallType) {
      // Only the base types are compared; the sources play no part.
      return myType.isEquivalentTo(((JSApplyCallType) type).myType, context, allowResolve);
    }
    return false;
  }
}

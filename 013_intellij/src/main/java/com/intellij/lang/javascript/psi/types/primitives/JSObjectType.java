/*
 * Represents JavaScript's built-in Object type as a special named type; its text is always
 * "Object", and it accepts every element type as directly assignable.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSObjectType extends JSSpecialNamedTypeImpl {
  public JSObjectType(final @NotNull JSTypeSource source, final @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public JSObjectType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  public @NotNull String getTypeText(final JSType.TypeTextFormat format) {
    // The text is fixed and does not depend on the requested format.
    return "Object";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(final @NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    // Returns true for every element type, so this hook never narrows what can be assigned to
    // Object.
    return true;
  }
}

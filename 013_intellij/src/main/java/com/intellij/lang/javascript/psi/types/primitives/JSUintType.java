/*
 * Models a named unsigned-integer type that always prints as "uint" and accepts number and int
 * values in assignability checks before deferring to the inherited rules.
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

public final class JSUintType extends JSSpecialNamedTypeImpl {
  public JSUintType(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public JSUintType(@NotNull JSTypeSource typeSource,
                    @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // The format argument is ignored, so every text format yields the same name.
    return "uint";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable final ProcessingContext processingContext) {
    // Number and int values are accepted with no check that they are non-negative or in range; any
    // other type falls through to the superclass check.
    if (elementType instanceof JSNumberType) {
      return true;
    }

    if (elementType instanceof JSIntType) return true;

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }
}

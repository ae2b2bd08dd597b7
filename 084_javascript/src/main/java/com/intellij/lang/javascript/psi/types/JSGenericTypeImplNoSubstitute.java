/*
 * A generic type whose substitution step returns the same instance, so no substitution context
 * changes its base type or arguments; both constructors simply delegate to JSGenericTypeImpl.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;

import java.text.CharacterIterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypeImplNoSubstitute extends JSGenericTypeImpl {

  JSGenericTypeImplNoSubstitute(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    super(source, inputStream);
  }

  public JSGenericTypeImplNoSubstitute(@NotNull final JSTypeSource source,
                                       @NotNull final JSType type,
                                       @NotNull final List<JSType> arguments) {
    super(source, type, arguments);
  }

  @Nullable
  @Override
  public JSType substituteImpl(@NotNull final JSTypeSubstitutionContext context) {
    // The context is ignored and the result is never null, despite the nullable annotation.
    return this;
  }
}

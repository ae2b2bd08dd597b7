/*
 * Builds the base generic parameter with fixed extra arguments and keeps it out of hierarchy
 * transformations. A copy with a new source keeps only the id and the source.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * A type parameter a conditional type brings in with "infer X".
 */
public final class TypeScriptConditionalTypeGenericParameterImpl extends JSGenericParameterImpl {
  public TypeScriptConditionalTypeGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSTypeSource source) {
    // Passes false and null for the base's two extra arguments, whatever the caller wants.
    super(id, source, false, null);
  }

  /**
   * Package-private, with the signature the serializer's reflective constructor fallback looks
   * for.
   */
  TypeScriptConditionalTypeGenericParameterImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Copying the hierarchy yields this same instance, so a child transform never changes anything
    // inside it.
    return this;
  }

  @Override
  public @NotNull JSGenericParameterImpl copyWithSourceAndApplying(@NotNull JSTypeSource source, boolean applying) {
    // The applying argument is ignored: the copy is built only from the id and the new source.
    return new TypeScriptConditionalTypeGenericParameterImpl(getGenericId(), source);
  }
}

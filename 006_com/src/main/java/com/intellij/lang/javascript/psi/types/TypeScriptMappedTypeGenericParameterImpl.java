/*
 * Represents the key parameter of a mapped type as a generic parameter that type transforms leave
 * unchanged. Copies keep only its generic id and take the new source.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * The key parameter of a mapped type ("K" in "[K in Keys]").
 */
public final class TypeScriptMappedTypeGenericParameterImpl extends JSGenericParameterImpl {
  public TypeScriptMappedTypeGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSTypeSource source) {
    super(id, source, false, null);
  }

  TypeScriptMappedTypeGenericParameterImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  /**
   * Returns itself without calling the transform, so rewriting a type hierarchy never replaces or
   * descends into this parameter.
   */
  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    return this;
  }

  /**
   * The applying flag is ignored: the copy is always built from this parameter's generic id and
   * the given source alone.
   */
  @Override
  public @NotNull JSGenericParameterImpl copyWithSourceAndApplying(@NotNull JSTypeSource source, boolean applying) {
    return new TypeScriptMappedTypeGenericParameterImpl(getGenericId(), source);
  }
}

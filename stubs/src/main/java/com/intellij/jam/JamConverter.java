// Stand-in for the host: converts an annotation string attribute to a value and gives its references.
package com.intellij.jam;

import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JamConverter<T> {
  public static final JamConverter<String> DUMMY_CONVERTER = new JamConverter<String>() {
    @Override
    public String fromString(@Nullable String s, JamStringAttributeElement<String> context) {
      return s;
    }
  };

  public abstract @Nullable T fromString(@Nullable String s, JamStringAttributeElement<T> context);

  public @Nullable String toString(@Nullable T value, JamStringAttributeElement<T> context) {
    return value == null ? null : value.toString();
  }

  public PsiReference @NotNull [] createReferences(@NotNull JamStringAttributeElement<T> context) {
    return PsiReference.EMPTY_ARRAY;
  }
}

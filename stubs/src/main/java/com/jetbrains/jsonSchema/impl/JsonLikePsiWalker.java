// Stand-in for the host: lets the JSON schema engine walk a language's JSON-like PSI.
package com.jetbrains.jsonSchema.impl;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Set;

public interface JsonLikePsiWalker {
  boolean handles(@NotNull PsiElement element);

  boolean isName(PsiElement checkable);

  boolean isPropertyWithValue(@NotNull PsiElement element);

  boolean isNameQuoted();

  @Nullable PsiElement goUpToCheckable(@NotNull PsiElement element);

  @Nullable List<JsonSchemaWalker.Step> findPosition(@NotNull PsiElement element, boolean isName, boolean forceLastTransition);

  boolean isTopJsonElement(@NotNull PsiElement element);

  @Nullable JsonValueAdapter createValueAdapter(@NotNull PsiElement element);

  boolean hasPropertiesBehindAndNoComma(@NotNull PsiElement element);

  Set<String> getPropertyNamesOfParentObject(@NotNull PsiElement element);

  @Nullable JsonPropertyAdapter getParentPropertyAdapter(@NotNull PsiElement element);
}

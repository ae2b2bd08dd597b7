// Stand-in for the host: a named text style of the colour scheme.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TextAttributesKey {
  private static final Map<String, TextAttributesKey> ourRegistry = new ConcurrentHashMap<>();
  private final String myExternalName;
  private final TextAttributesKey myFallback;

  private TextAttributesKey(@NotNull String externalName, @Nullable TextAttributesKey fallback) {
    myExternalName = externalName;
    myFallback = fallback;
  }

  public static @NotNull TextAttributesKey createTextAttributesKey(@NotNull String externalName) {
    return ourRegistry.computeIfAbsent(externalName, name -> new TextAttributesKey(name, null));
  }

  public static @NotNull TextAttributesKey createTextAttributesKey(@NotNull String externalName, @Nullable TextAttributesKey fallback) {
    return ourRegistry.computeIfAbsent(externalName, name -> new TextAttributesKey(name, fallback));
  }

  /** The style the key has by default (no colour scheme here: an empty one). */
  public @NotNull com.intellij.openapi.editor.markup.TextAttributes getDefaultAttributes() {
    return new com.intellij.openapi.editor.markup.TextAttributes();
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}

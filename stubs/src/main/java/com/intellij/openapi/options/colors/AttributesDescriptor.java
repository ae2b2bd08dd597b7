// Stand-in for the host: a text style shown on a colour settings page.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;

public final class AttributesDescriptor {
  private final String myDisplayName;
  private final TextAttributesKey myKey;

  public AttributesDescriptor(@NotNull String displayName, @NotNull TextAttributesKey key) {
    myDisplayName = displayName;
    myKey = key;
  }

  public @NotNull String getDisplayName() {
    return myDisplayName;
  }

  public @NotNull TextAttributesKey getKey() {
    return myKey;
  }
}

// Stand-in for the host: the editor colour schemes.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

public class EditorColorsManager {
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();
  private final EditorColorsScheme myGlobalScheme = new EditorColorsScheme() {
  };

  public static @NotNull EditorColorsManager getInstance() {
    return INSTANCE;
  }

  public @NotNull EditorColorsScheme getGlobalScheme() {
    // Fixed and storing nothing, unlike IntelliJ's user-chosen scheme.
    return myGlobalScheme;
  }
}

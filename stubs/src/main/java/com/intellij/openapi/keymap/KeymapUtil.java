// Stand-in for the host: keymap helpers; no shortcuts are bound here.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each method gives an empty string where the host gives shortcut text.
 */
public final class KeymapUtil {
  private KeymapUtil() {
  }

  public static @NotNull String getShortcutsText(com.intellij.openapi.actionSystem.Shortcut @NotNull [] shortcuts) {
    return "";
  }

  public static @NotNull String getFirstKeyboardShortcutText(@Nullable AnAction action) {
    return "";
  }

  public static @NotNull String getShortcutText(@NotNull com.intellij.openapi.actionSystem.Shortcut shortcut) {
    return "";
  }

  public static @NotNull String getFirstKeyboardShortcutText(@NotNull String actionId) {
    return "";
  }
}

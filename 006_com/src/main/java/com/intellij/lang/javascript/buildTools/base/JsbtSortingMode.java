/*
 * Lists the orders in which the build task tree can be sorted, each with a localized display name,
 * and maps a stored constant name back to its mode.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.lang.javascript.JavaScriptBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JsbtSortingMode {
  DEFINITION_ORDER(JavaScriptBundle.message("buildTools.tree.sortBy.definitionOrder.text")),
  NAME(JavaScriptBundle.message("buildTools.tree.sortBy.name.text"));

  private final String myDisplayName;

  JsbtSortingMode(@NotNull String displayName) {
    myDisplayName = displayName;
  }

  @NotNull
  public String getDisplayName() {
    return myDisplayName;
  }

  /**
   * Returns the constant whose name matches exactly. A null name, or an unknown one that makes
   * valueOf throw, yields defaultMode. For example, "NAME" gives NAME, but "name" gives
   * defaultMode.
   */
  @NotNull
  public static JsbtSortingMode findByName(@Nullable String enumName, @NotNull JsbtSortingMode defaultMode) {
    JsbtSortingMode mode;
    try {
      mode = enumName != null ? valueOf(enumName) : null;
      if (mode != null) {
        return mode;
      }
    }
    catch (IllegalArgumentException ignored) {}
    return defaultMode;
  }
}

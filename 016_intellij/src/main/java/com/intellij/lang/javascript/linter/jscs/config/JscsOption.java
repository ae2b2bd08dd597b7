package com.intellij.lang.javascript.linter.jscs.config;

import org.jetbrains.annotations.Nullable;

/**
 * Options of a JSCS configuration file, named as the file names them.
 */
public enum JscsOption {
  esnext, es3, esprima;

  /** The option of that exact name, or null when there is none. */
  @Nullable
  public static JscsOption safeValueOf(@Nullable String name) {
    for (JscsOption option : values()) {
      if (option.name().equals(name)) return option;
    }
    return null;
  }
}

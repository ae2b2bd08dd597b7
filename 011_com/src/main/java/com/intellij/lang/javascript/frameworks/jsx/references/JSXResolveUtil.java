package com.intellij.lang.javascript.frameworks.jsx.references;

import org.jetbrains.annotations.Nullable;

/** Name rules of JSX tags. */
public final class JSXResolveUtil {
  private JSXResolveUtil() {
  }

  /**
   * Whether a tag name names a component rather than an intrinsic (HTML) element: it starts with an upper-case letter
   * or is a member access such as {@code a.b}.
   */
  public static boolean isComponentName(@Nullable String name) {
    if (name == null || name.isEmpty()) return false;
    return Character.isUpperCase(name.charAt(0)) || name.indexOf('.') > 0;
  }
}

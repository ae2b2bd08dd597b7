// Stand-in for the host: the JSX factory and fragment factory names in force at a place (null when none is set).
package com.intellij.lang.javascript.config;

import org.jetbrains.annotations.Nullable;

public class JSXNamespaceInfo {
  public final @Nullable String jsxFactory;
  public final @Nullable String fragmentFactory;

  public JSXNamespaceInfo(@Nullable String jsxFactory, @Nullable String fragmentFactory) {
    this.jsxFactory = jsxFactory;
    this.fragmentFactory = fragmentFactory;
  }
}

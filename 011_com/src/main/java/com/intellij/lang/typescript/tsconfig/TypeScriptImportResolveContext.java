package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.config.JSImportResolveContext;

/** Module resolution settings of a TypeScript config. */
public interface TypeScriptImportResolveContext extends JSImportResolveContext {
  /** Whether JavaScript files resolve as modules too (the "allowJs" compiler option). */
  boolean allowJs();
}

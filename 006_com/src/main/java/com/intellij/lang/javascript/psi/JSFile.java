package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiFile;

/** A file of JavaScript or one of its dialects. */
public interface JSFile extends PsiFile, JSElement, JSExecutionScope {
  /** How the file takes part in modules. */
  enum ModuleStatus {
    NONE, MAYBE_COMMONJS, COMMONJS, ES6
  }

  @org.jetbrains.annotations.NotNull ModuleStatus getModuleStatus();

  /** Whether the file has ES6 module syntax (import or export declarations). */
  boolean hasES6Syntax();

  boolean isCommonJSModule();

  /** The type the file's CommonJS exports stand for when they are set to another value (module.exports = ...), or null. */
  @org.jetbrains.annotations.Nullable JSType getExportsInnerAlias();
}

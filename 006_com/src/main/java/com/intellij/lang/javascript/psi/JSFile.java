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

  /** The element type of the file's root node; null when the file reports none. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.tree.IFileElementType getFileElementType() {
    return null;
  }

  /** The paths the file names in reference-path comments; none by default. */
  default @org.jetbrains.annotations.NotNull java.util.Set<String> getReferencedPaths() {
    return java.util.Collections.emptySet();
  }

  /** Whether the file's text is minified; the host's detector answers (the stand-in tells no text as minified). */
  default boolean isMinified() {
    return false;
  }

  /** The test framework whose tests the file holds, or null when it holds none (none known here). */
  default @org.jetbrains.annotations.Nullable JSTestFileType getTestFileType() {
    return null;
  }

  /** Whether the file has JSX syntax; none known here. */
  default boolean hasJSXSyntax() {
    return false;
  }

  /** Whether the file may hold tests; none known here. */
  default boolean mayHaveTests() {
    return false;
  }

  /** The pragma comments of the file (for example "@jsxImportSource") with their values; none by default. */
  default @org.jetbrains.annotations.NotNull java.util.Map<String, String> getPragmaFlags() {
    return java.util.Collections.emptyMap();
  }

  /** Whether the file holds tests of some test framework. */
  default boolean isTestFile() {
    return getTestFileType() != null;
  }

  /** The statements and declarations at the top level of the file. */
  default JSElement @org.jetbrains.annotations.NotNull [] getStatements() {
    java.util.List<JSElement> statements = com.intellij.psi.util.PsiTreeUtil.getChildrenOfTypeAsList(this, JSElement.class);
    return statements.toArray(new JSElement[0]);
  }
}

package com.intellij.lang.javascript.modules.imports;

/** The kind of an import or export: a named specifier, a default binding, a whole-module binding, a bare import, ... */
public interface JSImportExportType {
  /** Whether the kind is written as an ES6 import (not a TypeScript namespace or require import). */
  boolean isES6();

  /** Whether the name is taken as a named specifier ({@code {a}}). */
  boolean isSpecifier();

  /** Whether the name is taken as the module's default export. */
  boolean isDefault();

  /** Whether the import joins more than one kind in one statement; such imports are never merged or deduplicated. */
  default boolean isComposite() {
    return false;
  }
}

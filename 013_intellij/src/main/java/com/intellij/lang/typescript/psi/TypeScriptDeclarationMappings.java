package com.intellij.lang.typescript.psi;

import com.intellij.openapi.util.Key;

/** Links between TypeScript declarations (.d.ts) and the source files they were generated from. */
public interface TypeScriptDeclarationMappings {
  /** Set to true on an element that stands in a TypeScript source file mapped from a declaration. */
  Key<Boolean> SOURCE_FILE_MARKER = Key.create("typescript.declaration.mappings.source.file");
}

package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.util.Key;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/** Links between TypeScript declarations (.d.ts) and the source files they were generated from. */
public interface TypeScriptDeclarationMappings {
  /** Set to true on an element that stands in a TypeScript source file mapped from a declaration. */
  Key<Boolean> SOURCE_FILE_MARKER = Key.create("typescript.declaration.mappings.source.file");

  /** The elements of declaration files that declare the given TypeScript source element. */
  @NotNull
  Collection<JSQualifiedNamedElement> getDeclarationElements(@NotNull JSQualifiedNamedElement element);

  /** The TypeScript source elements a declaration element was generated from. */
  @NotNull
  Collection<JSQualifiedNamedElement> getTSSourceElements(@NotNull JSQualifiedNamedElement element);

  /** The TypeScript or, failing those, JavaScript source elements of a declaration element. */
  @NotNull
  Collection<JSQualifiedNamedElement> getSourceElement(@NotNull JSQualifiedNamedElement element);

  /** The JavaScript source elements a declaration element describes. */
  @NotNull
  Collection<JSQualifiedNamedElement> getJSSourceElements(@NotNull JSQualifiedNamedElement element);
}

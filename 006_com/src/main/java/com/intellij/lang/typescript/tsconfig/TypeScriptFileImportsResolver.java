package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptFileImportsResolver {
  String @NotNull [] TS_EXTENSIONS = new String[]{".ts", ".tsx", ".d.ts"};
  String @NotNull [] JS_EXTENSIONS = new String[]{".jsx", ".js"};

  /**
   * TypeScript extensions come first, then JavaScript ones, in declaration order. Code that walks
   * this array tries ".ts" before ".js".
   */
  String @NotNull [] TYPESCRIPT_AND_JS_EXTENSIONS_FIXED_ORDER =
    ArrayUtil.mergeArrays(TS_EXTENSIONS, JS_EXTENSIONS);

  /**
   * Case-sensitive suffix match on ".jsx" or ".js" only, so "a.JS" gives false.
   */
  static boolean hasJsExtension(@NotNull String path) {
    return Arrays.stream(JS_EXTENSIONS).anyMatch(path::endsWith);
  }

  @Nullable
  VirtualFile resolveFileModule(@NotNull String text, @NotNull VirtualFile containingFile);

  String @NotNull [] getExtensionsWithDot();

  /**
   * Invokes search inside the scope. Iterate over files and invoke processor on each of them
   * File iteration parameters are specific to the implementation
   *
   * @param scope     scope to search in
   * @param processor processor invoked on each file
   */
  void processAllFilesInScope(@NotNull GlobalSearchScope scope, Processor<VirtualFile> processor);
}

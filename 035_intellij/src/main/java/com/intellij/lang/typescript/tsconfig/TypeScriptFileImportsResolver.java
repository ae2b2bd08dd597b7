package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface covers how ts "module" import should be evaluated and what files correspond to it, based on "module" reference,
 * file a import is declared in and some global context like paths, baseurl, nodejs/commonjs/classic mode and so on
 */
public interface TypeScriptFileImportsResolver extends com.intellij.lang.javascript.config.JSFileImportsResolver {
  /**
   * Extensions carry the leading dot.
   */
  String @NotNull [] TS_EXTENSIONS = {".ts", ".tsx", ".d.ts"};
  String @NotNull [] JS_EXTENSIONS = {".jsx", ".js"};
  /**
   * Fixed order: TS kinds first, then JS, giving ".ts", ".tsx", ".d.ts", ".jsx", ".js".
   */
  String @NotNull [] TYPESCRIPT_AND_JS_EXTENSIONS_FIXED_ORDER = ArrayUtil.mergeArrays(TS_EXTENSIONS, JS_EXTENSIONS);

  /**
   * Plain suffix test; "a.jsx" and "a.js" match, "a.d.ts" does not.
   */
  static boolean hasJsExtension(@NotNull String path) {
    return Arrays.stream(JS_EXTENSIONS).anyMatch(path::endsWith);
  }

  /**
   * Expects the dot form, so "ts" gives false.
   */
  static boolean isTsExtension(@Nullable String extensionWithDot) {
    return ArrayUtil.contains(extensionWithDot, TS_EXTENSIONS);
  }

  /**
   * Resolve module reference to file, null if no matching file found or moduleRef doesn't match context
   */
  @Nullable
  VirtualFile resolveFileModule(@NotNull String moduleRef, @NotNull VirtualFile file);

  /**
   * @return all extensions which can be resolved by this resolver with dot extension if exists
   */
  String @NotNull [] getExtensionsWithDot();

  /**
   * Searches for all VirtualFiles in the given scope that look like modules (*.{js, ts, tsx, d.ts, etc}).
   */
  void processAllFilesInScope(@NotNull GlobalSearchScope scope, Processor<VirtualFile> processor);
}

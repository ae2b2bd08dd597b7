package com.intellij.lang.typescript.modules.resolver;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsResolver;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider;
import com.intellij.util.ArrayUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reference context of a module path written in a TypeScript file. */
public class TypeScriptFileReferenceContext {
  /**
   * The extensions (with the dot) a TypeScript module path may leave out: without a config every known one; with one,
   * the TypeScript extensions, and the JavaScript ones too when the config allows JavaScript.
   */
  public static String @NotNull [] getTypeScriptExtensionsWithDot(@Nullable TypeScriptConfig config) {
    if (config == null) return ArrayUtil.toStringArray(TypeScriptImportsResolverProvider.getAllFileExtensionsWithDot());
    return config.allowJs()
           ? ArrayUtil.mergeArrays(TypeScriptUtil.TYPESCRIPT_EXTENSIONS, TypeScriptFileImportsResolver.JS_EXTENSIONS)
           : TypeScriptUtil.TYPESCRIPT_EXTENSIONS;
  }
}

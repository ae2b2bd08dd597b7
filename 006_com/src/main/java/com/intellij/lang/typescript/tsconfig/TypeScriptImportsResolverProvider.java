/*
 * Chooses the import resolver for a TypeScript project and answers extension questions across
 * every registered provider. Both getResolver overloads ask each provider of the extension point
 * in list order and return the first non-null resolver; if none answers, getDefaultProvider builds
 * one. The static helpers likewise consult all providers, and FILE_EXTENSIONS caches the combined
 * extension lists until the extension point changes.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.ExtensionPointUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClearableLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptImportsResolverProvider {
  /**
   * The order of getExtensionList decides which provider wins in getResolver, because iteration
   * stops at the first non-null resolver.
   */
  ExtensionPointName<TypeScriptImportsResolverProvider> EP = ExtensionPointName.create("JavaScript.tsImportResolver");

  /**
   * Returning null lets the next provider, or finally the built-in default, handle the config.
   */
  @Nullable
  TypeScriptFileImportsResolver createResolver(@NotNull Project project, @NotNull TypeScriptConfig config);

  String @NotNull [] getExtensions();

  @Nullable
  TypeScriptFileImportsResolver createResolver(@NotNull Project project, @NotNull TypeScriptImportResolveContext context,
                                               @NotNull VirtualFile contextFile);

  /**
   * Only consulted by checkUseExplicitExtension when the context is TypeScript; a true from any
   * one provider is enough to require the explicit extension.
   */
  boolean useExplicitExtension(@NotNull String extensionWithDot);

  /**
   * checkForDynamicFiles returns true as soon as any provider answers true here, so overriding
   * this in one provider affects all callers.
   */
  default boolean isDynamicFile(@NotNull Project project, @NotNull VirtualFile file) {
    return false;
  }

  /** Whether the provider treats the file, though not TypeScript by its dialect, as TypeScript (its imports follow TypeScript's rules). */
  default boolean isImplicitTypeScriptFile(@NotNull Project project, @NotNull VirtualFile file) {
    return false;
  }

  @NotNull
  static TypeScriptFileImportsResolver getResolver(@NotNull Project project, @NotNull TypeScriptConfig config) {
    // Later providers are never asked once one returns a resolver.
    for (TypeScriptImportsResolverProvider resolver : EP.getExtensionList()) {
      TypeScriptFileImportsResolver result = resolver.createResolver(project, config);
      if (result != null) {
        return result;
      }
    }
    // Reached only when every provider returned null, or when there are no providers at all.
    return getDefaultProvider(project, config);
  }

  @NotNull
  static TypeScriptFileImportsResolver getResolver(@NotNull Project project,
                                                   @NotNull TypeScriptImportResolveContext context,
                                                   @NotNull VirtualFile contextFile) {
    // Same first-non-null rule as the config overload, but driven by a resolve context and the
    // importing file.
    for (TypeScriptImportsResolverProvider resolver : EP.getExtensionList()) {
      TypeScriptFileImportsResolver result = resolver.createResolver(project, context, contextFile);
      if (result != null) {
        return result;
      }
    }
    return getDefaultProvider(project, context, contextFile);
  }

  @NotNull
  static List<String> getAllFileExtensionsWithDot() {
    return FILE_EXTENSIONS.getValue().first;
  }

  @NotNull
  static Set<String> getAllFileExtensionsWithoutDot() {
    return FILE_EXTENSIONS.getValue().second;
  }

  /**
   * ".json" is always explicit. Otherwise, in a TypeScript context, a yes from any provider
   * decides it. Every other case falls through to the code style setting; for example, ".js" from
   * a JavaScript file skips the providers entirely.
   */
  static boolean checkUseExplicitExtension(@NotNull String extensionWithDot, @NotNull PsiElement context) {
    if (extensionWithDot.equals(".json")) {
      return true;
    }
    if (DialectDetector.isTypeScript(context)) {
      for (TypeScriptImportsResolverProvider resolver : EP.getExtensionList()) {
        if (resolver.useExplicitExtension(extensionWithDot)) {
          return true;
        }
      }
    }
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    return settings.isUseExplicitJSExtension();
  }

  static boolean checkForDynamicFiles(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    for (TypeScriptImportsResolverProvider resolver : EP.getExtensionList()) {
      if (resolver.isDynamicFile(project, virtualFile)) {
        return true;
      }
    }
    return false;
  }

  /**
   * With dropDot only one leading dot is trimmed, so ".d.ts" becomes "d.ts" and keeps its inner
   * dot.
   */
  static void addFileExtensions(@NotNull Collection<String> result, String @NotNull [] extensions, boolean dropDot) {
    for (String extension : extensions) {
      result.add(dropDot ? StringUtil.trimStart(extension, ".") : extension);
    }
  }

  @NotNull
  static TypeScriptFileImportsResolver getDefaultProvider(@NotNull Project project,
                                                          @NotNull TypeScriptImportResolveContext context,
                                                          @NotNull VirtualFile contextFile) {
    // This overload has no config to read allowJs from, so it resolves TypeScript extensions only.
    return new TypeScriptFileImportsResolverImpl(project, context, TypeScriptNodeReference.TS_PROCESSOR,
                                                 TypeScriptUtil.TYPESCRIPT_EXTENSIONS, TypeScriptUtil.TYPESCRIPT_FILE_TYPES);
  }

  // With allowJs, JavaScript files are resolved in addition to TypeScript ones
  @NotNull
  static TypeScriptFileImportsResolver getDefaultProvider(@NotNull Project project, @NotNull TypeScriptConfig config) {
    TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor processor = TypeScriptNodeReference.TS_PROCESSOR;
    TypeScriptImportResolveContext context = config.getResolveContext();
    // Without allowJs a single TypeScript-only resolver is enough.
    if (!config.allowJs()) {
      return new TypeScriptFileImportsResolverImpl(project, context, processor, TypeScriptUtil.TYPESCRIPT_EXTENSIONS,
                                            TypeScriptUtil.TYPESCRIPT_FILE_TYPES);
    }
    // The TypeScript resolver is listed before the JavaScript one, and both share the same context
    // and processor.
    List<TypeScriptFileImportsResolver> resolvers = ContainerUtil.newArrayList(
      new TypeScriptFileImportsResolverImpl(project, context, processor, TypeScriptUtil.TYPESCRIPT_EXTENSIONS,
                                            TypeScriptUtil.TYPESCRIPT_FILE_TYPES),
      new TypeScriptFileImportsResolverImpl(project, context, processor, TypeScriptFileImportsResolver.JS_EXTENSIONS,
                                            DialectDetector.JAVASCRIPT_FILE_TYPES));
    return new TypeScriptCompositeImportsResolverImpl(resolvers);
  }

  /**
   * The list keeps insertion order and may hold duplicates, while the set removes them. Passing EP
   * drops the cached value whenever providers change, so newly registered extensions appear on the
   * next read.
   */
  ClearableLazyValue<Pair<List<String>, Set<String>>> FILE_EXTENSIONS = ExtensionPointUtil.dropLazyValueOnChange(
    ClearableLazyValue.createAtomic(() -> {
      List<String> resultWithDot = new ArrayList<>();
      Set<String> resultWithoutDot = new HashSet<>();
      // Built-ins go in first, so the list starts ".ts", ".tsx", ".d.ts", ".jsx", ".js", and
      // provider extensions follow.
      final String[] defaultFileExtensions = TypeScriptFileImportsResolver.TYPESCRIPT_AND_JS_EXTENSIONS_FIXED_ORDER;
      addFileExtensions(resultWithoutDot, defaultFileExtensions, true);
      addFileExtensions(resultWithDot, defaultFileExtensions, false);
      // An extension a provider repeats from the defaults appears twice in the list but only once
      // in the set.
      EP.getExtensionList().forEach(el -> {
        addFileExtensions(resultWithoutDot, el.getExtensions(), true);
        addFileExtensions(resultWithDot, el.getExtensions(), false);
      });
      return Pair.create(resultWithDot, resultWithoutDot);
    }),
    EP,
    null
  );
}

/*
 * Lets plugins registered under the JavaScript.tsImportResolver extension point replace how
 * TypeScript module imports are resolved. Both getResolver overloads ask each registered provider
 * in registration order, and the first non-null resolver wins. Otherwise they fall back to a
 * built-in resolver, which for a config with allowJs is a composite of a TypeScript resolver and a
 * JavaScript-only one. getPathSettings decides whether an import path should carry its extension.
 * FILE_EXTENSIONS caches the built-in extensions together with every provider's extensions and is
 * dropped when the extension point changes.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.ExtensionPointUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClearableLazyValue;
import com.intellij.openapi.util.NlsSafe;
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

/**
 * Implement to imply custom logic of ts imports resolution
 */
public interface TypeScriptImportsResolverProvider {
  /**
   * Registration order under this extension point sets priority wherever providers are looped over
   * below.
   */
  ExtensionPointName<TypeScriptImportsResolverProvider> EP = ExtensionPointName.create("JavaScript.tsImportResolver");

  /**
   * @return Creates provider resolver from given config
   */
  @Nullable
  TypeScriptFileImportsResolver createResolver(@NotNull Project project, @NotNull TypeScriptConfig config);

  /**
   * Extensions returned here, with their dots, are merged into FILE_EXTENSIONS after the built-in
   * ones.
   */
  String @NotNull [] getExtensions();

  @Nullable
  TypeScriptFileImportsResolver createResolver(@NotNull Project project,
                                               @NotNull TypeScriptImportResolveContext context,
                                               @NotNull VirtualFile file);

  /**
   * In TypeScript files, one provider returning true is enough to force the explicit extension for
   * that suffix.
   */
  boolean useExplicitExtension(@NotNull String extensionWithDot);

  @NotNull
  static TypeScriptFileImportsResolver getResolver(@NotNull Project project, @NotNull TypeScriptConfig config) {
    // The first provider that returns a resolver ends the search; later providers are not
    // consulted.
    for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
      TypeScriptFileImportsResolver resolver = provider.createResolver(project, config);
      if (resolver != null) {
        return resolver;
      }
    }
    return getDefaultProvider(project, config);
  }

  @NotNull
  static TypeScriptFileImportsResolver getResolver(@NotNull Project project,
                                                   @NotNull TypeScriptImportResolveContext context,
                                                   @NotNull VirtualFile file) {
    for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
      TypeScriptFileImportsResolver resolver = provider.createResolver(project, context, file);
      if (resolver != null) {
        return resolver;
      }
    }
    // This fallback builds a single TypeScript resolver with no allowJs split.
    return getDefaultProvider(project, context, file);
  }

  @NotNull
  static JSModuleNameInfo.ExtensionSettings getPathSettings(@NotNull PsiElement place, @NotNull String extensionWithDot) {
    // ".json" always keeps its extension, before code-style settings or providers are consulted,
    // in either dialect.
    if (extensionWithDot.equals(".json")) {
      return JSModuleNameInfo.ExtensionSettings.FORCE_EXTENSION;
    }

    final var settings = JSCodeStyleSettings.getSettings(place);

    if (DialectDetector.isTypeScript(place)) {
      for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
        if (provider.useExplicitExtension(extensionWithDot)) {
          return JSModuleNameInfo.ExtensionSettings.FORCE_EXTENSION;
        }
      }
      // With the explicit-JS-extension setting on, ".tsx" gives FORCE_JS_EXTENSION, while ".js" is
      // not a TS extension and gives NO_EXTENSION; with the setting off, every non-forced
      // extension gives NO_EXTENSION.
      return settings.isUseExplicitJSExtension() && TypeScriptFileImportsResolver.isTsExtension(extensionWithDot) ? JSModuleNameInfo.ExtensionSettings.FORCE_JS_EXTENSION :
             JSModuleNameInfo.ExtensionSettings.NO_EXTENSION;
    }
    else {
      // Outside TypeScript: setting off gives NO_EXTENSION, setting on with ".ts" gives
      // FORCE_JS_EXTENSION, and setting on with ".js" gives FORCE_EXTENSION.
      return !settings.isUseExplicitJSExtension() ? JSModuleNameInfo.ExtensionSettings.NO_EXTENSION :
             settings.isUseExplicitJSExtension() && TypeScriptFileImportsResolver.isTsExtension(extensionWithDot) ? JSModuleNameInfo.ExtensionSettings.FORCE_JS_EXTENSION :
             JSModuleNameInfo.ExtensionSettings.FORCE_EXTENSION;
    }
  }

  @NotNull
  static TypeScriptFileImportsResolver getDefaultProvider(@NotNull Project project,
                                                          @NotNull TypeScriptImportResolveContext context,
                                                          @NotNull VirtualFile file) {
    // The file argument is not read; every call yields a fresh resolver using the shared
    // TS_PROCESSOR.
    return new TypeScriptFileImportsResolverImpl(project, context, TypeScriptNodeReference.TS_PROCESSOR);
  }

  /**
   * Providers that do not override this claim no dynamic files; checkForDynamicFiles returns true
   * as soon as one provider does.
   */
  default boolean isDynamicFile(@NotNull Project project, @NotNull VirtualFile file) {
    return false;
  }

  static void addFileExtensions(@NotNull Collection<String> result, String @NotNull [] extensions, boolean removeDot) {
    for (String extension : extensions) {
      // Only one leading dot is trimmed, so ".d.ts" becomes "d.ts" and a name without a dot is
      // kept as is.
      result.add(removeDot ? StringUtil.trimStart(extension, ".") : extension);
    }
  }

  static boolean checkForDynamicFiles(@NotNull Project project, @NotNull VirtualFile file) {
    for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
      if (provider.isDynamicFile(project, file)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Register your extension
   *
   * @return All file extensions which are already registered. Lazy evaluated
   * @see TypeScriptImportsResolverProvider#FILE_EXTENSIONS
   */
  @NotNull
  static List<@NlsSafe String> getAllFileExtensionsWithDot() {
    // The list keeps the built-in order followed by provider order, and may repeat an extension
    // that a provider registers again.
    return FILE_EXTENSIONS.getValue().first;
  }

  /**
   * Like {@link #getAllFileExtensionsWithDot()} without dot prefix
   */
  @NotNull
  static Set<@NlsSafe String> getAllFileExtensionsWithoutDot() {
    return FILE_EXTENSIONS.getValue().second;
  }

  @NotNull
  static TypeScriptFileImportsResolver getDefaultProvider(@NotNull Project project, @NotNull TypeScriptConfig config) {
    TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor processor = TypeScriptNodeReference.TS_PROCESSOR;
    TypeScriptImportResolveContext context = config.getResolveContext();
    // Without allowJs the config resolves only TypeScript extensions, through a single resolver.
    if (!config.allowJs()) {
      return new TypeScriptFileImportsResolverImpl(project, context, processor);
    }
    // The TypeScript resolver is listed first; the second resolver covers only .jsx/.js over the
    // JavaScript file types, and both share one context and processor.
    List<TypeScriptFileImportsResolver> resolvers = ContainerUtil.newArrayList(
      new TypeScriptFileImportsResolverImpl(project, context, processor),
      new TypeScriptFileImportsResolverImpl(project, context, processor, TypeScriptFileImportsResolver.JS_EXTENSIONS,
                                            DialectDetector.JAVASCRIPT_FILE_TYPES)
    );
    return new TypeScriptCompositeImportsResolverImpl(resolvers);
  }

  /**
   * The pair is built atomically on first access and cleared whenever the extension point's
   * extensions change, so added or removed providers are picked up on the next read.
   */
  ClearableLazyValue<Pair<List<@NlsSafe String>, Set<@NlsSafe String>>> FILE_EXTENSIONS =
    ExtensionPointUtil.dropLazyValueOnChange(ClearableLazyValue.createAtomic(() -> {
      List<@NlsSafe String> resultWithDot = new ArrayList<>();
      // The set removes duplicates: a provider that also registers ".ts" adds a second ".ts" to
      // the list but leaves a single "ts" in the set.
      Set<@NlsSafe String> resultWithoutDot = new HashSet<>();
      String[] defaultFileExtensions = TypeScriptFileImportsResolver.TYPESCRIPT_AND_JS_EXTENSIONS_FIXED_ORDER;
      addFileExtensions(resultWithoutDot, defaultFileExtensions, true);
      addFileExtensions(resultWithDot, defaultFileExtensions, false);

      for (TypeScriptImportsResolverProvider el : EP.getExtensionList()) {
        addFileExtensions(resultWithoutDot, el.getExtensions(), true);
        addFileExtensions(resultWithDot, el.getExtensions(), false);
      }

      return new Pair<>(resultWithDot, resultWithoutDot);
    }), EP, null);
}

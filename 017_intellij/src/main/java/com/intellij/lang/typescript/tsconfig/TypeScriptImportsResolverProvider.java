/*
 * Defines an extension point through which plugins supply TypeScript import resolvers and extra
 * file extensions, together with static helpers that consult every registered provider. Both
 * getResolver overloads ask the providers in registration order and take the first non-null
 * resolver; if none answers, they fall back to a default resolver backed by node module directory
 * search. For a tsconfig with allowJs, the default is a composite of a TypeScript resolver and a
 * JavaScript-extension resolver. FILE_EXTENSIONS is computed lazily and merges the built-in
 * extensions with every provider's extensions, both with and without the leading dot.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptImportsResolverProvider {

  /**
   * Providers are registered under this extension point name and are queried in the order returned
   * by getExtensionList.
   */
  ExtensionPointName<TypeScriptImportsResolverProvider> EP = ExtensionPointName.create("JavaScript.tsImportResolver");

  @NotNull
  static List<String> getAllFileExtensionsWithDot() {
    // The first access triggers the lazy computation, and the value is cached after that, so
    // providers registered later are not reflected here.
    return FILE_EXTENSIONS.getValue().first;
  }

  @NotNull
  static Set<String> getAllFileExtensionsWithoutDot() {
    return FILE_EXTENSIONS.getValue().second;
  }

  static void addFileExtensions(@NotNull Collection<String> result,
                                @NotNull String[] extensions,
                                boolean withoutDot) {
    for (String ext : extensions) {
      // trimStart removes a single leading dot, so ".ts" becomes "ts", while an extension without
      // a dot is added unchanged.
      result.add(withoutDot
                 ? StringUtil.trimStart(ext, ".")
                 : ext);
    }
  }

  /**
   * Returning null declines this config, and the next provider or the default resolver is tried
   * instead.
   */
  @Nullable
  TypeScriptFileImportsResolver createResolver(@NotNull Project project,
                                               @NotNull TypeScriptConfig config);


  @NotNull
  String[] getExtensions();

  @Nullable
  TypeScriptFileImportsResolver createResolver(@NotNull Project project,
                                               @NotNull TypeScriptImportResolveContext context,
                                               @NotNull VirtualFile location);


  /**
   * Tells whether imports of files with this extension should keep the extension written out
   * explicitly.
   */
  boolean useExplicitExtension(@NotNull String extensionWithDot);

  @NotNull
  static TypeScriptFileImportsResolver getResolver(@NotNull Project project,
                                                   @NotNull TypeScriptConfig config) {
    // The first provider returning a non-null resolver wins; later providers are not asked.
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
    return getDefaultProvider(project, context, file);
  }


  static boolean checkUseExplicitExtension(@NotNull String extensionWithDot,
                                           @NotNull PsiElement context) {
    // Providers are consulted only for TypeScript contexts, and any one answering true settles it;
    // in every other case, including TypeScript with no provider agreeing, the code style setting
    // decides.
    if (DialectDetector.isTypeScript(context)) {
      for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
        if (provider.useExplicitExtension(extensionWithDot)) {
          return true;
        }
      }
    }
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    return settings.isUseExplicitJSExtension();
  }

  @NotNull
  static TypeScriptFileImportsResolver getDefaultProvider(@NotNull Project project,
                                                          @NotNull TypeScriptImportResolveContext context,
                                                          @NotNull VirtualFile file) {
    // Builds a resolver over the given context that searches node module directories in the
    // project.
    return new TypeScriptFileImportsResolverImpl(project, context,
                                                 new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(
                                                   project));
  }

  @NotNull
  static TypeScriptFileImportsResolver getDefaultProvider(@NotNull Project project,
                                                          @NotNull TypeScriptConfig config) {
    TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor processor =
      new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(project);
    TypeScriptImportResolveContext context = config.getResolveContext();

    // Without allowJs, only the TypeScript resolver is used, so JavaScript files are never
    // resolved through this default.
    if (!config.allowJs()) {
      return new TypeScriptFileImportsResolverImpl(project, context, processor);
    }
    // With allowJs, plain JavaScript files are resolved as well, after the TypeScript ones
    List<TypeScriptFileImportsResolver> resolvers = ContainerUtil.newArrayList(
      new TypeScriptFileImportsResolverImpl(project, context, processor),
      new TypeScriptFileImportsResolverImpl(project,
                                            context,
                                            processor,
                                            TypeScriptFileImportsResolver.JS_EXTENSIONS,
                                            DialectDetector.JAVASCRIPT_FILE_TYPES)
    );
    // Both inner resolvers share the same context and search processor; the composite receives
    // them in list order, TypeScript first.
    return new TypeScriptCompositeImportsResolverImpl(resolvers);
  }

  // Built-in extensions in fixed order, followed by the ones contributed by extension providers
  AtomicNotNullLazyValue<Pair<List<String>, Set<String>>> FILE_EXTENSIONS =
    AtomicNotNullLazyValue.createValue(() -> {
      // The list keeps insertion order and may hold duplicates, while the set keeps each extension
      // without its dot only once.
      List<String> resultWithDot = ContainerUtil.newArrayList();
      Set<String> resultWithoutDot = ContainerUtil.newHashSet();
      String[] extensions = TypeScriptFileImportsResolver.TYPESCRIPT_AND_JS_EXTENSIONS_FIXED_ORDER;
      addFileExtensions(resultWithoutDot, extensions, true);
      addFileExtensions(resultWithDot, extensions, false);
      // Provider extensions are appended after the built-in fixed-order ones, in provider
      // registration order.
      EP.getExtensionList().forEach(el -> {
        addFileExtensions(resultWithoutDot, el.getExtensions(), true);
        addFileExtensions(resultWithDot, el.getExtensions(), false);
      });
      // first holds the dotted list and second holds the undotted set, matching the two getters
      // above.
      return Pair.create(resultWithDot, resultWithoutDot);
    });
}

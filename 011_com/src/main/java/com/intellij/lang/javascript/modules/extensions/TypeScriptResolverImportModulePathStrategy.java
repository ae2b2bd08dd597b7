/*
 * Forces explicit extensions in import paths when a registered TypeScript imports resolver
 * provider asks for them. Providers from the extension point are tried in list order. A provider
 * counts only if the place is TypeScript or the provider treats the place's file as implicit
 * TypeScript, and the first counting provider that wants the extension decides.
 */
package com.intellij.lang.javascript.modules.extensions;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.imports.path.JSImportModulePathStrategy;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolverImportModulePathStrategy implements JSImportModulePathStrategy {

  @Override
  public JSModuleNameInfo.@Nullable ExtensionSettings getPathSettings(@NotNull PsiElement place, @NotNull String extensionWithDot, boolean auto) {
    // The dialect does not depend on the provider, so it is computed once before the loop.
    boolean isTypeScript = DialectDetector.isTypeScript(place);
    for (final TypeScriptImportsResolverProvider provider : TypeScriptImportsResolverProvider.EP.getExtensionList()) {
      if ((isTypeScript || isTypeScriptLike(place, provider)) && provider.useExplicitExtension(extensionWithDot)) {
        return JSModuleNameInfo.ExtensionSettings.FORCE_EXTENSION;
      }
    }
    // No provider matched, or none is registered, so there is no setting.
    return null;
  }

  private static boolean isTypeScriptLike(@NotNull PsiElement place, @NotNull TypeScriptImportsResolverProvider provider) {
    VirtualFile file = PsiUtilCore.getVirtualFile(place);
    // Elements without a virtual file are never treated as TypeScript-like.
    return file != null && provider.isImplicitTypeScriptFile(place.getProject(), file);
  }
}

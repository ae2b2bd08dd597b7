/*
 * Resolves module path strings in files that are not TypeScript by applying the "baseUrl" and
 * "paths" mappings of the TypeScript config found for the containing file. getReferences looks up
 * that config and hands it to the shared getReferencesForConfig logic in the base class.
 * getModuleInfo works in the other direction: it builds module name info for a target file from
 * the same baseUrl and paths. Both return an empty result when no config is found for the file.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPathMappingReferenceContributor extends PathMappingReferenceContributorBase {
  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // TypeScript hosts are excluded here, so this contributor serves only other dialects; the base
    // check also rejects hosts while the project is in dumb mode.
    return super.isApplicable(host) && !DialectDetector.isTypeScript(host)
    ;
  }

  @Override
  protected PsiReference @NotNull [] getReferences(@NotNull String unquotedRefText,
                                                   @NotNull PsiElement host, int offset,
                                                   @Nullable PsiReferenceProvider provider, boolean isCommonJS) {
    PsiFile file = host.getContainingFile();
    TypeScriptConfig configFile = TypeScriptConfigUtil.getConfigForPsiFile(file, true);
    if (configFile == null) return PsiReference.EMPTY_ARRAY;

    // The isCommonJS flag plays no part, and the references are always created soft.
    return getReferencesForConfig(configFile, unquotedRefText, host, offset, provider, true);
  }

  @Override
  @Nullable
  public JSModuleNameInfo getModuleInfo(@NotNull JSImportPathConfiguration configuration,
                                        @NotNull VirtualFile moduleFileOrDirectory,
                                        @NotNull VirtualFile resolvedModuleFile) {
    final PsiFile placeFile = configuration.getPlace().getContainingFile();

    TypeScriptConfig configFile = TypeScriptConfigUtil.getConfigForPsiFile(placeFile, true);
    if (configFile == null) return null;

    final JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(configuration);

    final VirtualFile url = configFile.getBaseUrl();
    // Without a baseUrl no mapping can be applied, so no module info is returned even when paths
    // exist.
    if (url == null) {
      return null;
    }

    return builder.resolveMappingsForBaseUrl(url, configFile.getPaths());
  }
}

package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Path-mapping references of a module path, resolved through the baseUrl and path entries of the
 * config (tsconfig or jsconfig, any JSConfig) that applies to the file; subclasses choose how the
 * reference set is built.
 */
public class JSPathMappingReferenceContributor extends JSBaseModuleReferenceContributor {
  @Override
  protected PsiReference @NotNull [] getReferences(@NotNull String unquotedRefText,
                                                   @NotNull PsiElement host,
                                                   int offset,
                                                   @Nullable PsiReferenceProvider provider,
                                                   boolean forCommonJS) {
    JSConfig config = TypeScriptConfigUtil.getConfigForPsiFile(host.getContainingFile(), true);
    if (config == null) return PsiReference.EMPTY_ARRAY;
    VirtualFile url = config.getBaseUrl();
    Collection<JSModulePathSubstitution> paths = config.getPaths();
    if (url == null || paths.isEmpty()) return PsiReference.EMPTY_ARRAY;

    Pair<JSModulePathSubstitution, String> match = JSPathMappingsUtil.findMaxElementByPaths(unquotedRefText, paths);
    if (match == null) return PsiReference.EMPTY_ARRAY;
    JSModulePathSubstitution substitution = match.getFirst();
    String star = match.getSecond();

    Collection<String> partialMappings = JSPathMappingsUtil.getMappings(substitution, star, true);
    Collection<String> exactMappings = JSPathMappingsUtil.getMappings(substitution, star, false);
    if (partialMappings.isEmpty() && exactMappings.isEmpty()) return PsiReference.EMPTY_ARRAY;

    List<String> exactPaths = ContainerUtil.map(exactMappings, mapping -> JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(
      url, JSPathMappingsUtil.replaceStarForMapping(mapping, star)));
    List<String> aliasedPaths = ContainerUtil.map(partialMappings, mapping -> JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(
      url, JSPathMappingsUtil.getPatternOrMappingWithoutStar(mapping)));
    return createReferenceSet(config, unquotedRefText, host, offset)
      .getAliasedAndExactReferences(substitution, aliasedPaths, exactPaths).toArray(PsiReference.EMPTY_ARRAY);
  }

  /** The set that builds the references; the default one offers every file in completion. */
  @NotNull
  protected JSMappingReferenceSet createReferenceSet(@NotNull JSConfig config,
                                                     @NotNull String unquotedRefText,
                                                     @NotNull PsiElement host,
                                                     int offset) {
    return new JSMappingReferenceSet(unquotedRefText, host, offset, null);
  }

  @Override
  public int getDefaultWeight() {
    return JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight();
  }

  /** Not applicable while indexing runs (dumb mode). */
  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    return !DumbService.isDumb(host.getProject());
  }
}

/*
 * Turns an import string into references by matching it against the path substitutions of a
 * TypeScript config. getReferencesForConfig returns an empty array when the config has no baseUrl,
 * has no paths, has no substitution matching the text, or the matched substitution has no
 * mappings. Otherwise it takes the chosen substitution and its captured star text, fetches its
 * partial and exact mapping patterns, and turns both into paths relative to baseUrl. It then
 * passes them to a reference set that builds aliased and exact references. Subclasses supply the
 * config and may override createReferenceSet.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.frameworks.modules.JSBaseModuleReferenceContributor;
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PathMappingReferenceContributorBase extends JSBaseModuleReferenceContributor {
  protected final PsiReference @NotNull [] getReferencesForConfig(@NotNull TypeScriptConfig configForFile,
                                                                  @NotNull String unquotedRefText,
                                                                  @NotNull PsiElement host,
                                                                  int offset,
                                                                  @Nullable PsiReferenceProvider provider,
                                                                  boolean isSoft) {
    final VirtualFile url = configForFile.getBaseUrl();
    if (url == null) return PsiReference.EMPTY_ARRAY;

    Collection<JSModulePathSubstitution> paths = configForFile.getPaths();
    if (paths.isEmpty()) return PsiReference.EMPTY_ARRAY;

    // The pair holds the chosen substitution and, second, the text the pattern's star matched;
    // that text may be null, which getExactReferencePaths accepts.
    final Pair<JSModulePathSubstitution, String> maxElementByPaths =
      JSPathMappingsUtil.findMaxElementByPaths(unquotedRefText, paths);

    if (maxElementByPaths == null) return PsiReference.EMPTY_ARRAY;

    JSModulePathSubstitution elem = maxElementByPaths.getFirst();
    String star = maxElementByPaths.getSecond();

    // The boolean selects partial (true) or exact (false) mapping patterns for the same
    // substitution and star.
    final Collection<String> partialMappingPatterns = JSPathMappingsUtil.getMappings(elem, star, true);
    final Collection<String> exactMappingPatterns = JSPathMappingsUtil.getMappings(elem, star, false);

    // The method returns early only when both lists are empty; if one list is empty, the other
    // still yields references.
    if (exactMappingPatterns.isEmpty() && partialMappingPatterns.isEmpty()) return PsiReference.EMPTY_ARRAY;

    final JSMappingReferenceSet set = createReferenceSet(configForFile, unquotedRefText, host, offset, provider, isSoft);


    // Exact paths get the matched star text put back into each mapping before being made relative
    // to baseUrl.
    final List<String> exactPaths = getExactReferencePaths(url, star, exactMappingPatterns);

    // Partial patterns have their star stripped rather than replaced, so they give the aliased
    // base locations.
    final List<String> aliasedPaths = covertPaths(url, partialMappingPatterns);
    final Collection<PsiReference> references = set.getAliasedAndExactReferences(elem, aliasedPaths, exactPaths);
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }

  /**
   * A hook for subclasses. The default set uses only the text, host, offset and provider, so
   * config and isSoft matter only to overrides.
   */
  @NotNull
  protected JSMappingReferenceSet createReferenceSet(@NotNull TypeScriptConfig config,
                                                     @NotNull String unquotedRefText,
                                                     @NotNull PsiElement host,
                                                     int offset,
                                                     @Nullable PsiReferenceProvider provider,
                                                     boolean isSoft) {

    return new JSMappingReferenceSet(unquotedRefText, host, offset, provider);
  }

  /**
   * Absolute mappings are kept as they are; the rest are resolved against baseUrl, in input order.
   */
  private static List<String> covertPaths(VirtualFile url, Collection<String> partialMappingPatterns) {
    return ContainerUtil.map(partialMappingPatterns,
                             mapping -> JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(
                               url,
                               JSPathMappingsUtil.getPatternOrMappingWithoutStar(mapping)));
  }

  @NotNull
  public static List<String> getExactReferencePaths(@NotNull VirtualFile url,
                                                    @Nullable String matchedStar,
                                                    @NotNull Collection<String> forExactReference) {
    return forExactReference
      .stream()
      .map(mapping -> JSPathMappingsUtil.replaceStarForMapping(mapping, matchedStar))
      .map(el -> JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(url, el))
      .collect(Collectors.toList());
  }

  @Override
  public int getDefaultWeight() {
    // Default weight taken from the PATH_MAPPING module type.
    return JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight();
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // Not applicable while the project is in dumb mode.
    return !DumbService.isDumb(host.getProject());
  }
}

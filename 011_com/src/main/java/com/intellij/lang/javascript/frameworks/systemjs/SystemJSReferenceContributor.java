/*
 * Resolves module path strings in non-TypeScript JavaScript files through SystemJS configuration
 * mappings, and supplies mapped import paths when imports are generated. getAllReferences gets
 * configs from a shared finder and builds aliased and exact references for each config from the
 * best-matching path substitution. When no config yields references, it falls back to plain file
 * references for the text before a '!' plugin suffix. Mapped paths resolve against the config's
 * root directory when they start with a dot, and against its base URL otherwise. getDependencies
 * reports the config files and an index modification tracker that the computed references depend
 * on.
 */
package com.intellij.lang.javascript.frameworks.systemjs;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.frameworks.modules.MappingDefaultContext;
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceContext;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.javascript.psi.stubs.JSFrameworkMarkersIndex;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemJSReferenceContributor implements JSModuleReferenceContributor {
  /**
   * Separates a module path from a loader plugin suffix. Only the part before it is resolved to a
   * file, so "./a.js!css" resolves as "./a.js".
   */
  private static final char PLUGIN_SEPARATOR = '!';
  /**
   * One finder is shared by reference building and by import descriptor lookup.
   */
  private final SystemJSConfigFinder myFinder = new SystemJSConfigFinder();

  @Override
  public PsiReference @NotNull [] getAllReferences(@NotNull final String unquotedEscapedText,
                                                   @NotNull final PsiElement host,
                                                   final int offset,
                                                   @Nullable final PsiReferenceProvider provider) {
    Collection<SystemJSConfig> configs = myFinder.getConfigs(host);
    // With no config, the plugin-suffix fallback below is skipped as well.
    if (configs.isEmpty()) return PsiReference.EMPTY_ARRAY;

    Collection<PsiReference> refs = new ArrayList<>();
    // References from every config are merged rather than stopping at the first config that
    // matches.
    for (SystemJSConfig config : configs) {
      Collection<PsiReference> references = createAliasedReferences(config, unquotedEscapedText, host, offset, provider);
      if (references.isEmpty()) continue;
      refs.addAll(references);
    }
    // The fallback needs '!' at an index above zero, so a leading '!' is not treated as a plugin
    // separator.
    if (refs.isEmpty() && unquotedEscapedText.indexOf(PLUGIN_SEPARATOR) > 0) {
      String textForProcessing = unquotedEscapedText.substring(0, unquotedEscapedText.indexOf(PLUGIN_SEPARATOR));
      JSModuleFileReferenceSet
        set = new JSModuleFileReferenceSet(textForProcessing, new JSDefaultFileReferenceContext(textForProcessing, host, null), host, offset);
      ContainerUtil.addAll(refs, set.getAllReferences());
    }
    return refs.toArray(PsiReference.EMPTY_ARRAY);
  }

  private static Collection<PsiReference> createAliasedReferences(@NotNull SystemJSConfig config, @NotNull String unquotedRefText,
                                                                  @NotNull PsiElement host, int offset,
                                                                  @Nullable PsiReferenceProvider provider) {
    Collection<SystemJSPathSubstitution> mappings = config.getMappings();
    // Gives the chosen substitution paired with the text its wildcard matched, or null when no
    // mapping matches, which yields no references for this config.
    Pair<SystemJSPathSubstitution, String> matchedElement = JSPathMappingsUtil.findMaxElementByPaths(unquotedRefText, mappings);
    if (matchedElement == null)
      return ContainerUtil.emptyList();
    JSModulePathSubstitution matchedPattern = matchedElement.getFirst();
    // An empty match becomes null, so replaceStarsByMatchedString leaves '*' in place instead of
    // deleting it.
    String matchedStar = StringUtil.nullize(matchedElement.getSecond());
    // The two calls differ only in the boolean flag and give the mapping targets for file
    // references and for exact references respectively.
    Collection<String> forFileReference = JSPathMappingsUtil.getMappings(matchedPattern, matchedStar, true);
    Collection<String> forExactReference = JSPathMappingsUtil.getMappings(matchedPattern, matchedStar, false);
    if (forExactReference.isEmpty() && forFileReference.isEmpty()) return ContainerUtil.emptyList();
    JSMappingReferenceSet mappingReferenceSet = new JSMappingReferenceSet(unquotedRefText, host, offset,
                                                                          new MappingDefaultContext(unquotedRefText, host, null)) {
      @Override
      protected @NotNull MappingFileReferenceSet createMappingFileReferenceSet(@NotNull Collection<? extends PsiPolyVariantReference> parentReferences,
                                                                               @NotNull String fileReferencesText,
                                                                               int offsetForFileReferences) {
        // Drops the plugin suffix from the file-reference part too. As above, a '!' at index zero
        // is kept.
        int separator = fileReferencesText.indexOf(PLUGIN_SEPARATOR);
        if (separator > 0) {
          fileReferencesText = fileReferencesText.substring(0, separator);
        }
        MappingFileReferenceSet set = super.createMappingFileReferenceSet(parentReferences, fileReferencesText, offsetForFileReferences);
        return set;
      }
    };
    Collection<String> exactPaths = convertPaths(config, replaceStarsByMatchedString(matchedStar, forExactReference));
    Collection<String> aliasedPaths = convertPaths(config, forFileReference);
    return mappingReferenceSet.getAliasedAndExactReferences(matchedPattern, aliasedPaths, exactPaths);
  }

  @NotNull
  private static ArrayList<String> replaceStarsByMatchedString(String matchedStar, Collection<String> forExactReference) {
    ArrayList<String> elementsWithReplacedStar = new ArrayList<>();
    for (String mapping : forExactReference) {
      // String.replace substitutes every '*' in the target, not just the first.
      String currentEl = matchedStar != null ? mapping.replace("*", matchedStar) : mapping;
      elementsWithReplacedStar.add(currentEl);
    }
    return elementsWithReplacedStar;
  }

  private static Collection<String> convertPaths(@NotNull SystemJSConfig config,
                                                 @NotNull Collection<String> forFileReference) {
    // Returns early so neither the base URL nor the root directory is read for an empty input.
    if (forFileReference.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    ArrayList<String> result = new ArrayList<>();
    VirtualFile baseURL = config.getBaseURL();
    VirtualFile root = config.rootDirectory();
    for (String path : forFileReference) {
      String toProcess = JSPathMappingsUtil.getPatternOrMappingWithoutStar(path);
      // A dot-prefixed path such as "./src" resolves from the root directory; a path like "src"
      // resolves from the base URL.
      result.add(JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(toProcess.startsWith(".") ? root : baseURL, toProcess));
    }
    return result;
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // Disabled while indexes are unavailable (dumb mode), and never applies to TypeScript files.
    return !DumbService.isDumb(host.getProject()) && !DialectDetector.isTypeScript(host);
  }

  @Override
  @NotNull
  public Collection<?> getDependencies(@NotNull String unquoted, @NotNull PsiElement host) {
    ArrayList<Object> objects = new ArrayList<>();

    for (JSObjectLiteralExpression literal : SystemJSConfigFinder.getConfigLiterals(host)) {
      // Each file holding a config literal becomes a dependency, so editing the config affects
      // results.
      objects.add(literal.getContainingFile());
    }
    // The JSFrameworkMarkersIndex tracker also covers configs being added or removed in other
    // files.
    objects.add(JSModuleReferenceContributor.getIndexModificationTracker(host, JSFrameworkMarkersIndex.Companion.getKEY()));
    return objects;
  }

  @Override
  public @NotNull List<JSImportDescriptor> getAdditionalDescriptors(@NotNull JSImportPathConfiguration configuration,
                                                                    @NotNull JSImportDescriptor baseDescriptor) {
    // Files that look like library files get no SystemJS-mapped import paths.
    if (JSLibraryUtil.isProbableLibraryFile(configuration.getFileToImport())) return Collections.emptyList();
    PsiElement place = configuration.getPlace();
    Collection<SystemJSConfig> configs = myFinder.getConfigs(place);
    if (configs.isEmpty()) return Collections.emptyList();
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(configuration);
    // Only the first config with both a base URL and non-empty mappings is used. Any later configs
    // are ignored.
    for (SystemJSConfig config: configs) {
      VirtualFile url = config.getBaseURL();
      if (url == null) continue;
      Collection<SystemJSPathSubstitution> mappings = config.getMappings();
      if (mappings.isEmpty()) continue;
      return builder.getMappingsForBaseUrl(url, mappings);
    }
    return Collections.emptyList();
  }

  @Override
  public int getDefaultWeight() {
    // Uses the weight defined for PATH_MAPPING module references.
    return JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight();
  }
}

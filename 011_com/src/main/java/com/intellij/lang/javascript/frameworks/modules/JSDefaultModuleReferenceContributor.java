/*
 * Builds and resolves file references for module paths in hosts not detected as TypeScript, and
 * lists what cached results depend on. getAllReferences and resolveReferences share the same
 * normalization: remote URLs yield nothing, getActualPath strips the part before the real path,
 * and a file URL prefix found by JSFileReferencesUtil is cut off. References then come from a
 * JSModuleFileReferenceSet, while resolution goes through JSDefaultFileReferenceAltResolver with a
 * context that carries the file's TypeScript config. getDependencies collects the trackers whose
 * changes should invalidate those results.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.library.yarn.YarnPnpManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.amd.JSAmdBaseUrlIndex;
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceAltResolver;
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceContext;
import com.intellij.lang.javascript.index.JSCustomSingleEntriesIndex;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.NonExtendable
public class JSDefaultModuleReferenceContributor implements JSModuleReferenceContributor {

  @Override
  public PsiReference @NotNull [] getAllReferences(final @NotNull String unquotedRefText,
                                                   final @NotNull PsiElement element,
                                                   final int offsetInElement,
                                                   final @Nullable PsiReferenceProvider providerForAbsolutePaths) {
    // Remote URLs get no references at all, and this check runs before any path parsing.
    if (JSUrlImportsUtil.startsWithRemoteUrlPrefix(unquotedRefText)) {
      return PsiReference.EMPTY_ARRAY;
    }
    // first is where the real path starts inside the text and second is the path itself; both are
    // adjusted together below so offsets keep pointing at the right characters.
    Pair<Integer, String> actualPathInfo = JSModuleReferenceContributor.getActualPath(unquotedRefText);
    String modulePath = actualPathInfo.second;
    Integer pathOffsetInModule = actualPathInfo.first;
    String urlSchemeWithProtocolPrefix = JSFileReferencesUtil.findFileUrlPrefix(modulePath);
    if (urlSchemeWithProtocolPrefix != null) {
      // Skipping the prefix moves the start: a getActualPath offset of 0 and a prefix of length 7
      // give 7, so references begin after the prefix.
      pathOffsetInModule += urlSchemeWithProtocolPrefix.length();
      modulePath = modulePath.substring(urlSchemeWithProtocolPrefix.length());
    }
    // Converts the path start from module-text coordinates into host-element coordinates; for
    // example, 7 plus an offsetInElement of 1 gives 8.
    int absoluteOffset =  pathOffsetInModule + offsetInElement;
    final PsiReference[] references = getReferences(element, modulePath, absoluteOffset, urlSchemeWithProtocolPrefix);
    return references;
  }

  @Override
  public @NotNull Collection<PsiElement> resolveReferences(@NotNull PsiElement context, @NotNull String unquotedRefText) {
    if (JSUrlImportsUtil.startsWithRemoteUrlPrefix(unquotedRefText)) {
      Set<PsiElement> set = Collections.emptySet();
      return set;
    }
    // Only the path string is needed here, since no text ranges are built for resolution.
    String modulePath = JSModuleReferenceContributor.getActualPathString(unquotedRefText);
    String urlSchemeWithProtocolPrefix = JSFileReferencesUtil.findFileUrlPrefix(modulePath);
    if (urlSchemeWithProtocolPrefix != null) {
      modulePath = modulePath.substring(urlSchemeWithProtocolPrefix.length());
    }
    // The context records whether a prefix was stripped, which the resolver sees through
    // isUrlEncoded.
    JSDefaultFileReferenceContext referenceContext = createReferenceContext(context, modulePath, urlSchemeWithProtocolPrefix);
    Collection<PsiElement> result = JSDefaultFileReferenceAltResolver.resolvePsiElements(context, referenceContext, modulePath);
    return result;
  }

  /**
   * Receives the already normalized path and its offset in the host, so an override only decides
   * how references are built from them.
   */
  protected PsiReference @NotNull [] getReferences(final @NotNull PsiElement host,
                                            final String modulePath,
                                            final int absoluteOffset,
                                            final @Nullable String urlSchemeWithProtocolPrefix) {
    JSModuleFileReferenceSet referenceSet = new JSModuleFileReferenceSet(modulePath, host, absoluteOffset, null, null);
    FileReference[] allReferences = referenceSet.getAllReferences();
    return allReferences;
  }

  private static @NotNull JSDefaultFileReferenceContext createReferenceContext(final @NotNull PsiElement host,
                                                                               final @NotNull String modulePath,
                                                                               @Nullable String urlPrefix) {
    // The config is looked up from the host's containing file each time a context is made and may
    // be null, as getDependencies also allows.
    return new JSDefaultFileReferenceContext(modulePath, host, TypeScriptConfigUtil.getConfigForPsiFile(host.getContainingFile(), true)) {
        @Override
        public boolean isUrlEncoded() {
          // True exactly when a file URL prefix was stripped from the path.
          return urlPrefix != null;
        }
      };
  }

  @Override
  public @NotNull Collection<?> getDependencies(@NotNull String unquoted, @NotNull PsiElement host) {
    // Dependencies are collected in a fixed order: config dependencies if a config exists, the
    // config service tracker, node_modules-related trackers for non-relative paths, then two index
    // trackers.
    List<Object> result = new ArrayList<>();
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(host.getContainingFile(), true);
    if (config != null) {
      result.addAll(config.getDependencies());
    }
    // Added even when no config exists, so a config created later also invalidates cached results.
    result.add(TypeScriptConfigService.Provider.get(host.getProject()).getTracker());
    addNodeModulesDependencies(host.getProject(), result, unquoted);

    result.add(JSModuleReferenceContributor.getIndexModificationTracker(host, JSAmdBaseUrlIndex.KEY));
    result.add(JSModuleReferenceContributor.getFileBasedIndexModificationTracker(host, JSCustomSingleEntriesIndex.INDEX_ID));
    return result;
  }

  public static void addNodeModulesDependencies(@NotNull Project project,
                                                @NotNull List<Object> deps,
                                                @NotNull String unquoted) {
    String actualPath = JSModuleReferenceContributor.getActualPathString(unquoted);
    // Only non-relative module names can reach node_modules, Yarn PnP or package.json data, so
    // relative paths skip these three trackers.
    if (!JSFileReferencesUtil.isRelative(actualPath)) {
      deps.add(NodeModulesDirectoryManager.getInstance(project).getNodeModulesDirChangeTracker());
      deps.add(YarnPnpManager.getInstance(project).getYarnChangeTracker());
      deps.add(PackageJsonFileManager.getInstance(project).getModificationTracker());
    }
  }

  /**
   * Returns false for any TypeScript host, so this contributor applies only to hosts not detected
   * as TypeScript.
   */
  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    return !DialectDetector.isTypeScript(host);
  }
}

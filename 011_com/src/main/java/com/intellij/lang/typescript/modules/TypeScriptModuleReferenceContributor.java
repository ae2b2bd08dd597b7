/*
 * Supplies module references for TypeScript hosts. For a module path it finds the tsconfig that
 * applies to the host's file and wraps it in a file reference context. That one context drives
 * both the reference set and direct resolution, so the two agree on how the path is interpreted.
 * The config's dependencies, the config service tracker and node_modules data are reported as
 * dependencies. Completion of package names offers only visible node modules that ship typings.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.reference.NodeFileModulePsiReferenceBase;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSDefaultModuleReferenceContributor;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceAltResolver;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.modules.resolver.TypeScriptFileReferenceContext;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.NonExtendable
public class TypeScriptModuleReferenceContributor implements JSModuleReferenceContributor {
  @Override
  public PsiReference @NotNull [] getAllReferences(@NotNull String unquotedRefText,
                                                   @NotNull PsiElement host,
                                                   int offset,
                                                   @Nullable PsiReferenceProvider psiReferenceProvider) {
    Pair<Integer, String> path = JSModuleReferenceContributor.getActualPath(unquotedRefText);
    String urlString = path.second;
    // getActualPath returns the shifted text together with the number of characters it skipped, so
    // the offset is moved by the same amount to keep reference ranges aligned with the host text.
    offset += path.first.intValue();

    TypeScriptFileReferenceContext context = createFileReferenceContext(host, urlString);
    return new JSModuleFileReferenceSet(urlString, context, host, offset).getAllReferences();
  }

  private static @NotNull TypeScriptFileReferenceContext createFileReferenceContext(@NotNull PsiElement host, String urlString) {
    TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(host.getProject());
    // The config may be null when no tsconfig covers the file; the context is built either way.
    TypeScriptConfig config = configService.getPreferableOrParentConfig(PsiUtilCore.getVirtualFile(host));
    return new TypeScriptFileReferenceContext(urlString, host, config);
  }

  @Override
  public @NotNull Collection<PsiElement> resolveReferences(@NotNull PsiElement context, @NotNull String unquotedEscapedText) {
    // Only the adjusted path string is needed here because resolution yields elements, not ranges,
    // so no offset is tracked.
    String actualPath = JSModuleReferenceContributor.getActualPathString(unquotedEscapedText);

    TypeScriptFileReferenceContext referenceContext = createFileReferenceContext(context, actualPath);

    return JSDefaultFileReferenceAltResolver.resolvePsiElements(context, referenceContext, actualPath);
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // Applies only to hosts in a TypeScript dialect.
    return DialectDetector.isTypeScript(host);
  }

  @Override
  public int getDefaultWeight() {
    return JSModuleBaseReference.ModuleTypes.DEFAULT.weight();
  }

  @Override
  public @NotNull Collection<?> getDependencies(@NotNull String unquoted, @NotNull PsiElement host) {
    // Collects the config's own dependencies when a config exists, then always the config service
    // tracker and node_modules dependencies for the referenced text, so a change in any of them is
    // reported.
    ArrayList<Object> deps = new ArrayList<>();
    TypeScriptConfigService settingsService = TypeScriptConfigService.Provider.get(host.getProject());
    TypeScriptConfig settings = settingsService.getPreferableOrParentConfig(PsiUtilCore.getVirtualFile(host));
    if (settings != null) {
      deps.addAll(settings.getDependencies());
    }
    deps.add(settingsService.getTracker());
    JSDefaultModuleReferenceContributor.addNodeModulesDependencies(host.getProject(), deps, unquoted);
    return deps;
  }

  @Override
  public @NotNull Collection<LookupElement> getLookupElements(@NotNull String unquotedEscapedText, @NotNull PsiElement host) {
    VirtualFile file = PsiUtilCore.getVirtualFile(host);
    CompletionModuleInfo[] infos = getModuleInfos(file, host);
    return NodeFileModulePsiReferenceBase.toLookupElements(file, host, infos);
  }

  /**
   * Returns the visible node modules that can supply types, converted to completion entries.
   */
  private static CompletionModuleInfo @NotNull [] getModuleInfos(@Nullable VirtualFile anchor, @NotNull PsiElement host) {
    HashMap<String, CompletionModuleInfo> moduleMap = new HashMap<>();
    // A module passes if any direct child of its directory is a definition file, which ends the
    // scan early. Otherwise it passes only if a package.json was seen and its data reports
    // typings. Modules with no directory are dropped.
    Condition<CompletionModuleInfo> filter = (CompletionModuleInfo m) -> {
      VirtualFile packageVfile = m.getVirtualFile();
      if (packageVfile == null) return false;
      VirtualFile packageJsonVFile = null;
      for (VirtualFile child : packageVfile.getChildren()) {
        if (TypeScriptUtil.isDefinitionFile(child)) return true;
        if (PackageJsonUtil.isPackageJsonFile(child)) {
          packageJsonVFile = child;
        }
      }
      // If several children count as package.json, the last one seen is the one checked.
      if (packageJsonVFile != null) return PackageJsonData.getOrCreate(packageJsonVFile).hasTypings();
      return false;
    };

    Collection<CompletionModuleInfo> moduleList = NodeModuleSearchUtil.collectVisibleNodeModules(moduleMap, host.getProject(), anchor);
    Collection<CompletionModuleInfo> filteredInfos = ContainerUtil.filter(moduleList, filter);

    // The array is sized from the filtered list, and each entry is passed through the mapping
    // function on the way in.
    return ContainerUtil.map2Array(filteredInfos, new CompletionModuleInfo[filteredInfos.size()], TypeScriptNodeSearchProcessor.MAP_COMPLETION_MODULE);
  }
}

package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** The project service that finds and parses the tsconfig.json (and jsconfig.json) files. */
public interface TypeScriptConfigService {
  /** A set of file ids, told by a test of membership. */
  @FunctionalInterface
  interface IntPredicate {
    boolean contains(int id);
  }

  /** The config that applies to the file, or null. */
  @Nullable
  TypeScriptConfig getPreferableConfig(@Nullable VirtualFile file);

  /** The jsconfig.json that applies to a plain JavaScript file, or null. */
  @Nullable
  TypeScriptConfig getPreferableJSConfig(@Nullable VirtualFile file);

  /** Every config file of the project. */
  @NotNull
  Collection<VirtualFile> getConfigFiles();

  @Nullable
  TypeScriptConfig parseConfigFile(@Nullable VirtualFile configFile);

  /** True when the config, or a config it refers to, includes the file. */
  boolean configGraphIncludesFile(@NotNull VirtualFile file, @NotNull TypeScriptConfig config);

  /** True when code in the scope file may see declarations of the file under the configs. */
  boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile file);

  /** The parsed configs of the project that include the file. */
  @NotNull
  default Collection<TypeScriptConfig> getConfigInclude(@NotNull VirtualFile scopeFile) {
    Collection<TypeScriptConfig> result = new java.util.ArrayList<>();
    for (VirtualFile configFile : getConfigFiles()) {
      TypeScriptConfig config = parseConfigFile(configFile);
      if (config != null && config.isIncludeFile(scopeFile)) result.add(config);
    }
    return result;
  }

  /** Changes whenever a config file of the project changes; callers add it to the dependencies of what they cache from configs. */
  @NotNull
  default com.intellij.openapi.util.ModificationTracker getTracker() {
    return com.intellij.openapi.util.ModificationTracker.NEVER_CHANGED;
  }

  /** Static access to the project's service. */
  final class Provider {
    private Provider() {
    }

    public static TypeScriptConfigService get(@NotNull Project project) {
      return ServiceManager.getService(project, TypeScriptConfigService.class);
    }

    /** The config the project's service parses from the file; null without the service or when it does not parse. */
    @Nullable
    public static TypeScriptConfig parseConfigFile(@NotNull Project project, @Nullable VirtualFile configFile) {
      TypeScriptConfigService service = get(project);
      return service == null ? null : service.parseConfigFile(configFile);
    }

    /** The parsed configs of every config file of the project; files that do not parse are left out. */
    @NotNull
    public static Collection<TypeScriptConfig> getConfigFiles(@NotNull Project project) {
      TypeScriptConfigService service = get(project);
      Collection<TypeScriptConfig> result = new java.util.ArrayList<>();
      if (service == null) return result;
      for (VirtualFile file : service.getConfigFiles()) {
        TypeScriptConfig config = service.parseConfigFile(file);
        if (config != null) result.add(config);
      }
      return result;
    }

    /** The configs of the project that include the file; none without the service. */
    @NotNull
    public static Collection<TypeScriptConfig> getConfigInclude(@NotNull Project project, @NotNull VirtualFile file) {
      TypeScriptConfigService service = get(project);
      return service == null ? new java.util.ArrayList<>() : service.getConfigInclude(file);
    }

    public static boolean isAccessible(@NotNull Project project, @NotNull VirtualFile scope, @NotNull VirtualFile file) {
      TypeScriptConfigService service = get(project);
      return service == null || service.isAccessible(scope, file);
    }

    /** Files that are not on disk are always accessible. */
    public static boolean isAccessible(@NotNull PsiElement context, @NotNull PsiElement element) {
      PsiFile contextFile = context.getContainingFile();
      PsiFile elementFile = element.getContainingFile();
      VirtualFile scope = contextFile == null ? null : contextFile.getVirtualFile();
      VirtualFile file = elementFile == null ? null : elementFile.getVirtualFile();
      if (scope == null || file == null) return true;
      return isAccessible(context.getProject(), scope, file);
    }

    /** The scope in which names seen from the place are resolved. */
    @NotNull
    public static GlobalSearchScope getConfigResolveScope(@NotNull PsiElement place) {
      return place.getResolveScope();
    }
  }
}

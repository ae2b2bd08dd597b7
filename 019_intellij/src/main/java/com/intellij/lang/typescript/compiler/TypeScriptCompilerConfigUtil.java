package com.intellij.lang.typescript.compiler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigFileType;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Ties the TypeScript compiler and service to the project's tsconfig files: paths as the compiler
 * process takes them, and the ids of compilers and configs, which are the config file's path.
 */
public final class TypeScriptCompilerConfigUtil {
  private TypeScriptCompilerConfigUtil() {
  }

  /** The file's path in the system's form; null for files not on the local disk. */
  @Nullable
  public static String normalizeNameAndPath(@NotNull VirtualFile file) {
    String path = file.getCanonicalPath();
    return file.isInLocalFileSystem() && path != null ? FileUtil.toSystemDependentName(path) : null;
  }

  public static boolean isConfig(@Nullable FileType fileType) {
    return fileType instanceof TypeScriptConfigFileType;
  }

  /** A file of the config type, or a file named tsconfig.json. */
  public static boolean isConfig(@NotNull VirtualFile file, @Nullable FileType fileType) {
    return isConfig(fileType) || TypeScriptConfig.TS_CONFIG_JSON.equals(file.getName());
  }

  /** The string elements of the array as they stand; other elements are left out. */
  @NotNull
  public static List<String> jsonArrayToStringArray(@NotNull JsonArray array) {
    List<String> result = new ArrayList<>(array.size());
    for (JsonElement element : array) {
      if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
        result.add(element.getAsString());
      }
    }
    return result;
  }

  /** Refreshes the files the compiler wrote (paths on the local disk) so the IDE sees them. */
  public static void refreshFiles(@NotNull Project project, @NotNull List<String> paths) {
    if (project.isDisposed() || paths.isEmpty()) return;
    File[] files = new File[paths.size()];
    for (int i = 0; i < files.length; i++) {
      files[i] = new File(paths.get(i));
    }
    VfsUtil.markDirtyAndRefresh(true, false, false, files);
  }

  /** Refreshes the files listed under the field of the compile answer's body, if it has them. */
  public static void processEmitFilesAfterCompiling(@NotNull Project project, @NotNull JsonObject body, @NotNull String field) {
    JsonElement element = body.get(field);
    if (element == null || !element.isJsonArray()) return;
    List<String> files = jsonArrayToStringArray(element.getAsJsonArray());
    if (!files.isEmpty()) {
      refreshFiles(project, files);
    }
  }

  /** The files the compiler and the service take: the project's own files. */
  @NotNull
  public static GlobalSearchScope getCompileScope(@NotNull Project project) {
    return GlobalSearchScope.projectScope(project);
  }

  /** The tsconfig that applies to the file; null without one or without the config service. */
  @Nullable
  public static TypeScriptConfig getConfigForFile(@NotNull Project project, @NotNull VirtualFile file) {
    if (TypeScriptConfigService.Provider.get(project) == null) return null;
    return TypeScriptConfigUtil.getConfigForFile(project, file);
  }

  /** The id of the config that applies to the file (its config file's path), or null. */
  @Nullable
  public static String getConfigIdForFile(@NotNull Project project, @NotNull VirtualFile file) {
    TypeScriptConfig config = getConfigForFile(project, file);
    return config == null ? null : getConfigIdByConfig(config.getConfigFile());
  }

  @Nullable
  public static String getConfigIdByConfig(@NotNull VirtualFile configFile) {
    return normalizeNameAndPath(configFile);
  }

  /** The compiler of a file is the one of the config that applies to it; null without one. */
  @Nullable
  public static String getCompilerIdForFile(@NotNull Project project, @NotNull VirtualFile file) {
    return getConfigIdForFile(project, file);
  }

  @Nullable
  public static String getCompilerIdForConfig(@NotNull TypeScriptConfig config) {
    return getCompilerIdForConfig(config.getConfigFile());
  }

  @Nullable
  public static String getCompilerIdForConfig(@NotNull VirtualFile configFile) {
    return getConfigIdByConfig(configFile);
  }

  /** The config whose file the id names; null when the file is gone or does not parse. */
  @Nullable
  public static TypeScriptConfig getConfigByCompilerId(@NotNull Project project, @NotNull String compilerId) {
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    if (service == null) return null;
    VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(compilerId));
    return configFile == null ? null : service.parseConfigFile(configFile);
  }

  /** The directory of the config file the id names, in the system's form. */
  @Nullable
  public static String getConfigDirectoryByCompilerId(@NotNull String compilerId) {
    return new File(compilerId).getParent();
  }
}

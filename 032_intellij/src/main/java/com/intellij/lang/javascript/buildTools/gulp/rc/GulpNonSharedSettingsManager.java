/*
 * Remembers, per project, which gulp package directory to use, keeping it in a volatile in-memory
 * field and mirroring it into the project's PropertiesComponent storage. get returns the in-memory
 * value when it is non-empty. Otherwise it reads the stored value and, if that is blank, searches
 * node modules named "gulp" from the gulpfile or the project base directory, then caches and
 * stores the result through set. detectAllGulpPackageDirs builds the full list of candidate
 * directories, using a stored interpreter path or a node found on PATH. getOldNodeInterpreterPath
 * only reads a separately stored interpreter path.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpNonSharedSettingsManager {

  private static final String STORAGE_NODE_INTERPRETER_PATH = "js.buildTools.gulp.node_interpreter";
  private static final String STORAGE_GULP_PACKAGE_DIR_PATH = "js.buildTools.gulp.gulp_package_dir";
  private static final String GULP_PACKAGE_NAME = "gulp";

  @NotNull private final Project myProject;
  /**
   * Starts with an empty path so the first get call falls through to storage and detection;
   * volatile so a value published by set on one thread is seen by readers on another without
   * locking.
   */
  @NotNull private volatile GulpNonSharedSettings myNonSharedSettings = new GulpNonSharedSettings("");

  public GulpNonSharedSettingsManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public GulpNonSharedSettings get(@Nullable NodeJsInterpreter nodeInterpreter, @Nullable VirtualFile contextGulpfile) {
    GulpNonSharedSettings result = myNonSharedSettings;
    // Only a non-empty path counts as a hit, so an empty result from a failed detection is stored
    // but detection is retried on every later call.
    if (!StringUtil.isEmpty(result.getGulpPackageDirPath())) {
      return result;
    }
    PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    String gulpPackageDirPath = storage.getValue(STORAGE_GULP_PACKAGE_DIR_PATH);
    if (StringUtil.isEmptyOrSpaces(gulpPackageDirPath)) {
      gulpPackageDirPath = detectGulpPackageDirPath(nodeInterpreter, contextGulpfile);
      // Detection returns null when no gulp module is found; notNullize turns that into "" so
      // neither the settings object nor storage receives null.
      gulpPackageDirPath = StringUtil.notNullize(gulpPackageDirPath);
    }
    result = new GulpNonSharedSettings(gulpPackageDirPath);
    set(result);
    return result;
  }

  @NotNull
  public String getOldNodeInterpreterPath() {
    PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    String oldNodeInterpreterPath = storage.getValue(STORAGE_NODE_INTERPRETER_PATH);
    oldNodeInterpreterPath = StringUtil.notNullize(oldNodeInterpreterPath);
    String path = FileUtil.toSystemIndependentName(oldNodeInterpreterPath);
    // The input was notNullize'd above, so the converted path cannot be null here.
    assert path != null;
    return path;
  }

  @Nullable
  private String detectGulpPackageDirPath(@Nullable NodeJsInterpreter nodeInterpreter,
                                          @Nullable VirtualFile contextGulpfile) {
    List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
    NodeSettings nodeSettings = null;
    // tryCast yields null for a null or non-local interpreter, and an empty interpreter path is
    // also skipped; in both cases nodeSettings stays null and the module search runs without
    // interpreter settings.
    NodeJsLocalInterpreter localNodeInterpreter = NodeJsLocalInterpreter.tryCast(nodeInterpreter);
    if (localNodeInterpreter != null && !localNodeInterpreter.getInterpreterSystemDependentPath().isEmpty()) {
      nodeSettings = new NodeSettings(localNodeInterpreter.getInterpreterSystemDependentPath());
    }
    // Without a gulpfile the search is rooted at the project base directory.
    VirtualFile contextFile = contextGulpfile != null ? contextGulpfile : myProject.getBaseDir();
    NodeModuleSearchUtil.findModulesWithName(modules, GULP_PACKAGE_NAME, contextFile, nodeSettings, true);
    // Returns the first module whose directory resolves, with platform-specific separators;
    // modules without a virtual file are skipped, and null means nothing usable was found.
    for (CompletionModuleInfo module : modules) {
      VirtualFile moduleDir = module.getVirtualFile();
      if (moduleDir != null) {
        return FileUtil.toSystemDependentName(moduleDir.getPath());
      }
    }
    return null;
  }

  public void set(@NotNull GulpNonSharedSettings settings) {
    // Updates memory before storage, so concurrent get calls see the new value even while it is
    // still being persisted.
    myNonSharedSettings = settings;
    PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    storage.setValue(STORAGE_GULP_PACKAGE_DIR_PATH, settings.getGulpPackageDirPath());
  }

  public void set(@NotNull String gulpPackageDirPath) {
    GulpNonSharedSettings settings = new GulpNonSharedSettings(gulpPackageDirPath);
    set(settings);
  }

  @Nullable
  private NodeSettings getNodeSettings() {
    PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    String nodeInterpreterPath = storage.getValue(STORAGE_NODE_INTERPRETER_PATH);
    // A stored interpreter path wins; only when it is blank is node looked up on PATH, and null is
    // returned when neither exists.
    if (!StringUtil.isEmptyOrSpaces(nodeInterpreterPath)) {
      return new NodeSettings(nodeInterpreterPath);
    }
    File nodeFromPath = NodeDetectionUtil.findInterpreterInPath();
    if (nodeFromPath != null) {
      return new NodeSettings(nodeFromPath.getAbsolutePath());
    }
    return null;
  }

  @NotNull
  public List<String> detectAllGulpPackageDirs(@Nullable VirtualFile contextGulpfile) {
    List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
    NodeSettings nodeSettings = getNodeSettings();
    VirtualFile contextFile = contextGulpfile != null ? contextGulpfile : myProject.getBaseDir();
    NodeModuleSearchUtil.findModulesWithName(modules, GULP_PACKAGE_NAME, contextFile, nodeSettings, true);
    List<String> result = ContainerUtil.newArrayList();
    for (CompletionModuleInfo module : modules) {
      VirtualFile moduleDir = module.getVirtualFile();
      // Unlike detectGulpPackageDirPath, this also requires the module to be a directory, and it
      // keeps every match instead of stopping at the first.
      if (moduleDir != null && moduleDir.isDirectory()) {
        result.add(FileUtil.toSystemDependentName(moduleDir.getPath()));
      }
    }
    return result;
  }

  @NotNull
  public static GulpNonSharedSettingsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, GulpNonSharedSettingsManager.class);
  }
}

/*
 * Keeps the per-project Node interpreter path and gulp package directory, persisted through
 * PropertiesComponent. get returns the cached pair. It fills any blank part by detection, checking
 * the stored property first and then searching PATH or node modules. The cache field is volatile
 * and read without a lock. Detection runs outside the lock, and its result is installed only if no
 * concurrent set() replaced the cache in the meantime. detectAllGulpPackageDirs lists every gulp
 * module directory found, for callers that offer a choice.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.NodePathSettings;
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

  private final Project myProject;
  /**
   * Starts as two empty strings, so the first get() always runs detection.
   */
  @NotNull
  private volatile GulpNonSharedSettings myNonSharedSettings;

  public GulpNonSharedSettingsManager(@NotNull Project project) {
    myNonSharedSettings = new GulpNonSharedSettings("", "");
    myProject = project;
  }

  @NotNull
  public GulpNonSharedSettings get() {
    GulpNonSharedSettings nonSharedSettings = myNonSharedSettings;
    // Fast path: when both paths are non-blank, the cached object is returned with no lookup.
    if (StringUtil.isEmptyOrSpaces(nonSharedSettings.getNodeInterpreterPath()) ||
        StringUtil.isEmptyOrSpaces(nonSharedSettings.getGulpPackageDirPath())) {
      String nodeInterpreterPath = nonSharedSettings.getNodeInterpreterPath();
      if (StringUtil.isEmptyOrSpaces(nodeInterpreterPath)) {
        // A failed detection becomes "", and get() caches it; the blank value makes every later
        // get() try detection again.
        nodeInterpreterPath = StringUtil.notNullize(detectNodeInterpreter());
      }
      String gulpPackageDirPath = nonSharedSettings.getGulpPackageDirPath();
      if (StringUtil.isEmptyOrSpaces(gulpPackageDirPath)) {
        // Uses the interpreter path resolved just above, so a detected interpreter also guides the
        // module search.
        gulpPackageDirPath = StringUtil.notNullize(detectGulpPackageDirPath(nodeInterpreterPath));
      }
      GulpNonSharedSettings detected = new GulpNonSharedSettings(nodeInterpreterPath, gulpPackageDirPath);
      // Compare-and-set: if set() or another get() changed the field since it was read, that newer
      // value is kept and returned instead of this detection.
      synchronized (this) {
        if (myNonSharedSettings == nonSharedSettings) {
          myNonSharedSettings = detected;
        }
        nonSharedSettings = myNonSharedSettings;
      }
    }
    return nonSharedSettings;
  }

  @Nullable
  private String detectNodeInterpreter() {
    final PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    String value = storage.getValue(STORAGE_NODE_INTERPRETER_PATH);
    if (StringUtil.isEmptyOrSpaces(value)) {
      File f = NodeDetectionUtil.findInterpreterInPath();
      if (f != null) {
        value = f.getAbsolutePath();
      }
    }
    return value;
  }

  @Nullable
  private String detectGulpPackageDirPath(@NotNull String nodeInterpreterPath) {
    final PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    String value = storage.getValue(STORAGE_GULP_PACKAGE_DIR_PATH);
    if (StringUtil.isEmptyOrSpaces(value)) {
      final List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
      NodePathSettings nodePathSettings = null;
      // With a blank interpreter, the module search runs with null node settings.
      if (!StringUtil.isEmptyOrSpaces(nodeInterpreterPath)) {
        nodePathSettings = new NodePathSettings(nodeInterpreterPath);
      }
      NodeModuleSearchUtil.findModulesWithName(modules, GULP_PACKAGE_NAME, myProject.getBaseDir(), nodePathSettings, true);
      // When several modules have a directory, the first one in the list wins.
      for (CompletionModuleInfo module : modules) {
        VirtualFile virtualFile = module.getVirtualFile();
        if (virtualFile != null && virtualFile.isDirectory()) {
          value = FileUtil.toSystemDependentName(virtualFile.getPath());
          break;
        }
      }
    }
    return value;
  }

  /**
   * Synchronized on the same monitor as get()'s compare-and-set, so a stale detection cannot
   * overwrite the values given here. Both values are also written to the project properties, so
   * later detection finds them.
   */
  public synchronized void set(@NotNull String nodeInterpreterPath, @NotNull String gulpPackageDirPath) {
    myNonSharedSettings = new GulpNonSharedSettings(nodeInterpreterPath, gulpPackageDirPath);
    final PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    storage.setValue(STORAGE_NODE_INTERPRETER_PATH, nodeInterpreterPath);
    storage.setValue(STORAGE_GULP_PACKAGE_DIR_PATH, gulpPackageDirPath);
  }

  @Nullable
  private NodePathSettings getNodeSettings() {
    final PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    String nodeInterpreterPath = storage.getValue(STORAGE_NODE_INTERPRETER_PATH);

    if (!StringUtil.isEmptyOrSpaces(nodeInterpreterPath)) {
      return new NodePathSettings(nodeInterpreterPath);
    }

    File f = NodeDetectionUtil.findInterpreterInPath();
    return f == null ? null : new NodePathSettings(f.getAbsolutePath());
  }

  @NotNull
  public List<String> detectAllGulpPackageDirs() {
    List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
    NodePathSettings nodePathSettings = getNodeSettings();
    NodeModuleSearchUtil.findModulesWithName(modules, GULP_PACKAGE_NAME, myProject.getBaseDir(), nodePathSettings, true);

    List<String> resultDirs = ContainerUtil.newArrayList();
    for (CompletionModuleInfo module : modules) {
      VirtualFile dir = module.getVirtualFile();
      if (dir != null && dir.isDirectory()) {
        resultDirs.add(FileUtil.toSystemDependentName(dir.getPath()));
      }
    }
    return resultDirs;
  }

  @NotNull
  public static GulpNonSharedSettingsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, GulpNonSharedSettingsManager.class);
  }
}

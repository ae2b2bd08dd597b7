package com.intellij.plugins.watcher.util;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.plugins.watcher.BackgroundTaskBundle;
import com.intellij.plugins.watcher.model.TaskOptions;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TaskUtils {
  /** The "any file" pseudo type of a watcher: its tasks run for files of every type. */
  public static final FileType FAKE_ANY_FILE_TYPE = new FileType() {
    @NotNull
    @Override
    public String getName() {
      return "Any";
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
      return "*";
    }
  };

  private TaskUtils() {
  }

  /** The context the macros of a task are expanded in: the project and the changed file. */
  @NotNull
  public static DataContext getContext(@NotNull Project project, @NotNull VirtualFile file) {
    return dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : CommonDataKeys.VIRTUAL_FILE.is(dataId) ? file : null;
  }

  /**
   * An error when the program is empty, or names no existing file and is not found on PATH; a
   * program holding a macro is checked once the macro is expanded, when the task runs.
   */
  @Nullable
  public static ValidationInfo validateProgram(@NotNull TaskOptions options) {
    String program = options.getProgram();
    if (StringUtil.isEmpty(program)) return new ValidationInfo(BackgroundTaskBundle.message("invalide.executable"), null);
    if (program.contains("$") || new File(program).exists() || PathEnvironmentVariableUtil.findInPath(program) != null) return null;
    return new ValidationInfo(BackgroundTaskBundle.message("invalide.executable"), null);
  }

  /** Which watcher made an output file, and from which source file. */
  private static final com.intellij.openapi.util.Key<OutputFileInfo> OUTPUT_FILE_INFO = com.intellij.openapi.util.Key.create("file watcher output");

  private record OutputFileInfo(@NotNull String watcherName, @NotNull VirtualFile sourceFile) {
  }

  /** The output files made from a source file. */
  private static final com.intellij.openapi.util.Key<java.util.Set<VirtualFile>> OUTPUT_FILES = com.intellij.openapi.util.Key.create("file watcher outputs");

  /** Marks the file as the output the watcher made from the source file. */
  public static void saveOutputFileInfo(@NotNull VirtualFile outputFile, @NotNull String watcherName, @NotNull VirtualFile sourceFile) {
    outputFile.putUserData(OUTPUT_FILE_INFO, new OutputFileInfo(watcherName, sourceFile));
    java.util.Set<VirtualFile> outputs = sourceFile.getUserData(OUTPUT_FILES);
    if (outputs == null) {
      outputs = new java.util.LinkedHashSet<>();
      sourceFile.putUserData(OUTPUT_FILES, outputs);
    }
    outputs.add(outputFile);
  }

  /** The files a watcher made from this file and still marked as made from it. */
  @NotNull
  public static java.util.List<com.intellij.psi.PsiFile> findGeneratedFiles(@NotNull com.intellij.psi.PsiFile psiFile) {
    java.util.List<com.intellij.psi.PsiFile> result = new java.util.ArrayList<>();
    VirtualFile sourceFile = psiFile.getVirtualFile();
    java.util.Set<VirtualFile> outputs = sourceFile == null ? null : sourceFile.getUserData(OUTPUT_FILES);
    if (outputs == null) return result;
    for (VirtualFile output : outputs) {
      OutputFileInfo info = output.getUserData(OUTPUT_FILE_INFO);
      if (info == null || !sourceFile.equals(info.sourceFile()) || !output.isValid()) continue;
      com.intellij.psi.PsiFile generated = com.intellij.psi.PsiManager.getInstance(psiFile.getProject()).findFile(output);
      if (generated != null) result.add(generated);
    }
    return result;
  }

  /** Whether a watcher made the file (so that its changes start no watcher). */
  public static boolean isGenerated(@NotNull VirtualFile file) {
    return file.getUserData(OUTPUT_FILE_INFO) != null;
  }

  /** The name of the watcher that made the file, or null when no watcher made it. */
  @Nullable
  public static String extractCreatedTaskName(@NotNull VirtualFile file) {
    OutputFileInfo info = file.getUserData(OUTPUT_FILE_INFO);
    return info == null ? null : info.watcherName();
  }

  /** The tasks' names, quoted and joined by commas, for the log. */
  @NotNull
  public static String getPresentableNames(@NotNull java.util.List<TaskOptions> options) {
    return StringUtil.join(options, option -> "'" + option.getName() + "'", ", ");
  }

  /**
   * The path of the relative path resolved against the base path; both use the separator, and "." and ".."
   * steps are folded ("/p/src", "../out/a.css", "/" gives "/p/out/a.css").
   */
  @NotNull
  public static String getPathByRelativePath(@NotNull String basePath, @NotNull String relativePath, @NotNull String separator) {
    java.util.LinkedList<String> parts = new java.util.LinkedList<>(java.util.Arrays.asList(basePath.split(java.util.regex.Pattern.quote(separator), -1)));
    if (parts.size() > 1 && parts.getLast().isEmpty()) parts.removeLast();
    for (String step : relativePath.split(java.util.regex.Pattern.quote(separator))) {
      if (step.isEmpty() || step.equals(".")) continue;
      if (step.equals("..") && parts.size() > 1) {
        parts.removeLast();
      }
      else {
        parts.add(step);
      }
    }
    String result = String.join(separator, parts);
    return result.isEmpty() ? separator : result;
  }

  /**
   * The files the task runs for when the file changed: the file itself when it is in the task's scope; for a task
   * that tracks only root files, the files in the scope that depend on it (as the dependency finder for its
   * extension reports them) take its place, and the file itself counts only when nothing depends on it.
   */
  @NotNull
  public static java.util.List<VirtualFile> findRoots(@NotNull VirtualFile file, @NotNull Project project, @NotNull TaskOptions options) {
    com.intellij.psi.search.GlobalSearchScope scope = options.getFileScope(project);
    java.util.List<VirtualFile> roots = new java.util.ArrayList<>();
    if (options.isTrackOnlyRoot()) {
      for (com.intellij.plugins.watcher.config.FileDependencyFinder finder : com.intellij.plugins.watcher.config.FileDependencyFinder.EP_NAME.getExtensions()) {
        if (!finder.accept(file.getExtension())) continue;
        finder.findDependenciesAsync(project, file, scope, true, dependencies -> {
          for (VirtualFile dependency : dependencies) {
            if (!roots.contains(dependency)) roots.add(dependency);
          }
        });
        break;
      }
      if (!roots.isEmpty()) return roots;
    }
    if (scope.contains(file)) roots.add(file);
    return roots;
  }
}

/*
 * Base class for extensions that supply a file-watcher task template, and for optional hooks that
 * adjust and check a task's options. Implementations register under EP_NAME. The static helpers
 * find an executable on PATH, and find the FileTypeBackgroundTaskConsumer registered for a file
 * type through a map that is built once.
 */
package com.intellij.plugins.watcher.config;

import com.google.common.collect.ImmutableMap;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.plugins.watcher.BackgroundTaskBundle;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.plugins.watcher.util.TaskUtils;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BackgroundTaskConsumer {

  public static final ExtensionPointName<BackgroundTaskConsumer> EP_NAME = ExtensionPointName.create("com.intellij.plugins.watcher.consumer");

  /**
   * Decides whether this consumer is offered for the given file, which may be null.
   */
  public abstract boolean isAvailable(@Nullable PsiFile psiFile);

  @NotNull
  public abstract TaskOptions getOptionsTemplate();

  public void additionalConfiguration(@NotNull Project project, @Nullable PsiFile psiFile, @NotNull TaskOptions options) {
  }

  /**
   * Uses the name-only message when the template has no description, and otherwise includes the
   * description too.
   */
  public String getConsumeMessage() {
    TaskOptions options = getOptionsTemplate();
    return StringUtil.isEmpty(options.getDescription())
           ? BackgroundTaskBundle.message("available.for.file", options.getName())
           : BackgroundTaskBundle.message("available.for.file.with.description", options.getName(), options.getDescription());
  }

  public String getAddMessage() {
    return BackgroundTaskBundle.message("inspections.add.task");
  }

  /**
   * Fills an empty program from the last used options, so a new task reuses the previous
   * executable. A program that is already set is never overwritten.
   */
  @SuppressWarnings({"UnusedDeclaration", "unused"})
  public void configureWithLastOptions(TaskOptions options, @Nullable TaskOptions lastOptions) {
    boolean noProgram = StringUtil.isEmpty(options.getProgram());
    if (noProgram && lastOptions != null) {
      options.setProgram(lastOptions.getProgram());
    }
  }

  @Nullable
  public ValidationInfo validate(@NotNull TaskOptions options) {
    return TaskUtils.validateProgram(options);
  }

  /**
   * Returns the absolute path of the first match that PathEnvironmentVariableUtil finds on PATH,
   * or null if there is none.
   */
  @Nullable
  public static String findExecutableInPath(String executableName) {
    File executableFile = PathEnvironmentVariableUtil.findInPath(executableName);
    return executableFile != null ? executableFile.getAbsolutePath() : null;
  }

  /**
   * Returns null when no registered consumer handles this file type.
   */
  @Nullable
  public static FileTypeBackgroundTaskConsumer findConsumerByFileType(@NotNull FileType fileType) {
    return ConsumerMapHolder.CONSUMER_BY_FILE_TYPE.get(fileType);
  }

  /**
   * Holder class, so the map is built only when findConsumerByFileType is first called, and only
   * once. Consumers registered after that are not seen.
   */
  private static class ConsumerMapHolder {
    private static final Map<FileType, FileTypeBackgroundTaskConsumer> CONSUMER_BY_FILE_TYPE;

    static {
      ImmutableMap.Builder<FileType, FileTypeBackgroundTaskConsumer> builder = ImmutableMap.builder();
      for (BackgroundTaskConsumer consumer : BackgroundTaskConsumer.EP_NAME.getExtensions()) {
        // Only FileTypeBackgroundTaskConsumer extensions go into the map, and other consumers are
        // skipped.
        FileTypeBackgroundTaskConsumer fileTypeConsumer = ObjectUtils.tryCast(consumer, FileTypeBackgroundTaskConsumer.class);
        if (fileTypeConsumer != null) {
          // Guava's builder rejects duplicate keys at build(), so two consumers reporting the same
          // file type make the map construction throw.
          builder.put(fileTypeConsumer.getFileType(), fileTypeConsumer);
        }
      }
      CONSUMER_BY_FILE_TYPE = builder.build();
    }
  }
}

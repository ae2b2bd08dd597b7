package com.intellij.plugins.watcher.config;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.problems.FwOutputSettings;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task type offered for the files of one file type; findConsumerByFileType finds it by that type.
 */
public abstract class FileTypeBackgroundTaskConsumer extends BackgroundTaskConsumer {
  private final FileType myFileType;

  protected FileTypeBackgroundTaskConsumer(@NotNull FileType fileType) {
    myFileType = fileType;
  }

  @NotNull
  public FileType getFileType() {
    return myFileType;
  }

  @Override
  public boolean isAvailable(@Nullable PsiFile psiFile) {
    return psiFile != null && psiFile.getFileType() == myFileType;
  }

  /** Whether the task runs for this file with these environment variables. */
  public boolean isAvailable(@NotNull VirtualFile file, @NotNull EnvironmentVariablesData data) {
    return file.getFileType() == myFileType;
  }

  /** How the tool's output is read; null for the default. */
  @Nullable
  public FwOutputSettings getOutputSettings() {
    return null;
  }

  /** Whether the task runs for this file: it must be of the consumer's type. */
  public boolean isAvailable(@NotNull VirtualFile file) {
    return file.getFileType() == myFileType;
  }
}

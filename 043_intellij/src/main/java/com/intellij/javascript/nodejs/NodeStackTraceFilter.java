package com.intellij.javascript.nodejs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * Links the frames of a Node.js stack trace in a console to their files; a relative file name is
 * taken from the working directory of the process, when one is known.
 */
public class NodeStackTraceFilter extends BaseNodeJSFilter {
  private final File myWorkingDirectory;

  public NodeStackTraceFilter(@NotNull Project project) {
    this(project, (File)null);
  }

  public NodeStackTraceFilter(@NotNull Project project, @Nullable File workingDirectory) {
    super(project);
    myWorkingDirectory = workingDirectory;
  }

  public NodeStackTraceFilter(@NotNull Project project, @Nullable VirtualFile workingDirectory) {
    this(project, workingDirectory == null ? null : new File(workingDirectory.getPath()));
  }

  @Override
  protected VirtualFile findVirtualFile(@NotNull String fileName) {
    if (myWorkingDirectory == null || new File(fileName).isAbsolute()) return null;
    return LocalFileSystem.getInstance().findFileByIoFile(new File(myWorkingDirectory, fileName));
  }
}

package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * Links the frames of a Node.js stack trace in a console to their files; a relative file name is
 * taken from the working directory of the process, when one is known, and a path on the target of
 * a target run is mapped back to the local file.
 */
public class NodeStackTraceFilter extends BaseNodeJSFilter {
  private final File myWorkingDirectory;
  private final NodeTargetRun myTargetRun;

  public NodeStackTraceFilter(@NotNull Project project) {
    this(project, (File)null);
  }

  public NodeStackTraceFilter(@NotNull Project project, @Nullable File workingDirectory) {
    this(project, workingDirectory, null);
  }

  public NodeStackTraceFilter(@NotNull Project project, @Nullable File workingDirectory, @Nullable NodeTargetRun targetRun) {
    super(project);
    myWorkingDirectory = workingDirectory;
    myTargetRun = targetRun;
  }

  public NodeStackTraceFilter(@NotNull Project project, @Nullable VirtualFile workingDirectory) {
    this(project, workingDirectory == null ? null : new File(workingDirectory.getPath()));
  }

  @Override
  protected VirtualFile findVirtualFile(@NotNull String fileName) {
    if (new File(fileName).isAbsolute()) {
      if (myTargetRun == null) return null;
      try {
        return LocalFileSystem.getInstance().findFileByPath(myTargetRun.convertTargetPathToLocalPath(fileName));
      }
      catch (IllegalArgumentException e) {
        return null;
      }
    }
    if (myWorkingDirectory == null) return null;
    return LocalFileSystem.getInstance().findFileByIoFile(new File(myWorkingDirectory, fileName));
  }
}

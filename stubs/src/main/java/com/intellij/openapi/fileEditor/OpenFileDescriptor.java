// Stand-in for the host: a place in a file to open an editor at.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class OpenFileDescriptor implements com.intellij.pom.Navigatable {
  private final Project myProject;
  private final VirtualFile myFile;

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int offset) {
    this(project, file);
  }

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file) {
    myProject = project;
    myFile = file;
  }
}

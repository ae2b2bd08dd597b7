// Stand-in for the host: a console link that opens a file at a line and column (0-based).
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class OpenFileHyperlinkInfo implements HyperlinkInfo {
  private final VirtualFile myFile;
  private final int myLine;
  private final int myColumn;

  public OpenFileHyperlinkInfo(@NotNull Project project, @NotNull VirtualFile file, int line, int column) {
    myFile = file;
    myLine = line;
    myColumn = column;
  }

  public @NotNull VirtualFile getVirtualFile() {
    return myFile;
  }

  public int getLine() {
    return myLine;
  }

  public int getColumn() {
    return myColumn;
  }

  @Override
  public void navigate(@NotNull Project project) {
  }
}

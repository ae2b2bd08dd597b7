// Stand-in for the host: what RuboCop is told about the file it checks (its name).
package org.jetbrains.plugins.ruby.ruby.inspections.rubocop;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RubocopInitialInformation {
  private final VirtualFile myFile;

  public RubocopInitialInformation(@NotNull Project project, @NotNull VirtualFile file, @Nullable Sdk sdk) {
    myFile = file;
  }

  public @NotNull String getFileName() {
    return myFile.getPath();
  }
}

// Stand-in for the host: where a "Select In" request comes from (project and file).
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface SelectInContext {
  @NotNull Project getProject();

  @NotNull VirtualFile getVirtualFile();
}

// Stand-in for the host's Git plug-in: the Git repositories of a project (a project service; none here).
package git4idea.repo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitRepositoryManager {
  public GitRepositoryManager(@NotNull Project project) {
  }

  public static @NotNull GitRepositoryManager getInstance(@NotNull Project project) {
    return project.getService(GitRepositoryManager.class);
  }

  /** The repository holding the file; null when it is in none. */
  public @Nullable GitRepository getRepositoryForFile(@NotNull VirtualFile file) {
    return null;
  }
}

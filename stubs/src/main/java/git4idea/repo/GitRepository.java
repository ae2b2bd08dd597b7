// Stand-in for the host's Git plug-in: a Git repository of the project.
package git4idea.repo;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface GitRepository {
  @NotNull Collection<GitRemote> getRemotes();
}

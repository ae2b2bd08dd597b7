// Stand-in for the host's Git plug-in: a remote of a repository, with its URLs.
package git4idea.repo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class GitRemote {
  private final String myName;
  private final List<String> myUrls;

  public GitRemote(@NotNull String name, @NotNull List<String> urls) {
    myName = name;
    myUrls = List.copyOf(urls);
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull List<String> getUrls() {
    return myUrls;
  }

  public @Nullable String getFirstUrl() {
    return myUrls.isEmpty() ? null : myUrls.get(0);
  }
}

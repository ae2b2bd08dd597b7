// Stand-in for the host: the indexes of Maven repositories; none are indexed here.
package org.jetbrains.idea.maven.indices;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public class MavenProjectIndicesManager {
  public static @NotNull MavenProjectIndicesManager getInstance(@NotNull Project project) {
    return new MavenProjectIndicesManager();
  }

  public @NotNull Set<String> getGroupIds() {
    return Set.of();
  }

  public @NotNull Set<String> getArtifactIds(@Nullable String groupId) {
    return Set.of();
  }
}

// Stand-in for the host: an imported Maven project (only the plug-ins of its build are kept).
package org.jetbrains.idea.maven.project;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public class MavenProject {
  private final Set<String> myPlugins;

  /** plugins: "groupId:artifactId" of the build's plug-ins. */
  public MavenProject(@NotNull Set<String> plugins) {
    myPlugins = plugins;
  }

  public boolean hasPlugin(@NotNull String groupId, @NotNull String artifactId) {
    return myPlugins.contains(groupId + ":" + artifactId);
  }
}

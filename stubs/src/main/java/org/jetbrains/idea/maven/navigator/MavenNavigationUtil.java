// Stand-in for the host: finds places in a pom; no pom DOM is built here.
package org.jetbrains.idea.maven.navigator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.maven.dom.model.MavenDomDependency;
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;

public final class MavenNavigationUtil {
  private MavenNavigationUtil() {
  }

  public static @Nullable MavenDomDependency findDependency(@NotNull MavenDomProjectModel model, @NotNull String groupId,
                                                           @NotNull String artifactId) {
    return null;
  }
}

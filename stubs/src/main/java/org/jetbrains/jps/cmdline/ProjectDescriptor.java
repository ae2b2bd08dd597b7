// Stand-in for the host: the project being built, with its model and source-root index.
package org.jetbrains.jps.cmdline;

import org.jetbrains.jps.builders.BuildRootIndex;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.annotations.NotNull;

public class ProjectDescriptor {
  private final JpsProject myProject;
  private final BuildRootIndex myBuildRootIndex;

  public ProjectDescriptor(@NotNull JpsProject project, @NotNull BuildRootIndex buildRootIndex) {
    myProject = project;
    myBuildRootIndex = buildRootIndex;
  }

  public @NotNull JpsProject getProject() {
    return myProject;
  }

  public @NotNull BuildRootIndex getBuildRootIndex() {
    return myBuildRootIndex;
  }
}

// Stand-in for the host: the Maven plug-in's importer (extension point org.jetbrains.idea.maven.importer), asked for each imported Maven project that uses its Maven plug-in.
package org.jetbrains.idea.maven.importing;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsProcessorTask;

import java.util.List;

public abstract class MavenImporter {
  public static final ExtensionPointName<MavenImporter> EXTENSION_POINT_NAME = ExtensionPointName.create("org.jetbrains.idea.maven.importer");

  private final String myPluginGroupId;
  private final String myPluginArtifactId;

  protected MavenImporter(@NotNull String pluginGroupId, @NotNull String pluginArtifactId) {
    myPluginGroupId = pluginGroupId;
    myPluginArtifactId = pluginArtifactId;
  }

  public boolean isApplicable(@NotNull MavenProject mavenProject) {
    return mavenProject.hasPlugin(myPluginGroupId, myPluginArtifactId);
  }

  /** Called after the module of the Maven project is imported; tasks added to postTasks run once the import is done. */
  public void process(@NotNull Module module, @NotNull MavenProject mavenProject, @NotNull List<MavenProjectsProcessorTask> postTasks) {
  }
}

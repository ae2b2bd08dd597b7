// Stand-in for the host: hands out the projects: a default one (no directory) and those opened over a directory.
package com.intellij.openapi.project;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.jetbrains.annotations.NotNull;

public class ProjectManager {
  private static final ProjectManager ourInstance = new ProjectManager();
  private final Project myDefaultProject = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
    }

    @Override
    public boolean isDefault() {
      return true;
    }
  };

  public static @NotNull ProjectManager getInstance() {
    return ourInstance;
  }

  public @NotNull Project getDefaultProject() {
    return myDefaultProject;
  }

  public @NotNull Project @NotNull [] getOpenProjects() {
    return myOpenProjects.toArray(new Project[0]);
  }

  private final java.util.List<Project> myOpenProjects = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Opens a project over the directory (the host example's way in): its base directory, named after it. */
  public @NotNull Project openProject(@NotNull java.nio.file.Path directory) {
    java.nio.file.Path base = directory.toAbsolutePath().normalize();
    Project project = new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }

      @Override
      public @NotNull String getName() {
        return String.valueOf(base.getFileName());
      }

      @Override
      public @NotNull String getBasePath() {
        return base.toString().replace(java.io.File.separatorChar, '/');
      }
    };
    // Publishes no projectOpened on TOPIC, unlike IntelliJ, and nothing here removes a project, so
    // getOpenProjects keeps every one opened.
    myOpenProjects.add(project);
    return project;
  }

  public static final com.intellij.util.messages.Topic<ProjectManagerListener> TOPIC =
    new com.intellij.util.messages.Topic<>("Project open and close events", ProjectManagerListener.class);
}

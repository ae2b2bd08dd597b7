// Stand-in for the host: hands out the projects; here only a default one.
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
    return new Project[0];
  }

  public static final com.intellij.util.messages.Topic<ProjectManagerListener> TOPIC =
    new com.intellij.util.messages.Topic<>("Project open and close events", ProjectManagerListener.class);
}

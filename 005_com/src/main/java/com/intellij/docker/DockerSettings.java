/*
 * Stores the docker-machine and docker-compose executable paths in docker.xml, and the settings
 * object serves as its own saved state. The getters fill in defaults on first read when nothing is
 * stored.
 */
package com.intellij.docker;

import com.intellij.docker.machine.DockerMachineUtil;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "DockerSettings", storages = @Storage("docker.xml"))
public class DockerSettings implements PersistentStateComponent<DockerSettings> {

  public static final String DEFAULT_DOCKER_COMPOSE_EXECUTABLE = "docker-compose";

  private String myDockerMachinePath;
  private String myDockerComposePath;

  @NotNull
  public static DockerSettings getInstance() {
    return ServiceManager.getService(DockerSettings.class);
  }

  @Nullable
  @Override
  public DockerSettings getState() {
    // Returning itself makes the framework serialize these fields directly.
    return this;
  }

  @Override
  public void loadState(final DockerSettings state) {
    // Copies through the setters. A null value stays null until a getter replaces it with a
    // default.
    setDockerMachinePath(state.getDockerMachinePath());
    setDockerComposePath(state.getDockerComposePath());
  }

  @NotNull
  public String getDockerMachinePath() {
    if (myDockerMachinePath == null) {
      // Searches for the executable and falls back to the default path. The result is cached, so
      // the search runs again only after the path is set to null.
      myDockerMachinePath = DockerMachineUtil.tryFindDockerMachineExecutable().or(DockerMachineUtil.getDefaultDockerMachineExecutable());
    }
    return myDockerMachinePath;
  }

  public void setDockerMachinePath(final String dockerMachinePath) {
    myDockerMachinePath = dockerMachinePath;
  }

  @NotNull
  public String getDockerComposePath() {
    if (myDockerComposePath == null) {
      // The bare command name is stored, so the system path decides which executable runs.
      myDockerComposePath = DEFAULT_DOCKER_COMPOSE_EXECUTABLE;
    }
    return myDockerComposePath;
  }

  public void setDockerComposePath(final String dockerComposePath) {
    myDockerComposePath = dockerComposePath;
  }
}

package com.intellij.docker.compose;

import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs docker-compose containers one compose project at a time: two runs over files of the same project (compose's
 * project name, the main file's folder name) would create and start the same containers, so the second waits.
 */
public class DockerComposeProjectService {
  private static final DockerComposeProjectService INSTANCE = new DockerComposeProjectService();

  private final Map<String, Object> myProjectLocks = new ConcurrentHashMap<>();

  public static DockerComposeProjectService getInstance() {
    return INSTANCE;
  }

  /** Runs the task while no other compose container of the configuration's project runs. */
  public void runDockerComposeContainer(Path configurationPath, Runnable task) {
    synchronized (projectLock(configurationPath)) {
      task.run();
    }
  }

  /** Starts the compose container, waits for it to end and gives its output; the container is removed then. */
  public ProcessOutput runDockerComposeContainer(Path configurationPath, RemoteDockerApplicationRuntime composeContainer, String title)
    throws ServerRuntimeException, IOException {
    synchronized (projectLock(configurationPath)) {
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      if (indicator != null) indicator.setText(title);
      return composeContainer.startAndGetOutput();
    }
  }

  private Object projectLock(Path configurationPath) {
    return myProjectLocks.computeIfAbsent(DockerComposeConfigurationUtil.getDockerComposeProjectName(configurationPath), name -> new Object());
  }
}

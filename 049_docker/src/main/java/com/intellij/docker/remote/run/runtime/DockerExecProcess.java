package com.intellij.docker.remote.run.runtime;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A process run in a container through the Docker agent: its streams are the container's terminal, its exit code the
 * container's.
 */
public abstract class DockerExecProcess extends Process {
  private static final Logger LOG = Logger.getInstance(DockerExecProcess.class);

  public static final class Factory {
    private Factory() {
    }

    /**
     * A process over a container that the caller attached to and started; with removeOnExit, the container and its
     * volumes are removed once it has ended (waitFor) or is destroyed.
     */
    public static DockerExecProcess newProcess(@NotNull RemoteDockerApplicationRuntime applicationRuntime, boolean removeOnExit)
      throws RemoteSdkException {
      if (applicationRuntime.getAgentApplication() == null) throw new RemoteSdkException("No container to run the process in");
      return new ContainerProcess(applicationRuntime, removeOnExit);
    }

    /** Attaches to the container, starts it, and removes it once it has ended. */
    public static DockerExecProcess startProcessWithRemove(@NotNull RemoteDockerApplicationRuntime applicationRuntime)
      throws ServerRuntimeException, RemoteSdkException {
      DockerExecProcess process = newProcess(applicationRuntime, true);
      applicationRuntime.startAndAttach();
      return process;
    }

    /** Creates the container (pulling its image when the engine lacks it), then runs it as above. */
    public static DockerExecProcess startProcessWithRemove(@NotNull RemoteDockerRuntime dockerRuntime,
                                                           @NotNull DockerAgentDeploymentConfigImpl deploymentConfig)
      throws ServerRuntimeException, RemoteSdkException, IOException {
      return startProcessWithRemove(RemoteDockerApplicationRuntime.createWithPullImage(dockerRuntime, deploymentConfig));
    }
  }

  private static final class ContainerProcess extends DockerExecProcess {
    private final RemoteDockerApplicationRuntime myContainer;
    private final boolean myRemoveOnExit;
    private volatile Integer myExitCode;

    ContainerProcess(RemoteDockerApplicationRuntime container, boolean removeOnExit) {
      myContainer = container;
      myRemoveOnExit = removeOnExit;
    }

    @Override
    public OutputStream getOutputStream() {
      return myContainer.getStdin();
    }

    @Override
    public InputStream getInputStream() {
      return myContainer.getStdout();
    }

    @Override
    public InputStream getErrorStream() {
      return myContainer.getStderr();
    }

    @Override
    public synchronized int waitFor() {
      if (myExitCode == null) {
        try {
          myExitCode = myContainer.wait4Exit();
        }
        catch (ServerRuntimeException e) {
          throw new IllegalStateException(e.getMessage(), e);
        }
        finally {
          if (myRemoveOnExit) myContainer.removeContainerWithVolumes();
        }
      }
      return myExitCode;
    }

    @Override
    public int exitValue() {
      Integer exitCode = myExitCode;
      if (exitCode == null) throw new IllegalThreadStateException("The container's process has not ended");
      return exitCode;
    }

    @Override
    public void destroy() {
      try {
        myContainer.executeAgentTask(() -> {
          myContainer.getAgentApplication().stopContainerImmediate(LOG::info);
          return null;
        });
      }
      catch (ServerRuntimeException e) {
        LOG.info(e.getMessage());
      }
      if (myRemoveOnExit) myContainer.removeContainerWithVolumes();
    }
  }
}

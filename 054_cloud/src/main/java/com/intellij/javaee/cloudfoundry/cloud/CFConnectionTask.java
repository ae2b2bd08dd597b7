/*
 * Opens a new temporary server connection on every performAsync() call and handles both outcomes
 * through a callback. A ServerRuntimeException from run() and a connection error are both logged
 * at info level and never rethrown to the caller. In both the success and the error callback the
 * temporary connection is disconnected afterwards.
 */
package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task run against a temporary connection to a Cloud Foundry server: run() gets the connected
 * runtime, and postPerform() gets run()'s result.
 */
public abstract class CFConnectionTask<T, SR extends ServerRuntimeInstance> {
  private static final Logger LOG = Logger.getInstance(CFConnectionTask.class);

  private final RemoteServer<CFServerConfiguration> myServer;

  protected CFConnectionTask(@Nullable Project project, String title, RemoteServer<CFServerConfiguration> server) {
    myServer = server;
  }

  protected abstract T run(@NotNull SR serverRuntime) throws ServerRuntimeException;

  protected void postPerform(T result) {
  }

  /**
   * The suppression covers the cast of the connected runtime to SR inside the callback.
   */
  @SuppressWarnings("unchecked")
  public void performAsync() {
    final ServerConnection connection = ServerConnectionManager.getInstance().createTemporaryConnection(myServer);
    connection.connectIfNeeded(new ServerConnector.ConnectionCallback() {
      @Override
      public void connected(@NotNull ServerRuntimeInstance serverRuntimeInstance) {
        try {
          // The cast to SR is unchecked; postPerform is reached only when run returns normally.
          postPerform(run((SR)serverRuntimeInstance));
        }
        catch (ServerRuntimeException e) {
          LOG.info(e);
        }
        finally {
          // Being in finally, the disconnect also runs if run or postPerform throws something
          // other than ServerRuntimeException.
          connection.disconnect();
        }
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        LOG.info(errorMessage);
        // The failed connection is disconnected here as well, so the temporary connection is
        // released on this path too.
        connection.disconnect();
      }
    });
  }
}

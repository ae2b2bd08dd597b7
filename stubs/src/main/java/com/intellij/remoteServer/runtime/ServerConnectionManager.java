// Stand-in for the host: the registry of server connections (each connects through its server's type; tasks run on the
// caller's thread).
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike here, the platform's getConnection returns null for a server that has no connection yet,
 * and its getOrCreateConnection is the method that makes one.
 */
public abstract class ServerConnectionManager {
  private static final ServerConnectionManager INSTANCE = new ServerConnectionManager() {
  };

  private final Map<RemoteServer<?>, ServerConnection<?>> myConnections = new ConcurrentHashMap<>();

  public static @NotNull ServerConnectionManager getInstance() {
    return INSTANCE;
  }

  /** The server's connection, made on first use and kept. */
  public @Nullable <C> ServerConnection getConnection(@NotNull RemoteServer<C> server) {
    return myConnections.computeIfAbsent(server, s -> createTemporaryConnection(server));
  }

  public @NotNull <C> ServerConnection createTemporaryConnection(@NotNull RemoteServer<C> server) {
    return new Connection<>(server);
  }

  private static final class Connection<C, D extends DeploymentConfiguration> implements ServerConnection<D> {
    private static final ServerTaskExecutor IN_PLACE = new ServerTaskExecutor() {
      @Override
      public void submit(Runnable command) {
        command.run();
      }

      @Override
      public void submit(ThrowableRunnable<?> command, ServerRuntimeInstance.RemoteOperationCallback callback) {
        try {
          command.run();
        }
        catch (Throwable e) {
          callback.errorOccurred(String.valueOf(e.getMessage()));
        }
      }

      @Override
      public void execute(@NotNull Runnable command) {
        command.run();
      }
    };

    private final RemoteServer<C> myServer;
    private ServerRuntimeInstance<D> myInstance;
    private volatile java.util.Collection<Deployment> myDeployments = java.util.List.of();

    Connection(RemoteServer<C> server) {
      myServer = server;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void connectIfNeeded(@NotNull ServerConnector.ConnectionCallback<D> callback) {
      if (myInstance != null) {
        callback.connected(myInstance);
        return;
      }
      ServerType<ServerConfiguration> type = (ServerType<ServerConfiguration>)myServer.getType();
      ServerConnector<D> connector = type == null ? null
                                                  : (ServerConnector<D>)type.createConnector((ServerConfiguration)myServer.getConfiguration(), IN_PLACE);
      if (connector == null) {
        callback.errorOccurred("The server " + myServer.getName() + " has no connector");
        return;
      }
      connector.connect(new ServerConnector.ConnectionCallback<>() {
        @Override
        public void connected(@NotNull ServerRuntimeInstance<D> instance) {
          myInstance = instance;
          callback.connected(instance);
        }

        @Override
        public void errorOccurred(@NotNull String errorMessage) {
          callback.errorOccurred(errorMessage);
        }
      });
    }

    /** Ends the connected instance; the next connectIfNeeded connects again. */
    @Override
    public synchronized void disconnect() {
      if (myInstance != null) myInstance.disconnect();
      myInstance = null;
    }

    /** The connected instance's deployments, found again (a failure keeps the last ones), then the runnable runs. */
    @Override
    public void computeDeployments(@NotNull Runnable onFinished) {
      try {
        if (myInstance != null) myDeployments = myInstance.computeDeployments();
      }
      catch (Exception ignored) {
      }
      onFinished.run();
    }

    @Override
    public @NotNull java.util.Collection<Deployment> getDeployments() {
      return myDeployments;
    }
  }
}

/*
 * Checks that a Docker connector aimed at a loopback port where nothing listens reports the
 * engine's connection error through its callback. The error must be reported exactly once, and the
 * connector must not report a connection. unreachableServer is public so that other tests can use
 * the same unreachable address.
 */
package com.intellij.docker;

import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** With no engine listening, the connection's agent reaches docker-java and ends with the engine's own error. */
public class DockerEngineConnectionTest {
  /** A server whose address is a loopback port that nothing listens on. */
  public static DockerCloudConfiguration unreachableServer() throws IOException {
    // Only the API URL is set; every other setting keeps its default.
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    // Binding port 0 takes a free port. The socket is closed when the block ends, so the URL then
    // names a port with no listener.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      configuration.setApiUrl("tcp://127.0.0.1:" + socket.getLocalPort());
    }
    return configuration;
  }

  @Test
  @SuppressWarnings("unchecked")
  void connectingFailsWithTheEngineError() throws Exception {
    // Commands run on the calling thread, so connect has reported before it returns. The submit
    // that takes a callback does nothing.
    ServerTaskExecutor executor = new ServerTaskExecutor() {
      @Override public void submit(Runnable command) { command.run(); }
      @Override public void submit(ThrowableRunnable<?> command, ServerRuntimeInstance.RemoteOperationCallback callback) { }
      @Override public void execute(@NotNull Runnable command) { command.run(); }
    };
    List<String> outcome = new ArrayList<>();
    ((ServerConnector<DockerDeploymentConfiguration>)DockerCloudType.getInstance().createConnector(unreachableServer(), executor))
      .connect(new ServerConnector.ConnectionCallback<>() {
        @Override public void connected(@NotNull ServerRuntimeInstance<DockerDeploymentConfiguration> instance) { outcome.add("connected"); }
        @Override public void errorOccurred(@NotNull String errorMessage) { outcome.add(errorMessage); }
      });
    // Exactly one outcome: the error, with no "connected" entry.
    assertEquals(1, outcome.size());
    // The refused TCP connection shows up in the reported message.
    assertTrue(outcome.get(0).contains("Connection refused"), outcome.get(0));
  }
}

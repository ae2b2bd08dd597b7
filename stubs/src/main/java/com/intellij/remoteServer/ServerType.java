// Stand-in for the host: a kind of remote server (registered as a remoteServerType extension).
package com.intellij.remoteServer;

import com.intellij.remoteServer.configuration.ServerConfiguration;
import org.jetbrains.annotations.NotNull;

public abstract class ServerType<C extends ServerConfiguration> {
  private final String myId;

  protected ServerType(@NotNull String id) {
    myId = id;
  }

  public final @NotNull String getId() {
    return myId;
  }

  public abstract @NotNull String getPresentableName();

  public abstract @NotNull C createDefaultConfiguration();

  public static final com.intellij.openapi.extensions.ExtensionPointName<ServerType> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.remoteServer.type");

  public @NotNull javax.swing.Icon getIcon() {
    return com.intellij.openapi.util.IconLoader.getIcon("/nodes/server.svg");
  }

  public @org.jetbrains.annotations.Nullable com.intellij.remoteServer.RemoteServerConfigurable createServerConfigurable(@NotNull C configuration) {
    return null;
  }

  public @org.jetbrains.annotations.Nullable Object createDeploymentConfigurator(com.intellij.openapi.project.Project project) {
    return null;
  }

  /**
   * Gives null in this stub; in the platform a server type must supply a connector, which is what
   * connects to its servers.
   */
  public @org.jetbrains.annotations.Nullable com.intellij.remoteServer.runtime.ServerConnector<?> createConnector(@NotNull C configuration,
                                                                                                                 @NotNull com.intellij.remoteServer.runtime.ServerTaskExecutor asyncTasksExecutor) {
    return null;
  }

  /** Deployments in name order. */
  public @NotNull java.util.Comparator<com.intellij.remoteServer.runtime.Deployment> getDeploymentComparator() {
    return java.util.Comparator.comparing(com.intellij.remoteServer.runtime.Deployment::getName);
  }

  public boolean isDebugSupported() {
    return false;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.remoteServer.runtime.deployment.debug.DebugConnector<?, ?> createDebugConnector() {
    return null;
  }

  public @org.jetbrains.annotations.Nullable String getCustomToolWindowId() {
    return null;
  }

  public @org.jetbrains.annotations.Nullable String getHelpTopic() {
    return null;
  }
}

// Stand-in for the host: data keys of the deployment views.
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.DataKey;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.apache.commons.vfs2.FileObject;

public final class WebDeploymentDataKeys {
  public static final DataKey<Object> SERVER_TREE = DataKey.create("WebDeployment.ServerTree");
  public static final DataKey<FileObject[]> REMOTE_ITEMS = DataKey.create("WebDeployment.RemoteItems");
  public static final DataKey<Deployable> DEPLOYABLE = DataKey.create("WebDeployment.Deployable");
  public static final DataKey<RemoteConnection> REMOTE_CONNECTION = DataKey.create("WebDeployment.RemoteConnection");
}

// Stand-in for the host: an open connection to a deployment server.
package com.jetbrains.plugins.webDeployment.connections;

public interface RemoteConnection {
}

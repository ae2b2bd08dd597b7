// Stand-in for the host: a running Java EE server.
package com.intellij.javaee.oss.server;

import com.intellij.database.dataSource.ServerInstance;
import com.intellij.javaee.serverInstances.J2EEServerInstance;

public interface JavaeeServerInstance extends J2EEServerInstance, ServerInstance {
}

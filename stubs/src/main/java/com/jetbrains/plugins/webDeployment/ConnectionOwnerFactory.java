// Stand-in for the host: creates connection owners.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;

public final class ConnectionOwnerFactory {
  public static ConnectionOwner createConnectionOwner(Project project) {
    return new ConnectionOwner() { };
  }
}

// Stand-in for the host: what is deployed (an artifact or a file).
package com.intellij.javaee.deployment;

public interface DeploymentSource {
  boolean isArchive();
}

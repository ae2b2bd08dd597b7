// Stand-in for the host: the result of logging in to a registry.
package com.intellij.docker.registry;

public interface RegistryAuthCallback {
  void succeeded();

  void errorOccurred(String message);
}

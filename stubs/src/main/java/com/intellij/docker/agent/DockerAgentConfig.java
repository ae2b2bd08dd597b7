// Stand-in for the host: the settings the Docker agent connects with.
package com.intellij.docker.agent;

public interface DockerAgentConfig {
  /** The engine's address (unix:///..., tcp://host:port); empty for the default one. */
  String getApiUrl();

  /** The folder of the TLS certificates; empty for a connection without TLS. */
  String getCertificatesPath();
}

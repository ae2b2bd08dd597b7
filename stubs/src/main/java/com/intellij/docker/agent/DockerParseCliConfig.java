// Stand-in for the host: "docker run" options for the agent to turn into container settings.
package com.intellij.docker.agent;

public interface DockerParseCliConfig {
  String getCliOptionsLine();
}

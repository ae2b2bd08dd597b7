// Stand-in for the host: the docker-compose branch of a switch over remote connection types.
package com.intellij.docker.remote;

import com.intellij.remote.ext.CredentialsCase;

public interface DockerComposeCredentialsCase extends CredentialsCase {
  void process(DockerComposeCredentialsHolder credentials);
}

// Stand-in for the host: the Docker plug-in's connection type for interpreters in a Docker Compose service.
package com.intellij.docker.remote;

import com.intellij.remote.ext.CredentialsTypeEx;

public final class DockerComposeCredentialsType extends CredentialsTypeEx<Object> {

  private static final DockerComposeCredentialsType INSTANCE = new DockerComposeCredentialsType();

  public static @org.jetbrains.annotations.NotNull DockerComposeCredentialsType getInstance() {
    return INSTANCE;
  }
}

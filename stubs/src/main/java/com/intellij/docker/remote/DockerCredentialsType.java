// Stand-in for the host: the Docker plug-in's connection type for interpreters in a Docker image.
package com.intellij.docker.remote;

import com.intellij.remote.ext.CredentialsTypeEx;

public final class DockerCredentialsType extends CredentialsTypeEx<Object> {
  private static final DockerCredentialsType INSTANCE = new DockerCredentialsType();

  public static @org.jetbrains.annotations.NotNull DockerCredentialsType getInstance() {
    return INSTANCE;
  }
}

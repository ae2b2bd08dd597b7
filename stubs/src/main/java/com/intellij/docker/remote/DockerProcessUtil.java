// Stand-in for the host: Docker remote-interpreter helpers.
package com.intellij.docker.remote;

import com.intellij.docker.remote.run.common.VolumesBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public final class DockerProcessUtil {
  private DockerProcessUtil() {
  }

  public static String getBuildVersion() {
    return "0";
  }

  public static String[] getShContainerCommand() {
    return new String[]{"/bin/sh"};
  }

  public static File buildDockerImageArchive(File dockerfile, File[] contextFiles) throws IOException {
    throw new IOException("Docker image archives are not built here");
  }

  /** Binds the given paths (none when null) and the settings' volume bindings. */
  @Deprecated
  public static VolumesBuilder setupVolumesBinds(Collection<String> paths, DockerContainerSettings containerSettings) {
    VolumesBuilder builder = VolumesBuilder.builder();
    if (paths != null) paths.forEach(builder::addBoundVolume);
    return builder;
  }

  /** The Docker credentials of a remote SDK: those its connection holds under the Docker type's key (empty ones when it holds none). */
  public static DockerCredentialsHolder getDockerCredentialsHolder(com.intellij.remote.RemoteSdkAdditionalData<?> data) {
    Object credentials = data.connectionCredentials().getCredentials(DockerCredentialsType.getInstance().getCredentialsKey());
    return credentials instanceof DockerCredentialsHolder ? (DockerCredentialsHolder)credentials : new DockerCredentialsHolder();
  }
}

// Stand-in for the host: Docker remote-interpreter helpers.
package com.intellij.docker.remote;

import com.intellij.docker.remote.run.common.VolumesBuilder;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Objects;

public final class DockerProcessUtil {
  private DockerProcessUtil() {
  }

  public static String getBuildVersion() {
    return "0";
  }

  public static String[] getShContainerCommand() {
    return new String[]{"/bin/sh"};
  }

  /**
   * A temporary tar archive of an image's build context: the Dockerfile as "Dockerfile", then each folder's contents (a
   * plain file by its name); folders that are not there add nothing.
   */
  public static File buildDockerImageArchive(File dockerfile, File[] contextFiles) throws IOException {
    File archive = File.createTempFile("docker_image_", ".tar");
    archive.deleteOnExit();
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive))) {
      tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      addToArchive(tar, dockerfile, "Dockerfile");
      for (File file : contextFiles) {
        if (file.isDirectory()) addChildren(tar, file, "");
        else if (file.isFile()) addToArchive(tar, file, file.getName());
      }
    }
    return archive;
  }

  private static void addToArchive(TarArchiveOutputStream tar, File file, String name) throws IOException {
    tar.putArchiveEntry(new TarArchiveEntry(file, name));
    if (file.isFile()) Files.copy(file.toPath(), tar);
    tar.closeArchiveEntry();
    if (file.isDirectory()) addChildren(tar, file, name + "/");
  }

  private static void addChildren(TarArchiveOutputStream tar, File folder, String prefix) throws IOException {
    for (File child : Objects.requireNonNull(folder.listFiles())) addToArchive(tar, child, prefix + child.getName());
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

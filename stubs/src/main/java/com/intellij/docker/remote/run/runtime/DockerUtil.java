// Stand-in for the host: Docker helpers.
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.notification.NotificationGroup;

public final class DockerUtil {
  public static final NotificationGroup NOTIFICATIONS = NotificationGroup.toolWindowGroup("Docker", "Services", true);

  private DockerUtil() {
  }

  /** Paths are kept as they are here (no Docker machine or Windows drive mapping). */
  public static String toDockerEnginePath(DockerCloudConfiguration account, String localPath) {
    return toUnixPath(localPath);
  }

  public static String toUnixPath(String path) {
    return path.replace('\\', '/');
  }

  public static boolean isNoSuchImageCause(String message) {
    return message != null && message.contains("No such image");
  }

  public static com.intellij.remote.RemoteSdkException propagateRemoteSdkException(Exception e) {
    return new com.intellij.remote.RemoteSdkException(e.getMessage(), e);
  }

  /**
   * The image name is ignored; only the exception's own message and cause are kept.
   */
  public static com.intellij.remote.RemoteSdkException propagateNotFoundException(WrappedNotFoundException e, String imageName) {
    return new com.intellij.remote.RemoteSdkException(e.getMessage(), e);
  }

  public static com.intellij.remote.RemoteSdkException propagateInternalServerErrorException(WrappedInternalServerErrorException e) {
    return new com.intellij.remote.RemoteSdkException(e.getMessage(), e);
  }
}

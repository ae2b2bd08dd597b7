// Stand-in for the host: the restart policy of a compose service.
package com.intellij.docker.compose.configuration.beans.common;

public class RestartPolicy {
  public static RestartPolicy noRestart() {
    return new RestartPolicy();
  }
}

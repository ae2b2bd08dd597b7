// Stand-in for the host: the restart policy of a compose service.
package com.intellij.docker.compose.configuration.beans.common;

public class RestartPolicy {
  private final String myName;

  private RestartPolicy(String name) {
    myName = name;
  }

  public static RestartPolicy noRestart() {
    return new RestartPolicy("no");
  }

  /** The policy as compose's "restart" key names it. */
  public String getName() {
    return myName;
  }
}

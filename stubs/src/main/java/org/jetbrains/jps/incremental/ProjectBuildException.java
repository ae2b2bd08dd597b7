// Stand-in for the host: a build failure.
package org.jetbrains.jps.incremental;

public class ProjectBuildException extends Exception {
  public ProjectBuildException() {
  }

  public ProjectBuildException(String message) {
    super(message);
  }

  public ProjectBuildException(String message, Throwable cause) {
    super(message, cause);
  }

  public ProjectBuildException(Throwable cause) {
    super(cause);
  }
}

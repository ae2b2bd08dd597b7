// Stand-in for the host: a deployment cannot be debugged.
package com.intellij.remoteServer.runtime.deployment.debug;

public class DebugConnectionDataNotAvailableException extends Exception {
  public DebugConnectionDataNotAvailableException(String message) {
    super(message);
  }

  public DebugConnectionDataNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }
}

// Stand-in for the host: the Docker engine answered "not modified".
package com.intellij.docker.remote.run.runtime;

import com.intellij.remoteServer.util.ServerRuntimeException;

public class WrappedNotModifiedException extends ServerRuntimeException {
  public WrappedNotModifiedException(String message) {
    super(message);
  }
}

// Stand-in for the host: the Docker engine answered "not found".
package com.intellij.docker.remote.run.runtime;

import com.intellij.remoteServer.util.ServerRuntimeException;

public class WrappedNotFoundException extends ServerRuntimeException {
  public WrappedNotFoundException(String message) {
    super(message);
  }
}

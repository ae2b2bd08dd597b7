// Stand-in for the host: the Docker engine answered with an internal server error.
package com.intellij.docker.remote.run.runtime;

import com.intellij.remoteServer.util.ServerRuntimeException;

public class WrappedInternalServerErrorException extends ServerRuntimeException {
  public WrappedInternalServerErrorException(String message) {
    super(message);
  }
}

// Stand-in for the host: runs calls into a remote server agent (runs them in place here; an engine's "not found" answer
// reaches the caller as WrappedNotFoundException, its "not modified" (304) as WrappedNotModifiedException).
package com.intellij.remoteServer.util;

import com.intellij.openapi.util.Computable;

public class AgentTaskExecutor {
  public <T> T execute(Computable<T> task) throws ServerRuntimeException {
    try {
      return task.compute();
    }
    catch (com.github.dockerjava.api.exception.NotFoundException e) {
      throw new com.intellij.docker.remote.run.runtime.WrappedNotFoundException(e.getMessage());
    }
    catch (com.github.dockerjava.api.exception.NotModifiedException e) {
      throw new com.intellij.docker.remote.run.runtime.WrappedNotModifiedException(e.getMessage());
    }
    catch (RuntimeException e) {
      throw new ServerRuntimeException(e);
    }
  }

  public <T> void execute(Computable<T> task, CallbackWrapper<T> callback) {
    T result;
    try {
      result = task.compute();
    }
    catch (RuntimeException e) {
      callback.onError(e.getMessage());
      return;
    }
    callback.onSuccess(result);
  }
}

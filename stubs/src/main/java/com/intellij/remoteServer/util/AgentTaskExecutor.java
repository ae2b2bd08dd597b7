// Stand-in for the host: runs calls into a remote server agent (runs them in place here).
package com.intellij.remoteServer.util;

import com.intellij.openapi.util.Computable;

public class AgentTaskExecutor {
  public <T> T execute(Computable<T> task) throws ServerRuntimeException {
    try {
      return task.compute();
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

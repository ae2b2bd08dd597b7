// Stand-in for the host: the executor of a server connection's background tasks.
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.util.ThrowableRunnable;

import java.util.concurrent.Executor;

public interface ServerTaskExecutor extends Executor {
  void submit(Runnable command);

  void submit(ThrowableRunnable<?> command, ServerRuntimeInstance.RemoteOperationCallback callback);
}

// Stand-in for the host: result of an agent call handed back on success or failure.
package com.intellij.remoteServer.util;

public interface CallbackWrapper<T> {
  void onSuccess(T result);

  void onError(String message);
}

// Stand-in for the host: a failure of a remote SDK operation.
package com.intellij.remote;

public class RemoteSdkException extends com.intellij.execution.ExecutionException {
  public RemoteSdkException(String message) {
    super(message);
  }

  public RemoteSdkException(String message, Throwable cause) {
    super(message, cause);
  }
}

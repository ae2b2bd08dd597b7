// Stand-in for the host: a failure to start or run a process.
package com.intellij.execution;

public class ExecutionException extends Exception {
  public ExecutionException(String message) {
    super(message);
  }

  public ExecutionException(Throwable cause) {
    super(cause);
  }

  public ExecutionException(String message, Throwable cause) {
    super(message, cause);
  }

  public java.io.IOException toIOException() {
    Throwable cause = getCause();
    return cause instanceof java.io.IOException ? (java.io.IOException)cause : new java.io.IOException(this);
  }
}

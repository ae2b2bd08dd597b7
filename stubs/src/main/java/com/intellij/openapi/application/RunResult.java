// Stand-in for the host: the outcome of a write or read action: its result or the exception it threw.
package com.intellij.openapi.application;

public class RunResult<T> extends Result<T> {
  private Throwable myThrowable;

  public T getResultObject() {
    return myResult;
  }

  public boolean hasException() {
    return myThrowable != null;
  }

  public Throwable getThrowable() {
    return myThrowable;
  }

  public RunResult<T> logException(com.intellij.openapi.diagnostic.Logger logger) {
    if (hasException()) {
      logger.error(myThrowable);
    }
    return this;
  }

  void setThrowable(Throwable throwable) {
    myThrowable = throwable;
  }

  /** Throws what the action threw, if anything. */
  public void throwException() {
    if (myThrowable instanceof RuntimeException) throw (RuntimeException)myThrowable;
    if (myThrowable instanceof Error) throw (Error)myThrowable;
    if (myThrowable != null) throw new RuntimeException(myThrowable);
  }
}

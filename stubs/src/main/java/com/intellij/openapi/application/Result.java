// Stand-in for the host: the result a write or read action hands back.
package com.intellij.openapi.application;

public class Result<T> {
  protected T myResult;

  public final void setResult(T result) {
    myResult = result;
  }
}

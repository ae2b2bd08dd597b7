// Stand-in for the host: a held lock, released by finish().
package com.intellij.openapi.application;

public abstract class AccessToken implements AutoCloseable {
  public static final AccessToken EMPTY_ACCESS_TOKEN = new AccessToken() {
    @Override
    public void finish() {
    }
  };

  public abstract void finish();

  @Override
  public final void close() {
    finish();
  }
}

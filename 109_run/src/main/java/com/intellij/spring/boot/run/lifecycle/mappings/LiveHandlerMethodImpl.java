package com.intellij.spring.boot.run.lifecycle.mappings;

import org.jetbrains.annotations.NotNull;

/**
 * A handler method known by the text the actuator reports for it.
 */
class LiveHandlerMethodImpl implements LiveHandlerMethod {
  @NotNull
  private final String myMethod;

  LiveHandlerMethodImpl(@NotNull String method) {
    myMethod = method;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof LiveHandlerMethodImpl && myMethod.equals(((LiveHandlerMethodImpl)obj).myMethod);
  }

  @Override
  public int hashCode() {
    return myMethod.hashCode();
  }

  @Override
  public String toString() {
    return myMethod;
  }
}
